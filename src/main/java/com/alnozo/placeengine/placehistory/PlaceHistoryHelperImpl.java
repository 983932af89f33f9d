/*
 * Overrides four PlaceHistoryHelper methods with empty bodies, so opening the place history
 * screen, logging a response for debugging and deleting all logs have no effect here.
 */
package com.alnozo.placeengine.placehistory;

import android.content.Context;

import com.alnozo.placeengine.PlaceHistoryHelper;
import com.alnozo.placeengine.PlengiResponse;

public class PlaceHistoryHelperImpl extends PlaceHistoryHelper {
    @Override
    public void showPlaceHistoryActivity(Context context) {}

    @Override
    public void showPlaceHistoryActivity(Context context, long focusPlaceId) {}

    @Override
    public void loggingResponseForDebug(Context context, PlengiResponse response) {}

    @Override
    public void deleteAllLog(Context context) {}
}
