package com.esri.core.tasks.na;

/**
 * Stand-in for ArcGIS Runtime's DirectionsOutputType: its REST values.
 */
public enum DirectionsOutputType {
    STANDARD("esriDOTStandard"),
    COMPLETE("esriDOTComplete"),
    COMPLETE_NO_EVENTS("esriDOTCompleteNoEvents"),
    INSTRUCTIONS_ONLY("esriDOTInstructionsOnly"),
    SUMMARY_ONLY("esriDOTSummaryOnly");

    private final String value;

    DirectionsOutputType(String value) {
        this.value = value;
    }

    public static DirectionsOutputType get(String value) {
        for (DirectionsOutputType item : values()) {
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
