package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for ArcGIS Runtime's PictureMarkerSymbol: a marker drawn from a picture.
 */
public class PictureMarkerSymbol extends MarkerSymbol {
    private final Drawable drawable;

    public PictureMarkerSymbol(Drawable drawable) {
        super(0);
        this.drawable = drawable;
    }
}
