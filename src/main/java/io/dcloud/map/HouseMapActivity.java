/*
 * Lets the user pick a house on a grid map and returns it to the caller as an activity result.
 * onCreate fetches person markers from a web service on background threads and draws them on the
 * UI thread. It also loads already-linked house IDs from the "houseIds" extra into a concurrent
 * map, and starts tasks that load the grid and the house polygons, colouring each polygon from
 * that map. A single tap first looks for a marker, then for a polygon, and finishes with the house
 * ID, address, coordinates and a type code. In connect mode, occupied or already-linked houses are
 * refused.
 */
package io.dcloud.map;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;

import io.dcloud.AccountSetting;
import io.dcloud.HBuilder.Hello.R;
import io.dcloud.http.KeyValueCollection;
import io.dcloud.http.OkHttpUtil;
import io.dcloud.utils.RunnableUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseMapActivity extends AgsMapActivity {

	/** 业务类型：数据采集 */
	protected final static String OP_TYPE_COLLECT = "1";

	/** 业务类型：关联 */
	protected final static String OP_TYPE_CONNECT = "2";

	/** 房屋外键标识 - 房屋单编号 */
	protected final static String FIELD_HOUSEID = "FWDBM";

	/** 房屋外键标识 - 房屋名称 */
	protected final static String FIELD_HOUSEADDRESS = "JZMC";

	/** 网格 */
	protected final static String FIELD_WGBM = "WGBM";

	/**
	 * Maps a linked house ID to its address. It is written by the executor thread in onCreate and
	 * read on the UI thread when colouring polygons and handling taps, hence the concurrent map.
	 * An ID stored with an empty address is drawn red.
	 */
	protected Map<String, String> mHouseIds = new ConcurrentHashMap<String, String>();
	protected QueryHouseAsyncTask taskHouse;

	protected GraphicsLayer mHouseLayer;
	/**
	 * 灰色面符号
	 */
	protected FillSymbol mGraySymbol;
	/**
	 * 绿色面符号
	 */
	protected FillSymbol mGreenSymbol;
	/**
	 * 红色面符号
	 */
	protected FillSymbol mRedSymbol;
	
	/**
	 * 点的大小
	 */
	public static final float POINT_SIZE = 6;

	/**
	 * 点 - 有人
	 */
	public static final int HAS_PERSON_FLAG = 0x001;

	/**
	 * 点 - 无人
	 */
	public static final int HAS_NO_PERSON_FLAG = 0x002;

	/**
	 * Holds the person markers built from the web service; taps are matched against this layer
	 * before the house polygons.
	 */
	protected GraphicsLayer mPersonLayer;

	protected MarkerSymbol hasPersonSymbol;
	protected MarkerSymbol hasNoPersonSymbol;

	Intent data;

	/**
	 * Holds the business type from the "type" extra; only OP_TYPE_CONNECT is ever compared against
	 * it, and it changes how taps are accepted and the returned type.
	 */
	private String mOpType;

	Executor exe;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base initialisation did not succeed, nothing below is set up.
		if (!isInited) {
			return;
		}

		data = getIntent();
		mGridId = data.getStringExtra("gridId");
		mOpType = data.getStringExtra("type");
		
		// Returning here skips the layers, symbols, tap listener and queries, so this class draws
		// no houses and handles no taps.
		if (TextUtils.isEmpty(mGridId)) {
			showToast("没有网格编码");
			return;
		}
		
		KeyValueCollection collection = new KeyValueCollection();
		collection.add("ORGCODE", mGridId);
		// Works in three hops: the request and parse run in the background, a second background
		// post turns the array into marker graphics, and only the drawing is posted to the UI
		// thread. A non-zero or missing "code" leaves personPointInfos as it was, so nothing new
		// is drawn.
		RunnableUtils.postBG(()->{
				try {
					final String result = OkHttpUtil.getInstance().getDataByJson(getSgetService() + "getddfw", collection);
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code", -1);
					if (code == 0) {
						personPointInfos = jsonObject.optJSONArray("data");
					} else {
						Log.d("HouseMapActivity", "请求失败！！");
					}
					if(personPointInfos != null){
						RunnableUtils.postBG(()->{
							
							List<Graphic> pointGraphic = null;
							// A JSONException from any single entry discards the whole list, so
							// one malformed record means no markers are drawn.
							try {
								pointGraphic = transToPointGraphic(personPointInfos);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(pointGraphic != null){
								List<Graphic> graphicList = pointGraphic;
								RunnableUtils.postUI(()->{
									drawPersonInfoOnMap(graphicList);
								});
							}
						});
					}
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				}
			
		
	});

		// 已存在的关联关系，利用。
		final String houseIds = data.getStringExtra("houseIds");
		// Each entry needs a non-empty "fWID"; its "fWADDR" (empty when absent) becomes the value.
		// Parsing stops at the first malformed entry, keeping the IDs read before it.
		if (!TextUtils.isEmpty(houseIds)) {
			exe = Executors.newCachedThreadPool();
			exe.execute(new Runnable() {
				@Override
				public void run() {
					try {
						JSONArray jArr = new JSONArray(houseIds);
						JSONObject jObj;
						for (int i = 0, len = jArr.length(); i < len; i++) {
							jObj = jArr.getJSONObject(i);
							final String houseId = jObj.optString("fWID");
							final String houseAddress = jObj.optString("fWADDR");
							if (!TextUtils.isEmpty(houseId)) {
								mHouseIds.put(houseId, houseAddress);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		// 初始化图形图层
		mHouseLayer = new GraphicsLayer();
		mMapView.addLayer(mHouseLayer);

		mMapView.setOnSingleTapListener(new HouseClickListener());

		// 灰色面符号
		mGraySymbol = new SimpleFillSymbol(Color.GRAY);
		// All three fill symbols share alpha 90 and a dark-grey outline of width 1. Only the fill
		// colour differs, and it encodes the link state.
		mGraySymbol.setAlpha(90);
		mGraySymbol.setOutline(new SimpleLineSymbol(Color.DKGRAY, 1f));
		// 绿色面符号
		mGreenSymbol = new SimpleFillSymbol(Color.GREEN);
		mGreenSymbol.setAlpha(90);
		mGreenSymbol.setOutline(new SimpleLineSymbol(Color.DKGRAY, 1f));
		
		//红色符号
		mRedSymbol = new SimpleFillSymbol(Color.RED);
		mRedSymbol.setAlpha(90);
		mRedSymbol.setOutline(new SimpleLineSymbol(Color.DKGRAY, 1f));
		
		mPersonLayer = new GraphicsLayer();
		mMapView.addLayer(mPersonLayer);

		// Green marks entries whose bS equals HAS_PERSON_FLAG; orange marks those equal to
		// HAS_NO_PERSON_FLAG.
		hasPersonSymbol = new PictureMarkerSymbol(getResources()
				.getDrawable(R.drawable.marker_green));

		hasNoPersonSymbol = new PictureMarkerSymbol(getResources()
				.getDrawable(R.drawable.marker_orange));
		
		// If the grid layer url is set ,then try to query the grid and house
		// information , if not set ,just quit...
		if (!TextUtils.isEmpty(gridUrl)) {
			// 查询网格图层
			taskGrid = new QueryGridAsyncTask();
			taskGrid.execute("");
			
			// House polygons load independently of the grid task and are coloured from mHouseIds
			// when the task finishes.
			taskHouse = new QueryHouseAsyncTask();
			taskHouse.execute("");
		} else {
			showToast("未设置网格服务地址");
		}
	}

	/**
	 * Set on the background thread when the service answers with code 0, then read by the nested
	 * background post.
	 */
	private JSONArray personPointInfos;

	private String getSgetService() {
		AccountSetting setting = new AccountSetting();
		// Falls back to a fixed service base when the account setting is empty; the operation name
		// "getddfw" is appended to whichever is used.
		return TextUtils.isEmpty(setting.mSgetService) ? "http://203.0.113.10:9006/SgtService.asmx/" : setting.mSgetService;
	}

	private void drawPersonInfoOnMap(List<Graphic> graphicList) {
		
		// Clearing first makes a redraw replace the markers instead of stacking duplicates.
		this.mPersonLayer.removeAll();
		this.mPersonLayer.addGraphics(graphicList.toArray( new Graphic[0]));
	}

	/**
	 * Returns null only for a null array. Entries whose bS is neither flag are skipped, so the
	 * list can be shorter than the array. A missing x, y, oRGCODE, fWID or bS throws
	 * JSONException.
	 */
	private List<Graphic> transToPointGraphic(JSONArray personPointInfos) throws JSONException {
		if (personPointInfos == null)
			return null;

		List<Graphic> list = new ArrayList<Graphic>(personPointInfos.length());
		MarkerSymbol markerSymbol;
		Map<String , Object> attr;
		for (int i = 0; i < personPointInfos.length(); i++) {
			JSONObject jObj = personPointInfos.getJSONObject(i);
			double x = jObj.getDouble("x");
			double y = jObj.getDouble("y");
			String orgCode = jObj.getString("oRGCODE");
			String fwid = jObj.getString("fWID");
			int bs = jObj.getInt("bS");
			if(bs == HAS_PERSON_FLAG)
				markerSymbol = hasPersonSymbol;
			else if(bs == HAS_NO_PERSON_FLAG)
				markerSymbol = hasNoPersonSymbol;
			else
				continue;
			
			attr = new HashMap<>();
			attr.put(FIELD_HOUSEID, fwid);
			attr.put("bs", bs);
			attr.put("orgCode", orgCode);
			// The point takes the record's y as its first coordinate and x as its second, and the
			// tap handler reads them back with getX/getY. For example, {"x":30.5,"y":114.3} gives
			// getX() 114.3 and getY() 30.5.
			Graphic graphic = new Graphic(new Point(y, x), markerSymbol, attr);
			list.add(graphic);
		}
		return list;
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 点击地图的监听
	 */
	private class HouseClickListener implements OnSingleTapListener {
		/**
		 * Resolves a tap to one house and returns it. Markers take priority over polygons, and
		 * only the first hit within tolerance 20 is used. The type is 1 for an occupied marker or
		 * a linked polygon, otherwise 0; connect mode replaces it with 2.
		 */
		@Override
		public void onSingleTap(float x, float y) {

			mMapView.toMapPoint(x, y);

			int houseType = 0;

			// 搜索房屋图层选中的区域
			int[] houseIds = mPersonLayer.getGraphicIDs(x, y, 20, 1);
			
			String houseId = "";
			String houseAddress = "";
			double houseX = 0;
			double houseY = 0;
			
			// 点击中了标记点
			if (houseIds != null && houseIds.length > 0) {
				// 获取当前点
				Graphic g = mPersonLayer.getGraphic(houseIds[0]);
				
				// The cast relies on "bs" being an Integer, which transToPointGraphic puts on
				// every marker it creates.
				int bs = (Integer) g.getAttributeValue("bs");
				
				if(bs == HAS_PERSON_FLAG)
				houseType = 1;
				
				// Markers carry no address attribute, so houseAddress stays empty in this branch.
				houseId = getGraphicHouseId(g);
				Point p = (Point) g.getGeometry();
				houseX = p.getX();
				houseY = p.getY();
				
				// 关联作为业务的时候，如果有人，就不给跳转
				if (OP_TYPE_CONNECT.equals(mOpType)) {
					if(houseType == 1){
						showToast("当前房屋下已存在楼栋，请选择其他房屋");
						return;
					}
				}

			} else {
				// 如果没有选中标记点，那么判断是否中了面单位，如果集合不为空，则直接跳转
				houseIds = mHouseLayer.getGraphicIDs(x, y, 20, 1);
				if (houseIds == null || houseIds.length == 0) {
					return;
				}

				// 获取当前选中的【面】
				Graphic g = mHouseLayer.getGraphic(houseIds[0]);
				houseId = getGraphicHouseId(g);

				// 获取当前面的中心点
				Point p = GeometryEngine.getLabelPointForPolygon(
						(Polygon) g.getGeometry(), mMapView.getSpatialReference());

				houseX = p.getX();
				houseY = p.getY();

				try {
					// 判断已经关联的房屋图层中是否包含当前点
					if (mHouseIds.containsKey(houseId)) {
						houseType = 1;
						houseAddress = mHouseIds.get(houseId);
					} else {
						houseType = 0;
						houseAddress = getGraphicHouseAddress(g);
					}
				} catch (Exception e) {
					// Any failure falls back to an unlinked house with no address.
					houseAddress = "";
					houseType = 0;
					e.printStackTrace();
				}

				// 如果是关联的话，如果已经关联了，就不让跳了。
				if (OP_TYPE_CONNECT.equals(mOpType)) {
					if(houseType == 1){
						showToast("此房屋已关联，请选择其他房屋");
						return;
					}
				}
			}

			// 关联业务时返回的类型固定为 2
			int resultType = OP_TYPE_CONNECT.equals(mOpType) ? 2 : houseType;

			// 跳到使用者，并携带相关的参数。
			Intent in = new Intent();
			in.putExtra("houseId", houseId);
			in.putExtra("houseAddress", houseAddress);
			// Coordinates go out as strings rather than doubles, so receivers must parse them.
			in.putExtra("x", "" + houseX);
			in.putExtra("y", "" + houseY);
			in.putExtra("type", resultType);
			setResult(RESULT_OK, in);
			finish();
		}
	}

	/**
	 * Loads the current grid's house polygons, preferring a file cache keyed by mGridId; a fresh
	 * service result is written back to that cache.
	 */
	private class QueryHouseAsyncTask extends
			AsyncTask<String, Integer, Graphic[]> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Graphic[] doInBackground(String... params) {

			// 尝试取缓存
			Graphic[] graphics = null;

			try {
				graphics = AgsMapGraphicHelper.cacheHouseFromFile(
						HouseMapActivity.this, mGridId);
				// An empty cache counts as a miss, so a grid with no houses is queried again on
				// every launch.
				if (graphics == null || graphics.length == 0) {
					// 发起请求
					Query query = new Query();
					// Quotes in the grid ID are doubled so the value stays one string literal. For
					// example, O'K becomes WGBM='O''K'.
					query.setWhere(FIELD_WGBM + "='" + mGridId.replace("'", "''") + "'");
					query.setReturnGeometry(true);
					query.setOutFields(new String[] { "*" });

					QueryTask queryTask = new QueryTask(houseUrl);

					graphics = queryTask.execute(query).getGraphics();
					AgsMapGraphicHelper.cacheHouseToFile(HouseMapActivity.this,
							mGridId, graphics);
				}
			} catch (Exception e) {

			}

			// Every exception is swallowed, so the result is whatever was assigned before the
			// failure, often null, and onPostExecute then reports no houses.
			return graphics;
		}

		@Override
		protected void onPostExecute(final Graphic[] items) {
			if (isCancelled()) {
				return;
			}

			if (items == null || items.length == 0) {
				showToast("没有找到房屋");
				return;
			}

			// Each result is rebuilt with its chosen symbol while keeping the original geometry
			// and attributes.
			Graphic[] graphics = new Graphic[items.length];

			for (int i = 0; i < items.length; i++) {
				Graphic g = items[i];
				String houseId = getGraphicHouseId(g);
				FillSymbol fillSymbol = mGraySymbol;

				// Colours each polygon: grey when unlinked, green when linked with an address, red
				// when linked with an empty address.
				if (mHouseIds.containsKey(houseId)) {
					fillSymbol = mGreenSymbol;
					if (TextUtils.isEmpty(mHouseIds.get(houseId))) {
						Log.e("GridId", houseId);
						fillSymbol = mRedSymbol;
					}
				}

				graphics[i] = new Graphic(g.getGeometry(), fillSymbol,
						g.getAttributes());

			}

			mHouseLayer.addGraphics(graphics);
		}
	}

	/**
	 * Returns "" for a null graphic. A missing FWDBM attribute becomes the string "null" through
	 * String.valueOf, and an exception during lookup yields null.
	 */
	private String getGraphicHouseId(Graphic g) {
		if (g == null) {
			return "";
		}
		String houseId = null;
		try {
			houseId = String.valueOf(g.getAttributeValue(FIELD_HOUSEID));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return houseId;
	}

	/**
	 * Follows the same rules as getGraphicHouseId, but reads the JZMC attribute.
	 */
	private String getGraphicHouseAddress(Graphic g) {
		if (g == null) {
			return "";
		}
		String houseAddress = null;
		try {
			houseAddress = String.valueOf(g.getAttributeValue(FIELD_HOUSEADDRESS));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return houseAddress;
		
	}

	@Override
	protected void onDestroy() {
		exe = null;
		finishGridQueryTask(taskHouse);
		super.onDestroy();
	}
	
	/**
	 * Does nothing on map load; house and marker drawing are driven by their own tasks.
	 */
	@Override
	protected void onFinishLoadMap() {
		
	}
}
