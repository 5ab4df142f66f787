/*
 * Asks the ConnectivityManager of the Context that MusicApplication keeps whether a network is
 * connected. MusicApplication.onCreate must have run first, or getContext still returns null.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {

    /**
     * @return true when the device has a connected network
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MusicApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
