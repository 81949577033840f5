/*
 * Reads six service addresses from the private preferences store "GeoSget" once, at construction,
 * so a later edit to the store is not seen by an instance already built. A missing key yields an
 * empty string. SgtApplication.onCreate must have set mContext before any instance is made.
 */
package io.dcloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.geo.location.SgtApplication;

/**
 * The service addresses kept in the settings store "GeoSget".
 */
public class AccountSetting {
    public String mMapService;
    public String mGridService;
    public String mHouseService;
    public String mLandService;
    public String mSqService;
    public String mSgetService;

    public AccountSetting() {
        // The application context from SgtApplication is read here; constructing this before
        // onCreate has run would fail on a null context.
        SharedPreferences preferences = SgtApplication.mContext.getSharedPreferences("GeoSget", Context.MODE_PRIVATE);
        mMapService = preferences.getString("mapservice", "");
        mGridService = preferences.getString("gridservice", "");
        mHouseService = preferences.getString("houseservice", "");
        mLandService = preferences.getString("landservice", "");
        mSqService = preferences.getString("sqservice", "");
        mSgetService = preferences.getString("sgetservvice", "");
    }
}
