/*
 * Saves ArcGIS graphics as JSON files and reads them back, under mapdata/<channelCode>/ in the
 * app's external files directory, with one fixed file name per kind of object. Writes go through
 * cacheToFile, which calls toJson; toJson builds one JSON object per graphic with
 * geometryToJsonObject and attributeToJsonObject. Reads go through cacheFromFile, which calls
 * fromJson; fromJson rebuilds each graphic with jsonToGeometry and jsonToAttribute. Failures are
 * printed and come back to callers as false or null rather than as exceptions. The instance
 * methods wipe the whole mapdata tree, the shared map service info and the app's native files and
 * databases.
 */
package io.dcloud.map;

import android.content.Context;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.geo.location.SgtApplication;

import io.dcloud.utils.DataCleanManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgsMapGraphicHelper {
	
	/**
	 * 缓存网格
	 * @param context
	 * @param channelCode 频道id
	 * @param graphic 网格对象
	 * @return
	 */
	public static boolean cacheGridToFile(Context context, String channelCode, Graphic graphic){
		// The channel directory is created when needed and the mkdirs result is not checked, so a
		// directory that can't be created shows up as cacheToFile returning false when the file
		// won't open.
		File dir = new File(context.getExternalFilesDir(null).getAbsolutePath()+"/mapdata/"+channelCode);
		if (!dir.exists()) dir.mkdirs();
		// The single graphic is wrapped in a one-element array, so grid.json always holds a JSON
		// array, the same shape fromJson expects when cacheGridFromFile reads it back.
		return cacheToFile(context, dir.getAbsolutePath()+"/grid.json", new Graphic[]{graphic});
	}
	/**
	 * 缓存网格
	 * @param context
	 * @param channelCode 频道id
	 * @param graphics 网格集合
	 * @return
	 */
	public static boolean cacheGridsToFile(Context context, String channelCode, Graphic[] graphics){
		File dir = new File(context.getExternalFilesDir(null).getAbsolutePath()+"/mapdata/"+channelCode);
		if (!dir.exists()) dir.mkdirs();
		return cacheToFile(context, dir.getAbsolutePath()+"/grids.json", graphics);
	}
	/**
	 * 缓存房屋对象
	 * @param context
	 * @param channelCode 频道id
	 * @param graphics 房屋对象
	 * @return
	 */
	public static boolean cacheHouseToFile(Context context, String channelCode, Graphic[] graphics){
		File dir = new File(context.getExternalFilesDir(null).getAbsolutePath()+"/mapdata/"+channelCode);
		if (!dir.exists()) dir.mkdirs();
		// house.json is the only cache file that clearHouseCache deletes.
		return cacheToFile(context, dir.getAbsolutePath()+"/house.json", graphics);
	}
	/**
	 * 缓存街坊对象
	 * @param context
	 * @param channelCode 频道id
	 * @param graphic 街坊对象
	 * @return
	 */
	public static boolean cacheSqToFile(Context context, String channelCode, Graphic graphic){
		File dir = new File(context.getExternalFilesDir(null).getAbsolutePath()+"/mapdata/"+channelCode);
		if (!dir.exists()) dir.mkdirs();
		return cacheToFile(context, dir.getAbsolutePath()+"/sq.json", new Graphic[]{graphic});
	}
	
	public static boolean cacheToFile(Context context, String filename, Graphic[] graphics){
		try{
			// Serialization runs before the file is opened, so if toJson throws (a null array, or
			// a graphic with no attribute map) the existing file stays untouched and false is
			// returned.
			String json = toJson(graphics);
			// FileOutputStream truncates an existing file, so each call replaces the earlier
			// cache. Try-with-resources closes the stream even when the write fails.
			try (FileOutputStream fos = new FileOutputStream(filename)) {
				// getBytes uses the platform default charset, and the reader in cacheFromFile also
				// uses the default, so both sides agree on one device.
				fos.write(json.getBytes());
				fos.flush();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 从文件缓存中获取网格对象
	 * @param context
	 * @param channelCode 频道id
	 * @return
	 */
	public static Graphic[] cacheGridFromFile(Context context, String channelCode){
		String filename = context.getExternalFilesDir(null).getAbsolutePath()+"/mapdata/"+channelCode+"/grid.json";
		try {
			return cacheFromFile(context, filename);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 从文件缓存中获取网格对象
	 * @param context
	 * @param channelCode 频道id
	 * @return
	 */
	public static Graphic[] cacheGridsFromFile(Context context, String channelCode){
		String filename = context.getExternalFilesDir(null).getAbsolutePath()+"/mapdata/"+channelCode+"/grids.json";
		try {
			return cacheFromFile(context, filename);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 从文件缓存中获取街坊对象
	 * @param context
	 * @param channelCode 频道id
	 * @return
	 */
	public static Graphic[] cacheSqFromFile(Context context, String channelCode){
		String filename = context.getExternalFilesDir(null).getAbsolutePath()+"/mapdata/"+channelCode+"/sq.json";
		try {
			return cacheFromFile(context, filename);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 从文件缓存中获取房屋对象
	 * @param context
	 * @param channelCode 频道id
	 * @return
	 */
	public static Graphic[] cacheHouseFromFile(Context context, String channelCode){
		String filename = context.getExternalFilesDir(null).getAbsolutePath()+"/mapdata/"+channelCode+"/house.json";
		try {
			return cacheFromFile(context, filename);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 清除房屋缓存
	 * @param context
	 * @param channelCode
	 * @return
	 */
	public static boolean clearHouseCache(Context context, String channelCode){
		String filename = context.getExternalFilesDir(null).getAbsolutePath()+"/mapdata/"+channelCode+"/house.json";
		try {
			File houseObj = new File(filename);
			// File.delete returns false when the file does not exist, so clearing a cache that was
			// never written reports false.
			return houseObj.delete();
		} catch(Exception e){
			return false;
		}
	}
	
	public static Graphic[] cacheFromFile(Context context, String filename){
		try (FileInputStream fis = new FileInputStream(filename);
				BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
			StringBuilder sb = new StringBuilder();
	        String line;
			// readLine drops line terminators and the lines are joined with no separator.
			// JSONArray.toString writes one line, so a file written by toJson is read back
			// unchanged.
			while((line = br.readLine()) != null){
				sb.append(line);
	        }
			// A missing file ends in the FileNotFoundException branch and malformed JSON makes
			// fromJson return null, so callers see null in both cases.
			return fromJson(sb.toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * geometry，attribute对象转为json字符串
	 * @param graphics
	 * @return
	 */
	protected static String toJson(Graphic[] graphics){
		JSONArray jsonArr = new JSONArray();
		// If a conversion throws JSONException, the partly filled object is still added, so the
		// array always has one entry per input graphic.
		for (Graphic g : graphics) {
			JSONObject jsonObj = new JSONObject();
			try {
				geometryToJsonObject(jsonObj, g);
				attributeToJsonObject(jsonObj, g);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArr.put(jsonObj);
		}
		return jsonArr.toString();
	}
	
	/**
	 * json字符串转为geometry，attribute对象
	 * @param jsonStr
	 * @return
	 */
	protected static Graphic[] fromJson(String jsonStr){
		try {
			JSONArray jsonArr = new JSONArray(jsonStr);
			// If any element is not a JSON object, getJSONObject throws JSONException and the
			// whole result is null, not a partial array.
			Graphic[] graphics = new Graphic[jsonArr.length()];
			for (int i = 0; i < jsonArr.length(); i++){
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				Geometry geometry = jsonToGeometry(jsonObj);
				Map<String,Object> attributes = jsonToAttribute(jsonObj);
				// Rebuilt graphics have a null symbol. Only geometry and attributes are restored
				// from the file.
				Graphic graphic = new Graphic(geometry, null, attributes);
				graphics[i] = graphic;
			}
			return graphics;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 将Geometry对象放入jsonObj中
	 * @param jsonObj
	 * @param graphic
	 * @return
	 */
	@SuppressWarnings("null")
	protected static JSONObject geometryToJsonObject(JSONObject jsonObj, Graphic graphic) throws JSONException{
		Geometry geom = graphic.getGeometry();
		if (geom instanceof Point){
			//no need
			
		} else if (geom instanceof Polyline){
			//not implemented
			
		} else if (geom instanceof Polygon){
			Polygon poly = (Polygon) geom;
			JSONArray list = new JSONArray();
			//把几何对象的Part(环) 和 Point(坐标点) 放入list对象中,同时把list放到jsonObj对象中
			for (int i = 0,j = poly.getPathCount(); i < j; i++){
				JSONArray oneParts = new JSONArray();
				int start = poly.getPathStart(i);
				int count = poly.getPathSize(i);
				for (int p = start; p < start+count; p++){
					JSONObject onePart = new JSONObject();
					onePart.put("x", poly.getPoint(p).getX());
					onePart.put("y", poly.getPoint(p).getY());
					oneParts.put(onePart);
				}
				list.put(oneParts);
			}
			// geometryType and geometry are written only in this branch. For any other geometry
			// the object holds just "attributes".
			jsonObj.put("geometryType", "POLYGON");
			jsonObj.put("geometry", list);
			
		}
		return jsonObj;
	}
	
	/**
	 * 将Attribute对象放入jsonObj中
	 * @param jsonObj
	 * @param graphic
	 * @return
	 */
	protected static JSONObject attributeToJsonObject(JSONObject jsonObj, Graphic graphic) throws JSONException{
		Map<String,Object> attributes = graphic.getAttributes();
		JSONObject oneAttribute = new JSONObject();
		// Each value goes to JSONObject.put as it is. If getAttributes returns null, a
		// NullPointerException is thrown, which toJson does not catch and cacheToFile turns into
		// false.
		for (String key : attributes.keySet()){
			oneAttribute.put(key, attributes.get(key));
		}
		jsonObj.put("attributes", oneAttribute);
		return jsonObj;
	}
	
	/**
	 * 将jsonObj的attribute提取并封装成Map对象
	 * @param jsonObj
	 * @return
	 */
	protected static Map<String,Object> jsonToAttribute(JSONObject jsonObj) {
		Map<String,Object> map = new HashMap<String,Object>();
		// optJSONObject returns null when "attributes" is missing. keys() then throws a
		// NullPointerException, which passes through fromJson and is caught in cacheFromFile,
		// giving null.
		JSONObject attrObj = jsonObj.optJSONObject("attributes");
		Iterator<String> iter = attrObj.keys();
		while(iter.hasNext()){
			String key = iter.next();
			// optString turns every value into a string, so a number saved as 12 comes back as
			// "12".
			map.put(key, attrObj.optString(key));
		}
		return map;
	}
	
	/**
	 * 将jsonObj的Geometry提取并封装成Geometry对象
	 * @param jsonObj
	 * @return
	 * @throws JSONException
	 */
	protected static Geometry jsonToGeometry(JSONObject jsonObj) throws JSONException{
		// optString returns "" when the key is absent, and that matches none of the type names.
		String geometryType = jsonObj.optString("geometryType");
		Geometry geom;
		if ("POINT".equals(geometryType)){
			geom = new Point();
		} else if ("POLYLINE".equals(geometryType)){
			geom = new Polyline();
		} else if ("POLYGON".equals(geometryType)){
			geom = new Polygon();
			JSONArray jsonArray = jsonObj.optJSONArray("geometry");
			// Each ring becomes a chain of line segments between consecutive stored points.
			// Example: points A, B, C, D give AB, which starts a new path, then BC and CD appended
			// to it. A ring with fewer than two points adds no segment.
			for (int i=0,j=jsonArray.length(); i<j; i++){
				//遍历part
				JSONArray onePart =  jsonArray.getJSONArray(i);
				Point[] points = new Point[onePart.length()];
				for (int m=0,n=points.length; m<n; m++){
					//遍历point
					JSONObject onePoint = onePart.getJSONObject(m);
					double x = onePoint.optDouble("x");
					double y = onePoint.optDouble("y");
					points[m] = new Point(x,y);
				}
				for (int m=1; m<points.length; m++){
					Point p1 = points[m-1];
					Point p2 = points[m];
					Line lineSegment = new Line();
					lineSegment.setStart(p1);
					lineSegment.setEnd(p2);
					// Passing true on the first segment of each ring starts a new path, so the
					// rings stay separate instead of merging into one.
					if (m == 1){
						((Polygon) geom).addSegment(lineSegment, true);
					} else {
						((Polygon) geom).addSegment(lineSegment, false);
					}
				}
			}
			return geom;
		} else {
			geom = null;
		}
		return null;
	}
	
	
	
	
	public void clearAllCache(){
		// Setting the shared MapServiceInfo to null makes
		// ArcGISCacheTiledMapServiceLayer.initLayer fetch service info through the base class
		// again. The tile cache under mapcache is not touched here.
		Context mContext = SgtApplication.mContext;
		//清空地图数据缓存,相关功能缓存
		SgtApplication.mMapServiceInfo = null;
		//清除地图缓存
		String cachePath = mContext.getExternalFilesDir(null).getAbsolutePath()+"/mapdata/";
		File mapCacheDir = new File(cachePath);
		if (mapCacheDir.exists()) {
			deleteDir(mapCacheDir);
		}
	}
	
	
	public void clearDataCache(){
		//清除原生缓存
		DataCleanManager cache = new DataCleanManager();
		cache.cleanFiles(SgtApplication.mContext);
		cache.cleanDatabases(SgtApplication.mContext);
	}

	/**
	 * Children are deleted first, because File.delete fails on a directory that is not empty. The
	 * walk stops at the first failure and leaves the rest in place.
	 */
	private boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
}
