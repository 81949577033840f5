package com.esri.core.tasks.na;

/**
 * Stand-in for ArcGIS Runtime's UTurnRestriction: its REST values.
 */
public enum UTurnRestriction {
    ALLOW_BACKTRACK("esriNFSBAllowBacktrack"),
    AT_DEAD_ENDS_ONLY("esriNFSBAtDeadEndsOnly"),
    AT_DEAD_ENDS_AND_INTERSECTIONS("esriNFSBAtDeadEndsAndIntersections"),
    NO_BACKTRACK("esriNFSBNoBacktrack");

    private final String value;

    UTurnRestriction(String value) {
        this.value = value;
    }

    public static UTurnRestriction get(String value) {
        for (UTurnRestriction item : values()) {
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
