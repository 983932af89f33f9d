/*
 * Static helpers that the engine consults for scan timing, device and network state, permissions
 * and per-client switches. Timing values are stored as integers in one shared preferences file
 * through SharedDataHandler; setters clamp to minimums and getters fall back to fixed millisecond
 * defaults. On API 24 and later, Wi-Fi and VPN state are read from the static wifiConnected and
 * vpnConnected flags instead of being queried fresh. That makes registerDefaultNetworkCallback a
 * prerequisite for those reads, and unregisterDefaultNetworkCallback resets the flags and the
 * stored network details. Client-specific branches compare CloudManager.getClientId against fixed
 * literals, and failing system or reflection calls are swallowed and replaced by a fixed fallback
 * value.
 */
package com.alnozo.placeengine.status;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.alnozo.placeengine.EventReceiver;
import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.cloud.CloudManager;
import com.alnozo.placeengine.cloud.RequestMessage;
import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.sensors.ActivityRecognitionTracker;
import com.alnozo.placeengine.service.ForegroundService;
import com.alnozo.placeengine.utils.ScanTimerUtil;
import com.alnozo.placeengine.wifi.WifiType;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class StatusManager {
    /**
     * Multipliers for building millisecond periods, for example 2 * MIN_TO_MILLIS = 120,000 ms.
     */
    public static final int MIN_TO_MILLIS = 60 * 1000;
    public static final int SEC_TO_MILLIS = 1000;
    public static final int HOUR_TO_MILLIS = 60 *  60 * 1000;

    /**
     * Bounds used by setUpdateCheckInterval to clamp its input; 0 is also the value returned when
     * nothing has been stored.
     */
    public static final int MAX_UPDATE_CHECK_INTERNAL = 24;
    public static final int MIN_UPDATE_CHECK_INTERNAL = 0;

    /**
     * 120,000 ms. This is the tracking-period default, the floor for the stay period, the
     * stay-time threshold and the exception period for error code 1.
     */
    public static final int DEFAULT_SCAN_PERIOD_TRACKING = (2 * MIN_TO_MILLIS);

    /**
     * Only RECOGNIZER (0) and TRACKER (1) are accepted by setMonitoringType, and getMonitoringType
     * maps every positive stored value to TRACKER.
     */
    public static final int MONITORING_TYPE_RECOGNIZER = 0;
    public static final int MONITORING_TYPE_TRACKER = 1;
    public static final int MONITORING_TYPE_AR_TRACKER = 2;
    public static final int MONITORING_TYPE_GPS_TRACKER = 3;
    public static final String PREFS_OLD_KEY_MONITORING_TYPE = "monitoringType";

    /**
     * Defaults returned by the cell-period getters when nothing is stored: 120,000 ms and
     * 1,800,000 ms.
     */
    public static final int DEFAULT_CELL_STAY_CHECK_PERIOD = 120 * 1000;
    public static final int DEFAULT_CELL_MOVE_REQ_PERIOD = 30 * MIN_TO_MILLIS;

    /**
     * Stores the value as given, with no lower bound, unlike the scan-period setters below.
     */
    public static boolean setCellStayPeriod(Context context, int period) {
        return SharedDataHandler.putInt(context, "lhtibaq5ot47p0xrinly", "49", period, true);
    }

    public static int getCellStayPeriod(Context context) {
        return SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "49", DEFAULT_CELL_STAY_CHECK_PERIOD);
    }

    public static boolean setCellMovePeriod(Context context, int period) {
        return SharedDataHandler.putInt(context, "lhtibaq5ot47p0xrinly", "48", period, true);
    }

    public static int getCellMovePeriod(Context context) {
        return SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "48", DEFAULT_CELL_MOVE_REQ_PERIOD);
    }


    /**
     * Raises anything under one minute to 60,000 ms before storing; for example, 30,000 is stored
     * as 60,000.
     */
    public static boolean setScanPeriodDefault(Context context, int period) {
        if (period < (1*MIN_TO_MILLIS))
            period = (1*MIN_TO_MILLIS);
        return SharedDataHandler.putInt(context, "lhtibaq5ot47p0xrinly", "40", period, true);
    }

    /**
     * Floors the stay period at DEFAULT_SCAN_PERIOD_TRACKING, so 90,000 is stored as 120,000.
     */
    public static boolean setScanPeriodStay(Context context, int period) {
        if (period < (DEFAULT_SCAN_PERIOD_TRACKING))
            period = (DEFAULT_SCAN_PERIOD_TRACKING);
        return SharedDataHandler.putInt(context, "lhtibaq5ot47p0xrinly", "41", period, true);
    }

    /**
     * Falls back to 120,000 ms when the key is absent.
     */
    public static int getScanPeriodDefault(Context context) {
        return SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "40", (2 * MIN_TO_MILLIS));
    }

    /**
     * Falls back to 240,000 ms when the key is absent.
     */
    public static int getScanPeriodStay(Context context) {
        return SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "41", (4 * MIN_TO_MILLIS));
    }

    public static boolean setScanPeriodTracking(Context context, int period) {
        // The floor depends on the client ID: the matched client may go as low as 120,000 / 6 =
        // 20,000 ms, while every other client is held at 60,000 ms.
        if(isJinairClient(context)) {
            if(period < (DEFAULT_SCAN_PERIOD_TRACKING/6))
                period = (DEFAULT_SCAN_PERIOD_TRACKING/6);
        } else {
            if(period < (1*MIN_TO_MILLIS))
                period = (1*MIN_TO_MILLIS);
        }

        // Starts at true, so a call that leaves the period unchanged reports success without
        // writing anything.
        boolean r = true;
        // 변경 여부 체크
        if(getScanPeriodTracking(context) != period) {

            // When the engine is running, the scan timer is reset before the new period is stored.
            // Setting the same value again neither resets the timer nor writes.
            if(PlaceEngineBase.isPlaceEngineStarted(context)) {
                ScanTimerUtil.resetScanTimer(context);
            }
            r = SharedDataHandler.putInt(context, "lhtibaq5ot47p0xrinly", "42", period, true);
        }
        return r;

    }

    public static int getScanPeriodTrackingStationary(Context context) {
        // Twice the tracking period; with the 120,000 ms default this gives 240,000 ms.
        return getScanPeriodTracking(context) * 2;
    }

    public static int getScanPeriodTracking(Context context) {
        return SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "42", DEFAULT_SCAN_PERIOD_TRACKING);

    }

    public static int getUpdateCheckInterval(Context context) {
        return SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "47", MIN_UPDATE_CHECK_INTERNAL);
    }

    public static boolean setUpdateCheckInterval(Context context, int interval) {
        // Clamps the interval to [0, 24]: -5 becomes 0 and 30 becomes 24, while values in between
        // are stored unchanged.
        if(interval <= MIN_UPDATE_CHECK_INTERNAL)
            interval = MIN_UPDATE_CHECK_INTERNAL;
        else if(interval > MAX_UPDATE_CHECK_INTERNAL)
            interval = MAX_UPDATE_CHECK_INTERNAL;
        return SharedDataHandler.putInt(context, "lhtibaq5ot47p0xrinly", "47", interval, true);
    }

    /**
     * Only error code 1 maps to 120,000 ms; every other code, including 0, yields 300,000 ms.
     */
    public static int getScanPeriodException(Context context, int errorCode) {
        if(errorCode == 1)
            return DEFAULT_SCAN_PERIOD_TRACKING;
        return (5 * MIN_TO_MILLIS);
    }

    public static int getLongScanPeriod(Context context) {
        return (10 * MIN_TO_MILLIS);
    }

    public static long getStayTimeThreshold(Context context) {
        return DEFAULT_SCAN_PERIOD_TRACKING;
    }

    /**
     * Process-wide state shared by the callback helpers below. A non-null defaultNetworkCallback
     * marks registration as done, and the two flags are what isWiFiConnected and isVpnConnected
     * return on API 24 and later.
     */
    public static DefaultNetworkCallback defaultNetworkCallback = null;
    public static boolean wifiConnected = false;
    public static boolean vpnConnected = false;
    public static void registerDefaultNetworkCallback(Context context) {
        // The null check prevents registering a second callback. If registration throws, the field
        // still holds the new instance, so later calls do not try again until unregister clears
        // it.
        if(Build.VERSION.SDK_INT>=24 && defaultNetworkCallback == null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            defaultNetworkCallback = new DefaultNetworkCallback(context);
            try {
                connectivityManager.registerDefaultNetworkCallback(defaultNetworkCallback);
            } catch (Exception e) {
                // ignore exception
            }
        }
    }

    public static void unregisterDefaultNetworkCallback(Context context){
        if(Build.VERSION.SDK_INT>=24) {
            if(defaultNetworkCallback != null) {
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.unregisterNetworkCallback(defaultNetworkCallback);
                } catch (Exception e) {
                    // ignore exception
                }
                // Cleared even if unregistering threw, so that a later register call can create
                // and register a fresh callback.
                defaultNetworkCallback = null;
            }
            // Resets the stored public IP, local Wi-Fi IP and last Wi-Fi disconnect time, plus
            // both flags. This runs on API 24 and later even when no callback was registered.
            SharedDataHandler.getInstance(context).setPublicIp(null);
            SharedDataHandler.getInstance(context).setLocalWiFiIp(0);
            SharedDataHandler.getInstance(context).setLastDisconnectWiFiTime(0);
            wifiConnected = false;
            vpnConnected = false;
        }
    }

    public static boolean isWiFiConnected(Context context) {
        if(Build.VERSION.SDK_INT>=24) {
            // DefaultNetworkCallback 이벤트로 관리되는 상태
            return wifiConnected;
        } else {
            // Before API 24 the active network is queried directly, and only a connected network
            // of TYPE_WIFI counts.
            ConnectivityManager manager =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info  = manager.getActiveNetworkInfo();
            if(info != null) {
                if (info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)
                    return true;
            }
            return false;
        }
    }

    /**
     * True only if an active network exists and reports itself connected; no active network yields
     * false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if(info !=null) {
            return info.isConnected();
        }
        return false;
    }

    public static boolean isWifiScanEnabled(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Scanning counts as possible when Wi-Fi is on, or, from API 18, when
            // scan-always-available lets the system scan with Wi-Fi off.
            if(manager != null)
                return (manager.isWifiEnabled() || (Build.VERSION.SDK_INT >= 18 ? manager.isScanAlwaysAvailable() : false));
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean isWiFiScanCallbackAvailable(Context context) {
        // Below API 30 the stored flag is ignored and the result is always false.
        if(Build.VERSION.SDK_INT < 30)
            return false;

        boolean isWiFiScanCallbackAvailable = false;
        try {
            // Reads the flag straight from the preferences file rather than through
            // SharedDataHandler; a missing key or a failure gives false.
            SharedPreferences prefs = context.getSharedPreferences("lhtibaq5ot47p0xrinly",
                    Context.MODE_PRIVATE);
            isWiFiScanCallbackAvailable = prefs.getBoolean("135", false);
        } catch (Exception e) {
            return false;
        }
        return isWiFiScanCallbackAvailable;
    }

    public static void setWiFiScanCallbackAvailable(Context context, boolean isWiFiScanCallbackAvailable) {
        // A true value is downgraded to false below API 30, so the stored flag agrees with the
        // API-level check in the getter.
        if(Build.VERSION.SDK_INT < 30 && isWiFiScanCallbackAvailable)
            isWiFiScanCallbackAvailable = false;
        SharedDataHandler.putBoolean(context, "lhtibaq5ot47p0xrinly", "135", isWiFiScanCallbackAvailable, true);
        // The Wi-Fi scan receiver is refreshed after the write so it sees the new flag.
        EventReceiver.refreshWifiScanReceiver(context);
        // Without the callback, scanning falls back to the timer, which is cancelled and restarted
        // with an argument of 10000.
        if(!isWiFiScanCallbackAvailable) {
            ScanTimerUtil.cancelScanTimer(context);
            ScanTimerUtil.startScanTimer(context, 10000);
        }
    }

    public static boolean isWiFiScanAllowable(Context context) {
        // Below API 23 scanning is allowed without checking location settings or runtime
        // permissions, and checkSelfPermission is only reached on API 23 and later.
        if (android.os.Build.VERSION.SDK_INT < 23)
            return true;

        boolean isGpsEnable = false;
        boolean isNetworkEnable = false;

        // Either provider being enabled is enough. A failed provider query leaves both false,
        // which denies scanning unless the client override below applies.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
            }
        }

        // 이 클라이언트는 위치 설정과 무관하게 스캔 허용
        if(isUPlusClient(context)) {
            isNetworkEnable = true;
            isGpsEnable = true;
        }

        // A failed check counts as denied.
        int finePermission = PackageManager.PERMISSION_DENIED;
        int coarsePermission = PackageManager.PERMISSION_DENIED;
        try{
            finePermission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            coarsePermission = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        } catch (Exception e) {
        }
        // Both conditions are required: at least one location provider on, and either fine or
        // coarse location granted.
        if((isGpsEnable || isNetworkEnable) && (finePermission == PackageManager.PERMISSION_GRANTED || coarsePermission == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        return false;
    }

    /**
     * Blocks scanning only when all four hold: API 30 or later, the app in background, location
     * granted for foreground use only, and no foreground service running. Any other combination
     * allows scanning.
     */
    public static boolean isBgWifiScanAllowable(Context context) {
        // 백그라운드에서 Foreground Location만 허용되고 Foreground Service가 실행 중이 아니면 WiFiScan 허용 안됨
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && PlaceEngineBase.isBackground() &&
                PlaceEngineBase.isForegroundLocationAllowed(context) && !ForegroundService.isRunning()) {
            return false;
        }

        return true;
    }


    /**
     * Uses checkSelfPermission from API 23 and the PackageManager check before that. Errors are
     * caught as well as exceptions, so the result is always a PackageManager permission constant.
     */
    public static int getPermissionResult(Context context, String permission) {
        // Any failure reads as denied.
        int ret = PackageManager.PERMISSION_DENIED;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ret = context.checkSelfPermission(permission);
            else
                ret = context.getPackageManager().checkPermission(permission, context.getPackageName());
        } catch (Exception | Error e) {
        }

        return ret;
    }

    /**
     * Permissions are checked in a fixed order, and the method stops at the first one denied,
     * showing a short toast that names it. True means all four are granted.
     */
    public static boolean checkMandatoryPermission(Context context) {
        if(getPermissionResult(context, "android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(context, "Permission denied. please check Manifest.permission.INTERNET", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(getPermissionResult(context, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(context, "Permission denied. please check Manifest.permission.ACCESS_NETWORK_STATE", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(getPermissionResult(context, "android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(context, "Permission denied. please check Manifest.permission.ACCESS_WIFI_STATE", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(getPermissionResult(context, "android.permission.CHANGE_WIFI_STATE") == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(context, "Permission denied. please check Manifest.permission.CHANGE_WIFI_STATE", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns false only when the sticky-broadcast permission reads as denied. Because
     * getPermissionResult turns failures into denied, a failed check also yields false.
     */
    public static boolean checkStickyBRPermission(Context context) {
        boolean ret = true;
        try {
            if(getPermissionResult(context, "android.permission.BROADCAST_STICKY") == PackageManager.PERMISSION_DENIED)
                ret = false;
        } catch (Exception | Error e) {
        }
        return ret;
    }

    public static boolean isEnabledAccessBackgroundLocation(Context context) {
        // Needs API 29 or later and a granted background-location permission; earlier versions
        // always give false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        return false;
    }

    public static boolean isWifiApEnabled(Context context)
    {
        boolean ret = false;
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try
        {
            // Calls the hidden WifiManager method by reflection. A missing method, a null manager
            // or any invocation failure falls through to false.
            Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(manager);
        }
        catch (Exception e)
        {
        }

        return ret;
    }

    /**
     * Writes the timestamp through the static putLong helper, while the getter reads it through
     * the SharedDataHandler instance.
     */
    public static void setLastLoggingAliveTime(Context context, long timeMillis) {
        SharedDataHandler.putLong(context, "lhtibaq5ot47p0xrinly", "134", timeMillis, true);
    }
    public static long getLastLoggingAliveTime(Context context){
        return SharedDataHandler.getInstance(context).getLastLoggingAliveTime();
    }
    public static boolean isValidLoggingAlive(Context context) {
        long prev = getLastLoggingAliveTime(context);
        long now = System.currentTimeMillis();
        // With a valid earlier timestamp, returns true once 24 hours or more have passed, without
        // updating the stored time. For example, a stamp 25 hours old yields true, and 23 hours
        // yields false.
        if((prev > 0) && (now > prev)) {
            return ((now - prev) >= (24 * HOUR_TO_MILLIS)); // 하루 한번
        } else {
            // When no timestamp exists yet or the clock reads earlier than the stored one, the
            // current time is recorded and false is returned, which starts a new 24-hour window.
            setLastLoggingAliveTime(context, now);
        }
        return false;
    }

    public static void setClientCode(Context context, String code) {
        SharedDataHandler.putString(context, "lhtibaq5ot47p0xrinly", "46", code, true);
    }

    public static String getClientCode(Context context) {
        String clientCode = null;
        try {
            // Read directly from preferences; the result is null when the key is absent or the
            // read fails.
            SharedPreferences prefs = context.getSharedPreferences("lhtibaq5ot47p0xrinly", Context.MODE_PRIVATE);
            clientCode = prefs.getString("46", null);
        } catch (Exception e) {
        }
        return clientCode;
    }

    /**
     * Enter events for unknown places are on by default and turned off for one client ID. A null
     * client ID keeps them on.
     */
    public static boolean isEnterEventForUnknown(Context context) {
        boolean ret = true;
        String clientId = CloudManager.getClientId(context);

        if("nexon".equals(clientId)) {
            ret = false;
        }
        return ret;
    }

    public static boolean setMonitoringType(Context context, int monitoringType, boolean isForcePut) {
        boolean result = false;
        // A write needs either isForcePut or manual API calls being enabled. Values other than
        // RECOGNIZER and TRACKER are never stored, and both rejection paths return false.
        if (isForcePut || (!isForcePut && PlaceEngineBase.isManualApiCallEnabled(context)))
            if (monitoringType == StatusManager.MONITORING_TYPE_RECOGNIZER || monitoringType == StatusManager.MONITORING_TYPE_TRACKER)
                return SharedDataHandler.putInt(context, "lhtibaq5ot47p0xrinly", "45", monitoringType, true);
        return result;
    }

    public static int getMonitoringType(Context context) {
        // Defaults to TRACKER when unset. The mapping turns stored 0 or negative values into
        // RECOGNIZER and every positive value into TRACKER.
        int monitoringType = SharedDataHandler.getInt(context, "lhtibaq5ot47p0xrinly", "45", StatusManager.MONITORING_TYPE_TRACKER);
        return (monitoringType > 0) ? StatusManager.MONITORING_TYPE_TRACKER : StatusManager.MONITORING_TYPE_RECOGNIZER;
    }

    public static String getProcessName() {
        String processName=null;
        // API 28 and later expose the process name directly. Older versions call a hidden
        // ActivityThread method, choosing its name by whether the API level is at least 18; any
        // failure returns null.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            processName = android.app.Application.getProcessName();
        } else {
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                String methodName = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ? "currentProcessName" : "currentPackageName";
                Method getProcessName = activityThread.getDeclaredMethod(methodName);
                processName = (String) getProcessName.invoke(null);
            } catch (Error | Exception e) {
            }
        }
        return processName;
    }

    public static String getApplicationPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getSdkVersion() {
        return "2.1.2.6";
    }

    /**
     * A null process name counts as the main process, because the equals test is false but the
     * null test makes the result true.
     */
    public static boolean isMainProcess(Context context, String procName) {
        String pkgName = context.getPackageName();
        return pkgName.equals(procName) || procName == null;
    }

    public static boolean isWifiIpAddress(Context context, InetAddress localAddress)
    {
        try {
            // Only runs when Wi-Fi is connected. It then checks whether the given address belongs
            // to any interface whose name contains "wlan"; addresses on other interfaces never
            // match.
            if (isWiFiConnected(context)) {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface networkinterface = networkInterfaces.nextElement();

                    Enumeration<InetAddress> inetAddresses = networkinterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetaddress = inetAddresses.nextElement();
                        if(networkinterface.getName().contains("wlan")) {
                            if(inetaddress.equals(localAddress)) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception | Error e) {
            return false;
        }
    }

    /**
     * The network fields are filled only when a connected Wi-Fi is found, so callers get an empty
     * Connection otherwise.
     */
    public static RequestMessage.Connection getConnection(Context context) {
        RequestMessage.Connection connection = new RequestMessage.Connection();
        WifiType wifi = getConnectedWifiInfo(context);
        if(wifi != null) {
            connection.setNetwork("wifi");
            connection.setBssid(wifi.BSSID);
            connection.setSsid(wifi.SSID);
            connection.setRss(wifi.level);
            connection.setFrequency(wifi.frequency);
        }
        return connection;
    }

    public static @Nullable WifiType getConnectedWifiInfo(Context context) {
        WifiType wifi = null;
        try {
            // Returns null when Wi-Fi is not connected, when the BSSID is null or the fixed
            // placeholder value, or when any call throws.
            if(isWiFiConnected(context)) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    String bssid = info.getBSSID();
                    if (bssid != null && !"02:00:00:00:00:00".equals(bssid)) {
                        int frequency = 0;
                        // Frequency is left at 0 before API 21, where getFrequency is unavailable.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            frequency = info.getFrequency();
                        }
                        int rss  = info.getRssi();
                        String ssid = info.getSSID();
                        if(ssid != null) {
                            // Surrounding double quotes are removed, so a reported "Home" in
                            // quotes becomes Home. A null SSID becomes the empty string.
                            if(ssid.startsWith("\"")) {
                                if(info.getSSID().endsWith("\"")) {
                                    ssid = info.getSSID().substring(1, info.getSSID().length() - 1);
                                }
                            }
                        } else {
                            ssid = "";
                        }
                        wifi = new WifiType(bssid, ssid, rss, frequency);
                    }
                }
            }
        } catch (Exception e) {
        }
        return wifi;
    }

    /**
     * True only for one fixed client ID; setScanPeriodTracking uses this to allow its lower floor.
     */
    public static boolean isJinairClient(Context context) {
        String clientId = CloudManager.getClientId(context);
        if("jinair".equals(clientId)) {
            return true;
        }
        return false;
    }

    public static boolean isSubwayClient(Context context) {
        String clientId = CloudManager.getClientId(context);
        if("ssubway".equals(clientId)) {
            return true;
        }
        return false;
    }

    /**
     * Matches on the application's package prefix rather than the client ID.
     */
    public static boolean isAlnozoApp(Context context) {
        String packageName = getApplicationPackageName(context);
        if (packageName.startsWith("com.alnozo")) {
            return true;
        }
        return false;
    }



    public static boolean isKBPayClient(Context context) {
        String clientId = CloudManager.getClientId(context);
        if("kbappcard".equals(clientId)) {
            return true;
        }
        return false;
    }

    public static boolean isBcPayBoocClient(Context context) {
        String clientId = CloudManager.getClientId(context);
        if("bcpaybooc".equals(clientId)) {
            return true;
        }
        return false;
    }

    /**
     * The foreground service is allowed for every client ID except two literals; a null ID keeps
     * it allowed.
     */
    public static boolean isFgsAvailable(Context context) {
        boolean ret = true;
        String clientId = CloudManager.getClientId(context);
        if("ssubway".equals(clientId) || "lguwps".equals(clientId)) {
            ret = false;
        }
        return ret;
    }

    /**
     * Besides its own use, this check makes isWiFiScanAllowable skip the location-provider test
     * and stops needsForceBroadcastANID from returning true.
     */
    public static boolean isUPlusClient(Context context) {
        String clientId = CloudManager.getClientId(context);
        if("lguwps".equals(clientId)) {
            return true;
        }
        return false;
    }

    public static boolean isDoNotDisplayNotification(Context context) {
        String clientId = CloudManager.getClientId(context);
        // The null check guards the equals calls; two client IDs suppress notifications.
        if (clientId != null && (clientId.equals("shinhan") || clientId.equals("subway"))) {
            return true;
        }
        return false;
    }


    public static boolean isAiMessagingEnabledForFlavor() {
        return true;
    }



    public static int getTargetSdkVersion(Context context) {
        int targetSdkVersion = 0;
        try {
            // Reads the app's own target SDK from its package info and returns 0 if the lookup
            // fails.
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (Exception | Error e) {
        }
        return targetSdkVersion;
    }

    public static boolean isValidFGSinBG(Context context) {
        boolean ret = true;
        // False when both the device and the app's target are at API 30 or above; this is always
        // the inverse of isTargetSdk30.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getTargetSdkVersion(context) >= 30) {
            ret = false;
        }
        return ret;
    }

    public static boolean isTargetSdk30(Context context){
        boolean isTarget30 = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getTargetSdkVersion(context) >= 30) {
            isTarget30 = true;
        }
        return isTarget30;
    }

    public static boolean hasAccessBgLocationPermManifest(Context context) {
        boolean ret = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Scans the manifest's requested permissions for background location. A failure,
            // including a package with no requested permissions, ends in false.
            for (String p : info.requestedPermissions) {
                if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(p)) {
                    ret = true;
                    break;
                }
            }
        } catch (Exception | Error e) {
        }
        return ret;
    }

    public static boolean canScheduleExactAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Before API 31 exact alarms need no special access, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return alarmManager.canScheduleExactAlarms();
        } else {
             return true;
        }
    }

    public static boolean canUseContinuousGpsUpdater(Context context) {
        boolean canUseContinuousGpsUpdater;
        // From API 35, continuous GPS is used when the timer cannot be scheduled, when activity
        // recognition for tracking is off, or when movement is slow. Because the operators
        // short-circuit, isSlowMove runs only if the first two tests fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            canUseContinuousGpsUpdater = !canScheduleWiFiScanTimer(context) || !PlaceEngineBase.isEnabledActivityRecognitionForTracking(context) || ActivityRecognitionTracker.getInstance(context).isSlowMove();
        } else {
            canUseContinuousGpsUpdater = !canScheduleWiFiScanTimer(context);
        }
        return canUseContinuousGpsUpdater;
    }

    public static boolean canScheduleWiFiScanTimer(Context context) {
        // The timer is usable only when exact alarms are allowed and the scan-result callback is
        // not in use. An API 30+ device with the callback flag set therefore returns false here.
        if (StatusManager.canScheduleExactAlarms(context) && !StatusManager.isWiFiScanCallbackAvailable(context)) {
            return true;
        }
        return false;
    }

    public static boolean isCharging(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver just returns the current sticky battery broadcast without
        // registering anything.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only BATTERY_STATUS_CHARGING counts, so a full battery on power reads as not charging; a
        // missing extra gives -1 and false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public static boolean isVpnConnected(Context context){
        boolean ret = false;
        try {
            // From API 24 the static flag is returned. API 23 to 23 inspects the active network's
            // transports, and older versions treat a VPN network that is connected or connecting
            // as on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ret = vpnConnected;
            } else {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(cm == null) return ret;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network activeNetwork = cm.getActiveNetwork();
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
                    if(networkCapabilities == null) return ret;
                    ret = (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                } else {
                    NetworkInfo vpnNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                    if(vpnNetwork == null) return ret;
                    if (vpnNetwork.isConnected())
                        ret = true;
                    else
                        ret = vpnNetwork.isConnectedOrConnecting();
                }
            }
        } catch (Exception | Error e) {
        }
        return ret;
    }

    /**
     * Adds the mutability flag only on API 31 and later. Earlier versions get the input unchanged,
     * for example FLAG_UPDATE_CURRENT alone.
     */
    public static int getPiMutableFlag(int flags) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    public static int getPiImmutableFlag(int flags) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    public static boolean needsForceBroadcastANID(Context context) {
        int mnc = 0;
        try {
            // 네트워크 사업자 코드의 다섯 번째 자리
            mnc = Integer.parseInt(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator().substring(4, 5));
        } catch (Exception | Error e) {
        }
        // True only when that digit is 6 and the client is not the one excluded by isUPlusClient.
        return (mnc == 6 && !StatusManager.isUPlusClient(context));
    }

}
