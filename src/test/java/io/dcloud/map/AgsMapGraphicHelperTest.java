/*
 * Round-trips grid, grid-list, community and house graphics through AgsMapGraphicHelper's file
 * cache, then checks its clearing helpers. The checks cover the ring layout, that attributes come
 * back as strings, that only one kind is dropped when one cache is cleared, that file handles are
 * released, and what clearAllCache and clearDataCache remove.
 */
package io.dcloud.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.geo.location.SgtApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgsMapGraphicHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The outer ring has 4 points and the inner ring has 3; the attributes mix a string (WGBM)
     * with an integer (RS = 5).
     */
    private static Graphic ringWithHole() {
        Polygon polygon = new Polygon();
        polygon.startPath(0, 0);
        polygon.lineTo(0, 10);
        polygon.lineTo(10, 10);
        polygon.lineTo(10, 0);
        polygon.startPath(2, 2);
        polygon.lineTo(8, 2);
        polygon.lineTo(8, 8);
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("WGBM", "420102001001001");
        attributes.put("RS", 5);
        return new Graphic(polygon, null, attributes);
    }

    @Test
    public void cachedShapesComeBackWithTheirRingsAndAttributes() {
        Graphic graphic = ringWithHole();
        // All four cache kinds are written under the same key "G", each reporting true.
        assertTrue(AgsMapGraphicHelper.cacheGridToFile(context, "G", graphic));
        assertTrue(AgsMapGraphicHelper.cacheGridsToFile(context, "G", new Graphic[] { graphic, graphic }));
        assertTrue(AgsMapGraphicHelper.cacheSqToFile(context, "G", graphic));
        assertTrue(AgsMapGraphicHelper.cacheHouseToFile(context, "G", new Graphic[] { graphic }));

        // Each entry is one cache kind read back; the grid-list entry must hold both graphics that
        // were written.
        Graphic[][] read = { AgsMapGraphicHelper.cacheGridFromFile(context, "G"), AgsMapGraphicHelper.cacheGridsFromFile(context, "G"),
                AgsMapGraphicHelper.cacheSqFromFile(context, "G"), AgsMapGraphicHelper.cacheHouseFromFile(context, "G") };
        assertEquals(2, read[1].length);
        for (Graphic[] graphics : read) {
            Polygon polygon = (Polygon) graphics[0].getGeometry();
            assertEquals(2, polygon.getPathCount());
            assertEquals(4, polygon.getPathSize(0));
            assertEquals(3, polygon.getPathSize(1));
            // Point indexes run across rings: 0–3 are the outer ring, so index 2 is (10,10), and
            // 4–6 are the inner ring, so index 6 is (8,8).
            assertEquals(10, polygon.getPoint(2).getX(), 0);
            assertEquals(8, polygon.getPoint(6).getY(), 0);
            assertEquals("420102001001001", graphics[0].getAttributeValue("WGBM"));
            // The integer 5 comes back as the string "5".
            assertEquals("5", graphics[0].getAttributeValue("RS"));
        }

        // Clearing the house cache for "G" leaves the grid cache under the same key readable.
        assertTrue(AgsMapGraphicHelper.clearHouseCache(context, "G"));
        assertNull(AgsMapGraphicHelper.cacheHouseFromFile(context, "G"));
        assertEquals(1, AgsMapGraphicHelper.cacheGridFromFile(context, "G").length);
    }

    @Test
    public void loadingCachedShapesLeavesNoFileOpen() {
        AgsMapGraphicHelper.cacheGridToFile(context, "F", ringWithHole());
        // Counts this process's open descriptors through /proc/self/fd; after 100 loads the count
        // must stay within 10 of where it started.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            AgsMapGraphicHelper.cacheGridFromFile(context, "F");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void clearAllCacheDropsServiceInfoAndShapes() throws Exception {
        // Loads service info from the stub's JSON so that clearAllCache has shared state to drop.
        SgtApplication.mMapServiceInfo = new MapServiceInfo(new String(java.nio.file.Files.readAllBytes(
                new File("stubs/data/base.json").toPath()), "UTF-8"));
        AgsMapGraphicHelper.cacheSqToFile(context, "S", ringWithHole());
        // clearAllCache nulls the shared service info and removes the external "mapdata" directory
        // that holds the cached shapes.
        new AgsMapGraphicHelper().clearAllCache();
        assertNull(SgtApplication.mMapServiceInfo);
        assertFalse(new File(context.getExternalFilesDir(null), "mapdata").exists());
    }

    @Test
    public void clearDataCacheEmptiesFilesAndDatabases() throws Exception {
        // A nested directory with a file inside, plus one database, so clearDataCache must recurse
        // and also delete databases.
        new File(context.getFilesDir(), "dir").mkdirs();
        assertTrue(new File(context.getFilesDir(), "dir/a.txt").createNewFile());
        context.openOrCreateDatabase("user.db", Context.MODE_PRIVATE, null).close();
        new AgsMapGraphicHelper().clearDataCache();
        assertEquals(0, context.getFilesDir().list().length);
        assertEquals(0, context.databaseList().length);
    }
}
