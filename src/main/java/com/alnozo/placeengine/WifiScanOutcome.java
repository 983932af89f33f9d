package com.alnozo.placeengine;

import com.alnozo.placeengine.wifi.WifiScan;

/**
 * Result of WifiScanManager.evaluateScan: 1 valid, 2 invalid, 3 no AP (shadow area), 4 Wi-Fi
 * scanning off, 5 processed.
 */
public class WifiScanOutcome {
    public int resultCode;
    public WifiScan scanData;
    public float threshold;
    public int baseThreshold;

    public boolean isValid() {
        return resultCode == 1 && scanData != null && !scanData.getWifiList().isEmpty();
    }
}
