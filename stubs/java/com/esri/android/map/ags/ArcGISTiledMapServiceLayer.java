package com.esri.android.map.ags;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for ArcGIS Runtime's ArcGISTiledMapServiceLayer: reads the map service's info and
 * its tiles over REST.
 */
public class ArcGISTiledMapServiceLayer extends Layer {
    private String noDataTileETag;

    public ArcGISTiledMapServiceLayer(String url) {
        super(url);
    }

    public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials, boolean useTokenOverPost) {
        super(url);
    }

    public MapServiceInfo getMapServiceInfo() {
        return getServiceInfo();
    }

    @Override
    protected void initLayer() {
        try {
            if (getServiceInfo() == null) {
                setServiceInfo(new MapServiceInfo(new String(read(getUrl() + "?f=json", null), "UTF-8")));
            }
            retrieveNoDataTileETag();
            changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
        } catch (Exception e) {
            e.printStackTrace();
            changeStatus(OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
        }
    }

    /** Asks the server once for the ETag of a tile, which marks tiles that hold no data. */
    protected void retrieveNoDataTileETag() {
        try {
            String[] etag = new String[1];
            read(getUrl() + "/tile/0/0/0", etag);
            noDataTileETag = etag[0];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected byte[] getTile(int level, int row, int col) throws Exception {
        return read(getUrl() + "/tile/" + level + "/" + row + "/" + col, null);
    }

    private static byte[] read(String address, String[] etag) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            byte[] body = connection.getInputStream().readAllBytes();
            if (etag != null) {
                etag[0] = connection.getHeaderField("ETag");
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }
}
