package io.dcloud.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.map.Graphic;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PickDKActivityTest extends ServerCase {
    private static final String GRID = "420102001001001";

    private static List<Graphic> layer(PickDKActivity activity, String name) {
        return graphics((GraphicsLayer) ReflectionHelpers.getField(activity, name));
    }

    @Test
    public void uncollectedParcelIsPickedAndReturned() throws Exception {
        PickDKActivity activity = open(PickDKActivity.class, "gridId", GRID).get();
        tap(activity, 528250, 3386250);
        assertTrue(ShadowToast.showedToast("已获取到地块信息"));
        Graphic picked = layer(activity, "mPolygonLayer").get(0);
        assertEquals("DK001", picked.getAttributeValue("DKBM"));
        assertEquals(Color.RED, picked.getSymbol().getColor());

        activity.mBtnOk.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("DK001", shadowOf(activity).getResultIntent().getStringExtra("dkbm"));
    }

    @Test
    public void collectedParcelsAreGreenAndRefused() throws Exception {
        PickDKActivity activity = open(PickDKActivity.class, "gridId", GRID).get();
        List<Graphic> collected = layer(activity, "mPolygonRegistedLayer");
        assertEquals(2, collected.size());
        assertEquals("DK002", collected.get(0).getAttributeValue("DKBM"));
        assertEquals(Color.GREEN, collected.get(1).getSymbol().getColor());

        tap(activity, 528750, 3386250);
        assertTrue(ShadowToast.showedToast("当前地块已采集"));
        activity.mBtnOk.performClick();
        assertTrue(ShadowToast.showedToast("请在地图上选择一个地块信息点"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void viewModeShowsTheParcelWithoutOk() throws Exception {
        PickDKActivity activity = open(PickDKActivity.class, "gridId", GRID, "dkbm", "DK001").get();
        assertEquals("DK001", layer(activity, "mPolygonLayer").get(0).getAttributeValue("DKBM"));
        assertEquals(528250, activity.mMapView.getCenter().getX(), 0.01);
        assertEquals(View.GONE, activity.mBtnOk.getVisibility());
    }

    @Test
    public void badPicksAreReported() throws Exception {
        PickDKActivity activity = open(PickDKActivity.class, "gridId", GRID).get();
        activity.mBtnOk.performClick();
        assertTrue(ShadowToast.showedToast("请在地图上选择一个点"));
        tap(activity, 528900, 3386800);
        assertTrue(ShadowToast.showedToast("当前位置无地块信息"));
        tap(activity, 528500, 3387100);
        assertTrue(ShadowToast.showedToast("所选位置不在当前网格内,请重新选择"));

        open(PickDKActivity.class);
        assertTrue(ShadowToast.showedToast("没有网格编码"));

        // a new pick whose parcel query fails does not keep the previous parcel
        tap(activity, 528250, 3386250);
        assertTrue(ShadowToast.showedToast("已获取到地块信息"));
        server.stop();
        tap(activity, 528260, 3386260);
        activity.mBtnOk.performClick();
        assertFalse(activity.isFinishing());
    }
}
