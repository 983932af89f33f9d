/*
 * Records the current wall-clock time in milliseconds as the last scan start time in
 * SharedDataHandler.
 */
package com.alnozo.placeengine.utils;

import android.content.Context;

import com.alnozo.placeengine.database.SharedDataHandler;

public class ScanStateUtil {
    public static void updateScanState(Context context) {
        SharedDataHandler.getInstance(context).setLastStartScanTime(System.currentTimeMillis());
    }
}
