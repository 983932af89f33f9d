package com.alnozo.placeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alnozo.placeengine.PlengiResponse.Place;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.sensors.ActivityRecognitionTracker;
import com.alnozo.placeengine.status.StatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Locating the current place from location fixes. */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {
    /**
     * The longitude is always 127.0, so fixes differ only in latitude and accuracy, and the
     * assertions tell them apart by latitude alone.
     */
    static Location fix(String provider, double lat, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(127.0);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void userActionMovesAnUnknownPlaceToABetterFix() throws Exception {
        Application app = Host.start();
        StatusManager.setMonitoringType(app, StatusManager.MONITORING_TYPE_RECOGNIZER, true);
        SharedDataHandler.putInt(app, "lhtibaq5ot47p0xrinly", "12", 2, true);
        // The unknown place starts with latitude 0, so an unchanged latitude of 0 later shows that
        // no fix was taken.
        Place unknown = Place.makeUnknownPlace();
        unknown.threshold = 0.3f;
        SharedDataHandler.getInstance(app).updatePlace(unknown);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // No location permission: nothing happens.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The GPS fix is present while permission is denied, so the unchanged latitude shows the
        // fix was refused, not missing.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 37.5, 30));
        PlaceMonitorMode.reactToUserAction(app);
        assertEquals(0.0, PlaceEngineBase.getCurrentPlace(app).lat, 0);

        // Granting fine location alone is enough for the same GPS fix, with accuracy 30, to
        // replace the stored position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlaceMonitorMode.reactToUserAction(app);
        assertEquals(37.5, PlaceEngineBase.getCurrentPlace(app).lat, 0);
        assertEquals(30f, PlaceEngineBase.getCurrentPlace(app).accuracy, 0);

        // A less accurate fix, from the network when GPS has none, leaves the place where it is.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Accuracy 60 is a wider radius than the stored 30, so the latitude stays at 37.5.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 37.6, 60));
        PlaceMonitorMode.reactToUserAction(app);
        assertEquals(37.5, PlaceEngineBase.getCurrentPlace(app).lat, 0);
        // Accuracy 10 is smaller than the stored 30, so this network fix at 37.7 is taken.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 37.7, 10));
        PlaceMonitorMode.reactToUserAction(app);
        assertEquals(37.7, PlaceEngineBase.getCurrentPlace(app).lat, 0);
    }

    @Test
    public void shadowAreaSearchCarriesOneFix() throws Exception {
        Application app = Host.start();
        ActivityRecognitionTracker tracker = ActivityRecognitionTracker.getInstance(app);
        // The tracker has to be staying for AP-less scans to count toward a shadow area.
        tracker.setStatus(ActivityRecognitionTracker.STATUS_STAY);
        // The third scan with no AP while staying asks for a location instead of a search.
        for (int i = 0; i < 3; i++)
            tracker.processReceivedWifiScanResult(new ArrayList<>(), 10);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the registered listeners, and settle runs the main
        // looper and the place server requests so that the search reaches the stub.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.25, 8));
        Host.settle();

        // The fix is stored as the last GPS position before the search is sent.
        assertEquals(37.25, SharedDataHandler.getInstance(app).getLastGps().lat, 0);
        String search = StubServer.get().requests("/searchplace", 1).get(0);
        // The first recorded search carries the fix's latitude in its JSON body.
        assertTrue(search.contains("\"location\": {\"lat\": 37.25"));
        // A search that carries the fix still leaves the unknown place as current.
        assertEquals("unknown", PlaceEngineBase.getCurrentPlace(app).name);
    }
}
