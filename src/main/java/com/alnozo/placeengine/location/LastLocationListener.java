/*
 * Play services success listener that passes the last location to
 * PlaceLocationCheck.check(Location), which hands it to SharedDataHandler along with the place's
 * threshold.
 */
package com.alnozo.placeengine.location;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.alnozo.placeengine.PlaceLocationCheck;

public class LastLocationListener implements OnSuccessListener<Location> {
    public final PlaceLocationCheck placeLocationCheck;

    public LastLocationListener(PlaceLocationCheck placeLocationCheck) {
        this.placeLocationCheck = placeLocationCheck;
    }

    /**
     * Play services answers null when it has no last location.
     */
    @Override
    public void onSuccess(Location location) {
        if (location != null) {
            placeLocationCheck.check(location);
        }
    }
}
