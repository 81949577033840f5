package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;

/**
 * Stand-in for ArcGIS Runtime's Query: the parameters of a layer query.
 */
public class Query {
    /**
     * Keeps only four query settings, unlike ArcGIS Runtime's fuller Query.
     */
    String where;
    Geometry geometry;
    boolean returnGeometry;
    String[] outFields;

    public void setWhere(String where) {
        this.where = where;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setReturnGeometry(boolean returnGeometry) {
        this.returnGeometry = returnGeometry;
    }

    public void setOutFields(String[] outFields) {
        this.outFields = outFields;
    }
}
