/*
 * Data types the engine fills in and then hands to the host or sends to the server. PlengiResponse
 * carries one event for the host listener, and its type is chosen by MonitoringTypeMapper from the
 * monitoring type. Place and Advertisement come from the server's reply, and Location is the fix
 * sent with each request. Place objects are also stored by SharedDataHandler and compared by
 * PlaceMonitorMode.
 */
package com.alnozo.placeengine;

import android.content.Context;

/**
 * What the engine hands to the host's PlengiListener. placeEvent is 1 for ENTER and 2 for LEAVE.
 */
public class PlengiResponse {
    /**
     * These are the values of type: PLACE_TRACKING for tracker monitoring and PLACE_EVENT
     * otherwise.
     */
    public static final int PLACE_EVENT = 1;
    public static final int PLACE_TRACKING = 2;

    public int type;
    public int placeEvent;
    public Place place;
    /**
     * Set only for an ad whose delay type is not leave; leave ads wait in AdsProcess instead.
     */
    public Advertisement advertisement;

    public PlengiResponse(Context context) {
    }

    public static class Place {
        /**
         * 0 marks an unknown place. CloudManager sends the enter event for id 0 only when
         * StatusManager allows it.
         */
        public long loplatid;
        public String name;
        public String tags;
        public String category_code;
        public long duration_time;
        public double lat;
        public double lng;
        public float accuracy;
        /**
         * PlaceLocationCheck passes this value to updatePlaceLocation.
         */
        public float threshold;
        /**
         * Set by CloudManager.onPlaceFound: true on a new entry, otherwise carried over from the
         * stored place.
         */
        public boolean enter;
        public Advertisement advertisement;
        public String publicIp;

        /**
         * Id 0 and the name "unknown" stand for a place the server does not know.
         */
        public static Place makeUnknownPlace() {
            // Only the id and name are set; the coordinates and other fields keep their defaults
            // of 0, false and null.
            Place place = new Place();
            place.loplatid = 0;
            place.name = "unknown";
            return place;
        }

        public void setLoplatid(long loplatid) { this.loplatid = loplatid; }
        public void setName(String name) { this.name = name; }
        public String getTags() { return tags; }
        public void setCategory_code(String category_code) { this.category_code = category_code; }
        public long getDuration_time() { return duration_time; }
        public void setDuration_time(long duration_time) { this.duration_time = duration_time; }
        public double getLat() { return lat; }
        public void setLat(double lat) { this.lat = lat; }
        public double getLng() { return lng; }
        public void setLng(double lng) { this.lng = lng; }
        public float getAccuracy() { return accuracy; }
        public void setAccuracy(float accuracy) { this.accuracy = accuracy; }
        public float getThreshold() { return threshold; }
        public void setThreshold(float threshold) { this.threshold = threshold; }
        public boolean isEnter() { return enter; }
        public void setEnter(boolean enter) { this.enter = enter; }
    }

    /**
     * delay is in seconds; delayType "leave" marks an ad shown when leaving the place.
     */
    public static class Advertisement {
        public long campaignId;
        public int delay;
        public String delayType;
        public String title;
        public String body;

        public long getCampaignId() { return campaignId; }
        public int getDelay() { return delay; }
        public String getDelayType() { return delayType; }
    }

    /**
     * The fix sent in each request, taken from the stored last GPS value.
     */
    public static class Location {
        public double lat;
        public double lng;
        public float accuracy;

        public Location(double lat, double lng, float accuracy) {
            this.lat = lat;
            this.lng = lng;
            this.accuracy = accuracy;
        }
    }

    public static class Visit {
    }
}
