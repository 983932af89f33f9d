/*
 * Receives Firebase Cloud Messaging callbacks, logs each one, and forwards message data and
 * refreshed tokens to l.
 */
package com.alnozo.placeengine.aimessage;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alnozo.placeengine.l;
import com.alnozo.placeengine.utils.AlnozoLogger;

public class FCMService extends FirebaseMessagingService {
    @Override
    public final void onCreate(){
        super.onCreate();

        AlnozoLogger.d(FCMService.class.getName(), "sdk stored token: " + l.getFCMToken());
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        AlnozoLogger.d(FCMService.class.getName(), "sdk onMessageReceived: " + remoteMessage.getFrom());

        // Only the data payload map is forwarded, with this service as the context; the sender and
        // notification fields are not passed on.
        l.processFirebaseMessage(this, remoteMessage.getData());
    }

    @Override
    public final void onNewToken(String token) {
        // The getter runs before setFCMToken, so the log records its value from before the new
        // token is passed.
        AlnozoLogger.d(FCMService.class.getName(), "sdk onNewToken:" + l.getFCMToken() + " -> " + token);
        l.setFCMToken(token);
    }
}
