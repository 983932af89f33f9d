/*
 * Converts Android scan results into an outcome for the engine and stores scans through
 * SharedDataHandler. evaluateScan builds the sorted WifiScan, records the raw result count as
 * baseThreshold, takes the threshold of the latest place and picks the result code. The other
 * methods pass lists and counts straight to storage.
 */
package com.alnozo.placeengine.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.WifiScanOutcome;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.status.StatusManager;

import java.util.ArrayList;
import java.util.List;

public class WifiScanManager {
    /**
     * Turns Android's scan results into WifiTypes, strongest first. Result code 4 when Wi-Fi
     * scanning is off, 3 when no AP was seen (shadow area), else 1.
     */
    public static WifiScanOutcome evaluateScan(Context context, List<ScanResult> scanlist, int scanType) {
        List<WifiType> wifiList = new ArrayList<>();
        for (ScanResult result : scanlist) {
            // A null SSID becomes an empty string; BSSID, level and frequency are copied as they
            // are.
            wifiList.add(new WifiType(result.BSSID, result.SSID == null ? "" : result.SSID, result.level, result.frequency));
        }
        // Sorted descending by level, so -45 dBm comes before -70 dBm.
        wifiList.sort((a, b) -> b.level - a.level);

        WifiScanOutcome outcome = new WifiScanOutcome();
        outcome.scanData = new WifiScan(wifiList);
        outcome.baseThreshold = scanlist.size();
        PlengiResponse.Place place = SharedDataHandler.getInstance(context).getLatestPlace();
        // 0 when no latest place is stored.
        outcome.threshold = place == null ? 0 : place.getThreshold();
        // Disabled scanning is checked first, so it yields 4 even when the list is empty.
        if (!StatusManager.isWifiScanEnabled(context)) {
            outcome.resultCode = 4;
        } else if (wifiList.isEmpty()) {
            outcome.resultCode = 3;
        } else {
            outcome.resultCode = 1;
        }
        return outcome;
    }

    public static List<WifiType> getStoredScan(Context context) {
        return SharedDataHandler.getInstance(context).getStoredScan();
    }

    public static void saveScanResult(Context context, List<WifiType> wifiList, int originalSize) {
        SharedDataHandler.getInstance(context).insertWiFiScanData(wifiList);
        // The caller's count is stored beside the list, so it can differ from the size of wifiList
        // itself.
        SharedDataHandler.putInt(context, "lhtibaq5ot47p0xrinly", "76", originalSize, true);
    }

    public static void deleteOldScan(Context context) {
        SharedDataHandler.getInstance(context).deleteOldWiFiScanData(context);
    }

    public static void updateFootprintForGpsUpdater(Context context, List<WifiType> footprint, int footprintSize) {
        saveScanResult(context, footprint, footprintSize);
    }
}
