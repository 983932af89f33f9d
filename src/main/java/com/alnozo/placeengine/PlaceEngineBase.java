/*
 * Front door of the engine and holder of its shared static state. init stores the credentials and
 * runs the one-time settings migration. start stores status 1 and then registers the network
 * callback, the Wi-Fi scan listener and activity transitions; stop stores 0 and undoes them, in
 * that order, because refreshWifiScanReceiver reads that status. startWiFiScan and
 * EventReceiver.onScanResults share pendingScanType, and forwardMessageToClient delivers results
 * from any thread to the listener on the main thread.
 */
package com.alnozo.placeengine;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.alnozo.placeengine.PlengiResponse.Place;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.location.LocationPermissionChecker;
import com.alnozo.placeengine.sensors.ActivityRecognitionTracker;
import com.alnozo.placeengine.status.StatusManager;
import com.alnozo.placeengine.utils.ScanTimerUtil;

/**
 * The host app's entry: init once with the client's credentials, set a listener, then start and
 * stop the engine.
 */
public class PlaceEngineBase {
    /**
     * The listener is read when a posted delivery runs, not when it is posted; if it is null then,
     * the response is dropped.
     */
    public static PlengiListener listener;
    /**
     * This is set to true only when startScan accepts a request, and it is reset by
     * clearIsSelfScanResult.
     */
    public static boolean selfScanResult = false;
    /**
     * 10 is the type given to scan results the engine did not request; startWiFiScan replaces it
     * and EventReceiver.onScanResults puts it back.
     */
    public static int pendingScanType = 10;

    public static void init(Context context, String clientId, String clientSecret) {
        SharedDataHandler dataHandler = SharedDataHandler.getInstance(context);
        // The credentials are stored on every init, so calling init again with new ones replaces
        // the old ones.
        SharedDataHandler.putString(context, "lholhuu8ms33h5nbbnbg", "43", clientId, true);
        SharedDataHandler.putString(context, "lholhuu8ms33h5nbbnbg", "44", clientSecret, true);
        // The stored version reads 0 before any init, so a first init also migrates. Storing
        // MIGRATION_TARGET_VERSION afterwards makes later inits skip the migration.
        if (getCurrentSdkVerCode(context) < SharedDataHandler.MIGRATION_TARGET_VERSION) {
            dataHandler.migrateOldConfig();
            dataHandler.deleteOldSharedPrefs();
            SharedDataHandler.putInt(context, "lholhuu8ms33h5nbbnbg", "52", SharedDataHandler.MIGRATION_TARGET_VERSION, true);
        }
        // This runs on every init, whether or not a migration happened.
        dataHandler.updateOSVersion();
    }

    public static void start(Context context) {
        // The status is written before the listener refresh, which registers a listener only while
        // the status reads 1.
        SharedDataHandler.putInt(context, "lholhuu8ms33h5nbbnbg", "24", 1, true);
        StatusManager.registerDefaultNetworkCallback(context);
        EventReceiver.refreshWifiScanReceiver(context);
        ActivityRecognitionTracker.getInstance(context).registerActivityTransitions();
        try {
            // Firebase needs the host's Firebase configuration; without it the token is not fetched.
            FirebaseMessagingUtil.getInstance(context).updateToken();
        } catch (Exception | Error e) {
        }
    }

    public static void stop(Context context) {
        // The status goes to 0 first, so the refresh at the end only unregisters the scan listener
        // and does not register a new one.
        SharedDataHandler.putInt(context, "lholhuu8ms33h5nbbnbg", "24", 0, true);
        ActivityRecognitionTracker.getInstance(context).removeActivityTransitions();
        ScanTimerUtil.stopScanTimer(context);
        StatusManager.unregisterDefaultNetworkCallback(context);
        EventReceiver.refreshWifiScanReceiver(context);
    }

    public static void setListener(PlengiListener plengiListener) {
        listener = plengiListener;
    }

    public static void forwardMessageToClient(final PlengiResponse response) {
        // Posting moves delivery to the main thread, so CloudManager's executor thread never calls
        // the host directly. The response reaches whichever listener is set when the post runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.listen(response);
            }
        });
    }

    public static void enableAiMessagingService(Context context, boolean enable) {
        // The flag is only stored here. It takes effect through isAiMessagingServiceAllowed, which
        // also needs the flavor check.
        SharedDataHandler.putBoolean(context, "lholhuu8ms33h5nbbnbg", "146", enable, true);
    }

    public static int getEngineStatus(Context context) {
        // Reads 0 before the first start.
        return SharedDataHandler.getInt(context, "lholhuu8ms33h5nbbnbg", "24", 0);
    }

    public static boolean isPlaceEngineStarted(Context context) {
        return getEngineStatus(context) == 1;
    }

    public static Place getCurrentPlace(Context context) {
        return SharedDataHandler.getInstance(context).getLatestPlace();
    }

    public static int getCurrentSdkVerCode(Context context) {
        // Holds the version the settings were last migrated to.
        return SharedDataHandler.getInt(context, "lholhuu8ms33h5nbbnbg", "52", 0);
    }

    public static boolean isSelfScanResult() {
        return selfScanResult;
    }

    public static void clearIsSelfScanResult() {
        selfScanResult = false;
    }

    /**
     * The scan type is kept for the results broadcast; an accepted request marks the next results
     * as the engine's own.
     */
    public static void startWiFiScan(Context context, int scanType) {
        // Both checks must pass; otherwise neither pendingScanType nor selfScanResult changes and
        // no scan is requested.
        if (StatusManager.isWiFiScanAllowable(context) && StatusManager.isBgWifiScanAllowable(context)) {
            // The type is stored before the request, whether or not startScan accepts it;
            // EventReceiver.onScanResults consumes it with the next results.
            pendingScanType = scanType;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // startScan returns false when the system refuses the request, for example when scans
            // are throttled, and selfScanResult then stays as it was.
            if (wifiManager.startScan()) {
                selfScanResult = true;
            }
        }
    }

    public static boolean isAiMessagingServiceAllowed(Context context) {
        return StatusManager.isAiMessagingEnabledForFlavor()
                && SharedDataHandler.getBoolean(context, "lholhuu8ms33h5nbbnbg", "146", false);
    }

    public static boolean isManualApiCallEnabled(Context context) {
        // Defaults to true, so manual period calls take effect until this setting is turned off.
        return SharedDataHandler.getBoolean(context, "lholhuu8ms33h5nbbnbg", "39", true);
    }

    public static void setScanPeriod(Context context, int defaultPeriod, int stayPeriod, boolean isForce) {
        // isForce bypasses the manual setting. With that setting off, setScanPeriod(context, 3, 6,
        // false) changes nothing, while setScanPeriod(context, 3, 6, true) writes both periods.
        if (isForce || isManualApiCallEnabled(context)) {
            StatusManager.setScanPeriodDefault(context, defaultPeriod);
            StatusManager.setScanPeriodStay(context, stayPeriod);
        }
    }

    public static void setScanPeriodTracking(Context context, int period, boolean isForce) {
        if (isForce || isManualApiCallEnabled(context)) {
            StatusManager.setScanPeriodTracking(context, period);
        }
    }

    public static boolean isBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills info for this process. Any importance other than
        // IMPORTANCE_FOREGROUND, such as a foreground service or a visible activity, counts as
        // background.
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean isForegroundLocationAllowed(Context context) {
        // True only when location permission is granted and background location is not, which
        // means location is allowed in the foreground only.
        return LocationPermissionChecker.isGranted(context)
                && StatusManager.getPermissionResult(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isEnabledActivityRecognitionForTracking(Context context) {
        return SharedDataHandler.getBoolean(context, "lholhuu8ms33h5nbbnbg", "103", true);
    }

    public static boolean isAvoidDozeEnabled(Context context) {
        return SharedDataHandler.getBoolean(context, "lholhuu8ms33h5nbbnbg", "32", false);
    }
}
