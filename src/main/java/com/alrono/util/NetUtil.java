package com.alrono.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
    /**
     * True when any network is connected.
     */
    public static boolean isConnected(Context c) {
        NetworkInfo info = getManager(c).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the network of the given type, e.g. ConnectivityManager.TYPE_WIFI, is connected.
     */
    public static boolean isConnected(Context c, int networkType) {
        NetworkInfo info = getManager(c).getNetworkInfo(networkType);
        return info != null && info.isConnected();
    }

    private static ConnectivityManager getManager(Context c) {
        return (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
