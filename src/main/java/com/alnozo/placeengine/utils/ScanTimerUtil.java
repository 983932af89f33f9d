/*
 * Runs the periodic Wi-Fi scan timer on AlarmManager. startScanTimer sets isRunning and arms the
 * alarm. Each tick, handled in onTick, asks ActivityRecognitionTracker for a scan and, while
 * isRunning holds, arms the next alarm. stopScanTimer cancels first and then clears the flag. A
 * separate doze alarm with its own request code can fire while the device idles.
 */
package com.alnozo.placeengine.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.alnozo.placeengine.EventReceiver;
import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.sensors.ActivityRecognitionTracker;
import com.alnozo.placeengine.status.StatusManager;

/**
 * One AlarmManager alarm to EventReceiver drives the periodic Wi-Fi scans. A running timer sets
 * itself again on each tick; a plain scheduled one fires once.
 */
public class ScanTimerUtil {
    public static final String ACTION_SCAN_TIMER = "com.alnozo.placeengine.event.scan_timer";
    public static final String EXTRA_SCAN_TYPE = "scan_type";

    /**
     * Lives only in process memory; onTick and resetScanTimer rearm only while it is true.
     */
    public static boolean isRunning = false;

    /**
     * The scan type travels as an extra, and extras don't take part in PendingIntent matching. So
     * the request code alone tells the main timer (0) from the doze timer (1), and
     * FLAG_UPDATE_CURRENT lets a new schedule overwrite the old scan type.
     */
    public static PendingIntent createPendingIntent(Context context, int requestCode, int scanType) {
        Intent intent = new Intent(context, EventReceiver.class);
        intent.setAction(ACTION_SCAN_TIMER);
        intent.putExtra(EXTRA_SCAN_TYPE, scanType);
        return PendingIntent.getBroadcast(context, requestCode, intent, StatusManager.getPiImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void scheduleScanTimer(Context context, long delayMillis) {
        scheduleScanTimerWithDelay(context, 0, delayMillis);
    }

    /**
     * Scan type 0 lets the tick choose 9 with a stored place and 8 without.
     */
    public static void scheduleScanTimerWithDelay(Context context, int scanType, long delayMillis) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Elapsed realtime keeps counting through sleep and ignores wall-clock changes, and
            // the WAKEUP type wakes the device to deliver the alarm.
            long triggerAt = SystemClock.elapsedRealtime() + delayMillis;
            PendingIntent pendingIntent = createPendingIntent(context, 0, scanType);
            // Without the exact-alarm grant, the inexact set lets the system shift delivery.
            if (StatusManager.canScheduleExactAlarms(context)) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
            }
        } catch (Exception | Error e) {
        }
    }

    public static void startScanTimer(Context context, long delayMillis) {
        isRunning = true;
        scheduleScanTimer(context, delayMillis);
    }

    public static void cancelScanTimer(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Scan type 0 here still matches an alarm scheduled with any scan type, because extras
            // are ignored when matching.
            alarmManager.cancel(createPendingIntent(context, 0, 0));
        } catch (Exception | Error e) {
        }
    }

    public static void stopScanTimer(Context context) {
        cancelScanTimer(context);
        isRunning = false;
    }

    /**
     * Restarts the countdown from now with the tracking period; a stopped timer stays stopped.
     */
    public static void resetScanTimer(Context context) {
        if (isRunning) {
            cancelScanTimer(context);
            scheduleScanTimer(context, StatusManager.getScanPeriodTracking(context));
        }
    }

    // Wi-Fi shadow area
    public static void start(Context context) {
        // The first tick waits the long scan period, and onTick then rearms with the tracking or
        // stationary period.
        startScanTimer(context, StatusManager.getLongScanPeriod(context));
    }

    public static void stop(Context context) {
        stopScanTimer(context);
    }

    public static void startDozeTimer(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 1 keeps this alarm apart from the main timer, so cancelScanTimer leaves
            // it alone; the AllowWhileIdle variants can still fire in Doze.
            long triggerAt = SystemClock.elapsedRealtime() + StatusManager.getScanPeriodTracking(context);
            PendingIntent pendingIntent = createPendingIntent(context, 1, 0);
            if (StatusManager.canScheduleExactAlarms(context)) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
            }
        } catch (Exception | Error e) {
        }
    }

    /**
     * The alarm's tick: asks for a scan unless periodic scans are blocked, then sets a running
     * timer again after the tracking period, or the stationary period while staying.
     */
    public static void onTick(Context context, int scanType) {
        ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(context);
        // A blocked state skips only the scan; the timer is still rearmed below.
        if (!tracker.isBlockedPeriodicWiFiScanState()) {
            if (scanType == 0) {
                scanType = PlaceEngineBase.getCurrentPlace(context) != null ? 9 : 8;
            }
            ActivityRecognitionTracker.requestWiFiScan(context, scanType);
        }
        // Rearming uses scan type 0, so a specific type passed to scheduleScanTimerWithDelay
        // applies to one tick only. Example: in STATUS_STAY the next tick comes after the
        // stationary period, otherwise after the tracking period.
        if (isRunning) {
            scheduleScanTimer(context, tracker.getStatus() == ActivityRecognitionTracker.STATUS_STAY
                    ? StatusManager.getScanPeriodTrackingStationary(context)
                    : StatusManager.getScanPeriodTracking(context));
        }
    }
}
