/*
 * Static helpers that decide when a Wi-Fi scan result may be processed, track Wi-Fi "shadow area"
 * state, and manage stored place, footprint and stay data through SharedDataHandler.
 * scanPeriodAvailable throttles results against lastScanTime using mode-dependent periods.
 * Shadow-area state is a stored entry time whose being positive drives ScanTimerUtil start and
 * stop. leaveLastPlaceAndUpdatePlace compares the stored latest place with a new one and, when it
 * changed, calls leaveCurrentPlace, which reports the stay to CloudManager and the client through
 * PlaceEngineBase before clearing stored places. A place's duration_time first holds its enter
 * time from SystemClock.elapsedRealtime and is overwritten with the computed stay length on leave.
 */
package com.alnozo.placeengine;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.alnozo.placeengine.PlengiResponse.Place;
import com.alnozo.placeengine.ads.notification.AdsProcess;
import com.alnozo.placeengine.cloud.CloudManager;
import com.alnozo.placeengine.cloud.MonitoringTypeMapper;
import com.alnozo.placeengine.cloud.ResponseMessage;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.location.LastLocationListener;
import com.alnozo.placeengine.location.LocationPermissionChecker;
import com.alnozo.placeengine.status.StatusManager;
import com.alnozo.placeengine.utils.ScanTimerUtil;
import com.alnozo.placeengine.wifi.WifiScanManager;
import com.alnozo.placeengine.wifi.WifiType;

import java.util.Calendar;
import java.util.List;

public abstract class PlaceMonitorMode {
    /**
     * Compared against SystemClock.elapsedRealtime in scanPeriodAvailable, so it must be set from
     * the same clock; 0 means no scan has been recorded.
     */
    public static long lastScanTime = 0;

    public static boolean scanPeriodAvailable(Context context, int prevMonitorMode, int newMonitorMode, int requestType) {
        // Request types 1, 2, 4, 5 and 10, and a switch from mode 0 to mode 3, skip throttling
        // entirely.
        if (requestType == 1 || requestType == 2 ||
                requestType == 5 || requestType == 4 ||
                requestType == 10 ||
                (prevMonitorMode == 0 && newMonitorMode == 3)) {
            return true;
        }

        long cur_time = SystemClock.elapsedRealtime();
        // On API 35 and above, a result flagged as self-initiated is accepted once and the flag is
        // cleared, so the next result goes through the timing check; this shortcut is skipped when
        // the previous mode is 6.
        if(android.os.Build.VERSION.SDK_INT >= 35 && PlaceEngineBase.isSelfScanResult() && prevMonitorMode != 6) {
            PlaceEngineBase.clearIsSelfScanResult();
            return true;
        }

        // The 60 s default stays in force for any previous mode other than 0, 1, 2 and 6.
        long availablePeriod = 60000;
        if (prevMonitorMode == 0) {
            if (newMonitorMode == 0) {
                // Only 70% of the configured period is required. For example, a default period of
                // 300000 ms gives 210000 ms, so a result arriving 210001 ms after the last scan
                // passes.
                availablePeriod = (long) (StatusManager.getScanPeriodDefault(context) * 0.7);
            } else {
                availablePeriod = 60000;
            }
        } else if (prevMonitorMode == 1) {
            if (newMonitorMode == 1) {
                availablePeriod = (long) (StatusManager.getScanPeriodTrackingStationary(context) * 0.7);
            } else {
                availablePeriod = (long) (StatusManager.getScanPeriodTracking(context) * 0.7);
            }
        } else if (prevMonitorMode == 2) {
            availablePeriod = 30000;
        } else if (prevMonitorMode == 6) {
            availablePeriod = 30000;
        }
        // Strictly greater: a result exactly availablePeriod after the last scan is still
        // rejected.
        if(cur_time - lastScanTime > availablePeriod) {
            return true;
        } else {
            return false;
        }
    }

    public static void clearLastScanTime() {
        lastScanTime = 0;
    }

    public static void setLastScanTime(long scanTime) {
        lastScanTime = scanTime;
    }


    /**
     * The entry time is recorded, and the timer started, only when none is stored, so repeated
     * calls keep the first entry time. During sleep hours, or when Wi-Fi scanning is not allowed,
     * any existing shadow state is cleared instead.
     */
    public static void inWiFiShadowArea(Context context) {
        if (StatusManager.isWiFiScanAllowable(context)) {
            if (isItTimeToSleep()) {
                resetShadowAreaEnterTime(context);
            } else {
                long shadowAreaEnterTime = SharedDataHandler.getInstance(context).getShadowAreaEnterTime();
                if (shadowAreaEnterTime <= 0) {
                    // Uses wall-clock time, unlike the elapsedRealtime scan timing; this file only
                    // tests whether the value is positive.
                    long curTime = System.currentTimeMillis();
                    SharedDataHandler.getInstance(context).setShadowAreaEnterTime(curTime);

                    ScanTimerUtil.start(context);
                }
            }
        } else {
            resetShadowAreaEnterTime(context);
        }
    }

    /**
     * Does nothing when no positive entry time is stored, so ScanTimerUtil.stop runs only while
     * shadow state is set.
     */
    public static void resetShadowAreaEnterTime(Context context) {
        long shadowAreaEnterTime = SharedDataHandler.getInstance(context).getShadowAreaEnterTime();
        if (shadowAreaEnterTime > 0) {
            SharedDataHandler.getInstance(context).setShadowAreaEnterTime(0);
            ScanTimerUtil.stop(context);
        }
    }

    //10pm ~ 5am sleep time
    public static boolean isItTimeToSleep() {
        // The hour comes from the device's default time zone. Hours 22, 23 and 0 through 4 count
        // as sleep; 5 and 21 do not.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 5 || hour > 21) {
            return true;
        }
        return false;
    }

    /**
     * Same steps as resetShadowAreaEnterTime.
     */
    public static void outWiFiShadowArea(Context context) {
        long shadowAreaEnterTime = SharedDataHandler.getInstance(context).getShadowAreaEnterTime();
        if (shadowAreaEnterTime > 0) {
            SharedDataHandler.getInstance(context).setShadowAreaEnterTime(0);

            ScanTimerUtil.stop(context);
        }
    }

    public static boolean isWiFiShadowArea(Context context) {
        long shadowAreaEnterTime = SharedDataHandler.getInstance(context).getShadowAreaEnterTime();
        if (shadowAreaEnterTime > 0)
            return true;
        else
            return false;
    }

    public static void deleteOldPlaceInfo(Context context) {
        SharedDataHandler.getInstance(context).deleteAllPlace();
    }

    /**
     * Stores null for both the unknown place and its footprint.
     */
    public static void deleteOldUnknownPlaceInfo(Context context) {
        setUnknownPlace(context, null);
        setUnknownFootprint(context, null);
    }

    public static void setUnknownFootprint(Context context, List<WifiType> footprint) {
        SharedDataHandler.getInstance(context).setUnknownPlaceFootprint(footprint);
    }

    public static Place getUnknownPlace(Context context) {
        return SharedDataHandler.getInstance(context).getUnknownPlace();
    }

    public static void setUnknownPlace(Context context, Place unknownPlace) {
        SharedDataHandler.getInstance(context).setUnknownPlace(unknownPlace);
    }

    @NonNull
    public static List<WifiType> getUnknownPlaceFootprint(Context context) {
        return SharedDataHandler.getInstance(context).getUnknownPlaceFootprint();
    }

    @Deprecated
    public static void updatePlaceVisit(Context context, long placeId, boolean visited) {
        SharedDataHandler.getInstance(context).updateVisitPlace(placeId, visited);
    }

    @Deprecated
    public static void setCurrentPlaceId(Context context, long placeId) {
        // Stored in the same preference group as keys "10", "12" and "14" used elsewhere in this
        // class.
        SharedDataHandler.putLong(context, "lhtibaq5ot47p0xrinly", "11", placeId, true);
    }

    @Deprecated
    public static long getCurrentPlaceId(Context context) {
        return SharedDataHandler.getLong(context, "lhtibaq5ot47p0xrinly", "11", 0L);
    }

    public static void loggingModeState(Context context, int prevMonitoringMode, int newMonitoringMode, int requestType, String packageName) {
    }

    public static void insertUnknownPlace(Context context) {
        Place unknownPlace = Place.makeUnknownPlace();
        SharedDataHandler.getInstance(context).insertPlace(unknownPlace);
    }

    /**
     * In recognizer mode it acts only when stored value "12" is 2 and the current place has
     * loplatid 0, then requests a location to resolve that place. In tracker mode a stored value
     * "14" of 1 or 2 reschedules updates with 0.
     */
    public static void reactToUserAction(Context context) {
        int currentMonitoringMode = StatusManager.getMonitoringType(context);
        if (currentMonitoringMode == StatusManager.MONITORING_TYPE_RECOGNIZER) {
            int updatePlaceVisitStatus = SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "12", 0);
            if (updatePlaceVisitStatus == 2) {
                Place currentPlace = PlaceEngineBase.getCurrentPlace(context);
                if (currentPlace != null && currentPlace.loplatid == 0) {
                    requestLocationForPlace(0, context, currentPlace);
                }
            }
        } else if (StatusManager.MONITORING_TYPE_TRACKER == currentMonitoringMode) {
            int schedule_status = SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "14", 0);
            if (schedule_status == 1 || schedule_status == 2) {
                PlaceUpdateScheduler.schedule(context, 0);
            }
        }
    }

    /**
     * Does nothing when no latest place is stored.
     */
    public static void leaveCurrentPlace(Context context) {
        Place lastPlace = SharedDataHandler.getInstance(context).getLatestPlace();
        if (lastPlace != null) {
            leaveCurrentPlace(context, lastPlace);
        }
    }

    public static void leaveCurrentPlace(Context context, Place lastPlace) {
        long nDuration = 0;

        // A null place or a place with a null name is ignored entirely, including the final
        // deletion of stored places.
        if (lastPlace != null && lastPlace.name != null) {
            int currentMonitoringType = StatusManager.getMonitoringType(context);
            if (lastPlace.loplatid > 0) {
                // A known place (loplatid > 0) is reported only if it was entered; otherwise it is
                // just deleted at the end.
                if (lastPlace.isEnter()) {
                    // At this point duration_time holds the enter time from elapsedRealtime, set
                    // in leaveLastPlaceAndUpdatePlace. It is replaced below by the stay length,
                    // which is the elapsed milliseconds divided by StatusManager.SEC_TO_MILLIS.
                    long placeEnterTime = lastPlace.getDuration_time();
                    if (placeEnterTime > 0) {
                        nDuration = (SystemClock.elapsedRealtime() - placeEnterTime) / StatusManager.SEC_TO_MILLIS;
                        // elapsedRealtime restarts at boot, so an enter time from before a reboot
                        // can make the difference negative; it is clamped to 0.
                        if (nDuration < 0) {
                            nDuration = 0;
                        }
                    }
                    lastPlace.setDuration_time(nDuration);
                    CloudManager.leavePlace(context, lastPlace);
                    PlengiResponse response = new PlengiResponse(context);
                    response.type = MonitoringTypeMapper.toType(currentMonitoringType);
                    response.placeEvent = 2;
                    response.place = lastPlace;
                    if (lastPlace.advertisement != null) {
                        String delayType = lastPlace.advertisement.getDelayType();
                        if ("leave".equals(delayType)) { //leave인 경우에만 떠나기 고지를 매장을 떠날 때 날림
                            // For delay type "leave", the ad rides on the response only when it
                            // has no delay. A delayed ad is left to the pending leave notification
                            // checked by campaign id. In both cases the ad is detached from the
                            // place.
                            if (lastPlace.advertisement.getDelay() <= 0) {
                                response.advertisement = lastPlace.advertisement;
                            }
                            AdsProcess.getInstance(context).checkPendingLeaveNoti(lastPlace.advertisement.getCampaignId());
                            lastPlace.advertisement = null;
                        }
                    }
                    // Forwarded whether or not an ad was attached.
                    PlaceEngineBase.forwardMessageToClient(response);
                }
            } else {
                long placeEnterTime = lastPlace.getDuration_time();
                if (placeEnterTime > 0) {
                    nDuration = (SystemClock.elapsedRealtime() - placeEnterTime) / StatusManager.SEC_TO_MILLIS;
                    if (nDuration < 0) {
                        nDuration = 0;
                    }
                }
                // An unknown place is reduced to a generic record (id 0, name "unknown", no
                // category) before any reporting.
                lastPlace.setLoplatid(0);
                lastPlace.setName("unknown");
                lastPlace.setDuration_time(nDuration);
                lastPlace.setCategory_code(null);

                // Reported to the cloud only when the stay exceeds 20 * 60 in nDuration's units,
                // or when a non-empty public IP was recorded.
                if (nDuration > 20 * 60 || (lastPlace.publicIp != null && !lastPlace.publicIp.isEmpty())) {
                    CloudManager.leavePlace(context, lastPlace);
                }

                SharedDataHandler.getInstance(context).setWiFiConnection(null);

                // The client hears about an unknown-place leave only when the host package name
                // equals one hard-coded value.
                if (StatusManager.getApplicationPackageName(context).equals("com.alnozo.cashplace")) {
                    PlengiResponse response = new PlengiResponse(context);
                    response.type = MonitoringTypeMapper.toType(currentMonitoringType);
                    response.placeEvent = 2;
                    response.place = lastPlace;
                    PlaceEngineBase.forwardMessageToClient(response);
                }
                // Unknown place data is cleared here, so a later unknown stay starts fresh.
                deleteOldUnknownPlaceInfo(context);
            }

            deleteOldPlaceInfo(context);
        }
    }

    /**
     * Returns true when the place should be treated as changed: the ids differ, or both ids are 0
     * and either tag string is null, both are empty, or the two differ. The same nonzero id, or a
     * null argument, gives false. For example, id 0 with tags "a" and "a" gives false, but "" and
     * "" gives true.
     */
    public static boolean checkIfUpdatePlace(Place oldPlace, Place newPlace) {
        if (oldPlace == null || newPlace == null) {
            return false;
        }

        if (oldPlace.loplatid == newPlace.loplatid) {
            if (oldPlace.loplatid == 0) {
                String oldTags = oldPlace.getTags();
                String newTags = newPlace.getTags();
                if (oldTags == null || newTags == null) {
                    return true;
                } else {
                    if (oldTags.isEmpty() && newTags.isEmpty()) {
                        return true;
                    }
                    if (oldTags.equals(newTags)) {
                    } else {
                        return true;
                    }
                }
            } else
                return false;
        } else {
            return true;
        }
        return false;
    }

    /**
     * Leaves the current place if one exists, then always clears stored places, old scans and the
     * footprint before the mode-specific resets.
     */
    public static void forceLeaveCurrentPlace(Context context) {
        Place currentPlace = PlaceEngineBase.getCurrentPlace(context);
        if (currentPlace != null) {
            //leave current place
            leaveCurrentPlace(context, currentPlace);
        }

        deleteOldPlaceInfo(context);
        WifiScanManager.deleteOldScan(context);
        setFootprint(context, null);

        int currentMonitoringMode = StatusManager.getMonitoringType(context);
        if (currentMonitoringMode == StatusManager.MONITORING_TYPE_RECOGNIZER) {
            StatusManager.setClientCode(context, null);
            SharedDataHandler.putInt(context, "lhtibaq5ot47p0xrinly", "12", 0, true);
        } else if (currentMonitoringMode == StatusManager.MONITORING_TYPE_TRACKER) {
            // In tracker mode, rescheduling happens only if an unknown place was stored; the "14"
            // status is reset either way.
            Place unknown = getUnknownPlace(context);
            if (unknown != null) {
                setUnknownPlace(context, null);
                setUnknownFootprint(context, null);
                PlaceUpdateScheduler.schedule(context, 0);
            }
            SharedDataHandler.putInt(context, "lhtibaq5ot47p0xrinly", "14", 0, true);
        }
    }

    public static void setFootprint(Context context, List<WifiType> footprint) {
        SharedDataHandler.getInstance(context).setFootprint(footprint);
    }

    public static List<WifiType> getFootprint(Context context) {
        return SharedDataHandler.getInstance(context).getFootprint();
    }

    /**
     * Types 1, 4 and 5, a subset of the types that bypass throttling in scanPeriodAvailable, which
     * also accepts 2 and 10.
     */
    public static boolean isForceRequest(int requestType) {
        if (requestType == 1 ||
                requestType == 5 ||
                requestType == 4) {
            return true;
        } else
            return false;
    }

    public static long getStayStartTime(Context context) {
        // Returns 0 when no stay start has been stored.
        return SharedDataHandler.getLong(context, "lhtibaq5ot47p0xrinly", "10", 0);
    }

    public static void setStayStartTime(Context context, long stayStartTime) {
        SharedDataHandler.putLong(context, "lhtibaq5ot47p0xrinly", "10", stayStartTime, true);
    }

    public static void leaveLastPlaceAndUpdatePlace(Context context, @NonNull Place newPlace) {
        Place lastPlace = SharedDataHandler.getInstance(context).getLatestPlace();
        // A null latest place yields false, so the first place takes the unchanged branch.
        if (checkIfUpdatePlace(lastPlace, newPlace)) {
            setStayStartTime(context, 0);
            // Stamping the new place before calling leaveCurrentPlace matters because that call
            // deletes all stored places; the new place is written only afterwards by updatePlace,
            // so it survives.
            newPlace.setDuration_time(SystemClock.elapsedRealtime());
            leaveCurrentPlace(context, lastPlace);
        } else if (!isWiFiShadowArea(context)) {
            long stayStartTime = getStayStartTime(context);
            newPlace.setDuration_time(stayStartTime);
        }

        // The temporary footprint from the latest scan becomes the current footprint and, when the
        // continuous GPS updater is enabled, is also passed to it with its size.
        List<WifiType> footprint = SharedDataHandler.getInstance(context).getFootprintTemp();
        setFootprint(context, footprint);

        // add for continuous updater
        if (StatusManager.canUseContinuousGpsUpdater(context)) {
            WifiScanManager.updateFootprintForGpsUpdater(context, footprint, footprint.size());
        }

        SharedDataHandler.getInstance(context).updatePlace("places", newPlace);
    }

    /**
     * Piecewise-linear threshold: 0.2 below 80 APs, falling linearly toward 0.05 between 80 and
     * 399, and 0.05 from 400 on. For example, nAP = 240 gives -0.15 * 160 / 320 + 0.2 = 0.125, and
     * 399 gives about 0.0505.
     */
    public static float adjustThresholdForCheckPlace(int nAP) {
        // for check place
        float s0 = 0.2f;
        float a1 = -0.15f;
        int na0 = 80;
        int na1 = 400;

        float epsilon;
        if (nAP < na0) {
            epsilon = s0;
        } else if (nAP < na1) {
            // y=ax+b
            epsilon = a1 * (nAP - na0) / (na1 - na0) + s0;
        } else {
            epsilon = 0.05f;
        }
        return epsilon;
    }


    /**
     * Does nothing without location permission. With Play services available, the last location is
     * delivered asynchronously to a LastLocationListener wrapping placeChecker, and the method
     * returns.
     */
    public static void requestLocationForPlace(final int nReqType, final Context context, final Place newPlace) {
        PlaceLocationCheck placeChecker = new PlaceLocationCheck(nReqType, context, newPlace);

        if(LocationPermissionChecker.isGranted(context)){
            try {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
                    mFusedLocationClient.getLastLocation().addOnSuccessListener(new LastLocationListener(placeChecker));
                    return;
                }
            } catch (Exception | Error e){
            }
            // Reached when Play services are unavailable or the lookup threw; the check then runs
            // synchronously with only the permission status.
            placeChecker.check(LocationPermissionChecker.getPermissionStatus(context));
        }
    }
}
