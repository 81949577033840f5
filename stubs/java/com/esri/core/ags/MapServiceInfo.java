package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for ArcGIS Runtime's MapServiceInfo: what the map needs from a map service's JSON
 * (spatial reference, extent, tile origin, tile size and the levels' resolutions).
 */
public class MapServiceInfo {
    private final String mapName;
    private final SpatialReference spatialReference;
    private final Envelope fullExtent;
    private final Point tileOrigin;
    private final int tileSize;
    private final double[] resolutions;

    public MapServiceInfo(String json) throws JSONException {
        JSONObject info = new JSONObject(json);
        mapName = info.optString("mapName");
        spatialReference = SpatialReference.create(info.getJSONObject("spatialReference").getInt("wkid"));
        JSONObject extent = info.getJSONObject("fullExtent");
        fullExtent = new Envelope(extent.getDouble("xmin"), extent.getDouble("ymin"), extent.getDouble("xmax"),
                extent.getDouble("ymax"));
        JSONObject tileInfo = info.getJSONObject("tileInfo");
        JSONObject origin = tileInfo.getJSONObject("origin");
        tileOrigin = new Point(origin.getDouble("x"), origin.getDouble("y"));
        tileSize = tileInfo.getInt("rows");
        JSONArray lods = tileInfo.getJSONArray("lods");
        resolutions = new double[lods.length()];
        for (int i = 0; i < resolutions.length; i++) {
            resolutions[lods.getJSONObject(i).getInt("level")] = lods.getJSONObject(i).getDouble("resolution");
        }
    }

    public String getMapName() {
        return mapName;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public Envelope getFullExtent() {
        return fullExtent;
    }

    public Point getTileOrigin() {
        return tileOrigin;
    }

    public int getTileSize() {
        return tileSize;
    }

    public double[] getResolutions() {
        return resolutions;
    }
}
