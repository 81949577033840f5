package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.OperatorIntersects;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ArcGIS Runtime's GraphicsLayer: graphics kept by id, found by screen position
 * through the layer's MapView. Safe to add to from a background thread.
 */
public class GraphicsLayer extends Layer {
    private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
    private int nextId = 1;

    public GraphicsLayer() {
        super(null);
    }

    public synchronized int addGraphic(Graphic graphic) {
        graphics.put(nextId, graphic);
        return nextId++;
    }

    public synchronized int[] addGraphics(Graphic[] added) {
        int[] ids = new int[added.length];
        for (int i = 0; i < added.length; i++) {
            ids[i] = addGraphic(added[i]);
        }
        return ids;
    }

    public synchronized void removeAll() {
        graphics.clear();
    }

    public synchronized void removeGraphic(int id) {
        graphics.remove(id);
    }

    public synchronized Graphic getGraphic(int id) {
        return graphics.get(id);
    }

    /** Ids of up to max graphics within tolerance pixels of the screen point, topmost first. */
    public synchronized int[] getGraphicIDs(float x, float y, int tolerance, int max) {
        Point center = mapView.toMapPoint(x, y);
        double reach = tolerance * mapView.getResolution();
        Envelope box = new Envelope(center.getX() - reach, center.getY() - reach, center.getX() + reach, center.getY() + reach);
        List<Integer> found = new ArrayList<Integer>();
        for (Map.Entry<Integer, Graphic> entry : graphics.entrySet()) {
            if (entry.getValue().getGeometry() != null
                    && OperatorIntersects.local().execute(entry.getValue().getGeometry(), box, getSpatialReference(), null)) {
                found.add(0, entry.getKey());
            }
        }
        int[] ids = new int[Math.min(max, found.size())];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i);
        }
        return ids;
    }
}
