package com.esri.android.runtime;

/**
 * Stand-in for ArcGIS Runtime's licensing entry point. It validates no client id and always
 * refuses, so the runtime stays unlicensed; the map still runs, as the real one does unlicensed.
 */
public class ArcGISRuntime {

    /** @return whether the id licensed the runtime: never */
    public static boolean setClientId(String clientId) {
        return false;
    }
}
