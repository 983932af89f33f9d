/*
 * Callback the host implements; PlaceEngineBase calls it on the main thread.
 */
package com.alnozo.placeengine;

public interface PlengiListener {
    void listen(PlengiResponse response);
}
