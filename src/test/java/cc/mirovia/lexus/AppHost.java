package cc.mirovia.lexus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * What the host gives the app in the tests: fresh singletons (as a new process would have), the
 * permissions granted, and Wi-Fi scan results (an empty list, as a phone reports).
 */
public class AppHost {

    private static final String[][] SINGLETONS = {
            {"de.greenrobot.event.EventBus", "defaultInstance"},
            {"cc.mirovia.lexus.Center", "center"},
            {"cc.mirovia.lexus.OwlEye", "instance"},
            {"cc.mirovia.lexus.WifiDetectionManage", "instance"},
            {"cc.mirovia.lexus.cmd.PostExecutor", "executor"},
            {"cc.mirovia.lexus.setting.data.SettingCenter", "cache"},
            {"cc.mirovia.lexus.document.data.DocumentCenter", "cache"},
            {"cc.mirovia.lexus.document.data.VideoDownloader", "downloader"},
            {"cc.mirovia.lexus.document.data.Downloader", "downloader"},
            {"cc.mirovia.lexus.document.data.PictureDownloader", "downloader"},
            {"cc.mirovia.lexus.document.data.PictureLoader", "loader"},
            {"cc.mirovia.lexus.document.data.ThumbDownloader", "downloader"},
            {"cc.mirovia.lexus.document.data.ThumbLoader", "loader"},
            {"org.videolan.vlc.AudioServiceController", "instance"},
    };

    /** Closes the link and the timer of the last run and makes every singleton anew. */
    public static void reset() throws Exception {
        Object executor = get("cc.mirovia.lexus.cmd.PostExecutor", "executor");
        if (executor != null) {
            ((cc.mirovia.lexus.cmd.PostExecutor) executor).close();
        }
        Object timer = get("cc.mirovia.lexus.WifiDetectionManage", "instance");
        if (timer != null) {
            ((WifiDetectionManage) timer).canel();
        }
        for (String[] singleton : SINGLETONS) {
            field(singleton[0], singleton[1]).set(null, null);
        }
        // As LApplication.onCreate does in a new process.
        OwlEye.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    /** Grants storage and location and gives Wi-Fi scan results. */
    public static void prepare() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(new ArrayList<>());
    }

    private static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
