package com.alnozo.placeengine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.alnozo.placeengine.database.SharedDataHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app under Robolectric: the place URL at the server given by -Dplace.url, init, a
 * listener that prints each event, start, then one Wi-Fi scan at the Corner Cafe of
 * stubs/places.json. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        SharedDataHandler.putString(app, "lhtibaq5ot47p0xrinly", "85", System.getProperty("place.url"), true);
        PlaceEngineBase.init(app, "example-client", "example-secret");
        PlaceEngineBase.setListener(response -> System.out.println("event " + (response.placeEvent == 1 ? "ENTER " : "LEAVE ")
                + response.place.name + " (id " + response.place.loplatid + ")"));
        PlaceEngineBase.start(app);
        System.out.println("engine started: " + PlaceEngineBase.isPlaceEngineStarted(app));
        Host.scan(app, "00:11:22:33:44:01", "00:11:22:33:44:02", "12:34:56:78:9a:bc");
        System.out.println("current place: " + PlaceEngineBase.getCurrentPlace(app).name);
    }
}
