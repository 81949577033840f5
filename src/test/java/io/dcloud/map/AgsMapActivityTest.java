/*
 * Runs AgsMapActivity under Robolectric against a local stub server. The tests cover the base map
 * load and its failure toast, how the view is kept in default shared preferences across screens,
 * the tile cache on external storage under mapcache/<level>/<row>/<col>.png, the cancel path when
 * no map service is set, and drawing a grid's polygons with a shape cache that is reused once the
 * server stops.
 */
package io.dcloud.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.TextSymbol;
import com.geo.location.SgtApplication;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StartScreen;

@RunWith(RobolectricTestRunner.class)
public class AgsMapActivityTest extends ServerCase {

    @Test
    public void baseMapLoadsKeepsItsViewAndBackCancels() throws Exception {
        ActivityController<AgsMapActivity> controller = open(AgsMapActivity.class);
        AgsMapActivity activity = controller.get();
        // A successful load leaves the service info on SgtApplication for later screens and shows
        // no failure toast.
        assertNotNull(SgtApplication.mMapServiceInfo);
        assertFalse(ShadowToast.showedToast("底图加载失败"));

        Point center = activity.mMapView.getCenter();
        // Pausing writes the view to default preferences. x is stored as a float, and at around
        // 528500 a float step is 0.0625, hence the tolerance of 1.
        controller.pause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(center.getX(), preferences.getFloat("x", 0), 1);
        assertEquals(activity.mMapView.getResolution(), preferences.getFloat("resolution", 0), 0.001);

        // Back finishes the screen with RESULT_CANCELED and no result data.
        activity.mBtnBack.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void nextScreenReusesServiceInfoViewAndCachedTiles() throws Exception {
        // The first screen loads and pauses so that service info, view and tiles are all stored
        // before the request log is cleared.
        open(AgsMapActivity.class).pause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        server.requests.clear();

        AgsMapActivity next = open(AgsMapActivity.class).get();
        // no service info, no ETag and no tile: every tile under the same view comes from disk
        assertTrue(server.requests.toString(), server.requests.isEmpty());
        // The restored centre comes from the same stored floats, so it matches within 0.01.
        assertEquals(preferences.getFloat("x", 0), next.mMapView.getCenter().getX(), 0.01);
        assertEquals(preferences.getFloat("y", 0), next.mMapView.getCenter().getY(), 0.01);
        assertEquals(preferences.getFloat("resolution", 0), next.mMapView.getResolution(), 0.001);
    }

    @Test
    public void tilesAreReadFromDiskWithoutTheServerUntilCleared() throws Exception {
        AgsMapActivity activity = open(AgsMapActivity.class).get();
        // The first .png found is used; its column, row and level are read back from the file name
        // and its two parent directory names.
        File cache = new File(activity.getExternalFilesDir(null), "mapcache");
        File tile;
        try (Stream<java.nio.file.Path> files = Files.walk(cache.toPath())) {
            tile = files.filter(p -> p.toString().endsWith(".png")).findFirst().get().toFile();
        }
        int col = Integer.parseInt(tile.getName().replace(".png", ""));
        int row = Integer.parseInt(tile.getParentFile().getName());
        int level = Integer.parseInt(tile.getParentFile().getParentFile().getName());
        // With the server stopped, the getTile call below can only be answered from disk.
        server.stop();

        assertArrayEquals(Files.readAllBytes(tile.toPath()), activity.mGeoTiledServiceLayer.getTile(level, row, col));
        // clearCache removes the whole mapcache directory, not just single tiles.
        activity.mGeoTiledServiceLayer.clearCache();
        assertFalse(cache.exists());
        try {
            activity.mGeoTiledServiceLayer.getTile(level, row, col);
            fail("a cleared tile is asked of the server, which is down");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void unreachableMapServiceShowsLoadFailure() throws Exception {
        int port;
        // Binding port 0 gets a free port; closing the socket right away leaves nothing listening
        // there, so the map service URL is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // commit writes synchronously, so the new address is stored before the activity opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("GeoSget", Context.MODE_PRIVATE).edit()
                .putString("mapservice", "http://127.0.0.1:" + port + "/arcgis/rest/services/base/MapServer").commit();
        open(AgsMapActivity.class);
        assertTrue(ShadowToast.showedToast("底图加载失败"));
    }

    @Test
    public void screenWithoutMapServiceCancels() throws Exception {
        // With the mapservice key removed, the screen shows a toast and finishes with
        // RESULT_CANCELED.
        RuntimeEnvironment.getApplication().getSharedPreferences("GeoSget", Context.MODE_PRIVATE).edit()
                .remove("mapservice").commit();
        ActivityController<HouseMapActivity> controller = open(HouseMapActivity.class, "gridId", "420102001001001");
        assertTrue(ShadowToast.showedToast("未设置地图服务地址"));
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        controller.destroy();
    }

    @Test
    public void drawnGraphicLandsOnTheGraphicsLayer() throws Exception {
        AgsMapActivity activity = open(AgsMapActivity.class).get();
        Graphic drawn = new Graphic(new Point(528500, 3386500), null);
        // The event is delivered directly, without a touch, and its graphic must be added to the
        // graphics layer.
        activity.handleDrawEvent(new DrawEvent(activity, drawn));
        assertTrue(graphics(activity.mGraphicsLayer).contains(drawn));
    }

    @Test
    public void allPolygonsOfAGridAreDrawnLabelledAndCached() throws Exception {
        // The first run queries the server and writes the shape cache; the server stops at the end
        // of that run, so the second run must draw the same result from the cache.
        for (int run = 0; run < 2; run++) {
            AgsMapActivity activity = open(AgsMapActivity.class).get();
            activity.mGridId = "420102001001002";
            // The query runs for the grid set just above; the assertions wait for
            // StartScreen.settle on the server.
            activity.new QueryGridsAsyncTask().execute("");
            StartScreen.settle(server);
            List<Graphic> drawn = graphics(activity.mGraphicsLayer);
            // Graphic 0 is the grid polygon carrying WGBM, graphic 1 is its text label "2", and
            // the view is centred on the grid at x 529500.
            assertEquals("420102001001002", drawn.get(0).getAttributeValue("WGBM"));
            assertEquals("2", ((TextSymbol) drawn.get(1).getSymbol()).getText());
            assertEquals(529500, activity.mMapView.getCenter().getX(), 0.01);
            // the second run draws from the cache the first wrote, with the server down
            server.stop();
        }
    }
}
