/*
 * Scores how alike two Wi-Fi lists are by their BSSID sets.
 */
package com.alnozo.placeengine.wifi;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiRanker {
    /**
     * Shared BSSIDs over all distinct BSSIDs of both lists; 0 when either list is empty.
     */
    public static float compare(List<WifiType> scan, List<WifiType> reference) {
        if (scan == null || reference == null || scan.isEmpty() || reference.isEmpty()) {
            return 0f;
        }
        Set<String> shared = new HashSet<>();
        for (WifiType wifi : scan) {
            shared.add(wifi.BSSID);
        }
        // Copied before retainAll, so the union keeps the BSSIDs seen only in the scan.
        Set<String> all = new HashSet<>(shared);
        Set<String> referenced = new HashSet<>();
        for (WifiType wifi : reference) {
            all.add(wifi.BSSID);
            referenced.add(wifi.BSSID);
        }
        shared.retainAll(referenced);
        // Example: scan A,B,C and reference B,C,D share B and C out of A,B,C,D, giving 2/4 = 0.5;
        // repeated BSSIDs count once.
        return (float) shared.size() / all.size();
    }
}
