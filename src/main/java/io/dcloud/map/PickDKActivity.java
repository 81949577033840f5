/*
 * Lets the user pick one land parcel code on the map and returns it to the caller as the "dkbm"
 * extra. onCreate stacks three graphics layers over the base map. It then either highlights a
 * parcel whose code was passed in (LoadPolygonTask) or enables tap picking. Meanwhile
 * LoadAllDkInfoTask fetches the codes already collected from a service and paints those parcels
 * green. A tap inside the grid polygons runs a point query on a worker thread, which stores the
 * hit parcel's code in the shared dkbm field; the OK button checks that field and returns it, and
 * codes found in registedDK are refused and cleared.
 */
package io.dcloud.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;
import com.geo.location.SgtApplication;

import io.dcloud.http.KeyValueCollection;
import io.dcloud.http.OkHttpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickDKActivity extends AgsMapActivity {
	/**
	 * Code of the chosen parcel, where empty means nothing valid is chosen and the OK handler
	 * refuses to finish. It is set from the intent and by each tap query, and cleared when a tap
	 * lands on a parcel already collected.
	 */
	private String dkbm = "";
	/**
	 * Red highlight of the current parcel selection; emptied on every accepted tap before the new
	 * query runs.
	 */
	private GraphicsLayer mPolygonLayer;
	/**
	 * Holds the single blue cross marking the last accepted tap.
	 */
	private GraphicsLayer mPickLayer;
	private Point mCurrentPt;
	private GraphicsLayer mPolygonRegistedLayer;//已采集的

	/**
	 * Written by LoadAllDkInfoTask on a background thread and read on the UI thread by the tap
	 * callback, hence the synchronized wrapper; a tap made before the download finishes checks
	 * against fewer codes.
	 */
	private List<String> registedDK = Collections.synchronizedList(new ArrayList<String>());//已采集的地块

	/**
	 * Preference key under which the collection service base URL is stored in the "GeoSget"
	 * preferences.
	 */
	private final String KEY_SERVICE = "sgetservvice";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing below runs unless the inherited isInited flag is set.
		if (!isInited) {
			return;
		}

		// The parcel service layer is shown only when a land URL is configured; landUrl + "/0" is
		// also the target of every parcel query below.
		if (!TextUtils.isEmpty(landUrl)) {
			mDKLayer = new ArcGISDynamicMapServiceLayer(landUrl,
					new int[] { 0 });
			mMapView.addLayer(mDKLayer);
		}

		// Layers draw in the order added, so collected parcels (green) sit under the selection
		// highlight (red) and the tap marker.
		mPolygonRegistedLayer = new GraphicsLayer() ;
		mMapView.addLayer(mPolygonRegistedLayer);

		mPolygonLayer = new GraphicsLayer();
		mMapView.addLayer(mPolygonLayer);

		mPickLayer = new GraphicsLayer();
		mMapView.addLayer(mPickLayer);

		Intent intent = getIntent();
		dkbm = intent.getStringExtra("dkbm");
		// With a code supplied, its parcel is loaded and the OK button is not made visible here,
		// so taps are ignored. Without one, the OK button is shown, which also switches on tap
		// picking below.
		if (!TextUtils.isEmpty(dkbm)) {
			new LoadPolygonTask().execute();
		}else{
			mBtnOk.setVisibility(View.VISIBLE);
		}

		mGridId = intent.getStringExtra("gridId");
		// An empty grid code returns before the tap and OK listeners are installed, so the screen
		// then only displays.
		if (TextUtils.isEmpty(mGridId)) {
			Toast.makeText(this, "没有网格编码", Toast.LENGTH_SHORT).show();
			return;
		}else{
			//加载已采集的地块信息
			new LoadAllDkInfoTask().execute() ;
		}
		if (TextUtils.isEmpty(sqUrl) || TextUtils.isEmpty(gridUrl)) {
			Toast.makeText(this, "未设置网格服务地址", Toast.LENGTH_SHORT).show();
		} else {
			// Trimmed grid codes longer than 12 characters use QueryGridAsyncTask, shorter ones
			// QuerySqGrideAsyncTask; for example, a 14-character code takes the first path.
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
				// Visibility of the OK button serves as the picking-mode switch set in onCreate.
				if (mBtnOk.getVisibility() == View.VISIBLE) {
					Point pt = mMapView.toMapPoint(x, y);

					boolean isContain = false;
					// A tap counts only if it falls inside one of the polygons in mPolygons; while
					// that list is empty every tap is rejected with the toast below.
					for (int i = 0; i < mPolygons.size(); i++) {
						if(GeometryEngine.contains(mPolygons.get(i), pt, mMapView.getSpatialReference())){
							isContain = true;
							break;
						}
					}

					if(isContain){
						// Previous marker and highlight are cleared before the new query so at
						// most one selection is shown.
						mPickLayer.removeAll();
						mPolygonLayer.removeAll();
						SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(Color.BLUE, 25, SimpleMarkerSymbol.STYLE.CROSS);
						final Graphic graphic = new Graphic(pt, symbol);
						mPickLayer.addGraphic(graphic);
						mCurrentPt = pt ;
						// Clearing dkbm first means OK is refused until the query for this tap
						// returns a parcel.
						dkbm = "";

						//查询点所在的地块图形 ,并高亮显示
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Query query = new Query();
									query.setGeometry(mCurrentPt);
									query.setReturnGeometry(true);
									query.setOutFields( new String[] { "DKBM"});
									QueryTask queryTask = new QueryTask(landUrl + "/0");
									// Each tap's query keeps its own result.
									FeatureSet fs = queryTask.execute(query);
									// When the point touches several parcels, only the first
									// returned feature is used.
									if(fs.getGraphics().length > 0){
										Graphic g = fs.getGraphics()[0] ;
										dkbm = (String)g.getAttributes().get("DKBM") ;
										FillSymbol fillSymbol = new SimpleFillSymbol(Color.RED);
										fillSymbol.setOutline(new SimpleLineSymbol(0xFF9900FF, 0.8f));
										Graphic sg = new Graphic(g.getGeometry(), fillSymbol, g.getAttributes());
										mPolygonLayer.addGraphic(sg);
									}else{
										dkbm = "";
									}

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (TextUtils.isEmpty(dkbm)) {
												Toast.makeText(PickDKActivity.this, "当前位置无地块信息", Toast.LENGTH_LONG).show();
											}else{
												// A parcel already in registedDK cannot be chosen
												// again: the code and both selection graphics are
												// cleared.
												if(registedDK.contains(dkbm)){
													Toast.makeText(PickDKActivity.this, "当前地块已采集", Toast.LENGTH_LONG).show();
													dkbm = "" ;
													mPickLayer.removeAll();
													mPolygonLayer.removeAll();
												}else{
													Toast.makeText(PickDKActivity.this, "已获取到地块信息", Toast.LENGTH_LONG).show();
												}

											}
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}).start();
					}else{
						Toast.makeText(PickDKActivity.this,"所选位置不在当前网格内,请重新选择", Toast.LENGTH_SHORT).show();
						return ;
					}
				}
			}
		});

		mBtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both checks are needed because a marker can exist while dkbm is empty, after the
				// query found nothing, failed, or hit a collected parcel.
				if (mCurrentPt == null) {
					Toast.makeText(PickDKActivity.this, "请在地图上选择一个点", Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(dkbm)){
					Toast.makeText(PickDKActivity.this, "请在地图上选择一个地块信息点", Toast.LENGTH_SHORT).show();
					return;
				}

				// The parcel code is the only result sent back to the caller.
				Intent i = new Intent();
				i.putExtra("dkbm", dkbm);
				setResult(RESULT_OK, i);
				finish();

			}
		});
	}

	@Override
	protected void onFinishLoadMap() {
		// mCurrentPt is assigned only by the tap handler, so this zoom applies only if a point was
		// picked before the map finished loading.
		if (mCurrentPt != null) {
			mMapView.zoomToScale(mCurrentPt, 8.0);
		}
	}

	/**
	 * Queries the parcel whose DKBM equals the code passed in, paints every match red, and returns
	 * the geometry of the last match for the zoom in onPostExecute.
	 */
	private class LoadPolygonTask extends AsyncTask<String, Integer, Geometry> {
		@Override
		protected Geometry doInBackground(String... params) {
			Query query = new Query();
			// Single quotes are doubled so the code stays one string literal; for example, a code
			// A'1 becomes DKBM='A''1'.
			query.setWhere("DKBM='"+dkbm.replace("'", "''")+"'");
			query.setReturnGeometry(true);
			query.setOutFields( new String[] { "DKBM"});
			QueryTask queryTask = new QueryTask(landUrl + "/0");

			Geometry geometry = null;
			try {
				FeatureSet fs = queryTask.execute(query);
				Graphic[] gs = fs.getGraphics();
				for (int i = 0; i < gs.length; i++) {
					Graphic g = gs[i];
					FillSymbol fillSymbol = new SimpleFillSymbol(Color.RED);
					fillSymbol.setOutline(new SimpleLineSymbol(0xFF9900FF, 0.8f));
					geometry = g.getGeometry();
					Graphic sg = new Graphic(g.getGeometry(), fillSymbol, g.getAttributes());
					mPolygonLayer.addGraphic(sg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stays null when nothing matched or the query threw; onPostExecute then skips the
			// zoom.
			return geometry;
		}

		@Override
		protected void onPostExecute(final Geometry geometry) {
			super.onPostExecute(geometry);
			if (geometry == null) {
				return;
			}
			//加载完成后延时缩放
			Handler handler = new Handler() ;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Envelope env = new Envelope();
					geometry.queryEnvelope(env);
					mMapView.centerAt(env.getCenter(), true);
					mMapView.setScale(5000);
					Log.e("LoadAllDkInfoTask", "zoom");
				}
			}, 2000);
		}
	}

	/**
	 * 加载全部已采集的地块信息
	 */
	private class LoadAllDkInfoTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// The request sends an empty key-value collection, and the response is parsed as JSON
			// holding a "data" array of parcel codes.
			KeyValueCollection kvc = new KeyValueCollection();
			try {
				SharedPreferences preferences = SgtApplication.mContext.getSharedPreferences("GeoSget", Context.MODE_PRIVATE);
				// The service base URL comes from preferences, and "/getdkinfo" is appended to it.
				String serviceUrl = preferences.getString(KEY_SERVICE,"");
				Log.e("LoadAllDkInfoTask", "doInBackground: "+serviceUrl );
				String  responseStr = OkHttpUtil.getInstance().getDataByJson(serviceUrl+"/getdkinfo",kvc);
				JSONObject json = new JSONObject(responseStr);
				JSONArray jsonData = json.getJSONArray("data");

				StringBuffer sb =  new StringBuffer();
				// Builds a quoted, comma-separated list for the IN clause while recording the raw
				// codes. For example, data ["a","b'c"] gives 'a','b''c' and adds a and b'c to
				// registedDK.
				for (int i = 0;i<jsonData.length();i++){
					String value = String.valueOf(jsonData.get(i)).replace("'", "''");
					if(i<jsonData.length() - 1){
						sb.append("'"+value+"',");
					}else{
						sb.append("'"+value+"'");
					}
					// The cast expects every array element to be a string; any other element
					// throws here, and the catch below ends the task with later codes unrecorded.
					registedDK.add((String) jsonData.get(i)) ;
				}

				Query query = new Query();
				query.setWhere("DKBM in ("+sb.toString()+")");
				query.setReturnGeometry(true);
				query.setOutFields( new String[] { "DKBM"});
				QueryTask queryTask = new QueryTask(landUrl + "/0");


				// Every collected parcel returned is painted green on mPolygonRegistedLayer.
				FeatureSet fs = queryTask.execute(query);
				Graphic[] gs = fs.getGraphics();
				for (int i = 0; i < gs.length; i++) {
					Graphic g = gs[i];
					FillSymbol fillSymbol = new SimpleFillSymbol(Color.GREEN);
					fillSymbol.setOutline(new SimpleLineSymbol(0xFF9900FF, 0.8f));
					Graphic sg = new Graphic(g.getGeometry(), fillSymbol, g.getAttributes());
					mPolygonRegistedLayer.addGraphic(sg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// No result is used; the task works only through its effects on registedDK and the
			// layer.
			return null;
		}

	}

}
