/*
 * Answers connectivity questions from the system's active network information and the Wi-Fi signal
 * strength.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class Connectivity {

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // With no active network, getActiveNetworkInfo gives null and this returns false.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only true when the active network is connected and is Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The Wi-Fi signal level from 0 (none) to 5 (full). */
    public static int CalidadSeñalWifi(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 6 is the number of levels, which gives the 0–5 range.
        return WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 6);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
