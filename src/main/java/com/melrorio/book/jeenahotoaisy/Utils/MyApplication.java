/*
 * Initialises the Audience Network ads SDK in Application.onCreate, which runs once per process
 * before any activity starts.
 */
package com.melrorio.book.jeenahotoaisy.Utils;

import android.app.Application;

import com.facebook.ads.AudienceNetworkAds;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the Audience Network SDK
        AudienceNetworkAds.initialize(this);
    }
}
