package cc.mirovia.lexus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import camera.Camera;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the host gives the app in the tests: fresh singletons (as a new process would have), the
 * permissions granted, Wi-Fi connected with scan results (an empty list, as a phone reports), and
 * the camera stand-in on loopback.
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
        // Center is made anew here, on the main thread, rather than dropped: the closed link's
        // callbacks reach it from the AsyncServer thread, which building it there (its handlers
        // need a looper) would kill for every later test.
        java.lang.reflect.Constructor<Center> center = Center.class.getDeclaredConstructor();
        center.setAccessible(true);
        Center fresh = center.newInstance();
        for (String[] singleton : SINGLETONS) {
            field(singleton[0], singleton[1]).set(null, singleton[1].equals("center") ? fresh : null);
        }
        // As LApplication.onCreate does in a new process.
        OwlEye.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    /** Grants storage and location; the phone is on the camera's Wi-Fi. */
    public static void prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        onCameraWifi();
    }

    /** Wi-Fi connected, with scan results. */
    public static void onCameraWifi() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(new ArrayList<>());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /** Starts the camera stand-in on 127.0.0.1:2015, on a copy of stubs/sample. */
    public static Camera startCamera() throws IOException {
        Path sample = Paths.get("stubs/sample");
        Path dir = Files.createTempDirectory("camera");
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(sample)) {
            paths = walk.collect(Collectors.toList());
        }
        for (Path path : paths) {
            Files.copy(path, dir.resolve(sample.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        return new Camera(dir.toFile(), 2015).start();
    }

    /** MainActivity as started after an earlier consent: its tabs show at once. */
    public static ActivityController<MainActivity> launch() {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_privacy_key", Context.MODE_PRIVATE).edit()
                .putString("user_privacy_key", "agree_time:1").commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper in 100 ms steps while real time passes, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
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
