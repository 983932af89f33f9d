package com.alnozo.placeengine.sensors;

import android.app.PendingIntent;

import com.google.android.gms.tasks.OnSuccessListener;

public class RemoveUpdatesSuccessListener implements OnSuccessListener<Void> {
    public final ActivityRecognitionTracker tracker;
    public final PendingIntent pendingIntent;
    public final boolean afterFailure;
    public final long requestTime;

    public RemoveUpdatesSuccessListener(ActivityRecognitionTracker tracker, PendingIntent pendingIntent, boolean afterFailure, long requestTime) {
        this.tracker = tracker;
        this.pendingIntent = pendingIntent;
        this.afterFailure = afterFailure;
        this.requestTime = requestTime;
    }

    /**
     * After a failure the request time is stamped before registering again, so a second failure
     * within 5 minutes stops at the guard of resetActivityTransitions.
     */
    @Override
    public void onSuccess(Void unused) {
        pendingIntent.cancel();
        tracker.setRequestStatus(0);
        if (afterFailure) {
            ActivityRecognitionTracker.lastRequestTime = requestTime;
            tracker.registerActivityTransitions();
        }
    }
}
