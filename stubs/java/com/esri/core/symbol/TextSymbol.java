package com.esri.core.symbol;

/**
 * Stand-in for ArcGIS Runtime's TextSymbol: a size, a text and a colour.
 */
public class TextSymbol extends Symbol {
    private final int size;
    private final String text;

    public TextSymbol(int size, String text, int color) {
        super(color);
        this.size = size;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
