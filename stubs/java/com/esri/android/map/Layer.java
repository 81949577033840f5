package com.esri.android.map;

import android.os.Handler;
import android.os.Looper;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.SpatialReference;

/**
 * Stand-in for ArcGIS Runtime's Layer: a layer of a MapView with its service address, its
 * service info and a status reported on the UI thread.
 */
public class Layer {
    private final String url;
    private MapServiceInfo serviceInfo;
    private OnStatusChangedListener statusListener;
    MapView mapView;

    public Layer(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return serviceInfo == null ? null : serviceInfo.getMapName();
    }

    public SpatialReference getSpatialReference() {
        return serviceInfo == null ? null : serviceInfo.getSpatialReference();
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        this.statusListener = listener;
    }

    /** Runs off the UI thread when the layer is added to a map. */
    protected void initLayer() {
    }

    protected MapServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    protected void setServiceInfo(MapServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    /** The tile at a level, row and column of a tiled layer; none for other layers. */
    protected byte[] getTile(int level, int row, int col) throws Exception {
        return null;
    }

    protected void changeStatus(final OnStatusChangedListener.STATUS status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (status == OnStatusChangedListener.STATUS.INITIALIZED && mapView != null) {
                    mapView.onLayerInitialized(Layer.this);
                }
                if (statusListener != null) {
                    statusListener.onStatusChanged(Layer.this, status);
                }
            }
        });
    }
}
