/*
 * Lazily creates one shared FirebaseMessagingUtilImpl and keeps it in a public static field, while
 * subclasses supply a start/stop status setter and a token refresh.
 */
package com.alnozo.placeengine;

import android.content.Context;

import com.alnozo.placeengine.firebasemessaging.FirebaseMessagingUtilImpl;

public abstract class FirebaseMessagingUtil {
    public static FirebaseMessagingUtilImpl firebaseMessagingImpl;
    public static final int STATUS_STOP = 0;
    public static final int STATUS_START = 1;

    abstract public void setStatus(int status);
    abstract public void updateToken();

    public static synchronized FirebaseMessagingUtilImpl getInstance(Context context){
        if(firebaseMessagingImpl == null)
            firebaseMessagingImpl = new FirebaseMessagingUtilImpl(context);
        return firebaseMessagingImpl;
    }
}
