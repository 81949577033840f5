package com.esri.core.geometry;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Stand-in for ArcGIS Runtime's GeometryEngine, in place of the served jar's (which lacks
 * project between spatial references and getLabelPointForPolygon). It hands on to the jar's
 * operators and to proj4j.
 */
public class GeometryEngine {

    public static boolean contains(Geometry container, Geometry contained, SpatialReference sr) {
        return OperatorContains.local().execute(container, contained, sr, null);
    }

    public static String geometryToJson(SpatialReference sr, Geometry geometry) {
        return OperatorExportToJson.local().execute(sr, geometry);
    }

    /** Projects a point between two EPSG-coded spatial references. */
    public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
        CRSFactory crs = new CRSFactory();
        // Only points can be projected here, and any other geometry throws ClassCastException.
        // ArcGIS Runtime's project takes any geometry.
        Point point = (Point) geometry;
        ProjCoordinate out = new ProjCoordinate();
        new CoordinateTransformFactory()
                .createTransform(crs.createFromName("EPSG:" + from.getID()), crs.createFromName("EPSG:" + to.getID()))
                .transform(new ProjCoordinate(point.getX(), point.getY()), out);
        return new Point(out.x, out.y);
    }

    /**
     * A point inside the polygon: the middle of the widest stretch of the polygon along the
     * horizontal line through its envelope's centre.
     */
    public static Point getLabelPointForPolygon(Polygon polygon, SpatialReference sr) {
        Envelope env = new Envelope();
        polygon.queryEnvelope(env);
        double y = env.getCenterY();
        java.util.List<Double> xs = new java.util.ArrayList<Double>();
        for (int path = 0; path < polygon.getPathCount(); path++) {
            int start = polygon.getPathStart(path);
            int size = polygon.getPathSize(path);
            for (int i = 0; i < size; i++) {
                Point a = polygon.getPoint(start + i);
                Point b = polygon.getPoint(start + (i + 1) % size);
                if ((a.getY() > y) != (b.getY() > y)) {
                    xs.add(a.getX() + (y - a.getY()) * (b.getX() - a.getX()) / (b.getY() - a.getY()));
                }
            }
        }
        java.util.Collections.sort(xs);
        double bestX = env.getCenterX();
        double widest = -1;
        for (int i = 0; i + 1 < xs.size(); i += 2) {
            if (xs.get(i + 1) - xs.get(i) > widest) {
                widest = xs.get(i + 1) - xs.get(i);
                bestX = (xs.get(i) + xs.get(i + 1)) / 2;
            }
        }
        return new Point(bestX, y);
    }
}
