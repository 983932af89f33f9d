/*
 * Reports location permission through StatusManager. isGranted accepts either fine or coarse
 * location, and getPermissionStatus builds its 0, 1 or 2 on that, asking about background access
 * only once some location permission is held.
 */
package com.alnozo.placeengine.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.alnozo.placeengine.status.StatusManager;

public class LocationPermissionChecker {
    public static boolean isGranted(Context context) {
        return StatusManager.getPermissionResult(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || StatusManager.getPermissionResult(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 0 no location permission, 1 foreground only, 2 background too.
     */
    public static int getPermissionStatus(Context context) {
        if (!isGranted(context))
            return 0;
        return StatusManager.isEnabledAccessBackgroundLocation(context) ? 2 : 1;
    }
}
