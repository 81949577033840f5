package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.geo.location.SgtApplication;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: under Robolectric (the host here), starts the replacement server, writes its
 * addresses into the settings store "GeoSget", opens one screen of io.dcloud.map as a calling
 * app would, lets its background work finish and prints its toasts and result.
 *
 * mvn -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false -Dscreen=HouseMapActivity -Dextras='gridId=420102001001001;type=1'
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    /** Points the settings store "GeoSget" at the server's services. */
    public static void configure(GisServer server) {
        String services = server.url() + "/arcgis/rest/services/";
        RuntimeEnvironment.getApplication().getSharedPreferences("GeoSget", Context.MODE_PRIVATE).edit()
                .putString("mapservice", services + "base/MapServer")
                .putString("gridservice", services + "grid/MapServer/0")
                .putString("sqservice", services + "sq/MapServer/0")
                .putString("houseservice", services + "house/MapServer/0")
                .putString("landservice", services + "land/MapServer")
                .putString("sgetservvice", server.url() + "/SgtService.asmx/")
                .commit();
    }

    /** Opens the Intent's screen as Android does: one that finishes in onCreate goes no further. */
    public static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // A screen that calls finish() in onCreate gets no further callbacks here, not even
        // onDestroy. Android would still go on to call onDestroy for it.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    /**
     * Runs the UI thread and its clock until the screen's tasks are done and the server (if any)
     * has had no request for a while.
     */
    public static void settle(GisServer server) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 12 && System.currentTimeMillis() < end) {
            int before = server == null ? 0 : server.requests.size();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            int after = server == null ? 0 : server.requests.size();
            boolean tasksDone = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            quiet = after == before && tasksDone && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    @Test
    public void start() throws Exception {
        GisServer server = new GisServer(new File("stubs/data"));
        try {
            configure(server);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                    Class.forName("io.dcloud.map." + System.getProperty("screen", "AgsMapActivity")));
            for (String pair : System.getProperty("extras", "").split(";")) {
                String[] kv = pair.split("=", 2);
                if (kv.length < 2) {
                    continue;
                }
                if (kv[0].equals("x") || kv[0].equals("y")) {
                    intent.putExtra(kv[0], Double.parseDouble(kv[1]));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
            Activity activity = open(intent).get();
            settle(server);
            System.out.println("screen: " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
            for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
            }
            System.out.println("base map: " + (SgtApplication.mMapServiceInfo != null ? "loaded" : "not loaded"));
            System.out.println("server requests: " + server.requests.size());
            if (activity.isFinishing()) {
                Intent result = shadowOf(activity).getResultIntent();
                Bundle extras = result == null ? null : result.getExtras();
                System.out.println("finished: result " + shadowOf(activity).getResultCode() + " " + extras);
            } else {
                System.out.println("open");
            }
        } finally {
            server.stop();
        }
    }
}
