package com.alnozo.placeengine.wifi;

public class ScanThresholdCalculator {
    /**
     * The place's own threshold when it has one, else 0.2.
     */
    public static float calculate(float threshold) {
        return threshold > 0 ? threshold : 0.2f;
    }
}
