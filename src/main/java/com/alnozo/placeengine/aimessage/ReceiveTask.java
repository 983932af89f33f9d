/*
 * Runnable that hands the intent's string extras, as collected by FCMReceiver.getStringExtras, to
 * l.processFirebaseMessage on whatever thread runs it.
 */
package com.alnozo.placeengine.aimessage;

import android.content.Context;
import android.content.Intent;

import com.alnozo.placeengine.l;

public class ReceiveTask implements Runnable {
    public final Context context;
    public final Intent intent;

    public ReceiveTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        l.processFirebaseMessage(context, FCMReceiver.getStringExtras(intent));
    }
}
