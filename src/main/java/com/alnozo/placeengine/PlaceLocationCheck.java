/*
 * Feeds a last known location fix into SharedDataHandler.updatePlaceLocation, together with the
 * place's threshold. The fix comes either from the LocationManager, which check(int) reads, or
 * from a Play services listener that calls check(Location) directly.
 */
package com.alnozo.placeengine;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alnozo.placeengine.PlengiResponse.Place;
import com.alnozo.placeengine.database.SharedDataHandler;

/**
 * Moves the stored place to a fix when the fix is more accurate (SharedDataHandler.computePlaceUpdate).
 */
public class PlaceLocationCheck {
    public final int reqType;
    public final Context context;
    public final Place place;

    public PlaceLocationCheck(int reqType, Context context, Place place) {
        this.reqType = reqType;
        this.context = context;
        this.place = place;
    }

    /**
     * Reads the LocationManager's last known fix, GPS first, when the permission status is above 0.
     */
    public void check(int permissionStatus) {
        // A status of 0 or below ends the check without reading any provider.
        if (permissionStatus <= 0)
            return;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The GPS fix is preferred, and the network fix is tried only when GPS has none; with
            // neither, nothing changes. A SecurityException from a missing permission is absorbed
            // by the catch.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                check(location);
            }
        } catch (Exception | Error e) {
        }
    }

    public void check(Location location) {
        // Only latitude, longitude and accuracy are passed on; the fix's time and provider are
        // not.
        SharedDataHandler.getInstance(context).updatePlaceLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), place.getThreshold());
    }
}
