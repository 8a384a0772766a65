/*
 * Reports whether the device has an active network that is connected, asking ConnectivityManager
 * afresh on each call.
 */
package com.melrorio.book.jeenahotoaisy.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The connection check that the download chain makes before each page, the same as
 * SplashActivity.isOnline.
 */
public class InternetConnection {
    private final Context context;

    public InternetConnection(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network gives null and so false; a network still connecting, whose isConnected
        // is false, counts as offline too.
        return (networkInfo != null && networkInfo.isConnected());
    }
}
