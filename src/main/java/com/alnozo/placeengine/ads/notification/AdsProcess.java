/*
 * Persists ads that wait for the user to leave a place, and posts notifications for ads and AI
 * messages. The pending list is kept as JSON under one SharedDataHandler key, so each change reads
 * the whole list, edits it and writes it back. CloudManager adds leave ads on entry, and
 * checkPendingLeaveNoti takes one out by campaign id. Notifications are posted through
 * showNotification, which l also uses for AI messages.
 */
package com.alnozo.placeengine.ads.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alnozo.placeengine.PlengiResponse.Advertisement;
import com.alnozo.placeengine.database.SharedDataHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the ads that wait for a leave and posts ad and AI message notifications.
 */
public class AdsProcess {
    public static final String OLD_ADP_PREFS_NAME = "AdsProcess";
    /**
     * Used as both the channel id and the channel name.
     */
    public static final String CHANNEL_ID = "placeengine";

    /**
     * The first context given is kept for the life of the process; later getInstance calls ignore
     * theirs.
     */
    public static AdsProcess instance;
    public final Context context;

    public AdsProcess(Context context) {
        this.context = context;
    }

    public static synchronized AdsProcess getInstance(Context context) {
        if (instance == null) {
            instance = new AdsProcess(context);
        }
        return instance;
    }

    public List<Advertisement> getPendingAdList() {
        List<Advertisement> ads = null;
        try {
            String json = SharedDataHandler.getString(context, "lhtibaq5ot47p0xrinly", "16", null);
            if (json != null) {
                // A value that fails to parse is absorbed by the catch and reads as an empty list.
                ads = new Gson().fromJson(json, new TypeToken<List<Advertisement>>(){}.getType());
            }
        } catch (Exception | Error e) {
        }
        // Returns a fresh mutable list; changes reach storage only through setPendingAdList.
        return ads == null ? new ArrayList<>() : ads;
    }

    public void setPendingAdList(List<Advertisement> ads) {
        // An empty list is stored as null, which getPendingAdList reads back as an empty list.
        SharedDataHandler.putString(context, "lhtibaq5ot47p0xrinly", "16", ads.isEmpty() ? null : new Gson().toJson(ads), true);
    }

    public void addPendingLeaveNoti(Advertisement ad) {
        List<Advertisement> ads = getPendingAdList();
        // Duplicates are kept, so adding the same campaign twice stores two entries.
        ads.add(ad);
        setPendingAdList(ads);
    }

    /**
     * Takes the campaign's ad out of the pending list and, with ad notifications on, posts it after
     * its delay.
     */
    public void checkPendingLeaveNoti(long campaignId) {
        List<Advertisement> ads = getPendingAdList();
        Advertisement found = null;
        for (Advertisement ad : ads) {
            // Only the first ad with this campaign id is taken; any later duplicates stay pending.
            if (ad.getCampaignId() == campaignId) {
                found = ad;
                break;
            }
        }
        if (found == null)
            return;
        ads.remove(found);
        setPendingAdList(ads);

        // The ad has already been removed even when ad notifications are off, so it will not be
        // posted later.
        if (SharedDataHandler.getBoolean(context, "lhtibaq5ot47p0xrinly", "20", false)) {
            final Advertisement ad = found;
            // The delay is in seconds: a delay of 5 posts after 5000 ms, and a negative delay
            // posts at once. The campaign id, cast to int, becomes the notification id, so a
            // second post for campaign 7 replaces the first.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> showNotification((int) ad.getCampaignId(), ad.title, ad.body),
                    Math.max(0, ad.getDelay()) * 1000L);
        }
    }

    public void showNotification(int id, String title, String body) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not duplicate it, so this can run on
                // every post.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            // The icon resource comes from a stored setting, with the platform's ic_menu_myplaces
            // as the default.
            builder.setSmallIcon(SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "17", android.R.drawable.ic_menu_myplaces))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true);
            manager.notify(id, builder.build());
        } catch (Exception | Error e) {
        }
    }
}
