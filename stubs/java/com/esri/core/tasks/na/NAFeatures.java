package com.esri.core.tasks.na;

import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.map.Graphic;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for ArcGIS Runtime's NAFeatures: network analysis features sent as JSON.
 */
public class NAFeatures {
    private final Graphic[] features;

    public NAFeatures(Graphic... features) {
        this.features = features;
    }

    public String toJson() throws Exception {
        JSONArray array = new JSONArray();
        for (Graphic graphic : features) {
            JSONObject feature = new JSONObject();
            feature.put("geometry", new JSONObject(OperatorExportToJson.local().execute(null, graphic.getGeometry())));
            JSONObject attributes = new JSONObject();
            for (Map.Entry<String, Object> attribute : graphic.getAttributes().entrySet()) {
                attributes.put(attribute.getKey(), attribute.getValue());
            }
            feature.put("attributes", attributes);
            array.put(feature);
        }
        return new JSONObject().put("features", array).toString();
    }
}
