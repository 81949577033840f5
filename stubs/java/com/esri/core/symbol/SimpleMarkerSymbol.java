package com.esri.core.symbol;

/**
 * Stand-in for ArcGIS Runtime's SimpleMarkerSymbol: a colour, a size and a style.
 */
public class SimpleMarkerSymbol extends MarkerSymbol {
    public enum STYLE {
        CROSS
    }

    private final int size;
    private final STYLE style;

    public SimpleMarkerSymbol(int color, int size, STYLE style) {
        super(color);
        this.size = size;
        this.style = style;
    }
}
