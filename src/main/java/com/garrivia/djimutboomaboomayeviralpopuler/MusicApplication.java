package com.garrivia.djimutboomaboomayeviralpopuler;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context for code that is handed none, such as NetworkUtil and
 * AudioCacheMap.
 */
public class MusicApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
