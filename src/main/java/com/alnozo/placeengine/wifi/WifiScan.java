/*
 * Holds one Wi-Fi scan: a list of WifiType entries and the time it was taken, in milliseconds
 * since boot from SystemClock.elapsedRealtime, which keeps counting during deep sleep and ignores
 * wall-clock changes.
 */
package com.alnozo.placeengine.wifi;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WifiScan implements Serializable {

    private List<WifiType> wifiList;
    private long timestamp;

    public WifiScan() {
        wifiList = new ArrayList<>();
        timestamp = SystemClock.elapsedRealtime(); //msec
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getWifiList.
     */
    public WifiScan(List<WifiType> wifiList) {
        this.wifiList = wifiList;
        this.timestamp = SystemClock.elapsedRealtime(); //msec
    }

    public void setWifiList(List<WifiType> wifiList) {
        this.wifiList = wifiList;
    }

    public List<WifiType> getWifiList() {
        return wifiList;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
