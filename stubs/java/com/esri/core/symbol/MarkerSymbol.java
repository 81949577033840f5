package com.esri.core.symbol;

/**
 * Stand-in for ArcGIS Runtime's MarkerSymbol.
 */
public abstract class MarkerSymbol extends Symbol {
    protected MarkerSymbol(int color) {
        super(color);
    }
}
