package com.geo.location;

import android.app.Application;
import android.content.Context;

import com.esri.core.ags.MapServiceInfo;

/**
 * The module's application: holds the application context and the base map's service info,
 * shared by every map screen.
 */
public class SgtApplication extends Application {
    /**
     * Null until onCreate runs; anything that reads it statically before then, such as
     * AccountSetting, fails.
     */
    public static Context mContext;
    /**
     * Shared by every map screen; the cache helper's clearAllCache sets it back to null.
     */
    public static MapServiceInfo mMapServiceInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }
}
