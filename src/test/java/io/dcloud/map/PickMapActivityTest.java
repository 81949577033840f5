package io.dcloud.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import io.dcloud.HBuilder.Hello.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickMapActivityTest extends ServerCase {
    private static final String GRID = "420102001001001";
    private static final String OUTSIDE = "所选位置不在当前网格内,请重新选择";

    private PickMapActivity pick(String gridId) throws Exception {
        PickMapActivity activity = open(PickMapActivity.class, "x", 528400.0, "y", 3386300.0, "gridId", gridId).get();
        activity.findViewById(R.id.btn_location_two).performClick();
        return activity;
    }

    private static Intent ok(PickMapActivity activity) {
        activity.mBtnOk.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static void deviceFix(double longitude, double latitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void givenPointInGridIsReturned() throws Exception {
        Intent result = ok(pick(GRID));
        assertEquals(528400, result.getDoubleExtra("x", 0), 0);
        assertEquals(3386300, result.getDoubleExtra("y", 0), 0);
        assertEquals(GRID, result.getStringExtra("gridId"));
    }

    @Test
    public void tapMovesThePickInsideTheGridOnly() throws Exception {
        PickMapActivity activity = pick(GRID);
        tap(activity, 528700, 3386800);
        tap(activity, 528500, 3387100);
        assertTrue(ShadowToast.showedToast(OUTSIDE));
        Intent result = ok(activity);
        assertEquals(528700, result.getDoubleExtra("x", 0), 5);
        assertEquals(3386800, result.getDoubleExtra("y", 0), 5);
    }

    @Test
    public void communityReturnsTheGridPicked() throws Exception {
        PickMapActivity activity = pick("420102001001");
        tap(activity, 529500, 3386500);
        assertEquals("420102001001002", ok(activity).getStringExtra("gridId"));
    }

    @Test
    public void locationButtonsUseTheFixConvertedIntoTheMap() throws Exception {
        // a GCJ-02 fix whose WGS-84 position projects to (528300, 3386700) in EPSG:4547
        deviceFix(114.3005300, 30.5978923);
        PickMapActivity activity = pick(GRID);
        activity.findViewById(R.id.btn_location_one).performClick();
        assertEquals(528300, activity.mCurrentPt.getX(), 1);
        assertEquals(3386700, activity.mCurrentPt.getY(), 1);
        activity.findViewById(R.id.btn_location_three).performClick();
        assertEquals(528300, activity.mMapView.getCenter().getX(), 1);

        deviceFix(116.4, 39.9);
        pick(GRID).findViewById(R.id.btn_location_one).performClick();
        assertTrue(ShadowToast.showedToast("当前位置不在网格内"));
    }

    @Test
    public void missingInputsAreReported() throws Exception {
        pick(GRID).findViewById(R.id.btn_location_one).performClick();
        assertTrue(ShadowToast.showedToast("当前位置信息还未获取"));

        open(PickMapActivity.class);
        assertTrue(ShadowToast.showedToast("没有网格编码"));

        RuntimeEnvironment.getApplication().getSharedPreferences("GeoSget", Context.MODE_PRIVATE).edit()
                .remove("gridservice").commit();
        PickMapActivity noService = pick(GRID);
        assertTrue(ShadowToast.showedToast("未设置网格服务地址"));
        assertTrue(ShadowToast.showedToast("没有网格数据"));
        assertFalse(noService.isFinishing());
    }
}
