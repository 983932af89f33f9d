/*
 * Robolectric tests for AI messaging over FCM: token handling and the status reports sent for it,
 * notifications built from message data, and the broadcast receiver path. Reports are read back
 * from the /status requests recorded by StubServer. status reads the stored int that the tests
 * expect at 1 while messaging runs and at 0 after it stops.
 */
package com.alnozo.placeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alnozo.placeengine.aimessage.FCMReceiver;
import com.alnozo.placeengine.aimessage.FCMService;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** AI messaging over FCM, from the token onwards (Firebase's own token fetch needs Google's servers). */
@RunWith(RobolectricTestRunner.class)
public class AiMessagingTest {
    /**
     * A 100-character token built from 25 copies of a four-character chunk; tokenRules derives its
     * rejected variants from it.
     */
    static final String TOKEN = "t0:k".repeat(25);

    static int status(Context context) {
        // Returns 0 when nothing is stored.
        return SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "202", 0);
    }

    @Test
    public void newTokensAreStoredAndReported() throws Exception {
        Application app = Host.start();
        PlaceEngineBase.enableAiMessagingService(app, true);
        FCMService service = Robolectric.buildService(FCMService.class).create().get();

        service.onNewToken(TOKEN);
        Host.settle();
        assertEquals(TOKEN, l.getFCMToken());
        assertTrue(StubServer.get().requests("/status", 1).get(0).contains("ai_msg_start"));
        assertEquals(1, status(app));

        // The test expects exactly two /status reports after the repeat and the change, the second
        // one being ai_msg_update.
        service.onNewToken(TOKEN);
        service.onNewToken(TOKEN + "2");
        Host.settle();
        List<String> reports = StubServer.get().requests("/status", 2);
        assertEquals(2, reports.size());
        assertTrue(reports.get(1).contains("ai_msg_update"));

        // Turned off: the next start reports the stop.
        PlaceEngineBase.enableAiMessagingService(app, false);
        PlaceEngineBase.start(app);
        Host.settle();
        assertTrue(StubServer.get().requests("/status", 3).get(2).contains("ai_msg_stop"));
        assertEquals(0, status(app));
    }

    @Test
    public void tokenRules() {
        Application app = Host.reset();
        com.alnozo.placeengine.firebasemessaging.FirebaseMessagingUtilImpl util = FirebaseMessagingUtil.getInstance(app);
        // Three calls leave no stored token: one character short, ':' swapped for '/', and the
        // full token passed with 2 instead of 1 as the first argument. Only the full token with 1
        // is kept.
        util.handleFcmToken(0, TOKEN.substring(1));
        util.handleFcmToken(0, TOKEN.replace(':', '/'));
        util.handleFcmToken(2, TOKEN);
        assertNull(l.getFCMToken());
        util.handleFcmToken(1, TOKEN);
        assertEquals(TOKEN, l.getFCMToken());
    }

    @Test
    public void messagesShowAsNotifications() throws Exception {
        Application app = Host.reset();
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        RemoteMessage message = new RemoteMessage.Builder("engine").addData("title", "Hello").addData("body", "Lunch nearby").build();

        // With messaging still disabled, the message produces no notification.
        service.onMessageReceived(message);
        assertEquals(0, shadowOf(notifications).size());

        PlaceEngineBase.enableAiMessagingService(app, true);
        // Once messaging is enabled, the title and body data fields become the notification's
        // title and text.
        service.onMessageReceived(message);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch nearby", shown.extras.getString(Notification.EXTRA_TEXT));

        // The same kind of payload sent as a c2dm RECEIVE broadcast goes through FCMReceiver,
        // whose executor is drained so the second notification exists when counted.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "Again").putExtra("body", "Coffee"));
        Host.settle();
        Host.drain(FCMReceiver.executor);
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void onlyStringExtrasArePassedOn() {
        // The int extra is dropped and only the String extra survives; an Intent without extras
        // gives an empty map.
        HashMap extras = FCMReceiver.getStringExtras(new Intent().putExtra("title", "t").putExtra("count", 3));
        assertEquals(1, extras.size());
        assertEquals("t", extras.get("title"));
        assertTrue(FCMReceiver.getStringExtras(new Intent()).isEmpty());
    }
}
