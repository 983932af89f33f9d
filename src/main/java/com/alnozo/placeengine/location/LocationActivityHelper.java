/*
 * Turns continuous GPS fixes into Wi-Fi scan requests. refresh registers this listener with the
 * GPS provider while the engine is started and continuous GPS is allowed. Otherwise it unregisters
 * the listener, if isRequesting shows it was registered. Each fix is stored as the last GPS before
 * a scan is requested.
 */
package com.alnozo.placeengine.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.sensors.ActivityRecognitionTracker;
import com.alnozo.placeengine.status.StatusManager;

/**
 * Continuous location updates for when the Wi-Fi scan timer can't drive the engine.
 */
public class LocationActivityHelper implements LocationListener {
    public static LocationActivityHelper instance;
    public final Context context;
    public boolean isRequesting = false;

    public LocationActivityHelper(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is kept, and later contexts are ignored.
     */
    public static synchronized LocationActivityHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationActivityHelper(context);
        }
        return instance;
    }

    public void refresh() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (PlaceEngineBase.isPlaceEngineStarted(context) && StatusManager.canUseContinuousGpsUpdater(context)) {
                // With a minimum distance of 0, only the tracking period throttles fixes; calling
                // again with this same listener replaces the earlier request.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, StatusManager.getScanPeriodTracking(context), 0, this, Looper.getMainLooper());
                isRequesting = true;
            } else if (isRequesting) {
                // Removal runs only after a request was made, and any exception or error from the
                // manager is swallowed.
                locationManager.removeUpdates(this);
                isRequesting = false;
            }
        } catch (Exception | Error e) {
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        SharedDataHandler.getInstance(context).setLastGps(new PlengiResponse.Location(location.getLatitude(), location.getLongitude(), location.getAccuracy()));
        // Scan type 9 is used when a current place exists, otherwise 8.
        ActivityRecognitionTracker.requestWiFiScan(context, PlaceEngineBase.getCurrentPlace(context) != null ? 9 : 8);
    }
}
