/*
 * Shows an ArcGIS map screen with a cached-tile base map from a configured service URL, overlays
 * grid and community boundaries in a graphics layer, and remembers the last view between sessions.
 * onCreate reads the service URLs from AccountSetting, builds the base layer and then the graphics
 * layer, and restores the saved center and resolution; onPause writes them back. Four AsyncTask
 * inner classes fetch boundary graphics for mGridId, each trying a file cache through
 * AgsMapGraphicHelper before querying a feature service, then draw outlines and labels on the UI
 * thread, and three of them zoom and clamp the map to a boundary unless the activity is a
 * PickMapActivity. The tasks share one progress dialog in mProgressDlg and write the shared fields
 * mGridGraphics, mGridPolygon and mPolygons.
 */
package io.dcloud.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.runtime.ArcGISRuntime;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.TextSymbol;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;
import com.geo.location.SgtApplication;

import io.dcloud.AccountSetting;
import io.dcloud.HBuilder.Hello.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AgsMapActivity extends Activity implements DrawEventListener {
    /**
     * Set to true only at the end of a complete onCreate; onDestroy checks it before touching
     * mMapView, because onCreate returns early without a map view when no map URL is configured.
     */
    protected boolean isInited = false;
    protected MapView mMapView;
    /**
     * Base tile layer, created in onCreate only while still null; its status listener drives the
     * failure toast and onFinishLoadMap.
     */
    protected ArcGISCacheTiledMapServiceLayer mGeoTiledServiceLayer;
    protected ArcGISDynamicMapServiceLayer mDKLayer;
    /**
     * Overlay for every outline, label and DrawEvent graphic; it is added after the base layer so
     * it draws on top of the tiles.
     */
    protected GraphicsLayer mGraphicsLayer;
    /**
     * Overwritten by each task as it processes polygons, so it ends on the last polygon handled,
     * which is index 0 in the two community tasks.
     */
    protected Polygon mGridPolygon;
    /**
     * Read by every task both as the WHERE value, matched against WGBM or SQBM, and as the
     * file-cache key, so it has to be set before a task is executed.
     */
    protected String mGridId;
    /**
     * Replaced by a new list whenever a task reaches the code that rebuilds it, so a reference
     * held across tasks can go stale.
     */
    protected ArrayList<Graphic> mGridGraphics;

    /**
     * One dialog shared by all four tasks: onPreExecute creates it only when null, and
     * onPostExecute dismisses and nulls it, so the next task builds a fresh one.
     */
    ProgressDialog mProgressDlg;
    /**
     * Source of the service URLs read in onCreate.
     */
    private AccountSetting mSetting;
    /**
     * Each URL stays null unless the matching AccountSetting field is non-empty; only mapUrl is
     * required for the screen to stay open.
     */
    protected String mapUrl = null;
    protected String gridUrl = null;
    protected String houseUrl = null;
    protected String sqUrl = null;
    protected String landUrl = null;
    protected String type;

    // 底图状态变化事件
    protected OnStatusChangedListener mOnStatusChangedListener = new OnStatusChangedListener() {

        private static final long serialVersionUID = 1L;

        @Override
        public void onStatusChanged(Object source, STATUS status) {
            // Either failure status stops taskGrid and hides the dialog before telling the user
            // the base map did not load.
            if ((OnStatusChangedListener.STATUS.INITIALIZATION_FAILED == status)
                    || (OnStatusChangedListener.STATUS.LAYER_LOADING_FAILED == status)) {
                finishGridQueryTask(null);
                Toast.makeText(AgsMapActivity.this, "底图加载失败", Toast.LENGTH_SHORT).show();
            } else if (OnStatusChangedListener.STATUS.LAYER_LOADED == status) {
            } else {
                // Any status other than the two failures and LAYER_LOADED reaches here. The first
                // service info seen is kept in the application-wide
                // SgtApplication.mMapServiceInfo, and later loads do not replace it; then the
                // subclass hook runs.
                MapServiceInfo serviceInfo = mGeoTiledServiceLayer.getMapServiceInfo();
                if (SgtApplication.mMapServiceInfo == null) {
                    SgtApplication.mMapServiceInfo = serviceInfo;
                }
                onFinishLoadMap();
            }
        }
    };

    /**
     * Hook called from the status listener when the base layer reports a non-failure status other
     * than LAYER_LOADED; it is empty here, so a subclass can override it to act once the base map
     * is ready.
     */
    protected void onFinishLoadMap() {

    }

    /**
     * Hidden in onCreate; nothing in this class shows it again.
     */
    protected Button mBtnOk;
    protected View mBtnBack;

    /**
     * QueryGridsAsyncTask and QueryGridAsyncTask append to this list, QuerySqGrideAsyncTask clears
     * and refills it, and QueryGridandSqAsyncTask leaves it untouched.
     */
    protected List<Polygon> mPolygons = new ArrayList<Polygon>();

    /**
     * The order of setup matters. The URLs are resolved first, so the screen can leave with
     * RESULT_CANCELED before any map object exists. The base layer is added before the graphics
     * layer, and the saved view is applied last, after isInited is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ags_map);

        ArcGISRuntime.setClientId("YOUR_ARCGIS_CLIENT_ID");

        // On a fresh instance mSetting is null, so a new AccountSetting is built here and its
        // fields supply the URLs.
        if (mSetting == null) {
            mSetting = new AccountSetting(); 
        }
        if (!TextUtils.isEmpty(mSetting.mMapService)) {
            mapUrl = mSetting.mMapService;
        }
        if (!TextUtils.isEmpty(mSetting.mGridService)) {
            gridUrl = mSetting.mGridService;
        }
        if (!TextUtils.isEmpty(mSetting.mHouseService)) {
            houseUrl = mSetting.mHouseService;
        }
        if (!TextUtils.isEmpty(mSetting.mLandService)) {
            landUrl = mSetting.mLandService;
        }
        if (!TextUtils.isEmpty(mSetting.mSqService)) {
            sqUrl = mSetting.mSqService;
        }
        // Without a base map URL there is nothing to show, so the activity finishes at once and
        // every later step, including setting isInited, is skipped.
        if (TextUtils.isEmpty(mapUrl)) {
            Toast.makeText(this, "未设置地图服务地址", Toast.LENGTH_SHORT).show();
            this.setResult(RESULT_CANCELED);
            this.finish();
            return;
        }
        mMapView = findViewById(R.id.map_house);
        // Sets a white background with a white grid of cell size 500 and line width 0, so no grid
        // shows while tiles load.
        mMapView.setMapBackground(Color.WHITE, Color.WHITE, 500, 0);

        // The layer is only built when null, so a subclass that assigns mGeoTiledServiceLayer
        // before calling super.onCreate keeps its own layer.
        if (mGeoTiledServiceLayer == null) {
            mGeoTiledServiceLayer = new ArcGISCacheTiledMapServiceLayer(mapUrl, this);           
            Log.e("Mapa", "几个图层对象-->没有需要创建");
        }

        mGeoTiledServiceLayer.setOnStatusChangedListener(mOnStatusChangedListener);
        mMapView.addLayer(mGeoTiledServiceLayer);
        Log.e("Mapa", "几个图层对象-->" + mGeoTiledServiceLayer);
        // Added second so the graphics overlay draws above the tiles.
        mGraphicsLayer = new GraphicsLayer();
        mMapView.addLayer(mGraphicsLayer);

        mBtnBack = findViewById(R.id.button_back);
        // Back leaves with RESULT_CANCELED, the same result as a missing map URL.
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgsMapActivity.this.setResult(RESULT_CANCELED);
                AgsMapActivity.this.finish();
            }
        });

        mBtnOk = findViewById(R.id.button_ok);
        mBtnOk.setVisibility(View.GONE);
        isInited = true;

        // Restores the view saved by onPause. The getFloat default is 0, so with no saved keys, or
        // a saved x or y of exactly 0, the zoom and the max-scale limit are both skipped. Example:
        // saved x=500000, y=3500000 and resolution=2.5 zoom to that point at 2.5 map units per
        // pixel.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        float x = preferences.getFloat("x", 0);
        float y = preferences.getFloat("y", 0);
        float resolution = preferences.getFloat("resolution", 0);
        if (x != 0 && y != 0) {
            Point pos = new Point(x, y);
            mMapView.zoomToResolution(pos, resolution);
            // 设置最大比例尺为10
            mMapView.setMaxScale(10.0); 
        }
    }

    /**
     * DrawEventListener callback: each drawn graphic is added unchanged to the shared overlay.
     */
    @Override
    public void handleDrawEvent(DrawEvent event) {
        mGraphicsLayer.addGraphic(event.getDrawGraphic());
    }

    /**
     * Saves the view center and resolution as floats under the keys x, y and resolution, so the
     * double values lose precision beyond float range. commit writes synchronously, so the values
     * are stored before the next onCreate reads them. The map is paused only when a center was
     * available.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Point center = mMapView.getCenter();
        if (center != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putFloat("x", (float) center.getX());
            editor.putFloat("y", (float) center.getY());
            editor.putFloat("resolution", (float) mMapView.getResolution());
            editor.commit();
            mMapView.pause();
        }
    }

    /**
     * Stops work in progress. It cancels taskGrid when it is running and drops the reference, then
     * dismisses the shared dialog without nulling it, so a later onPreExecute reuses and reshows
     * that same dialog. Last it cancels the passed task if it is running. mSqGrideTask and
     * taskGridandSq are only stopped here when passed in as zdyTask.
     */
    public void finishGridQueryTask(AsyncTask zdyTask) {
        if (taskGrid != null && (taskGrid.getStatus() == AsyncTask.Status.RUNNING)) {
            taskGrid.cancel(true);
            taskGrid = null;
        }

        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
        }
        if (zdyTask != null && (zdyTask.getStatus() == AsyncTask.Status.RUNNING)) {
            zdyTask.cancel(true);
        }
    }

    // 转义查询条件中的单引号
    protected static String escapeQuote(String value) {
        // Doubles each single quote so the value stays inside the quoted WHERE literal; for
        // example A'B becomes A''B and the clause reads WGBM='A''B'. A null value is returned as
        // null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Of these three fields, finishGridQueryTask cancels only taskGrid; mSqGrideTask and
     * taskGridandSq are cancelled only through their own dialog cancel listeners.
     */
    protected QueryGridAsyncTask taskGrid;
    protected QuerySqGrideAsyncTask mSqGrideTask;
    protected QueryGridandSqAsyncTask taskGridandSq;

    /**
     * Loads every graphic whose WGBM equals mGridId, from the file cache when present, and draws
     * each polygon with a red outline and a short label. Outside PickMapActivity each polygon in
     * turn re-centers and clamps the map, so the view ends on the last one.
     */
    public class QueryGridsAsyncTask extends AsyncTask<String, Integer, List<Graphic>> {

        @Override
        protected void onPreExecute() {
            // The shared dialog is created only once; cancelling it cancels whatever task is
            // stored in taskGrid.
            if (mProgressDlg == null) {
                mProgressDlg = ProgressDialog.show(AgsMapActivity.this, "", "正在加载网格数据...");
                mProgressDlg.setCancelable(true);
                mProgressDlg.setCanceledOnTouchOutside(false);
                mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (taskGrid != null && (taskGrid.getStatus() == AsyncTask.Status.RUNNING)) {
                            taskGrid.cancel(true);
                        }
                    }
                });
            }
            // Reshows a dialog left in place by finishGridQueryTask, which dismisses it without
            // clearing the field.
            mProgressDlg.show();
        }

        @Override
        protected List<Graphic> doInBackground(String... params) {
            // Runs off the UI thread. Any exception returns null, which onPostExecute treats as
            // nothing to draw, while an empty list means the query matched nothing.
            List<Graphic> graphics = new ArrayList<Graphic>();
            try {
                Graphic[] graphic = AgsMapGraphicHelper.cacheGridsFromFile(AgsMapActivity.this, mGridId);
                Log.e("Mapa", "AgsMapActivity-->QueryGridAsyncTask：读取网格。。。");
                if (graphic != null && graphic.length != 0) {
                    graphics.addAll(Arrays.asList(graphic));
                    Log.e("Mapa", "AgsMapActivity-->QueryGridAsyncTask：本地缓存有，直接读取本地");
                } else {
                    Log.e("Mapa", "AgsMapActivity-->QueryGridAsyncTask：需要从网上读取");
                    QueryTask query = new QueryTask(gridUrl);

                    Query wgQuery = new Query();
                    wgQuery.setWhere("WGBM='" + escapeQuote(mGridId) + "'");
                    wgQuery.setReturnGeometry(true);
                    wgQuery.setOutFields(new String[] { "*" });
                    Graphic[] subGraphic = query.execute(wgQuery).getGraphics();
                    if (subGraphic != null && subGraphic.length > 0) {
                        graphics.addAll(Arrays.asList(subGraphic));
                        // The result is cached under the grid id, the key read above.
                        AgsMapGraphicHelper.cacheGridsToFile(AgsMapActivity.this, mGridId, subGraphic);

                        // mGridGraphics is rebuilt only on the network path and takes polygons
                        // from index 1 onward; a cache hit leaves the previous list in place.
                        mGridGraphics = new ArrayList<Graphic>();
                        for (int i = 1; i < subGraphic.length; i++) {
                            Graphic gh = subGraphic[i];
                            if (gh.getGeometry() instanceof Polygon) {
                                mGridGraphics.add(gh);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return graphics;
        }

        @Override
        protected void onPostExecute(List<Graphic> graphics) {
            if (isCancelled()) {
                return;
            }
            // The dialog is dismissed and cleared before the null check, so a failed load still
            // hides the spinner.
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            if (graphics == null) {
                return;
            }

            Polygon polygon = null;
            for (int i = 0; i < graphics.size(); i++) {
                Graphic gh = graphics.get(i);
                if (gh.getGeometry() instanceof Polygon) {
                    polygon = (Polygon) gh.getGeometry();
                    mGridPolygon = polygon;
                    mPolygons.add(polygon);

                    FillSymbol polygonSymbol = new SimpleFillSymbol(Color.TRANSPARENT);
                    SimpleLineSymbol outline = new SimpleLineSymbol(Color.RED, 2);
                    polygonSymbol.setOutline(outline);
                    Graphic graphic = new Graphic(gh.getGeometry(), polygonSymbol, gh.getAttributes());
                    mGraphicsLayer.addGraphic(graphic);
                    Log.e("Mapa", "AgsMapActivity-->QueryGridAsyncTask：已经设置到地图了");
                    // Each polygon sets both the extent and the max extent to its own bounding
                    // box, so with several polygons the map ends clamped to the last one.
                    if (!(AgsMapActivity.this instanceof PickMapActivity)) {
                        Envelope envelope = new Envelope();
                        polygon.queryEnvelope(envelope);
                        mMapView.centerAt(envelope.getCenter(), true);
                        mMapView.setExtent(envelope);
                        mMapView.setMaxExtent(envelope);
                    }

                    // The label is the last three characters of WGBM with leading zeros removed.
                    // For example, W00012 gives 012 and then 12. Codes of three characters or
                    // fewer get no label.
                    String wgbm = (String) gh.getAttributeValue("WGBM");
                    Envelope envelope = new Envelope();
                    polygon.queryEnvelope(envelope);
                    if (wgbm != null && wgbm.length() > 3) {
                        String shortbm = wgbm.substring(wgbm.length() - 3, wgbm.length()).replaceAll("^(0+)", "");
                        TextSymbol textSymbol = new TextSymbol(20, shortbm, Color.RED);
                        Graphic labelGraphic = new Graphic(envelope, textSymbol);
                        mGraphicsLayer.addGraphic(labelGraphic);
                    }
                }
            }

        }

    }

    /**
     * Single-grid variant: it keeps only the first graphic whose WGBM equals mGridId and caches
     * just that one. It then either zooms to that graphic or, in PickMapActivity, labels it
     * instead.
     */
    public class QueryGridAsyncTask extends AsyncTask<String, Integer, Graphic> {

        @Override
        protected void onPreExecute() {
            if (mProgressDlg == null) {
                mProgressDlg = ProgressDialog.show(AgsMapActivity.this, "", "正在加载网格数据...");
                mProgressDlg.setCancelable(true);
                mProgressDlg.setCanceledOnTouchOutside(false);
                mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (taskGrid != null && (taskGrid.getStatus() == AsyncTask.Status.RUNNING)) {
                            taskGrid.cancel(true);
                        }
                    }
                });
            }
            mProgressDlg.show();
        }

        @Override
        protected Graphic doInBackground(String... params) {
            Graphic[] subGraphic;
            try {
                // On a cache hit the first cached graphic is returned and becomes the only entry
                // of mGridGraphics.
                Graphic[] graphic = AgsMapGraphicHelper.cacheGridFromFile(AgsMapActivity.this, mGridId);
                Log.e("Mapa", "AgsMapActivity-->QueryGridAsyncTask：读取网格。。。");
                if (graphic != null && graphic.length != 0) {
                    Log.e("Mapa", "AgsMapActivity-->QueryGridAsyncTask：本地缓存有，直接读取本地");

                    mGridGraphics = new ArrayList<Graphic>();
                    mGridGraphics.add(graphic[0]);
                    return graphic[0];
                }

                Log.e("Mapa", "AgsMapActivity-->QueryGridAsyncTask：需要从网上读取");
                QueryTask query = new QueryTask(gridUrl);

                Query wgQuery = new Query();
                wgQuery.setWhere("WGBM='" + escapeQuote(mGridId) + "'");
                wgQuery.setReturnGeometry(true);
                wgQuery.setOutFields(new String[] { "*" });
                subGraphic = query.execute(wgQuery).getGraphics();
                // No match returns null, so onPostExecute draws nothing and nothing is written to
                // the cache.
                if (subGraphic == null || subGraphic.length <= 0) {
                    return null;
                }
                Graphic wgGraphic = subGraphic[0];

                // Only the first match is written to the cache, so a later cache hit sees one
                // graphic even when the service returned more.
                AgsMapGraphicHelper.cacheGridToFile(AgsMapActivity.this, mGridId, wgGraphic);

                // Later matches, from index 1, go into mGridGraphics when they are polygons but
                // are not drawn.
                mGridGraphics = new ArrayList<Graphic>();
                for (int i = 1; i < subGraphic.length; i++) {
                    Graphic gh = subGraphic[i];
                    if (gh.getGeometry() instanceof Polygon) {
                        mGridGraphics.add(gh);
                    }
                }

                return wgGraphic;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Graphic wgGraphic) {
            if (isCancelled()) {
                return;
            }
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            if (wgGraphic == null) {
                return;
            }

            Polygon polygon = null;
            // A geometry that is not a polygon draws nothing, though the dialog has already been
            // dismissed.
            if (wgGraphic.getGeometry() instanceof Polygon) {
                polygon = (Polygon) wgGraphic.getGeometry();
                mGridPolygon = polygon;
                mPolygons.add(polygon);

                FillSymbol polygonSymbol = new SimpleFillSymbol(Color.TRANSPARENT);
                SimpleLineSymbol outline = new SimpleLineSymbol(Color.RED, 2);
                polygonSymbol.setOutline(outline);
                Graphic graphic = new Graphic(wgGraphic.getGeometry(), polygonSymbol, wgGraphic.getAttributes());
                mGraphicsLayer.addGraphic(graphic);
                Log.e("Mapa", "AgsMapActivity-->QueryGridAsyncTask：已经设置到地图了");

                // Outside PickMapActivity the map is centered on the grid's bounding box and
                // clamped to it. In PickMapActivity the view is left alone and the
                // trailing-three-character WGBM label is added instead.
                if (!(AgsMapActivity.this instanceof PickMapActivity)) {
                    Envelope envelope = new Envelope();
                    polygon.queryEnvelope(envelope);
                    mMapView.centerAt(envelope.getCenter(), true);
                    mMapView.setExtent(envelope);
                    mMapView.setMaxExtent(envelope);

                } else {
                    Envelope envelope = new Envelope();
                    polygon.queryEnvelope(envelope);
                    String wgbm = (String) wgGraphic.getAttributeValue("WGBM");
                    if (wgbm != null && wgbm.length() > 3) {
                        String shortbm = wgbm.substring(wgbm.length() - 3, wgbm.length()).replaceAll("^(0+)", "");
                        TextSymbol textSymbol = new TextSymbol(20, shortbm, Color.RED);
                        Graphic labelGraphic = new Graphic(envelope, textSymbol);
                        mGraphicsLayer.addGraphic(labelGraphic);
                    }
                }

            }

        }

    }

    /**
     * 查询社区区块及其下全部网格
     */
    public class QueryGridandSqAsyncTask extends AsyncTask<String, Integer, ArrayList<Graphic>> {

        /**
         * Same shared-dialog setup as the grid tasks, except that cancelling the dialog cancels
         * taskGridandSq.
         */
        @Override
        protected void onPreExecute() {
            if (mProgressDlg == null) {
                mProgressDlg = ProgressDialog.show(AgsMapActivity.this, "", "正在加载网格数据...");
                mProgressDlg.setCancelable(true);
                mProgressDlg.setCanceledOnTouchOutside(false);
                mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (taskGridandSq != null && (taskGridandSq.getStatus() == AsyncTask.Status.RUNNING)) {
                            taskGridandSq.cancel(true);
                        }
                    }
                });
            }
            mProgressDlg.show();
        }

        /**
         * Builds a list whose index 0 is the community boundary, read from cacheSqFromFile or from
         * sqUrl, followed by every grid whose SQBM equals mGridId, read from the grids cache or
         * from gridUrl. Exceptions are only logged, so a failure returns whatever was collected up
         * to that point.
         */
        @Override
        protected ArrayList<Graphic> doInBackground(String... params) {
            ArrayList<Graphic> graphics = new ArrayList<Graphic>();
            try {
                Graphic[] graphic = AgsMapGraphicHelper.cacheSqFromFile(AgsMapActivity.this, mGridId);
                if (graphic != null && graphic.length != 0) {
                    graphics.add(graphic[0]);
                } else {
                    QueryTask query = new QueryTask(sqUrl);

                    Query wgQuery = new Query();
                    // The community is matched on SQBM against sqUrl, and mGridId is used as the
                    // community code.
                    wgQuery.setWhere("SQBM='" + escapeQuote(mGridId) + "'");
                    wgQuery.setReturnGeometry(true);
                    wgQuery.setOutFields(new String[] { "*" });
                    Graphic[] subGraphic = query.execute(wgQuery).getGraphics();
                    if (subGraphic != null && subGraphic.length > 0) {
                        Graphic wgGraphic = subGraphic[0];
                        AgsMapGraphicHelper.cacheSqToFile(AgsMapActivity.this, mGridId, wgGraphic);
                        graphics.add(wgGraphic);
                    }
                }

                // The grid list is cached under mGridId itself, the same key QueryGridsAsyncTask
                // uses for its WGBM results.
                Graphic[] cachedGrids = AgsMapGraphicHelper.cacheGridsFromFile(AgsMapActivity.this, mGridId);
                if (cachedGrids != null && cachedGrids.length != 0) {
                    graphics.addAll(Arrays.asList(cachedGrids));
                } else {
                    QueryTask query = new QueryTask(gridUrl);

                    Query wgQuery = new Query();
                    wgQuery.setWhere("SQBM='" + escapeQuote(mGridId) + "'");
                    wgQuery.setReturnGeometry(true);
                    wgQuery.setOutFields(new String[] { "*" });
                    Graphic[] subGraphic = query.execute(wgQuery).getGraphics();
                    if (subGraphic != null && subGraphic.length > 0) {
                        AgsMapGraphicHelper.cacheGridsToFile(AgsMapActivity.this, mGridId, subGraphic);
                        graphics.addAll(Arrays.asList(subGraphic));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return graphics;
        }

        @Override
        protected void onPostExecute(ArrayList<Graphic> graphics) {
            if (isCancelled()) {
                return;
            }
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            // An empty list means neither query produced anything.
            if (graphics == null || graphics.size() < 1) {
                return;
            }
            // Index 0 is treated as the community, so the loop starts at 1. Each grid gets a red
            // outline of width 2 and a WGBM label, and is collected into mGridGraphics.
            mGridGraphics = new ArrayList<Graphic>();
            for (int i = 1; i < graphics.size(); i++) {
                Graphic graphic = graphics.get(i);
                if (graphic.getGeometry() instanceof Polygon) {
                    Polygon polygon = (Polygon) graphic.getGeometry();
                    mGridPolygon = polygon;
                    mGridGraphics.add(graphic);
                    FillSymbol polygonSymbol = new SimpleFillSymbol(Color.TRANSPARENT);
                    SimpleLineSymbol outline = new SimpleLineSymbol(Color.RED, 2);
                    polygonSymbol.setOutline(outline);
                    Graphic gh = new Graphic(graphic.getGeometry(), polygonSymbol, graphic.getAttributes());
                    mGraphicsLayer.addGraphic(gh);

                    Envelope envelope = new Envelope();
                    polygon.queryEnvelope(envelope);

                    String wgbm = (String) graphic.getAttributeValue("WGBM");
                    if (wgbm != null && wgbm.length() > 3) {
                        String shortbm = wgbm.substring(wgbm.length() - 3, wgbm.length()).replaceAll("^(0+)", "");
                        TextSymbol textSymbol = new TextSymbol(20, shortbm, Color.RED);
                        Graphic labelGraphic = new Graphic(envelope, textSymbol);
                        mGraphicsLayer.addGraphic(labelGraphic);
                    }
                }
            }
            // The community outline is drawn after the grids, with a thinner 0.8-width line in its
            // own color. It is the shape the map zooms to and clamps to outside PickMapActivity,
            // and it ends up as mGridPolygon.
            if (graphics.get(0).getGeometry() instanceof Polygon) {
                Polygon polygon = (Polygon) graphics.get(0).getGeometry();
                mGridPolygon = polygon;

                FillSymbol polygonSymbol = new SimpleFillSymbol(Color.TRANSPARENT);
                SimpleLineSymbol outline = new SimpleLineSymbol(0xff9900ff, 0.8f);
                polygonSymbol.setOutline(outline);
                Graphic gh = new Graphic(graphics.get(0).getGeometry(), polygonSymbol, graphics.get(0).getAttributes());
                mGraphicsLayer.addGraphic(gh);

                if (!(AgsMapActivity.this instanceof PickMapActivity)) {
                    Envelope envelope = new Envelope();
                    polygon.queryEnvelope(envelope);
                    mMapView.centerAt(envelope.getCenter(), true);
                    mMapView.setExtent(envelope);
                    mMapView.setMaxExtent(envelope);
                }
            }
        }

    }

    /**
     * Works like QueryGridandSqAsyncTask, but the community part may hold several graphics and is
     * cached as a list under mGridId + "1", which keeps it apart from the grid list cached under
     * mGridId. Everything after index 0 is drawn, and the map view is never moved.
     */
    public class QuerySqGrideAsyncTask extends AsyncTask<String, Integer, ArrayList<Graphic>> {

        @Override
        protected void onPreExecute() {
            if (mProgressDlg == null) {
                mProgressDlg = ProgressDialog.show(AgsMapActivity.this, "", "正在加载网格数据...");
                mProgressDlg.setCancelable(true);
                mProgressDlg.setCanceledOnTouchOutside(false);
                mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mSqGrideTask != null && (mSqGrideTask.getStatus() == AsyncTask.Status.RUNNING)) {
                            mSqGrideTask.cancel(true);
                        }
                    }
                });
            }
            mProgressDlg.show();
        }

        @Override
        protected ArrayList<Graphic> doInBackground(String... params) {
            ArrayList<Graphic> graphics = new ArrayList<Graphic>();
            try {
                // Example: with mGridId 320105 the community list is read from key 3201051 and the
                // grids from key 320105.
                Graphic[] graphic = AgsMapGraphicHelper.cacheGridsFromFile(AgsMapActivity.this, mGridId + "1");
                if (graphic != null && graphic.length != 0) {
                    graphics.addAll(Arrays.asList(graphic));
                } else {
                    QueryTask query = new QueryTask(sqUrl);

                    Query wgQuery = new Query();
                    wgQuery.setWhere("SQBM='" + escapeQuote(mGridId) + "'");
                    wgQuery.setReturnGeometry(true);
                    wgQuery.setOutFields(new String[] { "*" });
                    Graphic[] subGraphic = query.execute(wgQuery).getGraphics();
                    if (subGraphic != null && subGraphic.length > 0) {
                        AgsMapGraphicHelper.cacheGridsToFile(AgsMapActivity.this, mGridId + "1", subGraphic);
                        graphics.addAll(Arrays.asList(subGraphic));
                    }
                }

                Graphic[] cachedGrids = AgsMapGraphicHelper.cacheGridsFromFile(AgsMapActivity.this, mGridId);
                if (cachedGrids != null && cachedGrids.length != 0) {
                    graphics.addAll(Arrays.asList(cachedGrids));
                } else {
                    QueryTask query = new QueryTask(gridUrl);

                    Query wgQuery = new Query();
                    wgQuery.setWhere("SQBM='" + escapeQuote(mGridId) + "'");
                    wgQuery.setReturnGeometry(true);
                    wgQuery.setOutFields(new String[] { "*" });
                    Graphic[] subGraphic = query.execute(wgQuery).getGraphics();
                    if (subGraphic != null && subGraphic.length > 0) {
                        AgsMapGraphicHelper.cacheGridsToFile(AgsMapActivity.this, mGridId, subGraphic);
                        graphics.addAll(Arrays.asList(subGraphic));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return graphics;
        }

        @Override
        protected void onPostExecute(ArrayList<Graphic> graphics) {
            if (isCancelled()) {
                return;
            }
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            if (graphics == null || graphics.size() < 1) {
                return;
            }
            // The previous polygons are cleared first so rerunning the task does not accumulate
            // stale outlines in mPolygons. Graphics already on the layer are not removed.
            mPolygons.clear();
            mGridGraphics = new ArrayList<Graphic>();
            // Entries from index 1 on are drawn with red outlines and labels, and they fill
            // mPolygons and mGridGraphics. If the community query returned several graphics, the
            // extras come before the grids and are drawn the same way.
            for (int i = 1; i < graphics.size(); i++) {
                Graphic graphic = graphics.get(i);
                if (graphic.getGeometry() instanceof Polygon) {
                    Polygon polygon = (Polygon) graphic.getGeometry();
                    mGridPolygon = polygon;
                    mPolygons.add(polygon);
                    mGridGraphics.add(graphic);
                    FillSymbol polygonSymbol = new SimpleFillSymbol(Color.TRANSPARENT);
                    SimpleLineSymbol outline = new SimpleLineSymbol(Color.RED, 2);
                    polygonSymbol.setOutline(outline);
                    Graphic gh = new Graphic(graphic.getGeometry(), polygonSymbol, graphic.getAttributes());
                    mGraphicsLayer.addGraphic(gh);

                    Envelope envelope = new Envelope();
                    polygon.queryEnvelope(envelope);

                    String wgbm = (String) graphic.getAttributeValue("WGBM");
                    if (wgbm != null && wgbm.length() > 3) {
                        String shortbm = wgbm.substring(wgbm.length() - 3, wgbm.length()).replaceAll("^(0+)", "");
                        TextSymbol textSymbol = new TextSymbol(20, shortbm, Color.RED);
                        Graphic labelGraphic = new Graphic(envelope, textSymbol);
                        mGraphicsLayer.addGraphic(labelGraphic);
                    }
                }
            }
            // Index 0 is not drawn; it only becomes mGridPolygon, replacing the last grid set in
            // the loop.
            if (graphics.get(0).getGeometry() instanceof Polygon) {
                Polygon polygon = (Polygon) graphics.get(0).getGeometry();
                mGridPolygon = polygon;
            }
        }

    }

    /**
     * Resumes map rendering; onPause pauses it only when a center was available, but unpause is
     * called regardless.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.unpause();
    }

    /**
     * isInited guards the map view call for the early-finish path in onCreate; finishGridQueryTask
     * then stops taskGrid and dismisses any dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isInited) {
            mMapView.destroyDrawingCache();
        }
        finishGridQueryTask(null);
        Log.e("Mapa", "AgsMapActivity-->开始销毁了~~");
    }
}
