package com.esri.core.symbol;

/**
 * Stand-in for ArcGIS Runtime's SimpleFillSymbol.
 */
public class SimpleFillSymbol extends FillSymbol {
    public SimpleFillSymbol(int color) {
        super(color);
    }
}
