package com.esri.core.map;

/**
 * Stand-in for ArcGIS Runtime's FeatureSet: the graphics a query returned.
 */
public class FeatureSet {
    private final Graphic[] graphics;

    public FeatureSet(Graphic[] graphics) {
        this.graphics = graphics;
    }

    public Graphic[] getGraphics() {
        return graphics;
    }
}
