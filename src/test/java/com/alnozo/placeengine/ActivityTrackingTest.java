/*
 * Robolectric tests that drive ActivityRecognitionTracker through transitions, step-detector
 * events, polled recognition results and its request listeners. They check the resulting activity
 * type, stay or move status, pending scan type and periodic-scan blocking. The tracker is a
 * singleton reached through getInstance, so each test begins with Host.start or Host.reset. Tests
 * that depend on static fields such as lastRequestTime or stayScanCount assign those fields
 * directly.
 */
package com.alnozo.placeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Sensor;
import android.os.SystemClock;

import com.alnozo.placeengine.sensors.ActivityRecognitionTracker;
import com.alnozo.placeengine.sensors.ActivityTypeUtil;
import com.alnozo.placeengine.sensors.ActivityUpdateSuccessListener;
import com.alnozo.placeengine.sensors.RemoveUpdatesSuccessListener;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

/** Activity recognition: stay and move from Play services' transitions, and the step detector. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackingTest {
    @Test
    public void transitionsStartAndEndAStay() throws Exception {
        Application app = Host.start();
        ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(app);

        // Walking to still starts a stay stamped with the current elapsed time and queues scan
        // type 8.
        Host.transition(app, DetectedActivity.WALKING, DetectedActivity.STILL);
        assertEquals(ActivityRecognitionTracker.STATUS_STAY, tracker.getStatus());
        assertEquals(SystemClock.elapsedRealtime(), PlaceMonitorMode.getStayStartTime(app));
        assertEquals("7,3", tracker.getUserActivityTransition());
        assertEquals(8, PlaceEngineBase.pendingScanType);

        // The clock moves 11 seconds before the reverse transition, which switches back to moving,
        // queues scan type 9 and clears the stored transition.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        Host.transition(app, DetectedActivity.STILL, DetectedActivity.WALKING);
        assertEquals(ActivityRecognitionTracker.STATUS_MOVE, tracker.getStatus());
        assertEquals(9, PlaceEngineBase.pendingScanType);
        assertNull(tracker.getUserActivityTransition());
    }

    @Test
    public void stepsOverrideAStayUntilFiveQuietMinutes() throws Exception {
        Application app = Host.start();
        ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(app);
        Host.transition(app, DetectedActivity.WALKING, DetectedActivity.STILL);

        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        // The type is asserted before each event, so it is still STILL after 20 steps and changes
        // only on the 21st.
        for (int step = 1; step <= 21; step++) {
            assertEquals(DetectedActivity.STILL, tracker.getActivityType());
            // Each event carries the single value 1.0, as the step detector reports one step per
            // event.
            tracker.onSensorChanged(SensorEventBuilder.newBuilder(stepDetector, new float[] {1.0f}).build());
        }
        assertEquals(DetectedActivity.WALKING, tracker.getActivityType());
        assertEquals(ActivityRecognitionTracker.STATUS_MOVE, tracker.getStatus());

        // Five minutes and one second after the last step, an empty scan result of type 10 is
        // enough to return the tracker to still and staying.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusSeconds(1));
        tracker.processReceivedWifiScanResult(new ArrayList<>(), 10);
        assertEquals(DetectedActivity.STILL, tracker.getActivityType());
        assertEquals(ActivityRecognitionTracker.STATUS_STAY, tracker.getStatus());
    }

    @Test
    public void polledActivityNeedsUnknownTwiceToEndAStay() {
        ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(Host.reset());
        long now = SystemClock.elapsedRealtime();
        // One polled STILL result at confidence 90 is enough to start a stay after the reset.
        tracker.processActivityRecognitionEvents(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 90), now, now));
        assertEquals(ActivityRecognitionTracker.STATUS_STAY, tracker.getStatus());

        ActivityRecognitionResult unknown = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.UNKNOWN, 90), now, now);
        // The first UNKNOWN is tolerated; only the second ends the stay.
        tracker.processActivityRecognitionEvents(unknown);
        assertEquals(ActivityRecognitionTracker.STATUS_STAY, tracker.getStatus());
        tracker.processActivityRecognitionEvents(unknown);
        assertEquals(ActivityRecognitionTracker.STATUS_MOVE, tracker.getStatus());

        // Types outside the seven are ignored, and UNKNOWN while moving too.
        tracker.processActivityRecognitionEvents(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.TILTING, 90), now, now));
        tracker.processActivityRecognitionEvents(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 90), now, now));
        tracker.processActivityRecognitionEvents(unknown);
        assertEquals(DetectedActivity.WALKING, tracker.getActivityType());
    }

    @Test
    public void resetAfterFailureWaitsFiveMinutesFromTheLastRequest() {
        ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(Host.reset());
        tracker.setRequestStatus(1);
        tracker.setUserActivityTransition("7,3");
        // Three minutes since the last request falls inside the five-minute guard, so the reset
        // leaves the transition alone; six minutes passes it, and the transition is cleared.
        ActivityRecognitionTracker.lastRequestTime = SystemClock.elapsedRealtime() - 3 * 60 * 1000;
        tracker.resetActivityTransitions(true);
        assertEquals("7,3", tracker.getUserActivityTransition());

        ActivityRecognitionTracker.lastRequestTime = SystemClock.elapsedRealtime() - 6 * 60 * 1000;
        tracker.resetActivityTransitions(true);
        assertNull(tracker.getUserActivityTransition());

        // Without a failure the type and status go back to walking and moving.
        tracker.setActivityType(DetectedActivity.STILL);
        tracker.setStatus(ActivityRecognitionTracker.STATUS_STAY);
        tracker.resetActivityTransitions(false);
        assertEquals(DetectedActivity.WALKING, tracker.getActivityType());
        assertEquals(ActivityRecognitionTracker.STATUS_MOVE, tracker.getStatus());
    }

    @Test
    public void removalAfterAFailureRegistersAgain() throws Exception {
        Application app = Host.start();
        ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(app);
        // The success listener sets status 2, which the removal below has to overwrite.
        new ActivityUpdateSuccessListener(tracker).onSuccess(null);
        assertEquals(2, tracker.getRequestStatus());

        // Request time 5 is copied into lastRequestTime. The status ends at 1 rather than the 0
        // the removal sets, because registering again follows that reset.
        new RemoveUpdatesSuccessListener(tracker, ActivityTypeUtil.createPendingIntent(app, "t"), true, 5L).onSuccess(null);
        assertEquals(5L, ActivityRecognitionTracker.lastRequestTime);
        assertEquals(1, tracker.getRequestStatus());
    }

    @Test
    public void periodicScansBlockAfterSevenStayScansOrWhileFast() {
        ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(Host.reset());
        // Right after the reset nothing blocks.
        assertFalse(tracker.isBlockedPeriodicWiFiScanState());
        tracker.setStatus(ActivityRecognitionTracker.STATUS_STAY);
        ActivityRecognitionTracker.stayScanCount = 6;
        assertFalse(tracker.isBlockedPeriodicWiFiScanState());
        // While staying, the block starts at the seventh stay scan: 6 passes and 7 blocks.
        ActivityRecognitionTracker.stayScanCount = 7;
        assertTrue(tracker.isBlockedPeriodicWiFiScanState());
        tracker.setStatus(ActivityRecognitionTracker.STATUS_MOVE);
        // Moving in a vehicle also blocks, here with the stay count still at 7.
        tracker.setActivityType(DetectedActivity.IN_VEHICLE);
        assertTrue(tracker.isBlockedPeriodicWiFiScanState());
    }
}
