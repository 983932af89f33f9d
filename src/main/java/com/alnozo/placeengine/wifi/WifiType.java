/*
 * Plain serializable record of one access point from a scan, with every field public and mutable.
 */
package com.alnozo.placeengine.wifi;

import java.io.Serializable;

public class WifiType implements Serializable {
    public String BSSID;
    public String SSID;
    public int level;
    public int frequency;

    public WifiType(String BSSID, String SSID, int level, int frequency) {
        this.BSSID = BSSID;
        this.SSID = SSID;
        this.level = level;
        this.frequency = frequency;
    }
}
