package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ArcGIS Runtime's MapView (a renderer, not rebuilt): it keeps its layers, a centre
 * and a resolution, draws the base layer's tiles under the view and reports taps. It does not
 * draw graphics.
 */
public class MapView extends FrameLayout {
    /** Screen pixels per map unit (metre) at 96 dpi, to turn a scale into a resolution. */
    private static final double PIXELS_PER_METRE = 96 / 0.0254;

    private final List<Layer> layers = new ArrayList<Layer>();
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final ExecutorService tileLoader = Executors.newSingleThreadExecutor();
    private final Map<String, Bitmap> tiles = new ConcurrentHashMap<String, Bitmap>();
    private Point center;
    private double resolution;
    private Envelope pendingExtent;
    private Envelope maxExtent;
    private double maxScale;
    private int backgroundColor = 0xffffffff;
    private boolean paused;
    private OnSingleTapListener tapListener;
    private float downX, downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void addLayer(final Layer layer) {
        layers.add(layer);
        layer.mapView = this;
        background.execute(new Runnable() {
            @Override
            public void run() {
                layer.initLayer();
            }
        });
    }

    public void setMapBackground(int color, int gridColor, float gridSize, float gridLineWidth) {
        backgroundColor = color;
    }

    public Point getCenter() {
        return center == null ? null : new Point(center.getX(), center.getY());
    }

    public double getResolution() {
        return resolution;
    }

    public SpatialReference getSpatialReference() {
        return layers.isEmpty() ? null : layers.get(0).getSpatialReference();
    }

    public void zoomToResolution(Point point, double resolution) {
        show(point, resolution);
    }

    public void centerAt(Point point, boolean animated) {
        show(point, resolution);
    }

    public void zoomToScale(Point point, double scale) {
        show(point, scale / PIXELS_PER_METRE);
    }

    public void setScale(double scale) {
        show(center, scale / PIXELS_PER_METRE);
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    public void setExtent(Envelope extent) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingExtent = extent;
            show(extent.getCenter(), resolution);
            return;
        }
        show(extent.getCenter(), Math.max(extent.getWidth() / getWidth(), extent.getHeight() / getHeight()));
    }

    /** The view's centre stays inside this extent from now on. */
    public void setMaxExtent(Envelope extent) {
        maxExtent = extent;
        show(center, resolution);
    }

    public Point toMapPoint(float screenX, float screenY) {
        if (center == null) {
            return null;
        }
        return new Point(center.getX() + (screenX - getWidth() / 2f) * resolution,
                center.getY() - (screenY - getHeight() / 2f) * resolution);
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        this.tapListener = listener;
    }

    public void pause() {
        paused = true;
    }

    public void unpause() {
        paused = false;
        loadTiles();
    }

    void onLayerInitialized(Layer layer) {
        Envelope full = layer.getServiceInfo() == null ? null : layer.getServiceInfo().getFullExtent();
        if (full != null && resolution <= 0) {
            // a centre set before the layer loaded is kept, at the zoom of the layer's full extent
            setExtent(center == null ? full : new Envelope(center, full.getWidth(), full.getHeight()));
        }
        loadTiles();
    }

    private void show(Point point, double newResolution) {
        if (point == null) {
            return;
        }
        double x = point.getX();
        double y = point.getY();
        if (maxExtent != null) {
            x = Math.min(Math.max(x, maxExtent.getXMin()), maxExtent.getXMax());
            y = Math.min(Math.max(y, maxExtent.getYMin()), maxExtent.getYMax());
        }
        center = new Point(x, y);
        if (newResolution > 0) {
            resolution = Math.max(newResolution, maxScale / PIXELS_PER_METRE);
        }
        loadTiles();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingExtent != null && w > 0 && h > 0) {
            Envelope extent = pendingExtent;
            pendingExtent = null;
            setExtent(extent);
        }
    }

    /** The level of the base layer whose resolution is nearest the view's. */
    private int level(MapServiceInfo info) {
        double[] resolutions = info.getResolutions();
        int best = 0;
        for (int i = 1; i < resolutions.length; i++) {
            if (Math.abs(Math.log(resolutions[i] / resolution)) < Math.abs(Math.log(resolutions[best] / resolution))) {
                best = i;
            }
        }
        return best;
    }

    /** Asks the base layer, off the UI thread, for the tiles under the view that it lacks. */
    private void loadTiles() {
        final Layer base = layers.isEmpty() ? null : layers.get(0);
        final MapServiceInfo info = base == null ? null : base.getServiceInfo();
        if (paused || info == null || center == null || resolution <= 0 || getWidth() == 0) {
            return;
        }
        final int level = level(info);
        double span = info.getTileSize() * info.getResolutions()[level];
        double halfWidth = getWidth() / 2.0 * resolution;
        double halfHeight = getHeight() / 2.0 * resolution;
        Point origin = info.getTileOrigin();
        int firstCol = (int) Math.floor((center.getX() - halfWidth - origin.getX()) / span);
        int lastCol = (int) Math.floor((center.getX() + halfWidth - origin.getX()) / span);
        int firstRow = (int) Math.floor((origin.getY() - center.getY() - halfHeight) / span);
        int lastRow = (int) Math.floor((origin.getY() - center.getY() + halfHeight) / span);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                final int r = row, c = col;
                final String key = level + "/" + row + "/" + col;
                if (tiles.containsKey(key)) {
                    continue;
                }
                tileLoader.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!tiles.containsKey(key)) {
                                byte[] bytes = base.getTile(level, r, c);
                                tiles.put(key, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                                postInvalidate();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        Layer base = layers.isEmpty() ? null : layers.get(0);
        MapServiceInfo info = base == null ? null : base.getServiceInfo();
        if (info == null || center == null || resolution <= 0) {
            return;
        }
        int level = level(info);
        double span = info.getTileSize() * info.getResolutions()[level];
        for (Map.Entry<String, Bitmap> tile : tiles.entrySet()) {
            String[] key = tile.getKey().split("/");
            if (Integer.parseInt(key[0]) != level) {
                continue;
            }
            double left = info.getTileOrigin().getX() + Integer.parseInt(key[2]) * span;
            double top = info.getTileOrigin().getY() - Integer.parseInt(key[1]) * span;
            float x = (float) ((left - center.getX()) / resolution + getWidth() / 2.0);
            float y = (float) ((center.getY() - top) / resolution + getHeight() / 2.0);
            float size = (float) (span / resolution);
            canvas.drawBitmap(tile.getValue(), null, new android.graphics.RectF(x, y, x + size, y + size), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && tapListener != null
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            tapListener.onSingleTap(event.getX(), event.getY());
        }
        return true;
    }
}
