package io.dcloud.map;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.geo.location.SgtApplication;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StartScreen;

@RunWith(RobolectricTestRunner.class)
public class AgsMapActivityTest {

    @Before
    public void forgetServiceInfo() {
        SgtApplication.mMapServiceInfo = null;
    }

    @Test
    public void unreachableMapServiceShowsLoadFailure() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("GeoSget", Context.MODE_PRIVATE).edit()
                .putString("mapservice", "http://127.0.0.1:" + port + "/arcgis/rest/services/base/MapServer").commit();
        Robolectric.buildActivity(AgsMapActivity.class).setup();
        StartScreen.settle(null);
        assertTrue(ShadowToast.showedToast("底图加载失败"));
    }
}
