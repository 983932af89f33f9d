package com.alnozo.placeengine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.QueuedWork;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alnozo.placeengine.ads.notification.AdsProcess;
import com.alnozo.placeengine.cloud.CloudManager;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.location.LocationActivityHelper;
import com.alnozo.placeengine.location.LocationManagerHub;
import com.alnozo.placeengine.sensors.ActivityRecognitionTracker;
import com.alnozo.placeengine.sensors.ActivityTypeUtil;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.alnozo.placeengine.status.StatusManager;
import com.alnozo.placeengine.utils.ScanTimerUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Starts the engine as a host app does, with the place URL at the place server stand-in, and
 * delivers scans as Android does. Each Robolectric test has a new application, so the engine's
 * singletons are cleared first.
 */
public class Host {
    public static final List<PlengiResponse> events = new ArrayList<>();

    public static Application reset() {
        // A place server reply of the last test must not land in this one.
        drain(CloudManager.executor);
        SharedDataHandler.instance = null;
        SharedDataHandler.appContext = null;
        SharedDataHandler.prefs = null;
        SharedDataHandler.prefsEditor = null;
        ActivityRecognitionTracker.instance = null;
        ActivityRecognitionTracker.appContext = null;
        ActivityRecognitionTracker.mSupportActivityTransition = true;
        ActivityRecognitionTracker.lastWifiScanTime = 0;
        ActivityRecognitionTracker.lastFailedScanTime = 0;
        ActivityRecognitionTracker.lastRequestTime = 0;
        ActivityRecognitionTracker.scanFailCount = 0;
        ActivityRecognitionTracker.stayScanCount = 0;
        ActivityRecognitionTracker.shadowAreaCount = 0;
        ActivityRecognitionTracker.lastLocationRequestTime = 0;
        FirebaseMessagingUtil.firebaseMessagingImpl = null;
        AdsProcess.instance = null;
        LocationActivityHelper.instance = null;
        LocationManagerHub.instance = null;
        StatusManager.defaultNetworkCallback = null;
        StatusManager.wifiConnected = false;
        StatusManager.vpnConnected = false;
        EventReceiver.scanListener = null;
        PlaceEngineBase.listener = null;
        PlaceEngineBase.selfScanResult = false;
        PlaceEngineBase.pendingScanType = 10;
        ScanTimerUtil.isRunning = false;
        PlaceMonitorMode.lastScanTime = 0;
        events.clear();
        // Exact alarms allowed, and an hour of uptime, so that no scan window is closed at start.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        try {
            StubServer.get().clear();
            SharedDataHandler.putString(app, "lhtibaq5ot47p0xrinly", "85", StubServer.get().url, true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /** init, listener and start. */
    public static Application start() throws Exception {
        Application app = reset();
        PlaceEngineBase.init(app, "test-client", "test-secret");
        PlaceEngineBase.setListener(events::add);
        PlaceEngineBase.start(app);
        // No Play services here: wait for the activity request's failure, which stops the scan timer.
        await(() -> !ActivityRecognitionTracker.mSupportActivityTransition);
        return app;
    }

    public static ScanResult ap(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "ap-" + bssid;
        result.level = level;
        result.frequency = 2412;
        return result;
    }

    /** Scan results and the SCAN_RESULTS_AVAILABLE broadcast, as Android delivers them. */
    public static void scan(Context context, String... bssids) throws Exception {
        setScanResults(context, bssids);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        settle();
    }

    /** A scan that the engine asks for: Android answers with the broadcast itself. */
    public static void requestScan(Context context, int scanType, String... bssids) throws Exception {
        setScanResults(context, bssids);
        ActivityRecognitionTracker.requestWiFiScan(context, scanType);
        settle();
    }

    /** An activity transition, sent as Play services sends it to the engine's PendingIntent. */
    public static void transition(Context context, int fromType, int toType) throws Exception {
        long now = SystemClock.elapsedRealtimeNanos();
        List<ActivityTransitionEvent> transitions = new ArrayList<>();
        transitions.add(new ActivityTransitionEvent(fromType, ActivityTransition.ACTIVITY_TRANSITION_EXIT, now));
        transitions.add(new ActivityTransitionEvent(toType, ActivityTransition.ACTIVITY_TRANSITION_ENTER, now + 1));
        Intent result = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(transitions), result,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        ActivityTypeUtil.createPendingIntent(context, "com.alnozo.placeengine.event.activity_recognition_tracker").send(context, 0, result);
        settle();
    }

    public static void setScanResults(Context context, String... bssids) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < bssids.length; i++)
            results.add(ap(bssids[i], -40 - i));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** Settles until the condition holds, for what Play services answers on its own threads. */
    public static void await(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits for what the executor holds. SharedPreferences' writes behind apply() wait on a
     * background looper whose delays follow Robolectric's clock, so they are run from here.
     */
    public static void drain(ExecutorService executor) {
        Future<?> done = executor.submit(() -> { });
        while (true) {
            try {
                done.get(20, TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException e) {
                QueuedWork.waitToFinish();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper and the place server requests until both are idle. */
    public static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            drain(CloudManager.executor);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
