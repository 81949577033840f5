/*
 * Opens HouseMapActivity for one grid against the stub server. It checks the person markers, the
 * house colours set by the linked-house list, the result intent returned when a house or marker is
 * tapped, the refusals in link mode (type 2), the house cache used once the server stops, and the
 * toasts for missing inputs.
 */
package io.dcloud.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HouseMapActivityTest extends ServerCase {
    private static final String GRID = "420102001001001";
    /**
     * Linked houses as JSON: F004 with an address and F002 with an empty one.
     */
    private static final String LINKED = "[{\"fWID\":\"F004\",\"fWADDR\":\"四号楼\"},{\"fWID\":\"F002\",\"fWADDR\":\"\"}]";

    /**
     * Any result read through this helper must first have RESULT_OK.
     */
    private static Intent result(HouseMapActivity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void tappedHouseIsReturned() throws Exception {
        HouseMapActivity activity = open(HouseMapActivity.class, "gridId", GRID, "type", "1").get();
        // Opening with type 1 posts to getddfw, whose answer gives the person markers.
        assertTrue(server.requests.contains("POST /SgtService.asmx/getddfw"));
        List<Graphic> people = graphics(activity.mPersonLayer);
        assertEquals(2, people.size());
        // Marker 0 uses the with-people symbol and marker 1 the without-people symbol; marker 0
        // sits at x 528150.
        assertEquals(activity.hasPersonSymbol, people.get(0).getSymbol());
        assertEquals(activity.hasNoPersonSymbol, people.get(1).getSymbol());
        assertEquals(528150, ((Point) people.get(0).getGeometry()).getX(), 0);

        // This spot falls on house F003. The result carries the tapped coordinates as strings such
        // as "528550.0", and its type is 0 even though the screen was opened with type 1.
        tap(activity, 528550, 3386150);
        Intent result = result(activity);
        assertEquals("F003", result.getStringExtra("houseId"));
        assertEquals("三号楼", result.getStringExtra("houseAddress"));
        assertEquals("528550.0", result.getStringExtra("x"));
        assertEquals("3386150.0", result.getStringExtra("y"));
        assertEquals(0, result.getIntExtra("type", -1));
    }

    @Test
    public void tappedPersonMarkerReturnsItsHouse() throws Exception {
        HouseMapActivity activity = open(HouseMapActivity.class, "gridId", GRID, "type", "1").get();
        // Tapping a person marker returns the house it stands on, F002.
        tap(activity, 528350, 3386150);
        assertEquals("F002", result(activity).getStringExtra("houseId"));
    }

    @Test
    public void housesAreColouredByLinkAndCached() throws Exception {
        HouseMapActivity activity = open(HouseMapActivity.class, "gridId", GRID, "houseIds", LINKED).get();
        Map<Object, Object> symbols = new HashMap<Object, Object>();
        for (Graphic house : graphics(activity.mHouseLayer)) {
            symbols.put(house.getAttributeValue("FWDBM"), house.getSymbol());
        }
        // F003 is missing from the list and is gray; F004 is green and F002 is red.
        assertEquals(4, symbols.size());
        assertEquals(activity.mGraySymbol, symbols.get("F003"));
        assertEquals(activity.mGreenSymbol, symbols.get("F004"));
        assertEquals(activity.mRedSymbol, symbols.get("F002"));

        // With the server stopped, reopening the same grid still draws all 4 houses, so they must
        // come from the cache.
        activity.finish();
        server.stop();
        assertEquals(4, graphics(open(HouseMapActivity.class, "gridId", GRID).get().mHouseLayer).size());
    }

    @Test
    public void linkModeRefusesLinkedHousesAndHousesWithPeople() throws Exception {
        HouseMapActivity activity = open(HouseMapActivity.class, "gridId", GRID, "type", "2", "houseIds", LINKED).get();
        // The first tap hits linked house F004 and the second hits a house with a person marker;
        // each shows its own refusal toast and the screen stays open.
        tap(activity, 528150, 3386450);
        assertTrue(ShadowToast.showedToast("此房屋已关联，请选择其他房屋"));
        tap(activity, 528150, 3386150);
        assertTrue(ShadowToast.showedToast("当前房屋下已存在楼栋，请选择其他房屋"));
        assertFalse(activity.isFinishing());

        // F003 is neither linked nor occupied, so it is accepted and the result keeps type 2.
        tap(activity, 528550, 3386150);
        assertEquals(2, result(activity).getIntExtra("type", -1));
    }

    @Test
    public void missingInputsAreReported() throws Exception {
        // A missing gridId, a grid with no houses, and a missing "gridservice" key each produce
        // their own toast.
        open(HouseMapActivity.class);
        assertTrue(ShadowToast.showedToast("没有网格编码"));
        open(HouseMapActivity.class, "gridId", "420102001002010");
        assertTrue(ShadowToast.showedToast("没有找到房屋"));

        RuntimeEnvironment.getApplication().getSharedPreferences("GeoSget", Context.MODE_PRIVATE).edit()
                .remove("gridservice").commit();
        open(HouseMapActivity.class, "gridId", GRID);
        assertTrue(ShadowToast.showedToast("未设置网格服务地址"));
    }
}
