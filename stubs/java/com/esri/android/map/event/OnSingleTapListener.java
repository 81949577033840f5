package com.esri.android.map.event;

/**
 * Stand-in for ArcGIS Runtime's single tap listener: screen coordinates of the tap.
 */
public interface OnSingleTapListener {
    void onSingleTap(float x, float y);
}
