/*
 * Tracks whether the user is moving or staying, using Google Play activity recognition results and
 * the step detector, and uses that state to decide when to request Wi-Fi scans and how to judge
 * their results. Move/stay status, activity type, request status and the last transition string
 * are persisted through SharedDataHandler; counters and timestamps live in static fields and in
 * fields of the instance that getInstance creates. registerActivityTransitions calls
 * requestTransitionUpdates to subscribe a PendingIntent. Incoming results go to
 * processActivityTransitionEvents or processActivityRecognitionEvents, which switch status and
 * call requestWiFiScan. processReceivedWifiScanResult compares a scan with a reference list and
 * then searches a place, requests a location or leaves the current place; failed scans are routed
 * through sendScanFailed, which reschedules the scan timer.
 */
package com.alnozo.placeengine.sensors;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.PlaceMonitorMode;
import com.alnozo.placeengine.WifiScanOutcome;
import com.alnozo.placeengine.cloud.CloudManager;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.location.LocationActivityHelper;
import com.alnozo.placeengine.location.LocationManagerHub;
import com.alnozo.placeengine.location.LocationRequester;
import com.alnozo.placeengine.status.StatusManager;
import com.alnozo.placeengine.utils.ScanStateUtil;
import com.alnozo.placeengine.utils.ScanTimerUtil;
import com.alnozo.placeengine.wifi.ScanThresholdCalculator;
import com.alnozo.placeengine.wifi.WifiRanker;
import com.alnozo.placeengine.wifi.WifiScan;
import com.alnozo.placeengine.wifi.WifiScanManager;
import com.alnozo.placeengine.wifi.WifiType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityRecognitionTracker implements SensorEventListener {

    /**
     * Set by the constructor, and by getInstance only while it is still null. Every persisted
     * getter and setter reads through it, so it must be set before any of them runs.
     */
    public static Context appContext;
    /**
     * Created lazily by getInstance.
     */
    public static ActivityRecognitionTracker instance;
    public SensorManager sensorManager;
    /**
     * A non-null value means the step-detector listener is registered. registerSensorListener and
     * unRegisterSensorListener use it as that flag.
     */
    public Sensor sensor = null;
    /**
     * Counts step events whose value is 1.0. It is reset once it exceeds 20, so every 21st counted
     * step runs the forced-walking check in onSensorChanged.
     */
    public int shakeCount = 0;
    /**
     * elapsedRealtime of the latest step event. Zero means no step since
     * checkStepTimeAndEnforeActWalking last cleared it.
     */
    public long lastStepTime = 0;
    
    /**
     * Selects between transition updates and periodic activity updates, both when requesting and
     * when removing. The two calls must see the same value so that the kind of update that was
     * requested is the kind that gets removed.
     */
    public static  boolean mSupportActivityTransition = true;
    /**
     * Counts the immediate retries made by the one-argument sendScanFailed, which stops at 2. A
     * scan accepted by processReceivedWifiScanResult resets it to 0.
     */
    public static int scanFailCount = 0;
    /**
     * Counts accepted scans while the status was STATUS_STAY and resets on any accepted scan in
     * move status. From 7 upward, isBlockedPeriodicWiFiScanState reports blocked and
     * processReceivedWifiScanResult no longer stops the scan timer for staying.
     */
    public static int stayScanCount = 0;
    /**
     * Consecutive evaluations with result code 3. The first two are handled as failures, the third
     * and later mark the shadow area, and any valid other outcome resets it to 0.
     */
    public static int shadowAreaCount = 0;
    /**
     * Thirty seconds. It is the retry interval passed to sendScanFailed and also the minimum gap
     * between two rescheduled failures.
     */
    public static final long MINIMUM_AVAILABLE_SCAN_PERIOD_MILLIS = 30 * 1000;
    public static int TRACKER_CHECK_DISTANCE = 50;
    
    
    public static long lastFailedScanTime = 0;
    /**
     * A request arriving within 10 s of the last started scan is deferred to a 10 s timer instead
     * of starting a scan.
     */
    public static long lastWifiScanTime = 0;
    /**
     * Limits the shadow-area location request in processReceivedWifiScanResult to one per 60 s.
     */
    public static long lastLocationRequestTime = 0;
    /**
     * Counts UNKNOWN results while staying in processActivityRecognitionEvents. Only a STILL
     * result resets it.
     */
    public int slowMoveCount = 0;

    public static final int STATUS_MOVE = 0;
    public static final int STATUS_STAY = 1;

    /**
     * Read only by the 5-minute guard in resetActivityTransitions. While it is 0 that guard never
     * returns early.
     */
    public static long lastRequestTime = 0;

    /**
     * appContext is assigned first because getActivityType reads through it. The step listener is
     * restored when the stored type is STILL, IN_VEHICLE or ON_BICYCLE, the same types for which
     * processActivityTransitionEvents registers it.
     */
    public ActivityRecognitionTracker(Context context){
        appContext = context;
        int activityType = getActivityType();
        if (activityType == DetectedActivity.STILL || activityType == DetectedActivity.IN_VEHICLE || activityType == DetectedActivity.ON_BICYCLE) {
            registerSensorListener();
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Later calls ignore
     * their context argument.
     */
    public static synchronized ActivityRecognitionTracker getInstance(Context context) {
        if(appContext == null)
            appContext = context;
        if (instance == null) {
            instance = new ActivityRecognitionTracker(context);
        }
        return instance;
    }

    /**
     * Groups RUNNING, WALKING, ON_FOOT and UNKNOWN as slow movement. Callers stop the scan timer
     * and unregister the step listener for these types.
     */
    public static boolean isSlowMoveActivity(int activityType) {
        return activityType == DetectedActivity.RUNNING ||
                activityType == DetectedActivity.WALKING ||
                activityType == DetectedActivity.ON_FOOT ||
                activityType == DetectedActivity.UNKNOWN;
    }

    /**
     * Returns false without scanning when a scan callback is already pending, or when scan type 9
     * cannot schedule the timer. Otherwise it returns true, whether the scan starts now or is
     * deferred. Example: the last scan started at 100000 ms and a call comes at 105000 ms; 5000 is
     * not more than 10000, so the timer is reset to fire in 10 s and the method returns true.
     */
    public static boolean requestWiFiScan(Context context, int scanType) {
        if(StatusManager.isWiFiScanCallbackAvailable(context))
            return false;

        // Runs ahead of the timer check below, so the doze timer starts even for a type 9 request
        // that is then refused.
        if (PlaceEngineBase.isAvoidDozeEnabled(context)
            && SharedDataHandler.getBoolean(context, "lhtibaq5ot47p0xrinly", "8", false)) {
            ScanTimerUtil.startDozeTimer(context);
        }

        if (!StatusManager.canScheduleWiFiScanTimer(appContext) && scanType == 9) {
            return false;
        }

        long currentTime = SystemClock.elapsedRealtime();
        if ((currentTime - lastWifiScanTime) > (10 * 1000)) {
            PlaceEngineBase.startWiFiScan(context, scanType);
            lastWifiScanTime = currentTime;
        } else {
            // Cancelling first leaves only one pending timer.
            ScanTimerUtil.cancelScanTimer(context);
            ScanTimerUtil.scheduleScanTimer(context, 10 * 1000);
        }
        return true;
    }

    /**
     * Stores STATUS_MOVE or STATUS_STAY. getStatus returns STATUS_MOVE when nothing is stored.
     */
    public void setStatus(int status) {
        SharedDataHandler.putInt(appContext, "lhtibaq5ot47p0xrinly", "104", status, true);
    }

    public int getStatus() {
        return SharedDataHandler.getInt(appContext, "lhtibaq5ot47p0xrinly", "104", STATUS_MOVE);
    }

    /**
     * requestTransitionUpdates writes 1 before requesting, and registerActivityTransitions writes
     * 0 when requesting throws. isSlowMove treats only values above 1 as active.
     */
    public void setRequestStatus(int status) { SharedDataHandler.putInt(appContext, "lhtibaq5ot47p0xrinly", "150", status, true); }

    public int getRequestStatus() { return SharedDataHandler.getInt(appContext, "lhtibaq5ot47p0xrinly", "150", 0); }

    /**
     * On API 35 and above, LocationActivityHelper is also refreshed whenever the type changes.
     */
    public void setActivityType(int activityType) {
        SharedDataHandler.putInt(appContext, "lhtibaq5ot47p0xrinly", "106", activityType, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            LocationActivityHelper.getInstance(appContext).refresh();
        }
    }

    /**
     * Defaults to WALKING, so with no stored type the tracker counts as slow-moving once the
     * request status exceeds 1.
     */
    public int getActivityType() {
        return SharedDataHandler.getInt(appContext, "lhtibaq5ot47p0xrinly", "106", DetectedActivity.WALKING);
    }

    /**
     * Holds "previous,new" activity codes. A null value clears it.
     */
    public void setUserActivityTransition(String activityTransition) {
        SharedDataHandler.putString(appContext, "lhtibaq5ot47p0xrinly", "107", activityTransition, true);
    }

    public void clearUserActivityTransition() {
        setUserActivityTransition(null);
    }

    public String getUserActivityTransition() {
        return SharedDataHandler.getString(appContext, "lhtibaq5ot47p0xrinly", "107", null);
    }

    /**
     * Reports blocked when the tracker is staying with at least 7 scans counted, or when the type
     * is IN_VEHICLE or ON_BICYCLE.
     */
    public boolean isBlockedPeriodicWiFiScanState() {
        if ((getStatus() == STATUS_STAY && stayScanCount >= 7) || (getActivityType() == DetectedActivity.IN_VEHICLE) || (getActivityType() == DetectedActivity.ON_BICYCLE)) {
            return true;
        }
        return false;
    }

    /**
     * Acts only when the engine status is 1. In move status the scan timer is restarted at 10 s.
     * Updates are requested only when recognition is available and the request status is 0, so
     * repeated calls do not stack requests.
     */
    @SuppressLint("MissingPermission")
    public void registerActivityTransitions() {
        if (1 != PlaceEngineBase.getEngineStatus(appContext))
            return;

        if(getStatus() == STATUS_MOVE){
            ScanTimerUtil.cancelScanTimer(appContext);
            ScanTimerUtil.scheduleScanTimer(appContext, 10 * 1000);
        }

        try {
            if (ActivityTypeUtil.isAvailable(appContext) && getRequestStatus() == 0) {
                requestTransitionUpdates();
            }
        } catch (Exception | Error e) {
            // Nothing was requested, so a later call may try again.
            setRequestStatus(0);
        }
    }

    public boolean isStill() {
        return (getActivityType() == DetectedActivity.STILL);
    }

    /**
     * Returns false whenever the request status is 0 or 1, whatever the stored type.
     */
    public boolean isSlowMove(){
        if(getRequestStatus() <= 1)
            return false;
        int type = getActivityType();
        return (type == DetectedActivity.WALKING || type == DetectedActivity.RUNNING || type == DetectedActivity.ON_FOOT || type == DetectedActivity.UNKNOWN);

    }

    public boolean isFastMove() {
        int activityType = getActivityType();
        return (activityType == DetectedActivity.ON_BICYCLE || activityType == DetectedActivity.IN_VEHICLE);
    }

    @SuppressLint("MissingPermission")
    public void removeActivityTransitions() {
        resetActivityTransitions(false);
    }

    /**
     * With afterFailure set, the call returns early when a request is active and was made less
     * than 5 minutes ago. Example: lastRequestTime 1000000 and now 1200000 gives 200000 < 300000,
     * so nothing changes. Otherwise the call stops the scan timer and clears the stay start and
     * the transition string. Only when afterFailure is false does it also reset the type to
     * WALKING and the status to STATUS_MOVE.
     */
    @SuppressLint("MissingPermission")
    public void resetActivityTransitions(boolean afterFailure) {
        final long currentTime = SystemClock.elapsedRealtime();

        if (getRequestStatus() != 0 && afterFailure && lastRequestTime > 0 && currentTime - lastRequestTime < 5 * 60 * 1000) {
            return;
        }

        ScanTimerUtil.stopScanTimer(appContext);

        ActivityRecognitionTracker.getInstance(appContext).clearStayStartTime();

        if (!afterFailure) {
            setActivityType(DetectedActivity.WALKING);
            setStatus(STATUS_MOVE);
        }
        clearUserActivityTransition();

        try {
            if (!ActivityTypeUtil.isAvailable(appContext)) {
                return;
            }

            // Uses the same tag choice by API level as requestTransitionUpdates.
            String tag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? "com.alnozo.placeengine.event.activity_recognition_tracker"
                    : "com.alnozo.placeengine.event.activity_recognition_tracker.sdk25";
            PendingIntent pendingIntent = ActivityTypeUtil.createPendingIntent(appContext, tag);

            // With a request active, removal uses the API that matches mSupportActivityTransition,
            // and the listeners handle the result asynchronously. With nothing requested, the
            // intent is cancelled, and after a failure registerActivityTransitions runs at once;
            // because the request status is still 0 there, it requests again.
            if (getRequestStatus() != 0) {
                Task<Void> task = (mSupportActivityTransition)
                        ? ActivityRecognition.getClient(appContext).removeActivityTransitionUpdates(pendingIntent)
                        : ActivityRecognition.getClient(appContext).removeActivityUpdates(pendingIntent);

                task.addOnSuccessListener(new RemoveUpdatesSuccessListener(this, pendingIntent, afterFailure, currentTime))
                    .addOnFailureListener(new RemoveUpdatesFailureListener());
            } else {
                pendingIntent.cancel();
                if (afterFailure) {
                    registerActivityTransitions();
                }
            }
        } catch (Exception | Error e) {
        }
    }

    /**
     * Only the last ENTER event in the list counts; EXIT events are ignored. simulation is true
     * for the synthetic events built by onSensorChanged and checkStepTimeAndEnforeActWalking,
     * which keeps the stored real recognition type unchanged. Step-listener registration is
     * updated before the equality check, so it happens even when the type has not changed.
     */
    public void processActivityTransitionEvents(ActivityTransitionResult result, boolean simulation) {
        if (result == null || result.getTransitionEvents() == null) {
            return;
        }
        
        ActivityTransitionEvent currentEvent = null;
        List<ActivityTransitionEvent> events = result.getTransitionEvents();
        Iterator<ActivityTransitionEvent> it = events.iterator();
        while (it.hasNext()) {
            // The last ENTER wins: for [ENTER STILL, ENTER WALKING], WALKING is used.
            ActivityTransitionEvent event = it.next();
            if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                currentEvent = event;
            }
        }
        if (currentEvent == null) {
            return;
        }

        int newType = currentEvent.getActivityType();
        if (!simulation) {
            SharedDataHandler.putInt(appContext, "lhtibaq5ot47p0xrinly", "111", newType, true);
        }
        if (newType == DetectedActivity.STILL || newType == DetectedActivity.IN_VEHICLE || newType == DetectedActivity.ON_BICYCLE) {
            registerSensorListener();
        } else if (isSlowMoveActivity(newType)) {
            unRegisterSensorListener();
        }
        int prevType = getActivityType();
        
        // If the type is unchanged, status, transition and timers stay as they were.
        if(newType == prevType)
            return;

        ActivityTypeUtil.logActivityType(newType);
        ActivityTypeUtil.logActivityType(prevType);

        String activityTransition = null;
        int status = getStatus();
        // STILL while moving records the transition and the stay start, switches to STATUS_STAY,
        // cancels the timer and requests scan type 8. STILL while already staying changes only the
        // stored type and clears the transition.
        if (newType == DetectedActivity.STILL) {
            if (status == STATUS_MOVE) {
                activityTransition = "" + prevType + "," + newType;
                setStayStartTime(SystemClock.elapsedRealtime());
                setStatus(STATUS_STAY);
                ScanTimerUtil.cancelScanTimer(appContext);
                
                requestWiFiScan(appContext, 8);
            }
        } else {
            // Leaving the stay state switches to move, stops the timer for slow types and requests
            // scan type 9.
            if (status == STATUS_STAY) {
                setStatus(STATUS_MOVE);
                if (isSlowMoveActivity(newType)) {
                    ScanTimerUtil.stopScanTimer(appContext);
                }
                requestWiFiScan(appContext, 9);
            } else if (status == STATUS_MOVE) {
                setStatus(STATUS_MOVE);
                if (isSlowMoveActivity(newType)) {
                    ScanTimerUtil.stopScanTimer(appContext);
                }

                // With a latest place known, scan type 9 is requested. Otherwise a scan of type 8
                // and a transition string follow only when the previous type has a higher priority
                // than the new one.
                if (SharedDataHandler.getInstance(appContext).getLatestPlace() != null) {
                    requestWiFiScan(appContext, 9);
                } else {
                    if (ActivityTypeUtil.getActivityPriority(prevType) > ActivityTypeUtil.getActivityPriority(newType)) {
                        activityTransition = "" + prevType + "," + newType;
                    }

                    if (activityTransition != null) {
                        requestWiFiScan(appContext, 8);
                    }
                }
            }
        }

        // Only the two branches above set a transition. Every other change clears it, so an old
        // transition does not outlive a later change.
        if(activityTransition != null) {
            setUserActivityTransition(activityTransition);
        }
        else {
            clearUserActivityTransition();
        }

        // The new type is stored last, because the branches above read the previous type through
        // getStatus and getActivityType.
        setActivityType(newType);
    }

    /**
     * Uses only the most probable activity and drops types outside the seven listed, such as
     * TILTING. Unlike the transition path, it writes the transition string at once, needs two
     * UNKNOWN results to leave the stay state, ignores UNKNOWN while moving and leaves the step
     * listener untouched.
     */
    public void processActivityRecognitionEvents(ActivityRecognitionResult result) {
        if (result == null) {
            return;
        }
        DetectedActivity mostProbableActivity = result.getMostProbableActivity();
        if (mostProbableActivity == null) {
            return;
        }

        int newType = mostProbableActivity.getType();
        int prevType = getActivityType();

        if(newType == prevType){
            return;
        }

        if ((newType != DetectedActivity.STILL)
                && (newType != DetectedActivity.UNKNOWN)
                && (newType != DetectedActivity.WALKING)
                && (newType != DetectedActivity.RUNNING)
                && (newType != DetectedActivity.ON_FOOT)
                && (newType != DetectedActivity.ON_BICYCLE)
                && (newType != DetectedActivity.IN_VEHICLE)) {
            return;
        }

        ActivityTypeUtil.logActivityType(newType);
        ActivityTypeUtil.logActivityType(prevType);

        String activityTransition = null;
        int status = getStatus();
        if (newType == DetectedActivity.STILL) {
            slowMoveCount = 0;

            if (status == STATUS_MOVE) {
                activityTransition = "" + prevType + "," + newType;
                setUserActivityTransition(activityTransition);
                setStayStartTime(SystemClock.elapsedRealtime());
                setStatus(STATUS_STAY);
                ScanTimerUtil.cancelScanTimer(appContext);
                
                requestWiFiScan(appContext, 8);
            }
        } else {
            if (status == STATUS_STAY) {
                // UNKNOWN must be reported twice before leaving the stay state
                if(newType == DetectedActivity.UNKNOWN){
                    // Example: while staying, the first UNKNOWN raises the count to 1 and returns
                    // without storing the type. The second raises it to 2 and leaves the stay
                    // state. Non-UNKNOWN types leave it immediately.
                    slowMoveCount++;
                    if(slowMoveCount < 2){
                        return;
                    } 
                }

               
                setStatus(STATUS_MOVE);
                if (isSlowMoveActivity(newType)) {
                    ScanTimerUtil.stopScanTimer(appContext);
                }
                requestWiFiScan(appContext, 9);
            } else if (status == STATUS_MOVE) {
                // An UNKNOWN result while moving is dropped before the type is stored.
                if(newType == DetectedActivity.UNKNOWN){
                    return;
                }
                setStatus(STATUS_MOVE);
                if (isSlowMoveActivity(newType)) {
                    ScanTimerUtil.stopScanTimer(appContext);
                }
                if (SharedDataHandler.getInstance(appContext).getLatestPlace() != null) {
                    requestWiFiScan(appContext, 9);
                } else {
                    if (ActivityTypeUtil.getActivityPriority(prevType) > ActivityTypeUtil.getActivityPriority(newType)) {
                        activityTransition = "" + prevType + "," + newType;
                    }

                    if (activityTransition != null) {
                        setUserActivityTransition(activityTransition);
                        requestWiFiScan(appContext, 8);
                    }
                }
            }
        }

        // The last real recognition result, which checkStepTimeAndEnforeActWalking restores.
        SharedDataHandler.putInt(appContext, "lhtibaq5ot47p0xrinly", "111", newType, true);
        setActivityType(newType);
    }

    /**
     * When more than 300000 ms have passed since the last step, for example a step at 1000000 and
     * now 1400000, it replays exit-WALKING then enter-stored-type as a simulation, but only if the
     * current type differs from the last real result. Clearing lastStepTime makes this run once
     * per gap in steps. A missing stored value is read as -1.
     */
    public void checkStepTimeAndEnforeActWalking(){
        long currentTime = SystemClock.elapsedRealtime();
        if(lastStepTime != 0 && currentTime - lastStepTime > 300000L){
            int storedType = SharedDataHandler.getInt(appContext, "lhtibaq5ot47p0xrinly", "111", -1);
            int prevType = getActivityType();
            if(prevType != storedType){
                List<ActivityTransitionEvent> events = new ArrayList<>();
                events.add(new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 0));
                events.add(new ActivityTransitionEvent(storedType, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 1));
                ActivityTransitionResult result = new ActivityTransitionResult(events);
                processActivityTransitionEvents(result, true);
            }
            lastStepTime = 0;
        }
    }

    /**
     * Starts with the step timeout check and accepts only scan types 8, 9 and 10. It returns true
     * only for a scan that passes evaluation; each rejection first goes through sendScanFailed
     * with the 30 s interval, which ignores type 10.
     */
    public boolean processReceivedWifiScanResult(@NonNull List<ScanResult> scanlist, int scanType) {
        checkStepTimeAndEnforeActWalking();
        if(scanType != 8
                && scanType != 9
                && scanType != 10)
            return false;

        // A null list is handled as a failed scan.
        if (scanlist == null) {
            sendScanFailed(scanType, (int) MINIMUM_AVAILABLE_SCAN_PERIOD_MILLIS);
            return false;
        }

        // check if interval is valid for the scan
        if (!PlaceMonitorMode.scanPeriodAvailable(appContext, 2, 0, scanType)) {
            sendScanFailed(scanType, (int) MINIMUM_AVAILABLE_SCAN_PERIOD_MILLIS);
            return false;
        }

        int prevTrackerStatus = getStatus();

        WifiScanOutcome outcome = WifiScanManager.evaluateScan(appContext, scanlist, scanType);

        // Result code 4 is handled as a failed scan.
        if (outcome.resultCode == 4) {
            sendScanFailed(scanType, (int) MINIMUM_AVAILABLE_SCAN_PERIOD_MILLIS);
            return false;
        }

        if (outcome.resultCode == 3) {
            ++shadowAreaCount;
            // Example: the first and second code 3 in a row count as failures; the third marks the
            // shadow area and goes on.
            if (shadowAreaCount <= 2) {
                sendScanFailed(scanType, (int) MINIMUM_AVAILABLE_SCAN_PERIOD_MILLIS);
                return false;
            }
            PlaceMonitorMode.inWiFiShadowArea(appContext);
        } else {
            // Any other code must pass isValid; a failing outcome is set to 2 and handled as a
            // failed scan.
            if(!outcome.isValid()){
                outcome.resultCode = 2;
                sendScanFailed(scanType, (int) MINIMUM_AVAILABLE_SCAN_PERIOD_MILLIS);
                return false;
            }
            PlaceMonitorMode.outWiFiShadowArea(appContext);
            shadowAreaCount = 0;
        }
        // Reached only for an accepted scan, so the scan time is recorded and the retry counter is
        // reset here.
        long now = SystemClock.elapsedRealtime();
        PlaceMonitorMode.setLastScanTime(now);
        scanFailCount = 0;

        WifiScan scanResult = outcome.scanData;
        List<WifiType> scanData = scanResult.getWifiList();
        float threshold = outcome.threshold;

        // The shadow location fallback needs the tracker to have been staying and at least three
        // code 3 results in a row.
        boolean enableShadowArea = prevTrackerStatus == STATUS_STAY && shadowAreaCount > 2;

        if (prevTrackerStatus == STATUS_STAY)
            stayScanCount++;
        else
            stayScanCount = 0;

        List<WifiType> refScanList;
        float checkThreshold;
        // A slow-move scan made while moving is compared with the stored scan, using the larger of
        // baseThreshold and the stored value, adjusted. Every other scan is compared with the
        // footprint using a threshold calculated from outcome.threshold.
        boolean isSlowMovStillScan = (prevTrackerStatus == STATUS_MOVE && isSlowMove());

        if (isSlowMovStillScan) {
            refScanList = WifiScanManager.getStoredScan(appContext);

            checkThreshold = PlaceMonitorMode.adjustThresholdForCheckPlace(Math.max(outcome.baseThreshold,
                    SharedDataHandler.getInt(appContext, "lhtibaq5ot47p0xrinly", "76", 0)));
        } else {
            refScanList = SharedDataHandler.getInstance(appContext).getFootprint();
            checkThreshold = ScanThresholdCalculator.calculate(threshold);
        }

        float footprintSimilarity = WifiRanker.compare(scanData, refScanList);

        // The stored scan is saved after the comparison, so the comparison used the previous
        // record.
        if (isSlowMovStillScan || scanType == 10) {
            // save the wifi list record
            WifiScanManager.saveScanResult(appContext, scanData, scanlist.size());
        }

        // Below the threshold, for example a similarity of 0.3 against 0.5, types 8 and 10 store a
        // temporary footprint and then either request a location in the shadow area, at most once
        // per 60 s, or search the place through CloudManager. Type 9, when the user is not still,
        // leaves the current place and clears the footprint.
        if (footprintSimilarity < checkThreshold) {
            ScanStateUtil.updateScanState(appContext);

            // if the similarity of footprint is smaller than threshold, searchPlace
            if (scanType == 8
                || scanType == 10) {
                SharedDataHandler.getInstance(appContext).setFootprintTemp(scanData);

                if (outcome.resultCode == 3 && enableShadowArea) {
                    long elapsed = now - lastLocationRequestTime;
                    if (elapsed > 60 * 1000) {
                        // Called before the static locationClient is read.
                        LocationManagerHub.getInstance(appContext);
                        LocationRequester.requestLocation(LocationManagerHub.locationClient, null, 7, null);
                        lastLocationRequestTime = now;
                    }
                } else {
                    CloudManager.searchPlace(appContext, scanResult, true, scanType);
                }
            } else if (scanType == 9  && !isStill()) {
                // place off
                PlaceMonitorMode.leaveCurrentPlace(appContext);
                
                SharedDataHandler.getInstance(appContext).setFootprint(null);
            }
        }

        // change the result code
        outcome.resultCode = 5;

        // The timer is stopped while slow-moving or during the first 7 stay scans. Otherwise it is
        // cancelled below API 23 and left running from API 23 on.
        if (isSlowMove() || (prevTrackerStatus == STATUS_STAY && stayScanCount < 7)) {
            ScanTimerUtil.stopScanTimer(appContext);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ScanTimerUtil.cancelScanTimer(appContext);
        }
        return true;
    }

    /**
     * Runs only when tracking is enabled, only for types 8 and 9, and only while still or
     * slow-moving. It retries at once, at most twice until an accepted scan resets the count.
     */
    public void sendScanFailed(int scanType) {

        if (PlaceEngineBase.isEnabledActivityRecognitionForTracking(appContext) == false) {
            return;
        }
        
        if (scanType != 8 && scanType != 9) {
            return;
        }

        if (isStill() || isSlowMove()) {
            if(scanFailCount < 2){
                scanFailCount++;
                requestWiFiScan(appContext, scanType);
            }
        }
    }

    /**
     * Reschedules at most once per 30 s and only for a positive interval. A zero interval does not
     * update lastFailedScanTime. Example: last failure at 50000 and now 70000 gives 20000, not
     * above 30000, so the call is ignored. Slow movement restarts the plain timer; stillness uses
     * the delayed timer for that scan type.
     */
    public void sendScanFailed(int scanType, int interval) {

        if (PlaceEngineBase.isEnabledActivityRecognitionForTracking(appContext) == false) {
            return;
        }
        
        if (scanType != 8 && scanType != 9) {
            return;
        }
        if (isStill() || isSlowMove()) {
            long currentTime = SystemClock.elapsedRealtime();
            if ((currentTime - lastFailedScanTime) > MINIMUM_AVAILABLE_SCAN_PERIOD_MILLIS) {
                if (interval > 0) {
                    lastFailedScanTime = SystemClock.elapsedRealtime();
                    
                    if (isSlowMove()) {
                        ScanTimerUtil.cancelScanTimer(appContext);
                        ScanTimerUtil.scheduleScanTimer(appContext, interval);
                    } else {
                        ScanTimerUtil.scheduleScanTimerWithDelay(appContext, scanType, interval);
                    }
                }
            }
        }
    }

    public void startWiFiScan(){
        requestWiFiScan(appContext, 8);
    }

    /**
     * An unset start (0 or less) returns the current time, so a stay measured from it is 0 ms
     * long.
     */
    public long getStayStartTime() {
        long startTime = PlaceMonitorMode.getStayStartTime(appContext);
        if (startTime <= 0) {
            startTime = SystemClock.elapsedRealtime();
        }
        return startTime;
    }

    public void setStayStartTime(long time) {
        PlaceMonitorMode.setStayStartTime(appContext, time);
    }

    public void clearStayStartTime() {
        // Zero is the value getStayStartTime treats as unset.
        PlaceMonitorMode.setStayStartTime(appContext, 0L);
    }

    /**
     * Registers only while sensor is null, so repeated calls do not register twice.
     */
    public void registerSensorListener(){
        if(appContext != null) {
            if (sensor == null) {
                sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    public void unRegisterSensorListener(){
        if(appContext != null) {
            if (sensor != null && sensorManager != null) {
                // Clearing sensor lets the next registerSensorListener call register again.
                sensorManager.unregisterListener(this, sensor);
                sensor = null;
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(appContext == null) {
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            lastStepTime = SystemClock.elapsedRealtime();
            if(appContext != null) {
                if (event.values[0] == 1.0f) {
                    shakeCount++;
                    if (shakeCount > 20) {
                        shakeCount = 0;
                        int currentType = getActivityType();
                        if(getStatus() == STATUS_STAY || currentType == DetectedActivity.ON_BICYCLE || currentType == DetectedActivity.IN_VEHICLE) {
                            List<ActivityTransitionEvent> events = new ArrayList<>();
                            events.add(new ActivityTransitionEvent(currentType, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 0));
                            events.add(new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 1));
                            ActivityTransitionResult result = new ActivityTransitionResult(events);
                            processActivityTransitionEvents(result, true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Sets the request status to 1 before calling the client. It subscribes ENTER and EXIT for
     * STILL, WALKING, RUNNING, ON_BICYCLE and IN_VEHICLE (ON_FOOT and UNKNOWN are not included),
     * or else periodic updates every 30000 ms. The outcome is handled by the attached listeners.
     */
    public final void requestTransitionUpdates() {
        setRequestStatus(1);

        String tag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? "com.alnozo.placeengine.event.activity_recognition_tracker"
                : "com.alnozo.placeengine.event.activity_recognition_tracker.sdk25";
        PendingIntent pendingIntent = ActivityTypeUtil.createPendingIntent(appContext, tag);

        Task<Void> task;

        if (mSupportActivityTransition) {
            List<ActivityTransition> transitions = new ArrayList<>();

            // Add stop and move
            transitions.add(ActivityTypeUtil.createActivityTransition(DetectedActivity.STILL,
                    ActivityTransition.ACTIVITY_TRANSITION_ENTER));
            transitions.add(ActivityTypeUtil.createActivityTransition(DetectedActivity.STILL,
                    ActivityTransition.ACTIVITY_TRANSITION_EXIT));
            transitions.add(ActivityTypeUtil.createActivityTransition(DetectedActivity.WALKING,
                    ActivityTransition.ACTIVITY_TRANSITION_ENTER));
            transitions.add(ActivityTypeUtil.createActivityTransition(DetectedActivity.WALKING,
                    ActivityTransition.ACTIVITY_TRANSITION_EXIT));

            transitions.add(ActivityTypeUtil.createActivityTransition(DetectedActivity.RUNNING,
                    ActivityTransition.ACTIVITY_TRANSITION_ENTER));
            transitions.add(ActivityTypeUtil.createActivityTransition(DetectedActivity.RUNNING,
                    ActivityTransition.ACTIVITY_TRANSITION_EXIT));

            transitions.add(ActivityTypeUtil.createActivityTransition(DetectedActivity.ON_BICYCLE,
                    ActivityTransition.ACTIVITY_TRANSITION_ENTER));
            transitions.add(ActivityTypeUtil.createActivityTransition(DetectedActivity.ON_BICYCLE,
                    ActivityTransition.ACTIVITY_TRANSITION_EXIT));

            transitions.add(ActivityTypeUtil.createActivityTransition(DetectedActivity.IN_VEHICLE,
                    ActivityTransition.ACTIVITY_TRANSITION_ENTER));
            transitions.add(ActivityTypeUtil.createActivityTransition(DetectedActivity.IN_VEHICLE,
                    ActivityTransition.ACTIVITY_TRANSITION_EXIT));

            ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
            task = ActivityRecognition.getClient(appContext).requestActivityTransitionUpdates(request, pendingIntent);

        } else {
            task = ActivityRecognition.getClient(appContext).requestActivityUpdates(30 * 1000, pendingIntent);
        }

        task.addOnSuccessListener(new ActivityUpdateSuccessListener(this))
        .addOnFailureListener(new ActivityUpdateFailureListener(this));
    }

}
