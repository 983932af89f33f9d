package com.alnozo.placeengine.sensors;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * A failed transition request falls back to polled activity updates; the reset retries them.
 */
public class ActivityUpdateFailureListener implements OnFailureListener {
    public final ActivityRecognitionTracker tracker;

    public ActivityUpdateFailureListener(ActivityRecognitionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        if (ActivityRecognitionTracker.mSupportActivityTransition) {
            ActivityRecognitionTracker.mSupportActivityTransition = false;
        }
        tracker.resetActivityTransitions(true);
    }
}
