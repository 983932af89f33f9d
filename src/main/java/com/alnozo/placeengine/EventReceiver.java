/*
 * Routes the engine's incoming events to the code that handles them: Wi-Fi scan results, activity
 * recognition and transition results, and the scan timer's alarm. refreshWifiScanReceiver keeps at
 * most one scan listener in scanListener. That listener is either a ScanResultsCallback or a
 * runtime EventReceiver, and it is registered only while the stored engine status reads started.
 * Both kinds of listener end in onScanResults. onScanResults consumes
 * PlaceEngineBase.pendingScanType, which startWiFiScan sets, and passes the results with that type
 * to ActivityRecognitionTracker.
 */
package com.alnozo.placeengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionResult;
import com.alnozo.placeengine.sensors.ActivityRecognitionTracker;
import com.alnozo.placeengine.status.StatusManager;
import com.alnozo.placeengine.utils.ScanTimerUtil;

/**
 * Receives Wi-Fi scan results, activity recognition results and the scan timer's alarm.
 */
public class EventReceiver extends BroadcastReceiver {
    // The runtime scan listener: a WifiManager.ScanResultsCallback or an EventReceiver.
    public static Object scanListener;

    /**
     * Drops the held scan listener and, while the engine is started, registers the scan results
     * callback where it is available, else a receiver for the scan results broadcast.
     */
    public static synchronized void refreshWifiScanReceiver(Context context) {
        // The application context is used both to register and to unregister, so a listener
        // registered from one caller's context can be removed from another's.
        Context appContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        try {
            // The old listener is dropped first on every call, so each call replaces the previous
            // listener instead of adding one. Unregistering a receiver the system no longer holds
            // throws, and the catch absorbs that.
            if (scanListener instanceof EventReceiver) {
                appContext.unregisterReceiver((EventReceiver) scanListener);
            } else if (scanListener != null && Build.VERSION.SDK_INT >= 30) {
                // This cast and call are reached only on API 30 and up, where
                // WifiManager.ScanResultsCallback exists.
                wifiManager.unregisterScanResultsCallback((WifiManager.ScanResultsCallback) scanListener);
            }
        } catch (Exception | Error e) {
        }
        // The field is cleared even when unregistering failed, so it does not keep pointing at the
        // old listener past this step.
        scanListener = null;

        // PlaceEngineBase.stop stores status 0 before calling here, so a stop ends with no
        // listener. start stores 1 first, so it ends with one registered.
        if (!PlaceEngineBase.isPlaceEngineStarted(appContext))
            return;
        try {
            // The callback path needs both API 30 and StatusManager's availability check;
            // otherwise the broadcast receiver below is used.
            if (Build.VERSION.SDK_INT >= 30 && StatusManager.isWiFiScanCallbackAvailable(appContext)) {
                WifiManager.ScanResultsCallback callback = new WifiManager.ScanResultsCallback() {
                    @Override
                    public void onScanResultsAvailable() {
                        onScanResults(appContext);
                    }
                };
                // The callback runs on the main executor, so onScanResults and the tracker call
                // happen on the main thread.
                wifiManager.registerScanResultsCallback(appContext.getMainExecutor(), callback);
                scanListener = callback;
            } else {
                EventReceiver receiver = new EventReceiver();
                IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                if (Build.VERSION.SDK_INT >= 33) {
                    // Context.RECEIVER_EXPORTED exists from API 33, and the scan results broadcast
                    // is sent by the system from outside this app; older releases use the
                    // two-argument overload.
                    appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    appContext.registerReceiver(receiver, filter);
                }
                // The receiver is held so that the next refresh can unregister it.
                scanListener = receiver;
            }
        } catch (Exception | Error e) {
        }
    }

    /**
     * Results of the engine's own scan carry its pending type; any other results are type 10.
     */
    public static void onScanResults(Context context) {
        // The type is read and reset before anything can throw, so each requested type is used for
        // at most one batch of results. For example, after startWiFiScan(context, 3) the next
        // results go out as type 3, and later ones as 10 until another scan is requested.
        int scanType = PlaceEngineBase.pendingScanType;
        PlaceEngineBase.pendingScanType = 10;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // getScanResults returns the latest cached results, no matter who triggered the scan.
            ActivityRecognitionTracker.getInstance(context).processReceivedWifiScanResult(wifiManager.getScanResults(), scanType);
        } catch (Exception | Error e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        switch (intent.getAction()) {
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                onScanResults(context);
                break;
            // Both actions are handled alike. A transition result is checked first, and an intent
            // that carries neither kind of result is ignored.
            case "com.alnozo.placeengine.event.activity_recognition_tracker":
            case "com.alnozo.placeengine.event.activity_recognition_tracker.sdk25":
                ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(context);
                if (ActivityTransitionResult.hasResult(intent)) {
                    tracker.processActivityTransitionEvents(ActivityTransitionResult.extractResult(intent), false);
                } else if (ActivityRecognitionResult.hasResult(intent)) {
                    tracker.processActivityRecognitionEvents(ActivityRecognitionResult.extractResult(intent));
                }
                break;
            // A missing scan type extra reads as 0.
            case ScanTimerUtil.ACTION_SCAN_TIMER:
                // The alarm is set again through the application, where the timer was started.
                ScanTimerUtil.onTick(context.getApplicationContext(), intent.getIntExtra(ScanTimerUtil.EXTRA_SCAN_TYPE, 0));
                break;
        }
    }
}
