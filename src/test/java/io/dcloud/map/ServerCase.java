package io.dcloud.map;

import android.content.Intent;
import android.view.MotionEvent;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.geo.location.SgtApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.GisServer;
import stubserver.StartScreen;

/** Screens opened as a calling app opens them, against the replacement server. */
public abstract class ServerCase {
    protected GisServer server;

    @Before
    public void startServer() throws Exception {
        SgtApplication.mMapServiceInfo = null;
        server = new GisServer(new File("stubs/data"));
        StartScreen.configure(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens a screen with extras given as name, value pairs and lets its work finish. */
    @SuppressWarnings("unchecked")
    protected <T extends AgsMapActivity> ActivityController<T> open(Class<T> screen, Object... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Double) {
                intent.putExtra((String) extras[i], (Double) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        ActivityController<T> controller = (ActivityController<T>) StartScreen.open(intent);
        StartScreen.settle(server);
        return controller;
    }

    /** The graphics on a layer, in the order they were added. */
    protected static List<Graphic> graphics(GraphicsLayer layer) {
        List<Graphic> graphics = new ArrayList<Graphic>();
        for (int id = 1; id < 200; id++) {
            if (layer.getGraphic(id) != null) {
                graphics.add(layer.getGraphic(id));
            }
        }
        return graphics;
    }

    /** Taps the map where the map point (x, y) is shown, and lets the work it starts finish. */
    protected void tap(AgsMapActivity activity, double x, double y) throws Exception {
        MapView map = activity.mMapView;
        Point center = map.getCenter();
        float sx = (float) (map.getWidth() / 2.0 + (x - center.getX()) / map.getResolution());
        float sy = (float) (map.getHeight() / 2.0 - (y - center.getY()) / map.getResolution());
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sx, sy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, sx, sy, 0));
        StartScreen.settle(server);
    }
}
