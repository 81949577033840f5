package com.esri.core.tasks.na;

/**
 * Stand-in for ArcGIS Runtime's NATravelDirection: its REST values.
 */
public enum NATravelDirection {
    SERVER_DEFAULT("esriNATravelDirectionServerDefault"),
    FROM_FACILITY("esriNATravelDirectionFromFacility"),
    TO_FACILITY("esriNATravelDirectionToFacility");

    private final String value;

    NATravelDirection(String value) {
        this.value = value;
    }

    public static NATravelDirection get(String value) {
        for (NATravelDirection item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
