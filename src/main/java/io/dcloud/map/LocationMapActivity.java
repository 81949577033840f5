/*
 * Shows one blue marker at the x and y passed in the intent and centres the map on it. When a grid
 * ID and both service URLs are set, it also starts either a grid query or a grid-and-Sq query.
 * Missing coordinates close the screen at once.
 */
package io.dcloud.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import io.dcloud.HBuilder.Hello.R;

/**
 * 显示人所在位置的Mapactivity
 */
public class LocationMapActivity extends AgsMapActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isInited) {
			return;
		}

		Intent data = getIntent();
		double x = data.getDoubleExtra("x", 0);
		double y = data.getDoubleExtra("y", 0);

		// A zero in either coordinate counts as no location, so a point lying on an axis is
		// rejected too.
		if (x == 0 || y == 0) {
			Toast.makeText(this, "没有位置信息", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		//这个地图要显示对应的网格也能显示相关的小区
		mGridId = data.getStringExtra("gridId");
		
		// 网格编码为空
		if (TextUtils.isEmpty(mGridId)) {
			Toast.makeText(this, "没有村湾编码", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(sqUrl) || TextUtils.isEmpty(gridUrl)) {
			// 没有配置网格地址
			Toast.makeText(this, "未设置网格服务地址", Toast.LENGTH_SHORT).show();
		} else {
			//如果编码大于12位
			if(mGridId.trim().length() > 12){
			//查询所有的网格，而不是单网格
				taskGrid = new QueryGridAsyncTask();
				taskGrid.execute("");	
			} else{
				taskGridandSq = new QueryGridandSqAsyncTask();
				taskGridandSq.execute("");
			}
			
		}

		// The marker is still placed and centred when the grid id or the service URLs are not set.
		Point point = new Point(x, y);

		// 当前位置标记符号
		Drawable marker = getResources().getDrawable(R.drawable.marker_blue);
		PictureMarkerSymbol symbol = new PictureMarkerSymbol(marker);
		Graphic graphic = new Graphic(point, symbol);
		
		mGraphicsLayer.addGraphic(graphic);
		// Centres on the marker with animation; this runs whether or not a query was started.
		mMapView.centerAt(point, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
