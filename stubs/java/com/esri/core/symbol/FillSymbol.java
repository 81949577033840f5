package com.esri.core.symbol;

/**
 * Stand-in for ArcGIS Runtime's FillSymbol: a fill colour, its alpha and an outline.
 */
public abstract class FillSymbol extends Symbol {
    private SimpleLineSymbol outline;
    private int alpha = 255;

    protected FillSymbol(int color) {
        super(color);
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }

    public SimpleLineSymbol getOutline() {
        return outline;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
