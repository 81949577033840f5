/*
 * Opens LocationMapActivity with a position and either a grid code or a community code. The tests
 * check that the picture marker comes first and the boundary second, that the view is fitted to
 * the grid or the whole community, that both are redrawn from the cache once the server stops, and
 * which failures still leave the marker showing.
 */
package io.dcloud.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.TextSymbol;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationMapActivityTest extends ServerCase {
    private static final String GRID = "420102001001001";
    /**
     * The community code is the grid code's first 12 digits.
     */
    private static final String COMMUNITY = "420102001001";

    /**
     * x and y are passed as double extras.
     */
    private LocationMapActivity show(String gridId) throws Exception {
        return open(LocationMapActivity.class, "x", 528400.0, "y", 3386300.0, "gridId", gridId).get();
    }

    /**
     * Collects the texts of the text-symbol graphics in layer order, skipping every other graphic.
     */
    private static List<String> labels(List<Graphic> graphics) {
        List<String> labels = new ArrayList<String>();
        for (Graphic graphic : graphics) {
            if (graphic.getSymbol() instanceof TextSymbol) {
                labels.add(((TextSymbol) graphic.getSymbol()).getText());
            }
        }
        return labels;
    }

    /**
     * The marker must sit at the given x of 528400 while the view centres on the grid at 528500,
     * so the fit follows the grid and not the person.
     */
    private static void assertMarkerAndGrid(LocationMapActivity activity) {
        Graphic marker = graphics(activity.mGraphicsLayer).get(0);
        assertTrue(marker.getSymbol() instanceof PictureMarkerSymbol);
        assertEquals(528400, ((Point) marker.getGeometry()).getX(), 0);
        Graphic grid = graphics(activity.mGraphicsLayer).get(1);
        assertTrue(grid.getGeometry() instanceof Polygon);
        assertEquals(Color.RED, ((FillSymbol) grid.getSymbol()).getOutline().getColor());
        assertEquals(GRID, grid.getAttributeValue("WGBM"));
        // the view is fitted to the grid
        assertEquals(528500, activity.mMapView.getCenter().getX(), 0.01);
    }

    @Test
    public void gridIsDrawnAroundTheMarker() throws Exception {
        assertMarkerAndGrid(show(GRID));
    }

    @Test
    public void communityIsDrawnWithItsGridsLabelled() throws Exception {
        // A community shows both of its grids, each labelled with a number.
        LocationMapActivity activity = show(COMMUNITY);
        assertEquals(2, activity.mGridGraphics.size());
        assertEquals(List.of("1", "2"), labels(graphics(activity.mGraphicsLayer)));
        // the boundary is the community's, so the view is fitted to the whole community
        assertEquals(COMMUNITY, activity.mGraphicsLayer.getGraphic(graphics(activity.mGraphicsLayer).size())
                .getAttributeValue("SQBM"));
        assertEquals(529000, activity.mMapView.getCenter().getX(), 0.01);
    }

    @Test
    public void loadedShapesAreDrawnFromCacheWhenServerIsDown() throws Exception {
        // Each code is loaded once while the server runs, which writes its shapes to the cache
        // before the server stops.
        show(GRID).finish();
        show(COMMUNITY).finish();
        server.stop();

        assertMarkerAndGrid(show(GRID));
        LocationMapActivity community = show(COMMUNITY);
        assertEquals(List.of("1", "2"), labels(graphics(community.mGraphicsLayer)));
        assertEquals(529000, community.mMapView.getCenter().getX(), 0.01);
    }

    @Test
    public void missingInputsAreReported() throws Exception {
        // With no position the screen cannot show anything, so it finishes after the toast.
        LocationMapActivity noPosition = open(LocationMapActivity.class, "gridId", GRID).get();
        assertTrue(ShadowToast.showedToast("没有位置信息"));
        assertTrue(noPosition.isFinishing());

        // Without a grid code the toast is shown, but the marker is still drawn and centred on the
        // given position.
        LocationMapActivity noGrid = open(LocationMapActivity.class, "x", 528400.0, "y", 3386300.0).get();
        assertTrue(ShadowToast.showedToast("没有村湾编码"));
        // the person's position is still shown, without a grid
        assertTrue(graphics(noGrid.mGraphicsLayer).get(0).getSymbol() instanceof PictureMarkerSymbol);
        assertEquals(528400, noGrid.mMapView.getCenter().getX(), 0.01);

        // With the "sqservice" key removed, the grid service toast is shown while the marker stays
        // and the screen remains open.
        RuntimeEnvironment.getApplication().getSharedPreferences("GeoSget", Context.MODE_PRIVATE).edit()
                .remove("sqservice").commit();
        LocationMapActivity noService = show(GRID);
        assertTrue(ShadowToast.showedToast("未设置网格服务地址"));
        assertTrue(graphics(noService.mGraphicsLayer).get(0).getSymbol() instanceof PictureMarkerSymbol);
        assertFalse(noService.isFinishing());
    }
}
