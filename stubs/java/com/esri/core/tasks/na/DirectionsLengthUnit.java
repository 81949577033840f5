package com.esri.core.tasks.na;

/**
 * Stand-in for ArcGIS Runtime's DirectionsLengthUnit: its REST values.
 */
public enum DirectionsLengthUnit {
    FEET("esriNAUFeet"),
    KILOMETERS("esriNAUKilometers"),
    METERS("esriNAUMeters"),
    MILES("esriNAUMiles"),
    NAUTICAL_MILES("esriNAUNauticalMiles"),
    YARDS("esriNAUYards");

    private final String value;

    DirectionsLengthUnit(String value) {
        this.value = value;
    }

    public static DirectionsLengthUnit get(String value) {
        for (DirectionsLengthUnit item : values()) {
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
