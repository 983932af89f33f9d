/*
 * Passes debug messages unchanged to Android's Log.d under the given tag.
 */
package com.alnozo.placeengine.utils;

import android.util.Log;

public class AlnozoLogger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
