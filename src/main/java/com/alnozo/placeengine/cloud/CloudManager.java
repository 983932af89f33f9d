/*
 * Builds requests to the place server, sends them and acts on the replies. newRequest fills the
 * fields shared by all calls, on the caller's thread. searchPlace, leavePlace and
 * reportPlaceEngineStatus each queue one post on the single executor, which runs them in order. A
 * successful search reply goes to onPlaceFound, which updates the stored place through
 * PlaceMonitorMode, queues leave ads in AdsProcess and forwards an enter event through
 * PlaceEngineBase. post returns null on any failure, so callers treat null and non-success replies
 * alike.
 */
package com.alnozo.placeengine.cloud;

import android.content.Context;

import com.google.gson.Gson;
import com.alnozo.placeengine.FirebaseMessagingUtil;
import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.PlaceMonitorMode;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.PlengiResponse.Place;
import com.alnozo.placeengine.ads.notification.AdsProcess;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.status.StatusManager;
import com.alnozo.placeengine.utils.AlnozoLogger;
import com.alnozo.placeengine.wifi.WifiScan;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the place server: JSON over HTTP POST, one request at a time off the main thread, to
 * the address stored under PREFS_KEY_PLACE_URL.
 */
public class CloudManager {
    public static final String OLD_CM_PREFS_NAME = "CloudManager";
    public static final String DEFAULT_PLACE_URL = "http://127.0.0.1:8080";

    /**
     * There is one thread, so requests run in the order queued. A slow request, taking up to 10
     * seconds to connect plus 10 to read, holds back the next one.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static String getClientId(Context context) {
        return SharedDataHandler.getString(context, "lholhuu8ms33h5nbbnbg", "43", null);
    }

    /**
     * The request is built on the calling thread, so the credentials, connection, location and
     * token reflect the moment of the call, not the moment of sending.
     */
    public static RequestMessage newRequest(Context context) {
        RequestMessage request = new RequestMessage();
        request.clientId = getClientId(context);
        request.clientSecret = SharedDataHandler.getString(context, "lholhuu8ms33h5nbbnbg", "44", null);
        request.connection = StatusManager.getConnection(context);
        request.location = SharedDataHandler.getInstance(context).getLastGps();
        request.fcmToken = SharedDataHandler.getInstance(context).getFcmToken();
        return request;
    }

    /**
     * Sends the request and returns the server's reply, or null when it could not be had.
     */
    public static ResponseMessage post(Context context, String path, RequestMessage request) {
        HttpURLConnection connection = null;
        try {
            // The path is appended to the stored base address, for example the base followed by
            // /searchplace.
            String url = SharedDataHandler.getString(context, "lholhuu8ms33h5nbbnbg", "85", DEFAULT_PLACE_URL);
            connection = (HttpURLConnection) new URL(url + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            Gson gson = new Gson();
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, ResponseMessage.class);
            }
        } catch (Exception | Error e) {
            // Errors as well as exceptions are caught and logged; callers see only null.
            AlnozoLogger.d(CloudManager.class.getName(), "request " + path + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early null return.
            if (connection != null)
                connection.disconnect();
        }
    }

    public static void searchPlace(final Context context, final WifiScan wifiScan, final boolean isAuto, final int scanType) {
        final RequestMessage request = newRequest(context);
        // scanType goes to the server unchanged, for example 10 for results the engine did not
        // request.
        request.scanType = scanType;
        request.scan = wifiScan.getWifiList();
        executor.execute(() -> {
            ResponseMessage response = post(context, "/searchplace", request);
            if (response != null && "success".equals(response.status)) {
                // A success without a place is treated as an unknown place with id 0. A null reply
                // or any other status does nothing.
                onPlaceFound(context, response.place != null ? response.place : Place.makeUnknownPlace());
            }
        });
    }

    /**
     * Stores the found place, leaving the last one when it differs, and tells the host of the
     * entry: a known place always, an unknown one where isEnterEventForUnknown says so.
     */
    public static void onPlaceFound(Context context, Place place) {
        Place lastPlace = SharedDataHandler.getInstance(context).getLatestPlace();
        // lastPlace is null only before any place is stored, and then every result counts as an
        // update. update is false only when a last place exists, which is what makes the isEnter
        // call below safe to reach.
        boolean update = lastPlace == null || PlaceMonitorMode.checkIfUpdatePlace(lastPlace, place);
        // For example, with no stored place and a reply of id 0, enter stays false unless
        // isEnterEventForUnknown allows unknown entries, and then no event is sent.
        boolean enter = update && (place.loplatid > 0 || StatusManager.isEnterEventForUnknown(context));
        // When the place is not updated, the new place keeps the stored place's enter flag.
        place.setEnter(enter || (!update && lastPlace.isEnter()));
        // The place is stored even when no enter event follows.
        PlaceMonitorMode.leaveLastPlaceAndUpdatePlace(context, place);

        int monitoringType = StatusManager.getMonitoringType(context);
        // Unknown places, with the current footprint, are recorded only in tracker monitoring.
        if (place.loplatid == 0 && monitoringType == StatusManager.MONITORING_TYPE_TRACKER) {
            PlaceMonitorMode.setUnknownPlace(context, place);
            PlaceMonitorMode.setUnknownFootprint(context, SharedDataHandler.getInstance(context).getFootprintTemp());
        }
        if (enter) {
            PlengiResponse response = new PlengiResponse(context);
            response.type = MonitoringTypeMapper.toType(monitoringType);
            response.placeEvent = 1;
            response.place = place;
            if (place.advertisement != null) {
                // An ad not marked leave goes out with the event, and a leave ad with a positive
                // delay waits in AdsProcess. A leave ad with a delay of 0 or less is neither
                // attached nor queued.
                if (!"leave".equals(place.advertisement.getDelayType())) {
                    response.advertisement = place.advertisement;
                } else if (place.advertisement.getDelay() > 0) {
                    AdsProcess.getInstance(context).addPendingLeaveNoti(place.advertisement);
                }
            }
            // The event is delivered on the main thread.
            PlaceEngineBase.forwardMessageToClient(response);
        }
    }

    public static void leavePlace(final Context context, Place place) {
        final RequestMessage request = newRequest(context);
        request.place = place;
        // The reply is ignored.
        executor.execute(() -> post(context, "/leaveplace", request));
    }

    /**
     * A served AI messaging report sets the messaging status: 1 after a start or update, 0 after
     * a stop.
     */
    public static void reportPlaceEngineStatus(final Context context, final String status) {
        final RequestMessage request = newRequest(context);
        request.status = status;
        executor.execute(() -> {
            ResponseMessage response = post(context, "/status", request);
            // Other statuses, and failed posts, leave the messaging status unchanged.
            if (response != null && "success".equals(response.status)) {
                if ("ai_msg_start".equals(status) || "ai_msg_update".equals(status)) {
                    FirebaseMessagingUtil.getInstance(context).setStatus(FirebaseMessagingUtil.STATUS_START);
                } else if ("ai_msg_stop".equals(status)) {
                    FirebaseMessagingUtil.getInstance(context).setStatus(FirebaseMessagingUtil.STATUS_STOP);
                }
            }
        });
    }
}
