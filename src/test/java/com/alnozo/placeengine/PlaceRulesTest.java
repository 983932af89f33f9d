/*
 * Tests the rules that recognising and leaving a place depend on: when a newly found place
 * replaces the stored one, the similarity threshold scaled by AP count, counting empty scans,
 * which footprint a scan is compared with, the tab-separated encoding of stored Wi-Fi lists, and
 * when a location fix may move the stored place. The tests call PlaceMonitorMode,
 * ActivityRecognitionTracker and SharedDataHandler directly after Host.reset, without starting the
 * engine.
 */
package com.alnozo.placeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.ScanResult;

import com.alnozo.placeengine.PlengiResponse.Place;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.sensors.ActivityRecognitionTracker;
import com.alnozo.placeengine.wifi.WifiScanManager;
import com.alnozo.placeengine.wifi.WifiType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that recognising and leaving a place rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaceRulesTest {
    static Place place(long id, String tags) {
        Place place = new Place();
        place.loplatid = id;
        place.tags = tags;
        return place;
    }

    @Test
    public void checkIfUpdatePlace() {
        // With no stored place there is nothing to update. Different ids always update. The same
        // known id does not update even when the tags differ.
        assertFalse(PlaceMonitorMode.checkIfUpdatePlace(null, place(1, null)));
        assertTrue(PlaceMonitorMode.checkIfUpdatePlace(place(1, null), place(2, null)));
        assertFalse(PlaceMonitorMode.checkIfUpdatePlace(place(1, "a"), place(1, "b")));
        // Two unknown places: the tags decide.
        assertTrue(PlaceMonitorMode.checkIfUpdatePlace(place(0, null), place(0, "a")));
        // Empty tags on both sides still update. Only equal, non-empty tags block an update of the
        // unknown place.
        assertTrue(PlaceMonitorMode.checkIfUpdatePlace(place(0, ""), place(0, "")));
        assertTrue(PlaceMonitorMode.checkIfUpdatePlace(place(0, "a"), place(0, "b")));
        assertFalse(PlaceMonitorMode.checkIfUpdatePlace(place(0, "a"), place(0, "a")));
    }

    @Test
    public void adjustThresholdForCheckPlace() {
        // The values fit a straight line from 0.2 at 80 APs to 0.05 at 400. At 240, halfway along,
        // that is 0.2 − 0.15 × 160/320 = 0.125. Below 80 APs the threshold stays at 0.2.
        assertEquals(0.2f, PlaceMonitorMode.adjustThresholdForCheckPlace(79), 1e-6);
        assertEquals(0.125f, PlaceMonitorMode.adjustThresholdForCheckPlace(240), 1e-6);
        assertEquals(0.0505f, PlaceMonitorMode.adjustThresholdForCheckPlace(399), 1e-4);
        assertEquals(0.05f, PlaceMonitorMode.adjustThresholdForCheckPlace(400), 1e-6);
    }

    @Test
    public void emptyScansFailTwiceThenCountAsShadowArea() throws Exception {
        Application app = Host.reset();
        ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(app);
        List<ScanResult> none = new ArrayList<>();
        // The first two empty scans fail, and the third is accepted as a shadow area.
        assertFalse(tracker.processReceivedWifiScanResult(none, 10));
        assertFalse(tracker.processReceivedWifiScanResult(none, 10));
        assertTrue(tracker.processReceivedWifiScanResult(none, 10));
        // A valid scan resets the count.
        assertTrue(tracker.processReceivedWifiScanResult(new ArrayList<>(Arrays.asList(Host.ap("01", -50))), 10));
        // After the valid scan reset the count, one empty scan fails again.
        assertFalse(tracker.processReceivedWifiScanResult(none, 10));
        // Types other than 8, 9 and 10 are refused.
        assertFalse(tracker.processReceivedWifiScanResult(new ArrayList<>(Arrays.asList(Host.ap("01", -50))), 3));
        // The two accepted scans searched: their replies must land before the next test resets the engine.
        Host.settle();
    }

    /** A scan of A, B, C, D against A, B, C is 0.75 alike. */
    @Test
    public void similarityThresholdFollowsTheTrackerState() throws Exception {
        Application app = Host.reset();
        ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(app);
        SharedDataHandler data = SharedDataHandler.getInstance(app);
        List<WifiType> abc = Arrays.asList(new WifiType("A", "", -50, 1), new WifiType("B", "", -50, 1), new WifiType("C", "", -50, 1));
        List<ScanResult> abcd = Arrays.asList(Host.ap("A", -50), Host.ap("B", -51), Host.ap("C", -52), Host.ap("D", -53));

        // At rest: the footprint against the place's own threshold, 0.8 here, so a search.
        Place stored = place(5, null);
        stored.name = "stored";
        stored.threshold = 0.8f;
        data.updatePlace(stored);
        data.setFootprint(abc);
        // The 0.75 similarity is under the place's 0.8 threshold, so the scan searches and all
        // four APs go to the temporary footprint.
        assertTrue(tracker.processReceivedWifiScanResult(new ArrayList<>(abcd), 10));
        assertEquals(4, data.getFootprintTemp().size());
        Host.settle();

        // Moving slowly: the stored scan against 0.2 (under 80 APs), so no search.
        data.setFootprintTemp(null);
        data.setFootprint(null);
        tracker.setRequestStatus(2);
        WifiScanManager.saveScanResult(app, abc, 3);
        assertTrue(tracker.processReceivedWifiScanResult(new ArrayList<>(abcd), 10));
        // 0.75 is over 0.2, so the scan is accepted without a search and the temporary footprint
        // stays empty.
        assertTrue(data.getFootprintTemp().isEmpty());
    }

    @Test
    public void wifiListEncoding() {
        SharedDataHandler.getInstance(Host.reset());
        // Each AP is stored as four tab-separated fields: BSSID, SSID, level and frequency. The
        // tab inside an SSID comes back as a space, so the field boundaries stay intact.
        SharedDataHandler.storeWiFiList("k", Arrays.asList(new WifiType("A", "tab\there", -40, 2412), new WifiType("B", "", -70, 5180)));
        List<WifiType> loaded = SharedDataHandler.loadWiFiList("k");
        assertEquals(2, loaded.size());
        assertEquals("tab here", loaded.get(0).SSID);
        assertEquals("", loaded.get(1).SSID);
        assertEquals(5180, loaded.get(1).frequency);

        // A field count off the multiple of four, or a level that is no number, gives no AP at all.
        SharedDataHandler.prefsEditor.putString("k", "A\ts\t-40\t1\tB\t").commit();
        assertTrue(SharedDataHandler.loadWiFiList("k").isEmpty());
        // The level "x" fails to parse, which also empties the whole list.
        SharedDataHandler.prefsEditor.putString("k", "A\ts\t-40\t1\tB\ts\tx\t1\t").commit();
        assertTrue(SharedDataHandler.loadWiFiList("k").isEmpty());
    }

    @Test
    public void computePlaceUpdateTakesOnlyABetterFix() {
        SharedDataHandler data = SharedDataHandler.getInstance(Host.reset());
        // With no stored place there is nothing to move.
        assertNull(data.computePlaceUpdate(1, 1, 10, 0.3f));

        Place stored = place(5, null);
        data.updatePlace(stored);
        // A stored accuracy of 0 counts as 300.
        assertNotNull(data.computePlaceUpdate(37.5, 127.0, 50, 0.3f));
        // A fix at 0,0 is refused, even with a good accuracy of 10.
        assertNull(data.computePlaceUpdate(0.0, 0.0, 10, 0.3f));

        stored.accuracy = 40;
        data.updatePlace(stored);
        // A radius of 60 is wider than the stored 40, so there is no update.
        assertNull(data.computePlaceUpdate(37.5, 127.0, 60, 0.3f));
        // The updated place takes the new fix's accuracy and the threshold passed in.
        Place moved = data.computePlaceUpdate(37.5, 127.0, 20, 0.3f);
        assertEquals(20f, moved.getAccuracy(), 0);
        assertEquals(0.3f, moved.getThreshold(), 0);

        stored.accuracy = 0.5f;
        data.updatePlace(stored);
        // A stored accuracy of 0.5 still allows a fix of 0.8, a wider radius, so these small
        // values are not compared as a plain less-than.
        assertNotNull(data.computePlaceUpdate(37.5, 127.0, 0.8f, 0.3f));
    }
}
