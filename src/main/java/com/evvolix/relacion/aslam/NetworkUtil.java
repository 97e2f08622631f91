/*
 * Answers whether the device has a connected network, using a context stored once through
 * setContext. isAvailable must not run before setContext has been called.
 */
package com.evvolix.relacion.aslam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class NetworkUtil {
    private static Context context;

    private NetworkUtil() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager or no active network counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
