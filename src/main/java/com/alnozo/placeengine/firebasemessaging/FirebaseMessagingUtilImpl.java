/*
 * Records whether the messaging service is running and reports start, update and stop events to
 * the cloud. setStatus writes the stored status int that updateToken reads. When the service is
 * allowed, updateToken ensures a Firebase app exists and requests the token asynchronously.
 * handleFcmToken then checks the token and decides what to store and report.
 */
package com.alnozo.placeengine.firebasemessaging;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alnozo.placeengine.FirebaseMessagingUtil;
import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.cloud.CloudManager;
import com.alnozo.placeengine.database.SharedDataHandler;

import kotlin.text.Regex;

public class FirebaseMessagingUtilImpl extends FirebaseMessagingUtil {
    public final Context context;

    public FirebaseMessagingUtilImpl(Context context) {
        this.context = context;
    }

    @Override
    public void setStatus(int status) {
        SharedDataHandler.putInt(context, "lhtibaq5ot47p0xrinly", "202", status, true);
    }

    @Override
    public void updateToken() {
        // The stored status defaults to STATUS_STOP when nothing has been saved yet.
        int status = SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "202", STATUS_STOP);

        if (PlaceEngineBase.isAiMessagingServiceAllowed(context)) {
            // FirebaseMessaging.getInstance needs an initialized default app, so one is created
            // only when none exists.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context);
            }
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(
                    fcmToken -> handleFcmToken(status, fcmToken)
            );
        } else {
            // A stop is reported only when status was STATUS_START; the stored status is left
            // unchanged here.
            if(status == STATUS_START) {
                CloudManager.reportPlaceEngineStatus(context, "ai_msg_stop");
            }
        }
    }

    /**
     * The status argument is the value read when updateToken ran, not a fresh read made when the
     * token arrives.
     */
    public final void handleFcmToken(int status, String fcmToken) {
        // A token needs at least 100 characters drawn from letters, digits, '-', '_', ':' and '%'.
        // A null or non-matching token is dropped without storing or reporting anything.
        if (fcmToken == null || !new Regex("^[a-zA-Z0-9\\-_:%]{100,}$").matches(fcmToken)) {
            return;
        }

        // STATUS_STOP always stores the token and reports a start; STATUS_START reports only when
        // the token differs from the stored one; other statuses do nothing.
        if (status == STATUS_STOP) {
            SharedDataHandler.getInstance(context).setFcmToken(fcmToken);
            CloudManager.reportPlaceEngineStatus(context, "ai_msg_start");
        } else if (status == STATUS_START) {
            if (!fcmToken.equals(SharedDataHandler.getInstance(context).getFcmToken())) {
                SharedDataHandler.getInstance(context).setFcmToken(fcmToken);
                CloudManager.reportPlaceEngineStatus(context, "ai_msg_update");
            }
        }
    }
}
