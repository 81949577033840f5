package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.OperatorImportFromJson;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for ArcGIS Runtime's QueryTask: a REST query of one map service layer, its features
 * parsed into graphics.
 */
public class QueryTask {
    private final String url;

    public QueryTask(String url) {
        this.url = url;
    }

    public FeatureSet execute(Query query) throws Exception {
        // The spatial relationship is always intersects, because this Query has no setter for it
        // as ArcGIS Runtime's Query does.
        StringBuilder params = new StringBuilder("f=json&spatialRel=esriSpatialRelIntersects");
        if (query.where != null) {
            params.append("&where=").append(URLEncoder.encode(query.where, "UTF-8"));
        }
        if (query.geometry != null) {
            params.append("&geometry=").append(URLEncoder.encode(GeometryEngine.geometryToJson(null, query.geometry), "UTF-8"))
                    .append("&geometryType=").append(JsonUtil.geometryTypeToString(query.geometry.getType()));
        }
        if (query.outFields != null) {
            params.append("&outFields=").append(URLEncoder.encode(StringUtil.join(query.outFields, ","), "UTF-8"));
        }
        params.append("&returnGeometry=").append(query.returnGeometry);

        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/query?" + params).openConnection();
        try {
            JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
            if (answer.has("error")) {
                throw new EsriServiceException(answer.getJSONObject("error").optString("message"));
            }
            JSONArray features = answer.getJSONArray("features");
            Graphic[] graphics = new Graphic[features.length()];
            for (int i = 0; i < graphics.length; i++) {
                JSONObject feature = features.getJSONObject(i);
                Geometry geometry = feature.has("geometry") ? OperatorImportFromJson.local()
                        .execute(Geometry.Type.Unknown, feature.getJSONObject("geometry").toString()).getGeometry() : null;
                Map<String, Object> attributes = new HashMap<String, Object>();
                JSONObject attrs = feature.optJSONObject("attributes");
                for (Iterator<String> keys = attrs == null ? null : attrs.keys(); keys != null && keys.hasNext();) {
                    String key = keys.next();
                    attributes.put(key, attrs.isNull(key) ? null : attrs.get(key));
                }
                // Each graphic gets a null symbol. Only geometry and attributes are kept; the
                // answer's spatial reference and fields are dropped, which ArcGIS Runtime's
                // FeatureSet would carry.
                graphics[i] = new Graphic(geometry, null, attributes);
            }
            return new FeatureSet(graphics);
        } finally {
            connection.disconnect();
        }
    }
}
