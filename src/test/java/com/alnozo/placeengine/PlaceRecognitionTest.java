package com.alnozo.placeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.alnozo.placeengine.PlengiResponse.Place;
import com.alnozo.placeengine.ads.notification.AdsProcess;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** Recognising a place from a Wi-Fi scan, and leaving it, against the place server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaceRecognitionTest {
    /**
     * In the assertions the cafe's three BSSIDs resolve to loplatid 1001 and the shop's two to
     * 1002.
     */
    static final String[] CAFE = {"00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03"};
    static final String[] SHOP = {"00:11:22:33:55:01", "00:11:22:33:55:02"};

    @Test
    public void scanEntersTheSharedPlaceOnce() throws Exception {
        Application app = Host.start();
        Host.scan(app, CAFE);

        assertEquals(1, Host.events.size());
        assertEquals(1, Host.events.get(0).placeEvent);
        assertEquals(1001, Host.events.get(0).place.loplatid);
        assertEquals("Corner Cafe", PlaceEngineBase.getCurrentPlace(app).name);
        // The footprint holds all three scanned APs.
        assertEquals(3, PlaceMonitorMode.getFootprint(app).size());

        // The same APs again match the stored footprint without a second search, so neither a
        // second event nor a second /searchplace request appears.
        Host.scan(app, CAFE);
        assertEquals(1, Host.events.size());
        assertEquals(1, StubServer.get().requests("/searchplace", 1).size());
    }

    @Test
    public void unmatchedScanGivesTheUnknownPlace() throws Exception {
        Application app = Host.start();
        // Two BSSIDs the stub does not know give one ENTER with loplatid 0, the unknown place.
        Host.scan(app, "12:00:00:00:00:01", "12:00:00:00:00:02");

        assertEquals(1, Host.events.size());
        assertEquals(0, Host.events.get(0).place.loplatid);
        // Tracker mode (the default) keeps the unknown place and its footprint.
        assertNotNull(PlaceMonitorMode.getUnknownPlace(app));
        assertEquals(2, PlaceMonitorMode.getUnknownPlaceFootprint(app).size());

        // The one client that gets no ENTER for unknown places.
        SharedDataHandler.putString(app, "lhtibaq5ot47p0xrinly", "43", "nexon", true);
        PlaceMonitorMode.forceLeaveCurrentPlace(app);
        Host.scan(app, "12:00:00:00:00:03");
        assertEquals(1, Host.events.size());
        assertEquals("unknown", PlaceEngineBase.getCurrentPlace(app).name);
    }

    @Test
    public void movingScanThatNoLongerMatchesLeaves() throws Exception {
        Application app = Host.start();
        // Staying starts the stay clock and a type 8 scan, which enters the cafe.
        Host.setScanResults(app, CAFE);
        // Host.setScanResults comes before the transition so that the scan the transition triggers
        // finds the cafe's APs.
        Host.transition(app, DetectedActivity.WALKING, DetectedActivity.STILL);
        assertEquals(1, Host.events.size());

        // Ten minutes on the clock become the leave's duration: 10 × 60 = 600 seconds, as the
        // /leaveplace body shows.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Walking away asks for a type 9 scan, which no longer matches the cafe's footprint.
        Host.setScanResults(app, SHOP);
        // The shop's APs give the requested scan something that differs from the cafe's footprint.
        Host.transition(app, DetectedActivity.STILL, DetectedActivity.WALKING);

        assertEquals(2, Host.events.size());
        assertEquals(2, Host.events.get(1).placeEvent);
        assertEquals(1001, Host.events.get(1).place.loplatid);
        assertTrue(StubServer.get().requests("/leaveplace", 1).get(0).contains("\"duration_time\": 600"));
        assertNull(PlaceEngineBase.getCurrentPlace(app));
        // Leaving clears both the current place and its footprint.
        assertTrue(PlaceMonitorMode.getFootprint(app).isEmpty());
    }

    @Test
    public void searchFindingAnotherPlaceLeavesTheFirst() throws Exception {
        Application app = Host.start();
        Host.scan(app, CAFE);
        // A search that finds the shop while the cafe is current gives two events, LEAVE of 1001
        // and then ENTER of 1002, for three events in all.
        Host.scan(app, SHOP);

        assertEquals(3, Host.events.size());
        assertEquals(2, Host.events.get(1).placeEvent);
        assertEquals(1001, Host.events.get(1).place.loplatid);
        assertEquals(1, Host.events.get(2).placeEvent);
        assertEquals(1002, PlaceEngineBase.getCurrentPlace(app).loplatid);

        // A forced leave adds one LEAVE and clears the current place; settle lets the leave
        // request finish first.
        PlaceMonitorMode.forceLeaveCurrentPlace(app);
        Host.settle();
        assertEquals(4, Host.events.size());
        assertEquals(2, Host.events.get(3).placeEvent);
        assertNull(PlaceEngineBase.getCurrentPlace(app));
    }

    @Test
    public void leaveAdsRideOnTheLeaveOrWaitForTheirDelay() throws Exception {
        Application app = Host.start();
        SharedDataHandler.putBoolean(app, "lhtibaq5ot47p0xrinly", "20", true, true);
        Host.scan(app, SHOP);
        // The shop's ad has a 1 s delay: kept pending at ENTER, posted after the leave.
        assertNull(Host.events.get(0).advertisement);
        // The delayed ad waits in the pending list instead of riding on the ENTER.
        assertEquals(1, AdsProcess.getInstance(app).getPendingAdList().size());
        PlaceMonitorMode.forceLeaveCurrentPlace(app);
        Host.settle();
        // The LEAVE carries no ad either, and the pending list is emptied, so the ad now waits
        // only on its one-second post.
        assertNull(Host.events.get(1).advertisement);
        assertTrue(AdsProcess.getInstance(app).getPendingAdList().isEmpty());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        // Advancing the main looper by the one-second delay posts the single notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(notifications).size());

        // Without a delay the ad rides on the LEAVE.
        Place place = enteredPlace(SystemClock.elapsedRealtime());
        place.advertisement = new PlengiResponse.Advertisement();
        place.advertisement.delayType = "leave";
        SharedDataHandler.getInstance(app).updatePlace(place);
        PlaceMonitorMode.forceLeaveCurrentPlace(app);
        Host.settle();
        assertEquals("leave", Host.events.get(2).advertisement.getDelayType());
    }

    @Test
    public void unknownLeaveReachesTheServerAfterTwentyMinutesOrWithAPublicIp() throws Exception {
        Application app = Host.start();
        long now = SystemClock.elapsedRealtime();
        // The 5-minute stay does not reach the server. The 21-minute stay is sent as 21 × 60 =
        // 1260 seconds.
        for (long minutes : new long[] {5, 21}) {
            Place unknown = Place.makeUnknownPlace();
            unknown.setDuration_time(now - minutes * 60 * 1000);
            PlaceMonitorMode.leaveCurrentPlace(app, unknown);
        }
        Place withIp = Place.makeUnknownPlace();
        // This unknown place has no enter time set, so only its public IP can make the leave reach
        // the server.
        withIp.publicIp = "203.0.113.7";
        PlaceMonitorMode.leaveCurrentPlace(app, withIp);
        Host.settle();

        // Only two leaves reach the server: the 21-minute one, then the one with the IP.
        List<String> leaves = StubServer.get().requests("/leaveplace", 2);
        assertEquals(2, leaves.size());
        assertTrue(leaves.get(0).contains("\"duration_time\": 1260"));
        assertTrue(leaves.get(1).contains("203.0.113.7"));
    }

    /**
     * duration_time holds the enter time on the elapsed-realtime clock, and a leave reports the
     * seconds since then.
     */
    static Place enteredPlace(long enterTime) {
        Place place = new Place();
        place.loplatid = 7;
        place.name = "stored";
        place.setEnter(true);
        place.setDuration_time(enterTime);
        return place;
    }
}
