package com.esri.core.geometry;

/**
 * Stand-in for ArcGIS Runtime's Unit (absent from the served esri-geometry-api): the unit names
 * that request parameters send.
 */
public class Unit {
    public enum EsriUnit {
        UNKNOWN("esriUnknownUnits");

        private final String restName;

        EsriUnit(String restName) {
            this.restName = restName;
        }

        @Override
        public String toString() {
            return restName;
        }
    }
}
