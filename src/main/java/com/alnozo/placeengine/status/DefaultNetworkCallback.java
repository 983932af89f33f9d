/*
 * Mirrors the default network's transports into StatusManager's static wifiConnected and
 * vpnConnected flags. Every capability change overwrites both flags. Losing the network clears
 * them, first recording a Wi-Fi disconnect time if Wi-Fi was up.
 */
package com.alnozo.placeengine.status;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import com.alnozo.placeengine.database.SharedDataHandler;

/**
 * Keeps StatusManager's Wi-Fi and VPN flags in step with the default network.
 */
public class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final Context context;

    public DefaultNetworkCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
        StatusManager.wifiConnected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        StatusManager.vpnConnected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    @Override
    public void onLost(@NonNull Network network) {
        // The flag has to be read before it is cleared below, or the disconnect time would never
        // be stored.
        if (StatusManager.wifiConnected) {
            SharedDataHandler.getInstance(context).setLastDisconnectWiFiTime(System.currentTimeMillis());
        }
        StatusManager.wifiConnected = false;
        StatusManager.vpnConnected = false;
    }
}
