/*
 * Small static helpers for activity recognition: a permission check, the broadcast PendingIntent
 * that carries results to EventReceiver, a transition builder, a speed ranking of detected
 * activities and a debug log line.
 */
package com.alnozo.placeengine.sensors;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.DetectedActivity;
import com.alnozo.placeengine.EventReceiver;
import com.alnozo.placeengine.status.StatusManager;
import com.alnozo.placeengine.utils.AlnozoLogger;

public class ActivityTypeUtil {
    /**
     * Below API 29 activity recognition needs no runtime permission.
     */
    public static boolean isAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return true;
        // From API 29 on, the runtime grant is checked on every call, so a revoked grant takes
        // effect at once.
        return context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Mutable, because Play services fills in the recognition result.
     */
    public static PendingIntent createPendingIntent(Context context, String tag) {
        Intent intent = new Intent(context, EventReceiver.class);
        // The tag becomes the action, and actions take part in PendingIntent matching, so each tag
        // gets its own PendingIntent even though request code 0 is shared.
        intent.setAction(tag);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same tag and refreshes its
        // extras instead of making a second one.
        return PendingIntent.getBroadcast(context, 0, intent, StatusManager.getPiMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static ActivityTransition createActivityTransition(int activityType, int transitionType) {
        return new ActivityTransition.Builder()
                .setActivityType(activityType)
                .setActivityTransition(transitionType)
                .build();
    }

    /**
     * Faster movement ranks higher: IN_VEHICLE 4, ON_BICYCLE 3, RUNNING 2, WALKING and ON_FOOT 1,
     * others 0.
     */
    public static int getActivityPriority(int activityType) {
        // Example: STILL or UNKNOWN fall through to the default and rank 0, below WALKING at 1.
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return 4;
            case DetectedActivity.ON_BICYCLE:
                return 3;
            case DetectedActivity.RUNNING:
                return 2;
            case DetectedActivity.WALKING:
            case DetectedActivity.ON_FOOT:
                return 1;
            default:
                return 0;
        }
    }

    public static void logActivityType(int activityType) {
        AlnozoLogger.d(ActivityTypeUtil.class.getName(), "activity type: " + activityType);
    }
}
