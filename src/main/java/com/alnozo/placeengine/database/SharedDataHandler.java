/*
 * Persists the place engine's state in one private SharedPreferences file through a process-wide
 * singleton, with keys that are mostly short numeric strings. init keeps an application context
 * and opens that file once, caching one shared editor in static fields. getInstance calls init
 * before it returns the single instance, so the instance methods that use prefs or prefsEditor
 * depend on init having run first. Places, GPS fixes, force-stop conditions and specialty requests
 * are stored as Gson JSON strings, and Wi-Fi lists as tab-separated records. Simple values go
 * through static typed get/put helpers, and migration helpers move values out of older preference
 * files into this one.
 */
package com.alnozo.placeengine.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.ads.notification.AdsProcess;
import com.alnozo.placeengine.cloud.CloudManager;
import com.alnozo.placeengine.cloud.RequestMessage;
import com.alnozo.placeengine.cloud.ResponseMessage;
import com.alnozo.placeengine.status.StatusManager;
import com.alnozo.placeengine.wifi.WifiType;

import java.util.ArrayList;
import java.util.List;

/**
 * Most methods catch and discard every Exception and Error, so a failed read returns its default
 * or null and a failed write leaves the stored value unchanged.
 */
public class SharedDataHandler {
    public static final int MIGRATION_TARGET_VERSION = 34;

    /**
     * Created lazily by the synchronized getInstance and then reused for the life of the process.
     */
    public static SharedDataHandler instance;
    /**
     * Set by init to the first non-null context it receives; contexts passed to later calls are
     * not stored.
     */
    public static Context appContext;
    /**
     * Opened once by init on PREFS_NAME; the static getLastLoggingAliveTime and loadWiFiList read
     * through it directly.
     */
    public static SharedPreferences prefs;
    /**
     * This single editor is shared by every method, so changes staged by one method are written by
     * whichever commit or apply runs next, even if it belongs to another method.
     */
    public static SharedPreferences.Editor prefsEditor;
    // check place info
    public RequestMessage.CheckPlaceInfo checkPlaceInfo;

    /**
     * Name of the file that init opens and that the typed wrapper methods below pass to the static
     * helpers.
     */
    public static final String PREFS_NAME = "lhtibaq5ot47p0xrinly";

    /**
     * Every key below shares the key space of the PREFS_NAME file, so each value must stay unique,
     * and changing a value leaves any data stored under the old key unread.
     */
    public static final String PREFS_KEY_PROVIDER_PACKAGE = "36";
    public static final String PREFS_KEY_FLAG_PROVIDER = "35";
    public static final String PREFS_KEY_CONSUMER_CLIENT_INFO = "55";
    public static final String PREFS_KEY_CLIENT_TIER = "56";

    // preference key
    public static final String PREFS_KEY_DEVICE_ENGINE_STATUS = "7";
    public static final String PREFS_KEY_DEVICE_IDLE_STATE = "8";
    public static final String PREFS_KEY_ADV_TRACKER_STATUS = "9";
    public static final String PREFS_KEY_STAY_START_TIME = "10";
    @Deprecated
    public static final String PREFS_KEY_CURRENT_PLACE_ID = "11";
    public static final String PREFS_KEY_RECOGNIZER_STATUS = "12";
    public static final String PREFS_KEY_LEAVE_THRESHOLD = "13";
    public static final String PREFS_KEY_TRACKER_STATUS = "14";
    public static final String PREFS_KEY_ADAPTIVE_THRESHOLD_START_TIME = "15";
    public static final String PREFS_KEY_PENDING_AD_LIST = "16";
    public static final String PREFS_KEY_NOTI_SMALL_ICON_RES_ID = "17";
    public static final String PREFS_KEY_NOTI_LARGE_ICON_RES_ID = "18";
    public static final String PREFS_KEY_USER_AD_NETWORK = "19";
    public static final String PREFS_KEY_USE_AD_NOTI = "20";
    public static final String PREFS_KEY_LAST_PREMIUM_SCAN_TIME = "22";
    public static final String PREFS_KEY_ENGINE_IN_PROGRESS = "23";
    public static final String PREFS_KEY_ENGINE_IN_PROGRESS_START_TIME = "97";
    public static final String PREFS_KEY_ENGINE_STATUS = "24";
    public static final String PREFS_KEY_USE_ADID = "25";
    public static final String PREFS_KEY_USE_ECHO_CODE = "26";
    public static final String PREFS_KEY_USER_ADVERTISING_ID = "27";
    public static final String PREFS_KEY_ANID = "28";
    public static final String PREFS_KEY_CUR_SDK_VER = "29";
    public static final String PREFS_KEY_CUR_SDK_VER_CODE = "52";
    public static final String PREFS_KEY_UNLOCK_SCREEN_SCAN = "31";
    public static final String PREFS_KEY_AVOID_DOZE = "32";
    public static final String PREFS_KEY_AVOID_APP_STANDBY = "33";
    public static final String PREFS_KEY_MULTI_TRANSACTION = "34";
    public static final String PREFS_KEY_CONFIG_ID = "37";
    public static final String PREFS_KEY_FP_DATA_SOURCE = "38";
    public static final String PREFS_KEY_MANUAL_CONFIGURATION = "39";
    public static final String PREFS_KEY_DEFAULT_SCAN_PERIOD = "40";
    public static final String PREFS_KEY_STAY_SCAN_PERIOD = "41";
    public static final String PREFS_KEY_TRACKER_DEFAULT_SCAN_PERIOD = "42";
    public static final String PREFS_KEY_CLIENT_ID = "43";
    public static final String PREFS_KEY_CLIENT_SECRET = "44";
    public static final String PREFS_KEY_MONITORING_TYPE = "45";
    public static final String PREFS_KEY_CLIENT_CODE = "46";
    public static final String PREFS_KEY_CHECK_UPDATE_INTERVAL = "47";
    public static final String PREFS_KEY_CELL_MOVE_PERIOD = "48";
    public static final String PREFS_KEY_CELL_STAY_PERIOD = "49";
    public static final String PREFS_KEY_PARTNER_TEST = "53";
    public static final String PREFS_KEY_TEST_SERVER = "54";
    public static final String PREFS_KEY_PUBLIC_IP = "61";
    public static final String PREFS_KEY_FLAG_SUPPORT_IPS = "62";
    public static final String PREFS_KEY_LOCAL_IP = "63";   // local wifi ip address
    public static final String PREFS_KEY_LAST_DISCONNECT_WIFI_TIME = "64";
    public static final String PREFS_KEY_COUNT_RES_NOT_ALLOWED_CLIENT = "65";  // count of response "not allowed client"
    public static final String PREFS_KEY_DEFAULT_NOTI_CHANNEL_NAME_OLD = "70";
    public static final String PREFS_KEY_DEFAULT_NOTI_CHANNEL_DESC_OLD = "71";

    public static final String PREFS_KEY_LAST_SEARCH_PLACE_REQUEST_TIME = "57";
    public static final String PREFS_KEY_LAST_SEARCH_PLACE_RESULT_LATITUDE = "73";
    public static final String PREFS_KEY_LAST_SEARCH_PLACE_RESULT_LONGITUDE = "74";
    public static final String PREFS_KEY_BIG_FLOATING_VIEW_IN_TEST_MODE = "75";
    /**
     * Despite its prefix this is a key in the same file; deleteOldWiFiScanData resets the int
     * stored under it to 0.
     */
    public static final String TABLE_WIFI_SCANS_ORIGINAL_SIZE = "76";
    public static final String PREFS_KEY_AD_URL = "84";
    public static final String PREFS_KEY_PLACE_URL = "85";
    public static final String PREFS_KEY_DEFAULT_NOTIFICATION_CHANNEL_NAME = "86";
    public static final String PREFS_KEY_DEFAULT_NOTIFICATION_CHANNEL_DESCRIPTION = "87";
    public static final String PREFS_KEY_ADS_NOTIFICATION_CHANNEL_NAME = "88";
    public static final String PREFS_KEY_ADS_NOTIFICATION_CHANNEL_DESCRIPTION = "89";
    public static final String PREFS_KEY_SCAN_ONLY_WHILE_USING_THE_APP = "90";
    public static final String PREFS_KEY_SEARCH_PLACE_NOTIFICATION_ENABLED = "91";
    public static final String PREFS_KEY_SEARCH_PLACE_NOTIFICATION_CHANNEL_ID = "92";
    public static final String PREFS_KEY_SEARCH_PLACE_NOTIFICATION_TITLE = "93";
    public static final String PREFS_KEY_SEARCH_PLACE_NOTIFICATION_TEXT = "94";
    public static final String PREFS_KEY_SEARCH_PLACE_NOTIFICATION_SMALL_ICON = "95";
    public static final String PREFS_KEY_CURRENT_LOCATION_INFO = "96";
    public static final String PREFS_KEY_DEFAULT_NOTIFICATION_SMALL_ICON = "98";
    public static final String PREFS_KEY_DEFAULT_NOTIFICATION_TITLE = "99";
    public static final String PREFS_KEY_DEFAULT_NOTIFICATION_TEXT = "100";

    public static final String PREFS_KEY_FGS_NOTI_PATCHED_DATE = "101";
    public static final String PREFS_KEY_FGS_STOP_FG_DELAY = "102";
    public static final String PREFS_KEY_ACTIVITY_RECOGNITION_TRACKING = "103";
    public static final String PREFS_KEY_ACTIVITY_RECOGNITION_TRACKING_STATUS = "104";
    public static final String PREFS_KEY_ACTIVITY_RECOGNITION_STAY_START_TIME = "105";
    public static final String PREFS_KEY_ART_ACTIVITY_TYPE = "106";
    public static final String PREFS_KEY_ART_USER_ACTIVITY_TRANSITION = "107";
    public static final String PREFS_KEY_REQUEST_BLA = "108";
    public static final String PREFS_KEY_ENABLE_STICKY_BR = "109";
    public static final String PREFS_KEY_FGS_NOTI_PATCHED_TARGET_API = "110";
    public static final String PREFS_KEY_PREV_ART_ACTIVITY_TYPE = "111";

    public static final String PREFS_KEY_FORCE_STOP_CASE = "120";
    public static final String PREFS_KEY_FIRST_BACKGROUND_LOCATION_ACCESS_REQUEST = "121";
    public static final String PREFS_KEY_BG_LOCATION_ACCESS_DIALOG_LAYOUT_ID = "130";
    public static final String PREFS_KEY_DISABLE_FEATURE_BG_LOCATION_REVIEW_UX = "131";
    public static final String PREFS_KEY_GUIDE_DESCRIPTION_RES_ID = "132";

    public static final String PREFS_KEY_REQUEST_BLA_NOTIFICATION_CHANNEL_NAME = "133";

    public static final String PREFS_KEY_LAST_ALIVE_LOGGING_TIME = "134";

    public static final String PREFS_KEY_WIFI_CB_AVAILABLE = "135";

    public static final String PREFS_KEY_USE_BRAZE = "136";
    public static final String PREFS_KEY_AD_SEND_URL = "137";

    public static final String PREFS_KEY_CONTINUOUS_GPS_STATUS = "138";
    public static final String PREFS_KEY_LAST_GPS = "139";
    public static final String PREFS_KEY_BRAZE_UID = "140";
    public static final String PREFS_KEY_COLLECT_5G_SIGNAL = "143";
    public static final String PREFS_KEY_OS_VERSION = "144";

    public static final String PREFS_KEY_USE_AI_MESSAGE = "146";
    public static final String PREFS_KEY_FORCE_STOP = "148";

    public static final String PREFS_KEY_BOOT_COMPLETED_TIME = "149";

    public static final String PREFS_KEY_ACTIVITY_RECOGNITION_TRACKING_REQUEST_STATUS = "150";

    // FCM
    public static final String PREFS_KEY_FCM_TOKEN = "200";
    public static final String PREFS_KEY_FCM_TOKEN_ID = "201";
    public static final String PREFS_KEY_AI_MESSAGE_STATUS = "202";

    // test mode
    public static final String PREFS_KEY_TEST_MODE = "300";
    public static final String PREFS_KEY_TEST_MODE_SEARCH_PLACE_COUNT = "301";


    /**
     * Uses the literal key "72"; returns 0 when nothing is stored or the read fails.
     */
    public long getShadowAreaEnterTime() {
        long time = 0L;
        try {
            time = prefs.getLong("72", 0L);
        } catch (Exception | Error ignored) {

        }
        return time;
    }

    public void setShadowAreaEnterTime(long time) {

        // A negative time removes the key, so a later getShadowAreaEnterTime returns 0; for
        // example, set(-1) followed by get gives 0, while set(0) stores 0.
        if (time >= 0L) {
            try {
                prefsEditor.putLong("72", time);
            } catch (Exception | Error ignored) {

                return;
            }
        } else {
            try {
                prefsEditor.remove("72");
            } catch (Exception | Error ignored) {

                return;
            }
        }
        // This is reached only when staging succeeded, because both catch blocks above return
        // early; commit writes synchronously.
        try {
            prefsEditor.commit();
        } catch (Exception | Error ignored) {

        }
    }

    /**
     * Returns 0 when no request time has been stored.
     */
    public long getLastSearchPlaceRequestTime() {
        long time = 0L;
        try {
            time = prefs.getLong(PREFS_KEY_LAST_SEARCH_PLACE_REQUEST_TIME, 0L);
        } catch (Exception | Error ignored) {

        }
        return time;
    }

    public void setLastSearchPlaceRequestTime(long time) {

        try {
            prefsEditor.putLong(PREFS_KEY_LAST_SEARCH_PLACE_REQUEST_TIME, time);
            prefsEditor.commit();
        } catch (Exception | Error ignored) {

        }
    }

    public void clearLastSearchPlaceRequestTime() {

        try {
            prefsEditor.remove(PREFS_KEY_LAST_SEARCH_PLACE_REQUEST_TIME);
            prefsEditor.commit();
        } catch (Exception | Error ignored) {

        }
    }

    /**
     * Returns null unless both coordinates are stored and both parse as doubles; a half-written
     * pair yields null rather than a partial location.
     */
    public Location getLastSearchPlaceResultLocation() {
        try {
            String sLatitude = prefs.getString(PREFS_KEY_LAST_SEARCH_PLACE_RESULT_LATITUDE, null);
            String sLongitude = prefs.getString(PREFS_KEY_LAST_SEARCH_PLACE_RESULT_LONGITUDE, null);

            if (sLatitude != null && sLongitude != null) {
                double latitude = Double.parseDouble(sLatitude);
                double longitude = Double.parseDouble(sLongitude);
                Location location = new Location("");
                try {
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                } catch (Exception | Error ignored) {

                }
                return location;
            }
        } catch (Exception | Error ignored) {

        }

        return null;
    }

    /**
     * Coordinates are kept as strings because SharedPreferences has no double type;
     * Double.toString and Double.parseDouble round-trip the exact value, which storing them as
     * floats would not.
     */
    public void setLastSearchPlaceResultLocation(double latitude, double longitude) {

        try {
            prefsEditor.putString(PREFS_KEY_LAST_SEARCH_PLACE_RESULT_LATITUDE, Double.toString(latitude));
            prefsEditor.putString(PREFS_KEY_LAST_SEARCH_PLACE_RESULT_LONGITUDE, Double.toString(longitude));
            prefsEditor.commit();
        } catch (Exception | Error ignored) {

        }
    }

    public void clearLastSearchPlaceResultLocation() {

        try {
            prefsEditor.remove(PREFS_KEY_LAST_SEARCH_PLACE_RESULT_LATITUDE);
            prefsEditor.remove(PREFS_KEY_LAST_SEARCH_PLACE_RESULT_LONGITUDE);
            prefsEditor.commit();
        } catch (Exception | Error ignored) {

        }
    }


    /**
     * Returns null when nothing is stored or the JSON does not parse into a Location.
     */
    public PlengiResponse.Location getLastGps() {
        PlengiResponse.Location locationGps = null;
        try {
            String json = prefs.getString(PREFS_KEY_LAST_GPS, null);
            if (json != null) {
                Gson g = new Gson();
                locationGps = g.fromJson(json, PlengiResponse.Location.class);
            }

        } catch (Exception | Error ignored) {

        }
        return locationGps;
    }

    /**
     * A null fix removes the stored one; unlike the search-place setters, this write uses apply,
     * so it reaches disk asynchronously.
     */
    public void setLastGps(PlengiResponse.Location locationGps) {
        if (locationGps != null) {
            try {
                Gson g = new Gson();
                String json = g.toJson(locationGps);
                prefsEditor.putString(PREFS_KEY_LAST_GPS, json);

            } catch (Exception | Error ignored) {

                return;
            }
        } else {
            try {
                prefsEditor.remove(PREFS_KEY_LAST_GPS);

            } catch (Exception | Error ignored) {

                return;
            }
        }
        try {
            prefsEditor.apply();
        } catch (Exception | Error ignored) {

        }
    }

    public void clearLastGps() {

        try {
            prefsEditor.remove(PREFS_KEY_LAST_GPS);
            prefsEditor.commit();
        } catch (Exception | Error ignored) {

        }
    }

    public void setBootCompletedTime(long time) {
        try {
            prefsEditor.putLong(PREFS_KEY_BOOT_COMPLETED_TIME, time);
            prefsEditor.commit();
        } catch (Exception | Error ignored) {

        }
    }

    public void clearBootCompletedTime() {
        try {
            prefsEditor.remove(PREFS_KEY_BOOT_COMPLETED_TIME);
            prefsEditor.commit();
        } catch (Exception | Error ignored) {

        }
    }

    /**
     * Defaults to -1 rather than 0, so a stored time of 0 can be told apart from no time at all.
     */
    public long getBootCompletedTime() {
        long time = -1;
        try {
            time = prefs.getLong(PREFS_KEY_BOOT_COMPLETED_TIME, -1);
        } catch (Exception | Error ignored) {

        }

        return time;
    }

    /**
     * Stored under the literal key "2", which only these three methods use.
     */
    public void setLastStartScanTime(long time) {

        try {
            prefsEditor.putLong("2", time);
            prefsEditor.commit();
        } catch (Exception | Error ignored) {

        }
    }

    public void clearLastStartScanTime() {
        try {
            prefsEditor.remove("2");
            prefsEditor.commit();
        } catch (Exception | Error ignored) {

        }
    }

    public long getLastStartScanTime() {
        long time = 0;
        try {
            time = prefs.getLong("2", 0);
        } catch (Exception | Error ignored) {

        }

        return time;
    }

    /**
     * Returns null when no unknown place is stored or its JSON cannot be parsed.
     */
    public PlengiResponse.Place getUnknownPlace() {
        PlengiResponse.Place unknownPlace = null;
        try {
            String json = prefs.getString("unknown_place", null);
            if (json != null) {
                Gson g =  new Gson();
                unknownPlace = g.fromJson(json, PlengiResponse.Place.class);
            }
        } catch (Exception | Error ignored) {

        }
        return unknownPlace;
    }

    /**
     * Null clears the stored unknown place; the write is applied asynchronously.
     */
    public void setUnknownPlace(PlengiResponse.Place place) {

        if (place != null) {
            try {
                Gson g = new Gson();
                String json = g.toJson(place);
                prefsEditor.putString("unknown_place", json);
            } catch (Exception | Error ignored) {

                return;
            }
        } else {
            try {
                prefsEditor.remove("unknown_place");
            } catch (Exception | Error ignored) {

                return;
            }
        }
        try {
            prefsEditor.apply();
        } catch (Exception | Error ignored) {

        }

    }

    /**
     * Returns null when no condition is stored or its JSON does not parse.
     */
    public ResponseMessage.ForceStopCondition getForceStopCondition() {
        ResponseMessage.ForceStopCondition condition = null;
        try {
            String json = prefs.getString(PREFS_KEY_FORCE_STOP_CASE, null);
            if (json != null) {
                Gson g = new Gson();
                condition = g.fromJson(json, ResponseMessage.ForceStopCondition.class);
            }
        } catch (Exception | Error ignored) {

        }
        return condition;
    }

    /**
     * A null condition removes the stored one, so a later getForceStopCondition returns null.
     */
    public void saveForceStopCondition(ResponseMessage.ForceStopCondition condition) {

        if (condition != null) {
            try {
                Gson g = new Gson();
                String json = g.toJson(condition);
                prefsEditor.putString(PREFS_KEY_FORCE_STOP_CASE, json);
            } catch (Exception | Error ignored) {

                return;
            }
        } else {
            try {
                prefsEditor.remove(PREFS_KEY_FORCE_STOP_CASE);
            } catch (Exception | Error ignored) {

                return;
            }
        }
        try {
            prefsEditor.apply();
        } catch (Exception | Error ignored) {

        }
    }

    /**
     * Only one place is kept, under the key "places"; each save overwrites the previous one.
     */
    public PlengiResponse.Place getLatestPlace() {
        return getLatestPlace("places");
    }

    public PlengiResponse.Place getLatestPlace(String key) {
        PlengiResponse.Place place = null;
        try {
            String json = prefs.getString(key, null);
            if (json != null) {
                Gson g = new Gson();
                place = g.fromJson(json, PlengiResponse.Place.class);
            }
        } catch (Exception | Error ignored) {
        }
        return place;
    }

    /**
     * The list has at most one element, the latest stored place, and is empty when none is stored.
     */
    public ArrayList<PlengiResponse.Place> getPlaceList() {
        ArrayList<PlengiResponse.Place> placeList = new ArrayList<>();
        PlengiResponse.Place place = getLatestPlace();
        if (place != null) {
            placeList.add(place);
        }
        return placeList;
    }

    /**
     * Behaves exactly like updatePlace: the stored place is replaced, not added to.
     */
    public void insertPlace(PlengiResponse.Place place) {
        updatePlace("places", place);
    }

    public void updatePlace(PlengiResponse.Place place) {
        updatePlace("places", place);
    }

    /**
     * A null place is ignored and the stored value is kept, unlike the object setters above, where
     * null removes the key; updatePlaceLocation relies on this to skip rejected updates.
     */
    public void updatePlace(String key, PlengiResponse.Place place) {

        if (place == null) {
            return;
        }
        try {
            Gson g = new Gson();
            String json = g.toJson(place);
            prefsEditor.putString(key, json);
            prefsEditor.commit();
        } catch (Exception | Error ignored) {
        }
    }

    /**
     * The argument must be non-null, since getAccuracy is called before any check. When
     * computePlaceUpdate accepts the new fix, its coordinates, accuracy and threshold replace
     * those on the argument; the argument is saved either way.
     */
    public void updatePlaceV2(PlengiResponse.Place place) {
        float acc = place.getAccuracy();
        float leaveThr = place.getThreshold();
        PlengiResponse.Place resPlace = computePlaceUpdate(place.getLat(), place.getLng(), acc, leaveThr);
        if (resPlace != null) {
            place.setAccuracy(resPlace.getAccuracy());
            place.setLat(resPlace.getLat());
            place.setLng(resPlace.getLng());
            place.setThreshold(resPlace.getThreshold());
        }
        updatePlace(place);
    }

    /**
     * computePlaceUpdate returns null when there is no stored place or the fix is rejected, and
     * updatePlace then writes nothing.
     */
    public void updatePlaceLocation(double latitude, double longitude, float newAccuracy, float newLeaveThreshold) {
        PlengiResponse.Place place = computePlaceUpdate(latitude, longitude, newAccuracy, newLeaveThreshold);
        updatePlace(place);
    }

    /**
     * Does nothing when no place is stored; otherwise the stored place is saved again with only
     * its name changed.
     */
    public void updatePlaceName(String placeName) {
        PlengiResponse.Place place = getLatestPlace();
        if (place != null) {
            place.setName(placeName);
            updatePlace(place);
        }
    }

    public void deleteAllPlace() {
        deleteAllPlace("places");
    }

    /**
     * Removes the whole entry under the key; the change is applied asynchronously.
     */
    public void deleteAllPlace(String key) {
        try {
            prefsEditor.remove(key);
            prefsEditor.apply();
        } catch (Exception | Error ignored) {
        }
    }

    // footprint
    // 가지고 있는 method
    // getFootprint 장소의 footprint 반환
    // setFootprint 현재 장소 footprint 업데이트
    public void setFootprint(List<WifiType> fp){
        // Through storeWiFiList, a null or empty list removes the stored footprint instead of
        // saving an empty one.
        storeWiFiList("footprint", fp);
    };

    public List<WifiType> getFootprint(){
        return loadWiFiList("footprint");
    };

    public void setFootprintTemp(List<WifiType> fp){
        storeWiFiList("footprint_temp", fp);
    };

    public List<WifiType> getFootprintTemp(){
        return loadWiFiList("footprint_temp");
    };

    public void setUnknownPlaceFootprint(List<WifiType> fp){
        storeWiFiList("unknown_place_footprint", fp);
    }

    @NonNull
    public List<WifiType> getUnknownPlaceFootprint(){
        return loadWiFiList("unknown_place_footprint");
    }

    public void setWiFiConnection(List<WifiType> aps){
        storeWiFiList("wifi_connection", aps);
    }

    public List<WifiType> getWiFiConnection(){
        return loadWiFiList("wifi_connection");
    }


    // visit
    public ArrayList<PlengiResponse.Visit> getPlaceVisitList(){
        return new ArrayList<>();
    }

    @Deprecated
    public void updatePlaceVisit(long endtime, boolean sync){
    }

    @Deprecated
    public void updateVisitPlace(long endtime, boolean sync){
    }

    /**
     * Each call replaces the previous scan stored under "wifiscans"; scans are not appended.
     */
    public void insertWiFiScanData(List<WifiType> wifiList){
        storeWiFiList("wifiscans", wifiList);
    }

    /**
     * The size counter is reset with a synchronous commit through the given context, falling back
     * to appContext when it is null; the scan list is then removed through the shared editor with
     * apply.
     */
    public void deleteOldWiFiScanData(Context context){
        try {
            putInt(context, PREFS_NAME, TABLE_WIFI_SCANS_ORIGINAL_SIZE, 0, true);
            prefsEditor.remove("wifiscans");
            prefsEditor.apply();
        } catch (Exception | Error ignored) {

        }
    }

    public List<WifiType> getStoredScan(){
        return loadWiFiList("wifiscans");
    }

    public void storeSubwayApCandidate(List<WifiType> wifiList){
        storeWiFiList("subway_ap_candidate", wifiList);
    }

    public List<WifiType> getSubwayApCandidate(){
        return loadWiFiList("subway_ap_candidate");
    }


    /**
     * Returns null when no specialty request is stored or its JSON does not parse.
     */
    public RequestMessage.Specialty getSpecialtyRequest() {
        RequestMessage.Specialty specialty = null;

        try {
            String json = prefs.getString("specialty", null);
            if (json != null) {
                Gson g = new Gson();
                specialty = g.fromJson(json, RequestMessage.Specialty.class);
            }
        } catch (Exception | Error ignored) {
        }

        return specialty;
    }

    /**
     * Null removes the stored request; the write is applied asynchronously.
     */
    public void setSpecialtyRequest(RequestMessage.Specialty specialty) {

        if (specialty != null) {
            try {
                Gson g = new Gson();
                String json = g.toJson(specialty);
                prefsEditor.putString("specialty", json);
            } catch (Exception | Error ignored) {
                return;
            }
        } else {
            try {
                prefsEditor.remove("specialty");
            } catch (Exception | Error ignored) {
                return;
            }
        }

        try {
            prefsEditor.apply();
        } catch (Exception | Error ignored) {
        }
    }

    /**
     * Held only in memory on the instance and never written to preferences, so it does not survive
     * the process.
     */
    public RequestMessage.CheckPlaceInfo getCheckPlaceInfo() {
        return checkPlaceInfo;
    }

    public void setCheckPlaceInfo(RequestMessage.CheckPlaceInfo checkPlaceInfo) {
        this.checkPlaceInfo = checkPlaceInfo;
    }

    // Returns the latest place updated with the new location if the new accuracy is better, otherwise null
    public final PlengiResponse.Place computePlaceUpdate(double latitude, double longitude, float newAccuracy, float newLeaveThreshold) {
        // The returned place is a fresh object parsed from storage and changed in memory only;
        // callers decide whether to save it.
        PlengiResponse.Place place = getLatestPlace();
        if (place == null) {
            return null;
        }
        float oldAccuracy = place.getAccuracy();
        // A stored accuracy of zero or less is treated as 300, so any new accuracy below 300
        // counts as an improvement.
        if (oldAccuracy <= 0.0F) {
            oldAccuracy = 300.0F;
        }
        // Because && binds tighter than ||, the update is accepted when the location is not (0,0)
        // and either newAccuracy < oldAccuracy, or newAccuracy < 1 and it is above oldAccuracy or
        // oldAccuracy is 300. Traces: old 40, new 25 is accepted; old 40, new 60 is rejected; old
        // 0.3, new 0.8 is accepted; stored 0 with new 120 is accepted since 120 < 300.
        if (!(latitude == 0.0 && longitude == 0.0) && (newAccuracy < 1.0f && (newAccuracy > oldAccuracy || oldAccuracy == 300.0F) || newAccuracy < oldAccuracy)) {
            place.setLat(latitude);
            place.setLng(longitude);
            place.setAccuracy(newAccuracy);
            place.setThreshold(newLeaveThreshold);
            return place;
        }
        return null;
    }

    /**
     * Uses apply, so the call does not block; getForceStop defaults to false when nothing is
     * stored.
     */
    public void setForceStop(final boolean state) {
        putBoolean(appContext, PREFS_NAME, PREFS_KEY_FORCE_STOP, state, false);
    }

    public boolean getForceStop() {
        return getBoolean(appContext, PREFS_NAME, PREFS_KEY_FORCE_STOP, false);
    }

    /**
     * A null or empty address removes the key, after which getPublicIp returns null.
     */
    public void setPublicIp(final String ipAddress) {
        putString(appContext, PREFS_NAME, PREFS_KEY_PUBLIC_IP, ipAddress, false);
    }

    public String getPublicIp() {
        return getString(appContext, PREFS_NAME, PREFS_KEY_PUBLIC_IP, null);
    }

    /**
     * Kept as an int, and 0 is returned by getLocalWiFiIp when nothing is stored.
     */
    public void setLocalWiFiIp(final int wifiIp) {
        putInt(appContext, PREFS_NAME, PREFS_KEY_LOCAL_IP, wifiIp, false);
    }

    public int getLocalWiFiIp() {
        return getInt(appContext, PREFS_NAME, PREFS_KEY_LOCAL_IP, 0);
    }

    public void setFlagSupportIPS(boolean flag){
        putBoolean(appContext, PREFS_NAME, PREFS_KEY_FLAG_SUPPORT_IPS, flag, false);
    }

    /**
     * Defaults to true, so support is assumed until false has been stored.
     */
    public boolean getFlagSupportIPS() {
        return getBoolean(appContext, PREFS_NAME, PREFS_KEY_FLAG_SUPPORT_IPS, true);
    }

    // ---- ---- ---- ---- //
    // FCM
    // ---- ---- ---- ---- //
    public boolean setFcmTokenId(long id) {
        // Commits synchronously and returns whether the write succeeded; false also means no
        // context was available or an exception was caught.
        return putLong(appContext, PREFS_NAME, PREFS_KEY_FCM_TOKEN_ID, id, true);
    }

    public long getFcmTokenId() {
        return getLong(appContext, PREFS_NAME, PREFS_KEY_FCM_TOKEN_ID, 0L);
    }

    /**
     * A null or empty token removes the stored one, and getFcmToken then returns null.
     */
    public boolean setFcmToken(String token) {
        return putString(appContext, PREFS_NAME, PREFS_KEY_FCM_TOKEN, token, true);
    }

    public String getFcmToken() {
        return getString(appContext, PREFS_NAME, PREFS_KEY_FCM_TOKEN, null);
    }

    // ---- ---- ---- ---- //
    // test mode
    // ---- ---- ---- ---- //
    public void enableTestMode(boolean enable) {
        putBoolean(appContext, PREFS_NAME, PREFS_KEY_TEST_MODE, enable, false);
    }

    public boolean getIsEnabledTestMode() {
        return getBoolean(appContext, PREFS_NAME, PREFS_KEY_TEST_MODE, false);
    }

    /**
     * Reads the current count and writes count + 1 with apply; apply updates the in-memory value
     * at once, so a following get in the same process sees the new count.
     */
    public void increaseTestModeSearchPlaceCount() {
        int count = getTestModeSearchPlaceCount();
        putInt(appContext, PREFS_NAME, PREFS_KEY_TEST_MODE_SEARCH_PLACE_COUNT, ++count, false);
    }

    public int getTestModeSearchPlaceCount() {
        return getInt(appContext, PREFS_NAME, PREFS_KEY_TEST_MODE_SEARCH_PLACE_COUNT, 0);
    }

    public void clearTestModeSearchPlaceCount() {
        putInt(appContext, PREFS_NAME, PREFS_KEY_TEST_MODE_SEARCH_PLACE_COUNT, 0, false);
    }

    /**
     * Returns 0 when no disconnect time is stored.
     */
    public long getLastDisconnectWiFiTime() {
        long lastDisconnectWiFiTime = 0;

        try {
            lastDisconnectWiFiTime = prefs.getLong(PREFS_KEY_LAST_DISCONNECT_WIFI_TIME, 0);
        } catch (Exception | Error ignored) {

        }

        return lastDisconnectWiFiTime;
    }

    // disconnect wifi 시간
    public void setLastDisconnectWiFiTime(long time) {

        // A negative time removes the key, so the getter then returns 0; zero and positive values
        // are stored.
        if (time >= 0) {
            try {
                prefsEditor.putLong(PREFS_KEY_LAST_DISCONNECT_WIFI_TIME, time);
            } catch (Exception | Error ignored) {

                return;
            }
        } else {
            try {
                prefsEditor.remove(PREFS_KEY_LAST_DISCONNECT_WIFI_TIME);
            } catch (Exception | Error ignored) {

                return;
            }
        }

        try {
            prefsEditor.commit();
        } catch (Exception | Error ignored) {

        }
    }

    /* count of response "not allowed client" */
    public int getNotAllowedClientResCount() {
        // Returns 0 when no count is stored or the read fails.
        int count = 0;

        try {
            count = prefs.getInt(PREFS_KEY_COUNT_RES_NOT_ALLOWED_CLIENT, 0);
        } catch (Exception | Error ignored) {
        }
        return count;
    }

    /* count of response "not allowed client" */
    public void setNotAllowedClientResCount(int count) {
        // A negative count clears the key instead of storing it, so the getter again reports 0.
        if (count >= 0) {
            try {
                prefsEditor.putInt(PREFS_KEY_COUNT_RES_NOT_ALLOWED_CLIENT, count);
            } catch (Exception | Error ignored) {
                return;
            }
        } else {
            try {
                prefsEditor.remove(PREFS_KEY_COUNT_RES_NOT_ALLOWED_CLIENT);
            } catch (Exception | Error ignored) {
                return;
            }
        }

        try {
            prefsEditor.commit();
        } catch (Exception | Error ignored) {
        }
    }

    // 기존 manual config 정보를 가져옴
    public void migrateOldConfig() {
        // user ad network
        migrateBoolean(
                appContext,
                CloudManager.OLD_CM_PREFS_NAME,
                "useadnetwork",
                PREFS_KEY_USER_AD_NETWORK,
                false
        );

        // display ad notification
        migrateBoolean(
                appContext,
                CloudManager.OLD_CM_PREFS_NAME,
                "useadnoti",
                PREFS_KEY_USE_AD_NOTI,
                false
        );

        // icon
        migrateInt(
                appContext,
                AdsProcess.OLD_ADP_PREFS_NAME,
                "small_icon_res_id",
                PREFS_KEY_NOTI_SMALL_ICON_RES_ID,
                android.R.drawable.ic_menu_myplaces
        );
        // Each migrate call copies only when the old key still exists and removes it from the old
        // file, so once a value has moved, later runs of this method do not overwrite it.
        migrateInt(
                appContext,
                AdsProcess.OLD_ADP_PREFS_NAME,
                "large_icon_res_id",
                PREFS_KEY_NOTI_LARGE_ICON_RES_ID,
                android.R.drawable.ic_menu_myplaces
        );

        // pending ad list
        migrateString(
                appContext,
                AdsProcess.OLD_ADP_PREFS_NAME,
                "pending_ad_list",
                PREFS_KEY_PENDING_AD_LIST,
                ""
        );

        // engine run status
        migrateInt(
                appContext,
                "PLACEENGINE",
                "enginestatus",
                PREFS_KEY_ENGINE_STATUS,
                -1
        );

        // manual.
        if (PlaceEngineBase.isManualApiCallEnabled(appContext)) {
            // Runs only when manual API calls are enabled, and it runs before the monitoring type
            // is read below.
            migrateInt(
                    appContext,
                    "PLACEENGINE",
                    "monitoringType",
                    PREFS_KEY_MONITORING_TYPE,
                    0
            );

            // Both periods start at 0 and are filled from StatusManager according to the stored
            // monitoring type.
            int type;
            int scanPeriodDefault = 0;
            int scanPeriodTail = 0;

            // Every type other than RECOGNIZER reads its periods from the tracking settings.
            type = StatusManager.getMonitoringType(appContext);
            if (type == StatusManager.MONITORING_TYPE_RECOGNIZER) {
                // default
                scanPeriodDefault = StatusManager.getScanPeriodDefault(appContext);
                scanPeriodTail = StatusManager.getScanPeriodStay(appContext);
            } else {
                // tracking
                scanPeriodDefault = StatusManager.getScanPeriodTracking(appContext);
                // The tail is twice the tracking period, for example 60 gives 120; only the
                // recognizer branch below passes a tail on.
                scanPeriodTail = scanPeriodDefault * 2;
            }

            // Only RECOGNIZER and TRACKER set a scan period; any other stored type leaves the
            // periods unchanged.
            switch (type) {
                case StatusManager.MONITORING_TYPE_RECOGNIZER:
                    PlaceEngineBase.setScanPeriod(appContext, scanPeriodDefault, scanPeriodTail, true);
                    break;
                case StatusManager.MONITORING_TYPE_TRACKER:
                    PlaceEngineBase.setScanPeriodTracking(appContext, scanPeriodDefault, true);
                    break;
            }
        }

        // reset the last logging alive time
        if (PlaceEngineBase.getCurrentSdkVerCode(appContext) < 100) {
            // The stored alive-logging time is reset to 0 only when the stored SDK version code is
            // below 100.
            StatusManager.setLastLoggingAliveTime(appContext, 0L);
        }
    }

    // delete old shared preferences
    public void deleteOldSharedPrefs() {
        // Clears a separate preference file named "SharedDataHandler", not PREFS_NAME, so the
        // current data is left untouched; the local prefs hides the static field of the same name.
        try {
            final Context context = appContext;
            final SharedPreferences prefs = context.getSharedPreferences("SharedDataHandler", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        } catch (Exception | Error ignored) {

        }
    }

    // --------------
    // os version
    // --------------

    public boolean updateOSVersion() {
        // Stores the running platform API level with a synchronous commit and returns whether the
        // write succeeded.
        return putInt(appContext, PREFS_NAME, PREFS_KEY_OS_VERSION, Build.VERSION.SDK_INT, true);
    }

    /**
     * Returns 0 until updateOSVersion has stored a level.
     */
    public int getOSVersion() {
        return getInt(appContext, PREFS_NAME, PREFS_KEY_OS_VERSION, 0);
    }

    /**
     * The first call must pass a non-null context; if appContext is still null,
     * getSharedPreferences below is called on null and throws, since init does not catch.
     */
    public static void init(Context context) {

        if(appContext == null && context != null) {
            appContext = context;
        }

        // Reopens the file only when either cached field is missing, so repeated calls keep the
        // same editor and any edits staged in it.
        if (prefs == null || prefsEditor == null) {
            prefs = appContext.getSharedPreferences(SharedDataHandler.PREFS_NAME, Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; init runs on every
     * call but assigns only fields that are still null.
     */
    public static synchronized SharedDataHandler getInstance(final Context context) {
        init(context);
        if (instance == null) {
            instance = new SharedDataHandler();
        }
        return instance;
    }

    /**
     * Catches Exception only: if init has not run, prefs is null, the NullPointerException is
     * caught and 0 is returned.
     */
    public static long getLastLoggingAliveTime() {
        long lastAliveLoggingTime = 0L;

        try {
            lastAliveLoggingTime = prefs.getLong(PREFS_KEY_LAST_ALIVE_LOGGING_TIME, 0L);
        } catch (Exception ignored) { }

        return lastAliveLoggingTime;
    }

    // migrate old shared prefs version into new shared prefs.
    public static boolean migrateBoolean(
            final Context context, final String oldPrefsName, final String oldKey, final String newKey, final boolean defaultValue
    ) {
        // Requires init to have run, because the new value is written through the shared static
        // editor. The old key is removed with apply before the new value is committed. Returns the
        // commit result, and false when the old key is absent.
        boolean updated = false;

        try {
            final SharedPreferences prefs = context.getSharedPreferences(oldPrefsName, Context.MODE_PRIVATE);
            if (prefs.contains(oldKey)) {
                boolean value = prefs.getBoolean(oldKey, defaultValue);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(oldKey);
                editor.apply();
                prefsEditor.putBoolean(newKey, value);
                updated = prefsEditor.commit();
            }
        } catch (Exception | Error ignored) { }
        return updated;
    }

    /**
     * A null context falls back to appContext; if both are null, or the key holds another type and
     * getBoolean throws ClassCastException, the default is returned.
     */
    public static boolean getBoolean(final Context context, final String prefsName, String key, boolean defaultValue) {
        boolean value = defaultValue;

        try {
            if (context == null) {
                if (appContext != null) {
                    value = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
                }
            } else {
                value = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
            }
        } catch (Exception | Error ignored) {
        }

        return value;
    }

    /**
     * With commit true the write is synchronous and the result is returned; with commit false
     * apply is used and the method returns false even when the write succeeds.
     */
    public static boolean putBoolean(Context context, String prefsName, String key, boolean value, boolean commit) {
        boolean commited = false;
        try {
            SharedPreferences.Editor editor = null;
            if (context == null) {
                if (appContext != null) {
                    editor = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
                }
            } else {
                editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            }

            if (editor != null) {
                editor.putBoolean(key, value);

                if (commit) {
                    commited = editor.commit();
                } else {
                    editor.apply();
                }
            }
        } catch (Exception | Error ignored) {
        }
        return commited;
    }

    // migrate old shared prefs version into new shared prefs.
    public static boolean migrateInt(
            final Context context, final String oldPrefsName, final String oldKey, final String newKey, final int defaultValue
    ) {
        // Same flow as migrateBoolean: the old key is removed from its file, the value is
        // committed through the shared editor, and the commit result is returned.
        boolean updated = false;

        try {
            final SharedPreferences prefs = context.getSharedPreferences(oldPrefsName, Context.MODE_PRIVATE);
            if (prefs.contains(oldKey)) {
                int value = prefs.getInt(oldKey, defaultValue);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(oldKey);
                editor.apply();
                prefsEditor.putInt(newKey, value);
                updated = prefsEditor.commit();
            }
        } catch (Exception | Error ignored) { }
        return updated;
    }

    /**
     * A key stored as another type makes getInt throw ClassCastException, which is caught, so the
     * default is returned instead.
     */
    public static int getInt(Context context, String prefsName, String key, int defaultValue) {
        int value = defaultValue;
        try {
            if (context == null) {
                if (appContext != null) {
                    value = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defaultValue);
                }
            } else {
                value = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defaultValue);
            }
        } catch (Exception | Error ignored) {
        }
        return value;
    }

    /**
     * Opens a fresh editor for the named file instead of the shared one; its return value means
     * something only when commit is true.
     */
    public static boolean putInt(Context context, String prefsName, String key, int value, boolean commit) {
        boolean commited = false;
        try {
            SharedPreferences.Editor editor = null;
            if (context == null) {
                if (appContext != null) {
                    editor = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
                }
            } else {
                editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            }

            if (editor != null) {
                editor.putInt(key, value);

                if (commit) {
                    commited = editor.commit();
                } else {
                    editor.apply();
                }
            }
        } catch (Exception | Error ignored) { }

        return commited;
    }

    /**
     * Same fallback as getInt: a null context uses appContext, and a missing key or a type
     * mismatch yields defaultValue.
     */
    public static long getLong(Context context, String prefsName, String key, long defaultValue) {
        long value = defaultValue;
        try {
            if (context == null) {
                if (appContext != null) {
                    value = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(key, defaultValue);
                }
            } else {
                value = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(key, defaultValue);
            }
        } catch (Exception | Error ignored) {
        }

        return value;
    }

    /**
     * Returns the commit result only on the synchronous path; the apply path always returns false.
     */
    public static boolean putLong(Context context, String prefsName, String key, long value, boolean commit) {

        boolean commited = false;
        try {
            SharedPreferences.Editor editor = null;
            if (context == null) {
                if (appContext != null) {
                    editor = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
                }
            } else {
                editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            }

            if (editor != null) {
                editor.putLong(key, value);

                if (commit) {
                    commited = editor.commit();
                } else {
                    editor.apply();
                }
            }
        } catch (Exception | Error ignored) { }
        return commited;
    }

    /**
     * Returns defaultValue when no context is available, the key is missing or it holds another
     * type.
     */
    public static float getFloat(Context context, String prefsName, String key, float defaultValue) {
        float value = defaultValue;
        try {
            if (context == null) {
                if (appContext != null) {
                    value = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getFloat(key, defaultValue);
                }
            } else {
                value = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getFloat(key, defaultValue);
            }
        } catch (Exception | Error ignored) { }

        return value;
    }

    /**
     * Like putInt, but it stores a float; callers that need to know the write succeeded must pass
     * commit true.
     */
    public static boolean putFloat(Context context, String prefsName, String key, float value, boolean commit) {
        boolean commited = false;
        try {
            SharedPreferences.Editor editor = null;
            if (context == null) {
                if (appContext != null) {
                    editor = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
                }
            } else {
                editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            }

            if (editor != null) {
                editor.putFloat(key, value);

                if (commit) {
                    commited = editor.commit();
                } else {
                    editor.apply();
                }
            }
        } catch (Exception | Error ignored) { }

        return commited;
    }

    // migrate old shared prefs version into new shared prefs.
    public static boolean migrateString(
            final Context context, final String oldPrefsName, final String oldKey, final String newKey, final String defaultValue
    ) {
        // Moves a string value from the old file into the current one; when the old key is absent
        // nothing is written and false is returned.
        boolean updated = false;

        try {
            final SharedPreferences prefs = context.getSharedPreferences(oldPrefsName, Context.MODE_PRIVATE);
            if (prefs.contains(oldKey)) {
                final String value = prefs.getString(oldKey, defaultValue);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.remove(oldKey);
                editor.apply();
                prefsEditor.putString(newKey, value);
                updated = prefsEditor.commit();
            }
        } catch (Exception | Error ignored) { }
        return updated;
    }

    public static String getString(Context context, String prefsName, String key, String defaultValue) {
        String value = defaultValue;
        try {
            if (context == null) {
                if (appContext != null) {
                    value = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
                }
            } else {
                value = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
            }
        } catch (Exception | Error ignored) {
        }

        return value;
    }

    public static boolean putString(Context context, String prefsName, String key, String value, boolean commit) {
        boolean commited = false;
        try {
            SharedPreferences.Editor editor = null;
            if (context == null) {
                if (appContext != null) {
                    editor = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
                }
            } else {
                editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            }

            if (editor != null) {
                // A null or empty value removes the key instead of storing it, so an empty string
                // cannot be saved and getString later returns its default.
                if (value == null || value.isEmpty()) {
                    editor.remove(key);
                } else {
                    editor.putString(key, value);
                }

                if (commit) {
                    commited = editor.commit();
                } else {
                    editor.apply();
                }
            }

        } catch (Exception | Error ignored) { }
        return commited;
    }

    /**
     * The stored int is used as a string resource id; 0 means nothing is stored, and an id that no
     * longer resolves is caught and returns defaultValue. For example, a stored 0 returns
     * defaultValue without calling getString.
     */
    public static String getStringFromStoredResourceId(Context context, String prefsName, String key, String defaultValue) {
        String string = defaultValue;

        if (context == null) {
            return defaultValue;
        }

        int id = getInt(context, prefsName, key, 0);

        if (id == 0) {
            return defaultValue;
        }

        try {
            string = context.getString(id);
        } catch (Exception ignored) {

        }

        return string;
    }

    // Key구분을 별도로 하지 않고 통합해서 관리한다.
    public static void storeWiFiList(String key, List<WifiType> wifiList) {
        // Each access point becomes four tab-terminated fields: BSSID, SSID, level, frequency. Two
        // access points therefore give eight fields and a trailing tab. A null or empty list
        // removes the key, so loadWiFiList then returns an empty list.
        if (wifiList != null && !wifiList.isEmpty()) {
            try {
                StringBuilder sb = new StringBuilder();
                for (WifiType wifi : wifiList) {
                    // SSID에 '\t'이 들어있을 경우 분리자로 인식되어
                    // 필드개수 오류 발생
                    String SSID = wifi.SSID;
                    // The saved SSID can therefore differ from the scanned one, because any tab
                    // becomes a space.
                    if (SSID.contains("\t")) {
                        SSID = SSID.replace("\t", " ");
                    }
                    // If any element throws here, for example on a null SSID, the catch returns
                    // and nothing from the whole list is saved.
                    sb.append(wifi.BSSID).append("\t")
                            .append(SSID).append("\t")
                            .append(wifi.level).append("\t")
                            .append(wifi.frequency).append("\t");
                }

                prefsEditor.putString(key, sb.toString());
            } catch (Exception | Error ignored) {
                return;
            }
        } else {
            try {
                prefsEditor.remove(key);
            } catch (Exception | Error ignored) {
                return;
            }
        }

        try {
            // Reached only when staging succeeded, since both catch blocks above return first.
            prefsEditor.commit();
        } catch (Exception | Error ignored) {
        }
    }

    // Key구분을 별도로 하지 않고 통합해서 관리한다.
    public static ArrayList<WifiType> loadWiFiList(String key) {
        // The method returns a new list every time and never returns null.
        ArrayList<WifiType> wifiList = new ArrayList<>();

        try {
            String wifis = prefs.getString(key, null);
            if (wifis != null) {
                // split drops trailing empty strings, so the trailing tab adds no field:
                // "aa\tnet\t-60\t2412\t" splits into four fields and gives one access point.
                String[] scan = wifis.split("\t");

                // A field count that is not a positive multiple of four is ignored, and an empty
                // list is returned.
                if (scan.length >= 4 && scan.length % 4 == 0) {
                    for (int i = 0; i < scan.length; i += 4) {
                        // Fields are read back in the order storeWiFiList wrote them; if any level
                        // or frequency fails to parse, the catch clears the list, so the load
                        // succeeds for all entries or none.
                        wifiList.add(new WifiType(scan[i], scan[i + 1], Integer.parseInt(scan[i + 2]), Integer.parseInt(scan[i + 3])));
                    }
                }
            }
        } catch (Exception | Error ignored) {
            wifiList.clear();
        }

        return wifiList;
    }
}
