/*
 * Checks, under Robolectric, how the engine stores and reads its settings: the one-time move of
 * older SharedPreferences files into SharedDataHandler at init, the floors and gates on scan
 * periods and monitoring type, the daily logging-alive check and the removal of stored values when
 * they are cleared. Each test starts from Host.reset(), drives PlaceEngineBase, StatusManager and
 * SharedDataHandler through their calls, then reads the results back through the same classes or
 * the raw preference files.
 */
package com.alnozo.placeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.alnozo.placeengine.cloud.CloudManager;
import com.alnozo.placeengine.cloud.ResponseMessage;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.status.StatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Engine settings and stored state. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Opens a named preference file in private mode, so tests can seed or inspect the older files
     * directly.
     */
    static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void initMovesOldSettingsOnce() {
        Application app = Host.reset();
        // Seeds the four older files with values that init is expected to carry over or discard.
        prefs(app, "CloudManager").edit().putBoolean("useadnoti", true).commit();
        prefs(app, "AdsProcess").edit().putInt("small_icon_res_id", 42).commit();
        prefs(app, "PLACEENGINE").edit().putInt("enginestatus", 1).putInt("monitoringType", 0).commit();
        prefs(app, "SharedDataHandler").edit().putString("old", "x").commit();

        // After one init the carried values show up in SharedDataHandler, the moved keys are gone
        // from the old files, the old SharedDataHandler file is empty and the stored SDK version
        // code equals MIGRATION_TARGET_VERSION.
        PlaceEngineBase.init(app, "client", "secret");
        assertTrue(SharedDataHandler.getBoolean(app, "lhtibaq5ot47p0xrinly", "20", false));
        assertEquals(42, SharedDataHandler.getInt(app, "lhtibaq5ot47p0xrinly", "17", 0));
        assertEquals(1, PlaceEngineBase.getEngineStatus(app));
        // A stored monitoringType of 0 comes back as the recognizer type after the move.
        assertEquals(StatusManager.MONITORING_TYPE_RECOGNIZER, StatusManager.getMonitoringType(app));
        assertFalse(prefs(app, "CloudManager").contains("useadnoti"));
        assertFalse(prefs(app, "PLACEENGINE").contains("monitoringType"));
        assertTrue(prefs(app, "SharedDataHandler").getAll().isEmpty());
        assertEquals(SharedDataHandler.MIGRATION_TARGET_VERSION, PlaceEngineBase.getCurrentSdkVerCode(app));
        assertEquals(Build.VERSION.SDK_INT, SharedDataHandler.getInstance(app).getOSVersion());
        assertEquals("client", CloudManager.getClientId(app));

        // Changing the old file and calling init again leaves 42 in place, which shows the move is
        // not repeated once it has run.
        prefs(app, "AdsProcess").edit().putInt("small_icon_res_id", 7).commit();
        PlaceEngineBase.init(app, "client", "secret");
        assertEquals(42, SharedDataHandler.getInt(app, "lhtibaq5ot47p0xrinly", "17", 0));
    }

    @Test
    public void scanPeriodsKeepTheirFloors() {
        Application app = Host.reset();
        // Requests of 1000 ms are raised to floors: 60000 for the default period and 120000 for
        // the stay period.
        PlaceEngineBase.setScanPeriod(app, 1000, 1000, false);
        assertEquals(60000, StatusManager.getScanPeriodDefault(app));
        assertEquals(120000, StatusManager.getScanPeriodStay(app));
        // Tracking gets the same floors, 60000 and 120000 for the stationary period; once a
        // different client id is stored under key 43, the tracking floor drops to 20000.
        PlaceEngineBase.setScanPeriodTracking(app, 1000, false);
        assertEquals(60000, StatusManager.getScanPeriodTracking(app));
        assertEquals(120000, StatusManager.getScanPeriodTrackingStationary(app));
        SharedDataHandler.putString(app, "lhtibaq5ot47p0xrinly", "43", "jinair", true);
        PlaceEngineBase.setScanPeriodTracking(app, 1000, false);
        assertEquals(20000, StatusManager.getScanPeriodTracking(app));

        // Manual calls off: only a forced call writes.
        SharedDataHandler.putBoolean(app, "lhtibaq5ot47p0xrinly", "39", false, true);
        // The unforced 300000 leaves 20000 stored; passing true as the last argument writes 300000
        // anyway.
        PlaceEngineBase.setScanPeriodTracking(app, 300000, false);
        assertEquals(20000, StatusManager.getScanPeriodTracking(app));
        PlaceEngineBase.setScanPeriodTracking(app, 300000, true);
        assertEquals(300000, StatusManager.getScanPeriodTracking(app));

        // The update check interval is clamped to the range 0 to 24: -3 is stored as 0 and 30 as
        // 24.
        StatusManager.setUpdateCheckInterval(app, -3);
        assertEquals(0, StatusManager.getUpdateCheckInterval(app));
        StatusManager.setUpdateCheckInterval(app, 30);
        assertEquals(24, StatusManager.getUpdateCheckInterval(app));
    }

    @Test
    public void monitoringType() {
        Application app = Host.reset();
        // With nothing stored the type reads as the tracker, and an unforced switch to the
        // recognizer succeeds while key 39 is unset.
        assertEquals(StatusManager.MONITORING_TYPE_TRACKER, StatusManager.getMonitoringType(app));
        assertTrue(StatusManager.setMonitoringType(app, StatusManager.MONITORING_TYPE_RECOGNIZER, false));
        assertEquals(StatusManager.MONITORING_TYPE_RECOGNIZER, StatusManager.getMonitoringType(app));
        // Asking for the GPS tracker returns false even when forced.
        assertFalse(StatusManager.setMonitoringType(app, StatusManager.MONITORING_TYPE_GPS_TRACKER, true));
        SharedDataHandler.putBoolean(app, "lhtibaq5ot47p0xrinly", "39", false, true);
        // Once key 39 is false the unforced request is refused and the recognizer stays stored.
        assertFalse(StatusManager.setMonitoringType(app, StatusManager.MONITORING_TYPE_TRACKER, false));
        assertEquals(StatusManager.MONITORING_TYPE_RECOGNIZER, StatusManager.getMonitoringType(app));
        // Stored AR or GPS tracker types read as the tracker.
        SharedDataHandler.putInt(app, "lhtibaq5ot47p0xrinly", "45", StatusManager.MONITORING_TYPE_AR_TRACKER, true);
        assertEquals(StatusManager.MONITORING_TYPE_TRACKER, StatusManager.getMonitoringType(app));
    }

    @Test
    public void loggingAliveOnceADay() {
        Application app = Host.reset();
        SharedDataHandler.getInstance(app);
        // The first check returns false but stamps the current time, so an immediate second check
        // is also false.
        assertFalse(StatusManager.isValidLoggingAlive(app));
        long stamped = StatusManager.getLastLoggingAliveTime(app);
        assertTrue(stamped > 0);
        assertFalse(StatusManager.isValidLoggingAlive(app));
        // Backdating the stamp by one day plus 1 ms, 86400001 ms in all, makes the next check
        // pass.
        StatusManager.setLastLoggingAliveTime(app, System.currentTimeMillis() - 24 * 60 * 60 * 1000 - 1);
        assertTrue(StatusManager.isValidLoggingAlive(app));
    }

    @Test
    public void storedStateRemovesWhatIsCleared() {
        Application app = Host.reset();
        SharedDataHandler data = SharedDataHandler.getInstance(app);
        // Each setter below treats null, -1 or an empty string as removal, so the getter falls
        // back to null or 0 rather than keeping the last stored value.
        data.setLastGps(new PlengiResponse.Location(37.5, 127.0, 9f));
        assertEquals(9f, data.getLastGps().accuracy, 0);
        data.setLastGps(null);
        assertNull(data.getLastGps());
        data.saveForceStopCondition(new ResponseMessage.ForceStopCondition());
        data.saveForceStopCondition(null);
        assertNull(data.getForceStopCondition());
        data.setShadowAreaEnterTime(5);
        data.setShadowAreaEnterTime(-1);
        assertEquals(0, data.getShadowAreaEnterTime());
        data.setNotAllowedClientResCount(3);
        data.setNotAllowedClientResCount(-1);
        assertEquals(0, data.getNotAllowedClientResCount());
        // Two increments from the reset state give 2, so the count starts at 0.
        data.increaseTestModeSearchPlaceCount();
        data.increaseTestModeSearchPlaceCount();
        assertEquals(2, data.getTestModeSearchPlaceCount());
        // An empty string removes the key.
        data.setFcmToken("token");
        data.setFcmToken("");
        assertNull(data.getFcmToken());
    }
}
