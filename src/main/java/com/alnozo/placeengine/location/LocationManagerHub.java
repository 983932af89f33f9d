/*
 * Lazily created singleton: its first caller fixes the static context and LocationManager for
 * good. LocationRequester reads appContext from here, so appContext is null there until
 * getInstance has run.
 */
package com.alnozo.placeengine.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Holds the Android LocationManager and the context that location requests work with.
 */
public class LocationManagerHub {
    public static LocationManagerHub instance;
    public static LocationManager locationClient;
    public static Context appContext;

    public static synchronized LocationManagerHub getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManagerHub();
            appContext = context;
            locationClient = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return instance;
    }
}
