/*
 * Hands each incoming broadcast intent off the caller's thread by running a ReceiveTask for it on
 * a shared single-thread executor. getStringExtras is a helper that gathers an intent's
 * String-valued extras into a map.
 */
package com.alnozo.placeengine.aimessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FCMReceiver extends BroadcastReceiver {

    // 싱글 스레드 Executor (처음 수신 시 생성)
    public static ExecutorService executor;


    /**
     * Returns a new map that is never null; extras whose values are not Strings are skipped, and
     * an intent without extras gives an empty map.
     */
    public static HashMap<String, String> getStringExtras(Intent intent) {
        HashMap<String, String> ret = new HashMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for(String key: bundle.keySet()) {
                Object val = bundle.get(key);
                if (val instanceof String)
                    ret.put(key, (String) val);
            }
        }

        return ret;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        // The executor is created on the first broadcast and kept for later ones, so tasks run one
        // at a time in arrival order.
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();

        try {
            executor.execute(new ReceiveTask(context, intent));
        } catch (Exception | Error e) {
            // ignored
        }
    }
}
