/*
 * Tests the scan timer built on AlarmManager, read through Robolectric's ShadowAlarmManager, along
 * with PlaceMonitorMode's scan windows, the retry alarm after a failed scan, and the switch
 * between a broadcast receiver and a ScanResultsCallback. Trigger times are checked against
 * SystemClock.elapsedRealtime, which moves only when ShadowSystemClock is advanced, so the
 * equality checks are exact. Host.start is used where a running engine is needed, and Host.reset
 * where the timer or the rules are called directly.
 */
package com.alnozo.placeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.alnozo.placeengine.location.LocationActivityHelper;
import com.alnozo.placeengine.sensors.ActivityRecognitionTracker;
import com.alnozo.placeengine.status.StatusManager;
import com.alnozo.placeengine.utils.ScanTimerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** The scan timer's alarm, the scan windows and the retries of failed scans. */
@RunWith(RobolectricTestRunner.class)
public class ScanSchedulingTest {
    static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void runningTimerAsksForAScanAndSetsItselfAgain() throws Exception {
        Application app = Host.start();
        ScanTimerUtil.startScanTimer(app, 1000);
        // Sending the alarm's PendingIntent does what the alarm would do when it fires.
        alarms(app).peekNextScheduledAlarm().operation.send();
        Host.settle();

        // The timer asked for a type 8 scan.
        assertEquals(8, PlaceEngineBase.pendingScanType);
        List<ScheduledAlarm> next = alarms(app).getScheduledAlarms();
        // Only one alarm remains, so firing the timer replaced its alarm rather than adding a
        // second one.
        assertEquals(1, next.size());
        assertEquals(SystemClock.elapsedRealtime() + StatusManager.getScanPeriodTracking(app), next.get(0).getTriggerAtMs());

        // Blocked after seven stay scans: no scan, the timer still goes on, with the stay period.
        ActivityRecognitionTracker.getInstance(app).setStatus(ActivityRecognitionTracker.STATUS_STAY);
        ActivityRecognitionTracker.stayScanCount = 7;
        // Setting the type back to 10 lets the next assertion show that no scan was asked for.
        PlaceEngineBase.pendingScanType = 10;
        alarms(app).peekNextScheduledAlarm().operation.send();
        Host.settle();
        assertEquals(10, PlaceEngineBase.pendingScanType);
        // While staying, the next alarm is set one stationary period ahead instead of one tracking
        // period.
        assertEquals(SystemClock.elapsedRealtime() + StatusManager.getScanPeriodTrackingStationary(app),
                alarms(app).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void timerControls() {
        Application app = Host.reset();
        long now = SystemClock.elapsedRealtime();
        ScanTimerUtil.start(app);
        assertTrue(ScanTimerUtil.isRunning);
        // start sets the first alarm ten minutes out.
        assertEquals(now + 10 * 60 * 1000, alarms(app).peekNextScheduledAlarm().getTriggerAtMs());
        ScanTimerUtil.resetScanTimer(app);
        assertEquals(now + StatusManager.getScanPeriodTracking(app), alarms(app).peekNextScheduledAlarm().getTriggerAtMs());
        ScanTimerUtil.cancelScanTimer(app);
        assertNull(alarms(app).peekNextScheduledAlarm());
        // Cancelling removes the alarm but leaves the timer marked as running.
        assertTrue(ScanTimerUtil.isRunning);
        ScanTimerUtil.stop(app);
        assertFalse(ScanTimerUtil.isRunning);
        // After stop, a reset sets no alarm, so resetScanTimer acts only while the timer is
        // running.
        ScanTimerUtil.resetScanTimer(app);
        assertNull(alarms(app).peekNextScheduledAlarm());

        PlaceUpdateScheduler.schedule(app, 0);
        // A delay of 0 triggers at the current elapsed time.
        assertEquals(now, alarms(app).peekNextScheduledAlarm().getTriggerAtMs());
        ScanTimerUtil.cancelScanTimer(app);
        ScanTimerUtil.startDozeTimer(app);
        // The doze timer's alarm may fire while the device is idle.
        assertTrue(alarms(app).peekNextScheduledAlarm().isAllowWhileIdle());
        // Without exact alarms the timer is inexact.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ScanTimerUtil.scheduleScanTimer(app, 5000);
        assertEquals(2, alarms(app).getScheduledAlarms().size());
    }

    @Test
    public void scanPeriodWindows() {
        Application app = Host.reset();
        long now = SystemClock.elapsedRealtime();
        // These scan types pass whatever the other arguments are.
        for (int forced : new int[] {1, 2, 4, 5, 10})
            assertTrue(PlaceMonitorMode.scanPeriodAvailable(app, 1, 1, forced));
        // A type 8 scan passes here because no scan time has been set since reset, and reset
        // advanced uptime by an hour.
        assertTrue(PlaceMonitorMode.scanPeriodAvailable(app, 0, 3, 8));

        // 84000 ms since the last scan still keeps the window shut. One millisecond more opens it,
        // so the gap must exceed 84 s.
        PlaceMonitorMode.setLastScanTime(now - 84000);
        assertFalse(PlaceMonitorMode.scanPeriodAvailable(app, 0, 0, 8));
        PlaceMonitorMode.setLastScanTime(now - 84001);
        assertTrue(PlaceMonitorMode.scanPeriodAvailable(app, 0, 0, 8));
        // With the gap past 84 s, a second argument of 1 still shuts the window, while first
        // arguments 1 and 2 with a second argument of 0 open it.
        assertFalse(PlaceMonitorMode.scanPeriodAvailable(app, 1, 1, 8));
        assertTrue(PlaceMonitorMode.scanPeriodAvailable(app, 1, 0, 8));
        assertTrue(PlaceMonitorMode.scanPeriodAvailable(app, 2, 0, 8));
        // At only 30 s since the last scan, first arguments 2 and 3 are shut.
        PlaceMonitorMode.setLastScanTime(now - 30000);
        assertFalse(PlaceMonitorMode.scanPeriodAvailable(app, 2, 0, 8));
        assertFalse(PlaceMonitorMode.scanPeriodAvailable(app, 3, 0, 8));

        // The engine's own scan passes once, except after mode 6.
        PlaceEngineBase.selfScanResult = true;
        // The call with mode 6 refuses the scan without using up the flag.
        assertFalse(PlaceMonitorMode.scanPeriodAvailable(app, 6, 0, 8));
        // This passes even though only 30 s have gone by, and it uses up the flag, since the same
        // call then fails.
        assertTrue(PlaceMonitorMode.scanPeriodAvailable(app, 2, 0, 8));
        assertFalse(PlaceMonitorMode.scanPeriodAvailable(app, 2, 0, 8));
    }

    @Test
    public void failedScansRescheduleAtMostEveryThirtySeconds() {
        Application app = Host.reset();
        ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(app);
        // A failed type 9 scan is not retried before the activity is still.
        tracker.sendScanFailed(9, 30000);
        assertNull(alarms(app).peekNextScheduledAlarm());

        tracker.setActivityType(com.google.android.gms.location.DetectedActivity.STILL);
        // A failed type 10 scan is not retried, even while still.
        tracker.sendScanFailed(10, 30000);
        assertNull(alarms(app).peekNextScheduledAlarm());
        tracker.sendScanFailed(9, 30000);
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarms(app).peekNextScheduledAlarm().getTriggerAtMs());
        ScanTimerUtil.cancelScanTimer(app);
        // A second failure within 30 s of the retry sets nothing, even though the alarm was
        // cancelled.
        tracker.sendScanFailed(9, 30000);
        assertNull(alarms(app).peekNextScheduledAlarm());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // After 31 s the next failure sets a retry 30 s ahead again.
        tracker.sendScanFailed(9, 30000);
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarms(app).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void scanCallbackSwitchesTheScanReceiver() throws Exception {
        Application app = Host.start();
        // Started without callback support, the engine listens for scans through its broadcast
        // receiver.
        assertTrue(EventReceiver.scanListener instanceof EventReceiver);
        StatusManager.setWiFiScanCallbackAvailable(app, true);
        assertTrue(EventReceiver.scanListener instanceof WifiManager.ScanResultsCallback);
        StatusManager.setWiFiScanCallbackAvailable(app, false);
        assertTrue(EventReceiver.scanListener instanceof EventReceiver);
        // Switching the scan listener back and forth leaves the scan timer running.
        assertTrue(ScanTimerUtil.isRunning);
    }

    @Test
    public void continuousLocationFollowsTheScanTimer() throws Exception {
        Application app = Host.start();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        LocationActivityHelper.getInstance(app).refresh();
        // Without exact alarms, refresh registers one GPS location request.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        LocationActivityHelper.getInstance(app).refresh();
        // With exact alarms allowed again, refresh removes the GPS request.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
