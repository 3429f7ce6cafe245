/*
 * Drives MainActivity through three behaviours: the help tab's WebView loads the asset page chosen
 * by the locale qualifiers, back must be pressed twice within a short gap to finish, and on resume
 * the app re-enables the camera network saved in the SSID_PWD preferences when the phone has moved
 * to another network but still sees the camera in its scan results. Each test starts and ends with
 * AppHost.reset.
 */
package cc.mirovia.lexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.util.Pair;
import android.webkit.WebView;

import camera.Camera;

import cc.mirovia.lexus.cmd.PostExecutor;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The help tab, double back and the camera network kept on resume. */
@RunWith(RobolectricTestRunner.class)
public class HelpBackOwlEyeTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.prepare();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void theHelpTabLoadsThePageOfTheLocale() throws Exception {
        String[][] pages = {{"en", "help_en.html"}, {"zh-rTW", "help_t.html"}, {"zh-rHK", "help_t.html"},
                {"zh-rCN", "help.html"}, {"fr-rFR", "help_en.html"}};
        for (String[] page : pages) {
            // Reset on every pass, because each pass launches a new activity and the singletons
            // would otherwise keep state from the previous locale.
            AppHost.reset();
            RuntimeEnvironment.setQualifiers(page[0]);
            MainActivity activity = AppHost.launch().get();
            ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(3);
            shadowOf(Looper.getMainLooper()).idle();
            WebView webView = activity.findViewById(R.id.webView);
            // The qualifier is the assertion message, so a failure names the locale; zh-rTW and
            // zh-rHK share help_t.html, zh-rCN gets help.html, and every other locale here gets
            // help_en.html.
            assertEquals(page[0], "file:///android_asset/" + page[1], shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void onlyTwoBackPressesWithinOneAndAHalfSecondsFinish() throws Exception {
        MainActivity activity = AppHost.launch().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // 2000 ms is past the 1.5 s window, so the next press counts as a first press again, and
        // only the third press, right after it, finishes.
        Thread.sleep(2000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the WifiInfo the shadow reports as the phone's current connection.
     */
    private static WifiInfo network(int id, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(id);
        shadowOf(info).setSSID(ssid);
        return info;
    }

    @Test
    public void theSavedCameraNetworkIsRejoinedOnResume() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        SharedPreferences saved = context.getSharedPreferences("SSID_PWD", Context.MODE_PRIVATE);
        WifiConfiguration cameraNetwork = new WifiConfiguration();
        // Quoted, as WifiConfiguration stores SSIDs; the saved ssid checked below keeps the
        // quotes.
        cameraNetwork.SSID = "\"DVR_CAM_5G\"";
        int id = wifi.addNetwork(cameraNetwork);
        // A phone's updateNetwork changes only the fields given; the shadow would replace the
        // whole configuration and lose the SSID.
        shadowOf(wifi).setUpdateNetworkPermission(id, false);
        shadowOf(wifi).setConnectionInfo(network(id, "DVR_CAM_5G"));
        Camera camera = AppHost.startCamera();
        try {
            ActivityController<MainActivity> controller = AppHost.launch();
            // Once the link is up the app stores the connected network's id and quoted SSID, and
            // the latest toast must be the invalid_location2 text.
            AppHost.waitFor(() -> saved.contains("ssid"));
            assertEquals(id, saved.getInt("netId", -1));
            assertEquals("\"DVR_CAM_5G\"", saved.getString("ssid", null));
            assertEquals(context.getString(R.string.invalid_location2), ShadowToast.getTextOfLatestToast());

            // Leaves the app and drops the camera, waiting until PostExecutor reports no link, so
            // the resume below starts from a broken connection.
            controller.pause().stop();
            camera.stop();
            AppHost.waitFor(() -> !PostExecutor.getInstance().getIsConnectd());
            camera.start();
            // The phone is now on another network with a different id while DVR_CAM_5G shows in
            // the scan results.
            shadowOf(wifi).setConnectionInfo(network(id + 1, "Home"));
            ScanResult inRange = new ScanResult();
            inRange.SSID = "DVR_CAM_5G";
            shadowOf(wifi).setScanResults(Collections.singletonList(inRange));
            controller.restart().start().resume();
            // The pair is the network id and enableNetwork's disableOthers flag, so the saved id
            // must have been enabled with the other networks turned off.
            assertEquals(Pair.create(id, true), shadowOf(wifi).getLastEnabledNetwork());
            assertEquals("\"DVR_CAM_5G\"", wifi.getConnectionInfo().getSSID());
            // The server was restarted above, so the link has to come back on its own after the
            // resume.
            AppHost.waitFor(() -> PostExecutor.getInstance().getIsConnectd());
        } finally {
            camera.stop();
        }
    }
}
