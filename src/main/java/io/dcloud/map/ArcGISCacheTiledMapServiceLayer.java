/*
 * Tiled map layer that keeps a disk cache of tiles at mapcache/<level>/<row>/<col>.png in external
 * files and asks the base layer only on a cache miss, then stores what it gets. At init it injects
 * the MapServiceInfo held in SgtApplication into Layer's private serviceInfo field by reflection.
 * When that shared info is present, it skips the no-data tile ETag request. clearCache deletes the
 * whole tile tree.
 */
package io.dcloud.map;

import android.content.Context;
import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.io.UserCredentials;
import com.geo.location.SgtApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class ArcGISCacheTiledMapServiceLayer extends ArcGISTiledMapServiceLayer{
	
	private static final String TAG = "CacheTitle";
	
	private String mCachePath;
	
	/**
	 * Set by initLayer and read by retrieveNoDataTileETag, so it reflects only the most recent
	 * initLayer call.
	 */
	private boolean hasServiceInfoCache = false;

	public ArcGISCacheTiledMapServiceLayer(String url,Context c) {
		super(url);
		mCachePath=c.getExternalFilesDir(null).getAbsolutePath()+"/mapcache";
	}
	public ArcGISCacheTiledMapServiceLayer(String url, Context c, UserCredentials credentials, boolean useTokenOverPost){
		super(url, credentials, useTokenOverPost);
		mCachePath=c.getExternalFilesDir(null).getAbsolutePath()+"/mapcache";
	}
	
	@Override
	protected void initLayer() {
		//use cache mapserviceinfo
		try {
			MapServiceInfo mapServiceInfo = SgtApplication.mMapServiceInfo;
			// With no shared info, the base class runs its usual initialization and the method
			// returns early, so the reflection step is skipped.
			if (mapServiceInfo == null) {
				hasServiceInfoCache = false;
				super.initLayer();
				return;
			} else {
				hasServiceInfoCache = true;
			}
			// Reflection reaches Layer's declared field "serviceInfo". If the lookup or set
			// throws, the error is printed and super.initLayer still runs below.
			Field mapServiceInfoField = Layer.class.getDeclaredField("serviceInfo");
			mapServiceInfoField.setAccessible(true);
			mapServiceInfoField.set(this, mapServiceInfo);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.initLayer();
		Log.e(TAG, "initLayer()");
	}

	//skipped when the service info comes from the cache
	@Override
	protected void retrieveNoDataTileETag() {
		if (hasServiceInfoCache) {
			return;
		}
		super.retrieveNoDataTileETag();
	}
    
    
	public void clearCache(){
		File dir = new File(mCachePath);
		if (!dir.exists()){
			return;
		}
		deleteFile(dir);
	}
	/**
	 * Walks the tree depth first: files are deleted directly, and each directory is emptied before
	 * its own delete.
	 */
	private void deleteFile(File file){
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i=0; i<files.length; i++) {
					this.deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}
	
	
    
    
	@Override
	protected byte[] getTile(int level, int row, int col) throws Exception {
	    //we perform a check against the local tile cache and check for an existing file.
	    Log.e("Mapa", "ArcGISCacheTitleMapService-->getTitle()");
	    // Tiles on disk are returned without a network request. Only a miss (null) goes to the
	    // base class.
	    byte[] wTile = getOfflineCacheFile(level, row, col);
	    if (wTile == null)
		{
			// If super.getTile throws, the exception reaches the caller and nothing is written to
			// the cache.
			wTile = super.getTile(level, row, col);
			//we just got a tile, so store it
			addOfflineCacheFile(level, row, col, wTile);
	    }
	    Log.e(TAG, "getTile()");
	    return wTile;
	}
    
    @Override
    public String getTitle() {
    	Log.e(TAG, "getTitle()"+super.getTitle());
    	return super.getTitle();
    }
    @Override
    public String getUrl() {
    	Log.e(TAG, "getUrl()"+super.getUrl());
    	return super.getUrl();
    }
    
    /**
     * Example: level 3, row 5, col 7 is stored as mapcache/3/5/7.png. An existing file is never
     * overwritten, and write errors are only printed, so the tile bytes are returned either way.
     */
    private byte[] addOfflineCacheFile(int nLevel, int nRow, int nCol, byte[] aStream){
		File tmp = new File(mCachePath);
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		tmp = new File(mCachePath + "/" + nLevel);
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		tmp = new File(mCachePath + "/" + nLevel + "/" + nRow);
		if (!tmp.exists()) {
			tmp.mkdirs();
		}

		tmp = new File(mCachePath + "/" + nLevel + "/" + nRow + "/" + nCol
				+ ".png");
		if (!tmp.exists()) {
			try (FileOutputStream out = new FileOutputStream(tmp)) {
				out.write(aStream);
				out.flush();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return aStream;
	}
    
    /**
     * A missing file or a read error both return null, which getTile treats as a miss and fetches
     * again.
     */
    private byte[] getOfflineCacheFile(int nLevel, int nRow, int nCol) {
		File tmp = new File(mCachePath + "/" + nLevel + "/" + nRow + "/" + nCol
				+ ".png");

		byte[] bytes = null;
		if (tmp.exists()) {
			try {
				bytes = copySdcardbytes(tmp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}
    /**
     * Reads the whole file in 1024-byte chunks into memory and returns it as one array.
     */
    public byte[] copySdcardbytes(File source) throws IOException {
		try (FileInputStream fis = new FileInputStream(source)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			byte[] bs = new byte[1024];
			int read = -1;
			while ((read = fis.read(bs)) != -1) {
				bos.write(bs, 0, read);
			}
			return bos.toByteArray();
		}
	}
}
