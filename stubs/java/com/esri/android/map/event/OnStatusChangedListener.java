package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Stand-in for ArcGIS Runtime's layer status listener.
 */
public interface OnStatusChangedListener extends Serializable {
    enum STATUS {
        INITIALIZED, LAYER_LOADED, INITIALIZATION_FAILED, LAYER_LOADING_FAILED
    }

    void onStatusChanged(Object source, STATUS status);
}
