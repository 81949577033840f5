package com.esri.core.symbol;

/**
 * Stand-in for ArcGIS Runtime's symbols: plain values, nothing is drawn from them here.
 */
public abstract class Symbol {
    private final int color;

    protected Symbol(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
