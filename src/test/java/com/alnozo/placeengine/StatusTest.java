/*
 * Checks, under Robolectric shadows, how StatusManager reads device and network state: the
 * connectivity callback that tracks Wi-Fi and VPN, the connected Wi-Fi info, the order of
 * mandatory permission checks, the conditions for Wi-Fi scanning and alarms, and the rules that
 * depend on the stored client id. Most tests start from Host.reset(); the network test uses
 * Host.start() so that a network callback is registered. setClient writes the client id into the
 * SharedDataHandler key these rules read, letting one test switch between ids.
 */
package com.alnozo.placeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.alnozo.placeengine.database.SharedDataHandler;
import com.alnozo.placeengine.status.StatusManager;
import com.alnozo.placeengine.wifi.WifiType;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Device and network status. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    /**
     * Stores the id forcibly under key 43 of the shared store, the slot the client-id rules below
     * depend on.
     */
    static void setClient(Context context, String clientId) {
        SharedDataHandler.putString(context, "lhtibaq5ot47p0xrinly", "43", clientId, true);
    }

    @Test
    public void networkCallbackKeepsTheConnectionState() throws Exception {
        // Host.start leaves a NetworkCallback registered with ConnectivityManager; the test takes
        // the first one and drives it by hand.
        Application app = Host.start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Capabilities carrying both the Wi-Fi and VPN transports set both flags at once.
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities);
        assertTrue(StatusManager.isWiFiConnected(app));
        assertTrue(StatusManager.isVpnConnected(app));

        // Losing the network clears the Wi-Fi flag and stamps the last disconnect time.
        callback.onLost(ShadowNetwork.newInstance(1));
        assertFalse(StatusManager.isWiFiConnected(app));
        assertTrue(SharedDataHandler.getInstance(app).getLastDisconnectWiFiTime() > 0);

        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities);
        SharedDataHandler.getInstance(app).setPublicIp("203.0.113.7");
        // Stop unregisters the callbacks and clears the Wi-Fi and VPN flags, the stored public IP
        // and the disconnect time, undoing what the callback and setter above stored.
        PlaceEngineBase.stop(app);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertFalse(StatusManager.isWiFiConnected(app));
        assertFalse(StatusManager.isVpnConnected(app));
        assertNull(SharedDataHandler.getInstance(app).getPublicIp());
        assertEquals(0, SharedDataHandler.getInstance(app).getLastDisconnectWiFiTime());
    }

    @Test
    public void connectedWifi() {
        Application app = Host.reset();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:01");
        shadowOf(info).setSSID("home");
        shadowOf(info).setRssi(-45);
        shadowOf(info).setFrequency(5180);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The shadow WifiManager reports a connection, but the info stays null until
        // StatusManager.wifiConnected is set, so that static flag gates the lookup.
        assertNull(StatusManager.getConnectedWifiInfo(app));

        StatusManager.wifiConnected = true;
        WifiType wifi = StatusManager.getConnectedWifiInfo(app);
        assertEquals("home", wifi.SSID);
        assertEquals(5180, wifi.frequency);
        // getConnection serialises with network set to wifi and the connected BSSID.
        String connection = new Gson().toJson(StatusManager.getConnection(app));
        assertTrue(connection.contains("\"network\":\"wifi\"") && connection.contains("\"bssid\":\"00:11:22:33:44:01\""));

        // With this BSSID the info is treated as missing, and getConnection falls back to an
        // object holding only rss and frequency, both 0.
        shadowOf(info).setBSSID("02:00:00:00:00:00");
        assertNull(StatusManager.getConnectedWifiInfo(app));
        assertEquals("{\"rss\":0,\"frequency\":0}", new Gson().toJson(StatusManager.getConnection(app)));
    }

    @Test
    public void mandatoryPermissionsInOrder() {
        Application app = Host.reset();
        // Permissions are checked in a fixed order and the first missing one is named in a toast:
        // with none granted INTERNET is reported, after INTERNET and ACCESS_NETWORK_STATE it is
        // ACCESS_WIFI_STATE, and granting that with CHANGE_WIFI_STATE makes the check pass.
        assertFalse(StatusManager.checkMandatoryPermission(app));
        assertEquals("Permission denied. please check Manifest.permission.INTERNET", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        assertFalse(StatusManager.checkMandatoryPermission(app));
        assertEquals("Permission denied. please check Manifest.permission.ACCESS_WIFI_STATE", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        assertTrue(StatusManager.checkMandatoryPermission(app));
    }

    @Test
    public void wifiScanNeedsLocationOnAndPermitted() {
        Application app = Host.reset();
        // Scanning is allowed in the reset state but not once location is turned off.
        assertTrue(StatusManager.isWiFiScanAllowable(app));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        assertFalse(StatusManager.isWiFiScanAllowable(app));
        // One client id lifts the location-off rule, yet denying ACCESS_FINE_LOCATION still blocks
        // the scan.
        setClient(app, "lguwps");
        assertTrue(StatusManager.isWiFiScanAllowable(app));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(StatusManager.isWiFiScanAllowable(app));
    }

    @Test
    public void targetSdkAndAlarms() {
        Application app = Host.reset();
        // The target SDK reads as 34, isTargetSdk30 is true for it, and isValidFGSinBG is false.
        assertEquals(34, StatusManager.getTargetSdkVersion(app));
        assertTrue(StatusManager.isTargetSdk30(app));
        assertFalse(StatusManager.isValidFGSinBG(app));
        // A Wi-Fi scan timer can be scheduled only while no scan callback is marked available and
        // exact alarms are allowed; each condition is flipped in turn below.
        assertTrue(StatusManager.canScheduleWiFiScanTimer(app));
        StatusManager.setWiFiScanCallbackAvailable(app, true);
        assertFalse(StatusManager.canScheduleWiFiScanTimer(app));
        // Clearing the flag first means the false result that follows comes from the exact-alarm
        // shadow alone.
        StatusManager.setWiFiScanCallbackAvailable(app, false);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(StatusManager.canScheduleExactAlarms(app));
        assertFalse(StatusManager.canScheduleWiFiScanTimer(app));
    }

    @Test
    public void forceBroadcastANIDOnTheSixthOperator() {
        Application app = Host.reset();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Operator 45006 needs the forced broadcast for an ordinary client, but not for the client
        // id set next.
        shadowOf(telephony).setNetworkOperator("45006");
        assertTrue(StatusManager.needsForceBroadcastANID(app));
        setClient(app, "lguwps");
        assertFalse(StatusManager.needsForceBroadcastANID(app));
        setClient(app, "client");
        // Operator 45005 and the three-character string 450 both give false.
        shadowOf(telephony).setNetworkOperator("45005");
        assertFalse(StatusManager.needsForceBroadcastANID(app));
        shadowOf(telephony).setNetworkOperator("450");
        assertFalse(StatusManager.needsForceBroadcastANID(app));
    }

    @Test
    public void clientIdRules() {
        Application app = Host.reset();
        // With no client id stored, enter events for unknown places are on, foreground service is
        // available and notifications are displayed; each following client id turns one of these
        // off or marks the subway client.
        assertTrue(StatusManager.isEnterEventForUnknown(app));
        assertTrue(StatusManager.isFgsAvailable(app));
        assertFalse(StatusManager.isDoNotDisplayNotification(app));
        setClient(app, "nexon");
        assertFalse(StatusManager.isEnterEventForUnknown(app));
        setClient(app, "ssubway");
        assertFalse(StatusManager.isFgsAvailable(app));
        assertTrue(StatusManager.isSubwayClient(app));
        setClient(app, "shinhan");
        assertTrue(StatusManager.isDoNotDisplayNotification(app));
    }
}
