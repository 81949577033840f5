package com.esri.core.symbol;

/**
 * Stand-in for ArcGIS Runtime's SimpleLineSymbol: a colour and a width.
 */
public class SimpleLineSymbol extends Symbol {
    private final float width;

    public SimpleLineSymbol(int color, float width) {
        super(color);
        this.width = width;
    }
}
