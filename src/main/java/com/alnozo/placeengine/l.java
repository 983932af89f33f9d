package com.alnozo.placeengine;

import android.content.Context;

import com.alnozo.placeengine.ads.notification.AdsProcess;
import com.alnozo.placeengine.database.SharedDataHandler;

import java.util.Map;

/**
 * FCM entry points for the messaging service and receiver; they run before any context is handed
 * in, so they use the one SharedDataHandler keeps.
 */
public class l {
    public static String getFCMToken() {
        return SharedDataHandler.getString(null, "lhtibaq5ot47p0xrinly", "200", null);
    }

    /**
     * With AI messaging allowed the token goes through handleFcmToken, which stores and reports it;
     * otherwise it is only stored.
     */
    public static void setFCMToken(String token) {
        Context context = SharedDataHandler.appContext;
        if (PlaceEngineBase.isAiMessagingServiceAllowed(context)) {
            int status = SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "202", FirebaseMessagingUtil.STATUS_STOP);
            FirebaseMessagingUtil.getInstance(context).handleFcmToken(status, token);
        } else {
            SharedDataHandler.getInstance(context).setFcmToken(token);
        }
    }

    public static void processFirebaseMessage(Context context, Map<String, String> data) {
        if (PlaceEngineBase.isAiMessagingServiceAllowed(context)) {
            String title = data.get("title");
            String body = data.get("body");
            AdsProcess.getInstance(context).showNotification((int) System.currentTimeMillis(), title, body);
        }
    }
}
