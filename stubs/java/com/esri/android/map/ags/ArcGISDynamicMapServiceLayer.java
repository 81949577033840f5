package com.esri.android.map.ags;

import com.esri.android.map.Layer;

/**
 * Stand-in for ArcGIS Runtime's ArcGISDynamicMapServiceLayer: it holds its address and its
 * layers; it draws no image.
 */
public class ArcGISDynamicMapServiceLayer extends Layer {
    private final int[] layers;

    public ArcGISDynamicMapServiceLayer(String url, int[] layers) {
        super(url);
        this.layers = layers;
    }
}
