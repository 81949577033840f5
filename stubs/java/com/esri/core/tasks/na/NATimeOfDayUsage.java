package com.esri.core.tasks.na;

/**
 * Stand-in for ArcGIS Runtime's NATimeOfDayUsage: its REST values.
 */
public enum NATimeOfDayUsage {
    SERVER_DEFAULT("esriNATimeOfDayUsageServerDefault"),
    START_TIME("esriNATimeOfDayUseAsStartTime"),
    END_TIME("esriNATimeOfDayUseAsEndTime");

    private final String value;

    NATimeOfDayUsage(String value) {
        this.value = value;
    }

    public static NATimeOfDayUsage get(String value) {
        for (NATimeOfDayUsage item : values()) {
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
