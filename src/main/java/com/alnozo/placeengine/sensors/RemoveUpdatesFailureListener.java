/*
 * Only logs a failed removal of activity updates; unlike the success path, it neither cancels the
 * PendingIntent nor changes the request status.
 */
package com.alnozo.placeengine.sensors;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.alnozo.placeengine.utils.AlnozoLogger;

public class RemoveUpdatesFailureListener implements OnFailureListener {
    @Override
    public void onFailure(@NonNull Exception e) {
        AlnozoLogger.d(RemoveUpdatesFailureListener.class.getName(), "remove activity updates failed: " + e);
    }
}
