/*
 * Lets the user pick a point inside the current grid and returns its map coordinates plus the code
 * of the grid cell containing it. The start point comes from the intent's x and y extras or a
 * fixed default. Taps, the "use my location" button and the OK button all require the point to lie
 * inside the grid polygons. Once the map finishes loading, a location client feeds device fixes
 * through LocationListener into setLocation. That method converts and projects each fix into mappt
 * and redraws a location marker, the three extra buttons act on mappt and the grid polygon, and
 * onDestroy stops the client.
 */
package io.dcloud.map;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

import io.dcloud.HBuilder.Hello.R;
import io.dcloud.plugin.WGSTOGCJ02;

/**
 * @Description: 点选地图
 */
public class PickMapActivity extends AgsMapActivity {
    /**
     * Passed directly to zoomToScale for every zoom on this screen.
     */
    public static final int MAP_SCALE = 8;
    /**
     * Point that OK returns, replaced by taps and by the location button; both branches of
     * onCreate set it, so after a full onCreate it is non-null.
     */
    protected Point mCurrentPt;
    protected GraphicsLayer mPickLayer;
    /**
     * Latest device position projected into the map's spatial reference; null until the first
     * accepted fix.
     */
    private Point mappt;
    /**
     * Id of the location marker in mGraphicsLayer; -1 before the first marker, so nothing is
     * removed then.
     */
    private int mGraphicId = -1;
    /**
     * Limits the automatic zoom on a location fix to at most once.
     */
    private boolean mIsFirstLoad = true;
    private View layout_btn;
    private Button btn_location_one, btn_location_two, btn_location_three;

    private LocationClient locationClient;
    private LocationListener locationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isInited) {
            return;
        }
        mPickLayer = new GraphicsLayer();
        mMapView.addLayer(mPickLayer);

        Intent intent = getIntent();
        double x = intent.getDoubleExtra("x", 0);
        double y = intent.getDoubleExtra("y", 0);

        // 显示传入的点
        if (x != 0 && y != 0) {
            Point pt = new Point(x, y);
            SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(Color.RED, 25, SimpleMarkerSymbol.STYLE.CROSS);
            final Graphic graphic = new Graphic(pt, symbol);
            mPickLayer.addGraphic(graphic);
            mCurrentPt = pt;
        } else {
            mCurrentPt = new Point(385, 537);
            mMapView.zoomToScale(mCurrentPt, MAP_SCALE);

        }

        mGridId = intent.getStringExtra("gridId");
        if (TextUtils.isEmpty(mGridId)) {
            Toast.makeText(this, "没有网格编码", Toast.LENGTH_SHORT).show();
            return;
        }
        // 加载网格图
        if (TextUtils.isEmpty(sqUrl) || TextUtils.isEmpty(gridUrl)) {
            Toast.makeText(this, "未设置网格服务地址", Toast.LENGTH_SHORT).show();
        } else {
            // Same split as elsewhere: trimmed grid codes longer than 12 characters use
            // QueryGridAsyncTask, shorter ones QuerySqGrideAsyncTask.
            if (mGridId.trim().length() > 12) {
                taskGrid = new QueryGridAsyncTask();
                taskGrid.execute("");
            } else {
                mSqGrideTask = new QuerySqGrideAsyncTask();
                mSqGrideTask.execute("");
            }
        }

        mMapView.setOnSingleTapListener(new OnSingleTapListener() {

            @Override
            public void onSingleTap(float x, float y) {
                Point pt = mMapView.toMapPoint(x, y);

                boolean isContain = false;

                // A tap is accepted only inside one of mPolygons; with an empty list every tap
                // shows the outside-grid toast.
                for (int i = 0; i < mPolygons.size(); i++) {
                    if (GeometryEngine.contains(mPolygons.get(i), pt, mMapView.getSpatialReference())) {
                        isContain = true;
                        break;
                    }
                }
                if (isContain) {
                    mPickLayer.removeAll();
                    SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(Color.RED, 25, SimpleMarkerSymbol.STYLE.CROSS);
                    final Graphic graphic = new Graphic(pt, symbol);
                    mPickLayer.addGraphic(graphic);
                    mCurrentPt = pt;


                } else {
                    Toast.makeText(PickMapActivity.this, "所选位置不在当前网格内,请重新选择", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });
        mBtnOk.setVisibility(View.VISIBLE);
        mBtnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCurrentPt == null) {
                    Toast.makeText(PickMapActivity.this, "请在地图上选择一个点", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Containment is checked again because mCurrentPt may still be the intent or
                // default point, which no tap has validated.
                boolean isContain = false;
                for (int i = 0; i < mPolygons.size(); i++) {
                    if (GeometryEngine.contains(mPolygons.get(i), mCurrentPt, mMapView.getSpatialReference())) {
                        isContain = true;
                        break;
                    }
                }
                if (!isContain) {
                    Toast.makeText(PickMapActivity.this, "所选位置不在当前网格内,请重新选择", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent i = new Intent();
                i.putExtra("x", mCurrentPt.getX());
                i.putExtra("y", mCurrentPt.getY());
                // The grid code sent back is the WGBM of the grid graphic containing the point,
                // falling back to the code passed in when none contains it.
                String gid = getGridId();
                if (gid == null) {
                    gid = mGridId;
                }
                i.putExtra("gridId", gid);
                setResult(RESULT_OK, i);
                finish();
            }
        });
        layout_btn = findViewById(R.id.layout_btn);
        layout_btn.setVisibility(View.VISIBLE);

        btn_location_one = findViewById(R.id.btn_location_one);
        // 定位
        btn_location_one.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mappt == null) {
                    Toast.makeText(PickMapActivity.this, "当前位置信息还未获取", Toast.LENGTH_SHORT).show();
                } else {
                    // The device position is used only if it lies in mGridPolygon; it then
                    // replaces the picked point and its marker.
                    if (mGridPolygon != null && GeometryEngine.contains(mGridPolygon, mappt, mMapView.getSpatialReference())) {
                        mPickLayer.removeAll();
                        SimpleMarkerSymbol symbolPick = new SimpleMarkerSymbol(Color.RED, 25, SimpleMarkerSymbol.STYLE.CROSS);
                        final Graphic graphic = new Graphic(mappt, symbolPick);
                        mPickLayer.addGraphic(graphic);
                        mCurrentPt = mappt;
                    } else {
                        Toast.makeText(PickMapActivity.this, "当前位置不在网格内", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btn_location_two = findViewById(R.id.btn_location_two);
        btn_location_two.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mGridPolygon != null) {
                    // Fits the view to the bounding box of the grid polygon.
                    Envelope env = new Envelope();
                    mGridPolygon.queryEnvelope(env);
                    mMapView.centerAt(env.getCenter(), true);
                    mMapView.setExtent(env);
                } else {
                    Toast.makeText(PickMapActivity.this, "没有网格数据", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btn_location_three = findViewById(R.id.btn_location_three);
        btn_location_three.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mappt == null) {
                    Toast.makeText(PickMapActivity.this, "当前位置信息还未获取", Toast.LENGTH_SHORT).show();
                } else {
                    mMapView.zoomToScale(mappt, MAP_SCALE);
                }
            }
        });
    }

    /**
     * Scans mGridGraphics for the first polygon containing mCurrentPt and returns its WGBM.
     * Non-polygon graphics are skipped, and null means no match or no graphics.
     */
    private String getGridId() {
        if (null != mGridGraphics) {
            for (Graphic g : mGridGraphics) {
                if (g.getGeometry() instanceof Polygon) {
                    Polygon polygon = (Polygon) g.getGeometry();
                    if (polygon != null && GeometryEngine.contains(polygon, mCurrentPt, mMapView.getSpatialReference())) {
                        return (String) g.getAttributeValue("WGBM");
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onFinishLoadMap() {
        // Zooms to the intent or default point, then starts location updates; since the client is
        // created here, fixes arrive only after the map has loaded.
        if (mCurrentPt != null) {
            mMapView.zoomToScale(mCurrentPt, MAP_SCALE);
        }
        if (initLocation()) {
            locationClient.start();
        }

    }

    private Location mLocation;
    /**
     * Creates the client and registers the listener; it always returns true, and the caller starts
     * the client.
     */
    private boolean initLocation() {
        locationListener = new LocationListener();
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationListener);
        return true;
    }

    int count = 0;

    private class LocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Only GPS, network and cached fixes are passed on, so setLocation always finds a
            // matching provider and mLocation is non-null.
            if (location.getLocType() == BDLocation.TypeGpsLocation
                    || location.getLocType() == BDLocation.TypeNetWorkLocation
                    || location.getLocType() == BDLocation.TypeCacheLocation) {
                count++;
                setLocation(location, location.getLocType());
            }
        }

    }

    /**
     * 设置定位信息
     */
    private void setLocation(BDLocation location, int locType) {

        // 将火星坐标转换为WGS84坐标，再创建定位
        WGSTOGCJ02 w2g = new WGSTOGCJ02();
        // Index 0 of the converted pair is stored as longitude and index 1 as latitude, and both
        // are then projected from WKID 4326.
        double[] latlong = w2g.gcj2wgs(location.getLongitude(), location.getLatitude());
        mLocation = null;
        if (locType == BDLocation.TypeGpsLocation) {
            mLocation = new Location(LocationManager.GPS_PROVIDER);
        } else if (locType == BDLocation.TypeNetWorkLocation) {
            mLocation = new Location(LocationManager.NETWORK_PROVIDER);
        } else if (locType == BDLocation.TypeCacheLocation) {
            mLocation = new Location(LocationManager.PASSIVE_PROVIDER);
        }
        mLocation.setLongitude(latlong[0]);
        mLocation.setLatitude(latlong[1]);
        // 投影到地图坐标系
        mappt = (Point) GeometryEngine.project(new Point(mLocation.getLongitude(), mLocation.getLatitude()),
                SpatialReference.create(4326), mMapView.getSpatialReference());
        // Only one location marker is kept: the previous one is removed by id before the new one
        // is added and its id stored.
        if (mGraphicId != -1) {
            mGraphicsLayer.removeGraphic(mGraphicId);
        }

        Drawable d = getResources().getDrawable(R.drawable.ps);
        PictureMarkerSymbol rSymbol = new PictureMarkerSymbol(d);
        Graphic graphic = new Graphic(mappt, rSymbol);
        mGraphicId = mGraphicsLayer.addGraphic(graphic);
        // 初次定位移动地图
        if (mCurrentPt == null&&mIsFirstLoad) {
            mMapView.zoomToScale(mappt, MAP_SCALE);
            mIsFirstLoad = false;
        }


    }

    @Override
    protected void onDestroy() {
        // The client is stopped only if it was created and started, then dropped before the base
        // class tears down the activity.
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
            locationClient = null;
        }
        super.onDestroy();

    }
}
