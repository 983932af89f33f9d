/*
 * When an activity update request succeeds, sets the tracker's request status to 2 and stamps
 * lastRequestTime with elapsed realtime, the clock that the five-minute guard in
 * resetActivityTransitions measures against.
 */
package com.alnozo.placeengine.sensors;

import android.os.SystemClock;

import com.google.android.gms.tasks.OnSuccessListener;

public class ActivityUpdateSuccessListener implements OnSuccessListener<Void> {
    public final ActivityRecognitionTracker tracker;

    public ActivityUpdateSuccessListener(ActivityRecognitionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onSuccess(Void unused) {
        tracker.setRequestStatus(2);
        ActivityRecognitionTracker.lastRequestTime = SystemClock.elapsedRealtime();
    }
}
