package com.alnozo.placeengine.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.cloud.CloudManager;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.wifi.WifiScan;

public class LocationRequester {
    /**
     * Asks the client for one fix; without location permission the request throws and nothing
     * happens. Without a listener the fix becomes the last GPS and the place search runs with the
     * temporary footprint, so the request carries the fix.
     */
    public static void requestLocation(LocationManager client, LocationListener listener, final int requestType, Looper looper) {
        final Context context = LocationManagerHub.appContext;
        if (listener == null) {
            listener = location -> {
                SharedDataHandler.getInstance(context).setLastGps(new PlengiResponse.Location(location.getLatitude(), location.getLongitude(), location.getAccuracy()));
                CloudManager.searchPlace(context, new WifiScan(SharedDataHandler.getInstance(context).getFootprintTemp()), true, requestType);
            };
        }
        try {
            String provider = client.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            client.requestSingleUpdate(provider, listener, looper != null ? looper : Looper.getMainLooper());
        } catch (Exception | Error e) {
        }
    }
}
