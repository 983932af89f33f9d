/*
 * Schedules the next scan timer tick after delayMillis by delegating to ScanTimerUtil.
 */
package com.alnozo.placeengine;

import android.content.Context;

import com.alnozo.placeengine.utils.ScanTimerUtil;

public class PlaceUpdateScheduler {
    public static void schedule(Context context, long delayMillis) {
        ScanTimerUtil.scheduleScanTimer(context, delayMillis);
    }
}
