/*
 * Keeps one lazily created PlaceHistoryHelperImpl behind a synchronized getInstance, and declares
 * operations to open the place-history screen (optionally focused on a place id), log a response
 * for debugging and delete all logs.
 */
package com.alnozo.placeengine;

import android.content.Context;

import com.alnozo.placeengine.placehistory.PlaceHistoryHelperImpl;

public abstract class PlaceHistoryHelper {

    public static PlaceHistoryHelperImpl placeHistoryImpl;

    abstract public void showPlaceHistoryActivity(Context context);
    abstract public void showPlaceHistoryActivity(Context context, long focusPlaceId);

    abstract public void loggingResponseForDebug(Context context, PlengiResponse response);

    abstract public void deleteAllLog(Context context);

    public static synchronized PlaceHistoryHelperImpl getInstance(){
        if(placeHistoryImpl == null)
            placeHistoryImpl = new PlaceHistoryHelperImpl();
        return placeHistoryImpl;
    }
}
