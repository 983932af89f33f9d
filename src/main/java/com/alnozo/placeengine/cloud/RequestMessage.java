/*
 * Holds the request body fields; each call fills in only its own, and Gson omits null fields by
 * default.
 */
package com.alnozo.placeengine.cloud;

import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.wifi.WifiType;

import java.util.List;

/**
 * The body sent to the place server, serialized with Gson.
 */
public class RequestMessage {
    public String clientId;
    public String clientSecret;
    /**
     * This is an int, so it is always sent, as 0 when not set.
     */
    public int scanType;
    /**
     * scan is set by searchPlace, place by leavePlace, and status by reportPlaceEngineStatus.
     */
    public List<WifiType> scan;
    public Connection connection;
    public PlengiResponse.Location location;
    public PlengiResponse.Place place;
    public String status;
    public String fcmToken;

    /**
     * The fields are private and set through setters; Gson still serializes them by reflection.
     */
    public static class Connection {
        private String network;
        private String bssid;
        private String ssid;
        private int rss;
        private int frequency;

        public void setNetwork(String network) { this.network = network; }
        public void setBssid(String bssid) { this.bssid = bssid; }
        public void setSsid(String ssid) { this.ssid = ssid; }
        public void setRss(int rss) { this.rss = rss; }
        public void setFrequency(int frequency) { this.frequency = frequency; }
    }

    public static class CheckPlaceInfo {
    }

    public static class Specialty {
    }
}
