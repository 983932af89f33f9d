/*
 * Checks start and stop from outside the engine: the engine status, the SCAN_RESULTS_AVAILABLE
 * receiver that Robolectric reports, and the activity tracker's request state once the transition
 * request has failed without Play services.
 */
package com.alnozo.placeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.alnozo.placeengine.sensors.ActivityRecognitionTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceEngineBaseTest {
    @Test
    public void startSetsTheEngineGoing() throws Exception {
        Application app = Host.start();

        // Host.start has already waited for the transition request to fail, so a status of 1 holds
        // even without Play services.
        assertEquals(1, PlaceEngineBase.getEngineStatus(app));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        // Requested; with no Play services here the transition request failed and fell back to polled updates.
        assertEquals(1, ActivityRecognitionTracker.getInstance(app).getRequestStatus());
        assertFalse(ActivityRecognitionTracker.mSupportActivityTransition);

        // Stopping unregisters the scan-results receiver that start registered.
        PlaceEngineBase.stop(app);
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }
}
