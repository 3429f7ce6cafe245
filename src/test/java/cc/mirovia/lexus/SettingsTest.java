/*
 * Drives the main activity's settings tab (index 2) and the screens its rows start, and checks
 * each change against the fields of the Camera that AppHost.startCamera returns. Each test starts
 * with AppHost.reset, prepare, startCamera and launch, and ends by stopping the camera and
 * resetting again. Camera fields are read or set only while holding the camera's monitor, either
 * through cam or in a synchronized block. Work that a click queues on the main looper runs only
 * when the test idles the Robolectric looper, so most steps idle it before asserting. Several
 * tests register Held on the EventBus at priority 1 to hold the camera's answers and create timing
 * windows.
 */
package cc.mirovia.lexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import camera.Camera;

import cc.mirovia.lexus.cmd.Cmd_02_03;
import cc.mirovia.lexus.cmd.Cmd_02_07;
import cc.mirovia.lexus.cmd.Cmd_04_05;
import cc.mirovia.lexus.cmd.PostExecutor;
import cc.mirovia.lexus.setting.DurationSettingActivity;
import cc.mirovia.lexus.setting.SeniorSettingActivity;
import cc.mirovia.lexus.setting.SensorSettingActivity;
import cc.mirovia.lexus.setting.VersionActivity;
import cc.mirovia.lexus.setting.VideoSettingActivity;
import cc.mirovia.lexus.setting.WiFiSettingActivity;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.setting.data.SimpleSettingChangedListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab and the screens it opens, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Tests wait for its fields to change while the app runs, so they read them only under its
     * monitor.
     */
    private Camera camera;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.prepare();
        camera = AppHost.startCamera();
        main = AppHost.launch().get();
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
        AppHost.reset();
    }

    /**
     * Evaluates the supplier while holding the camera's monitor, so a compound read such as
     * resolution, duration and gsensor together sees one moment, provided writers also lock on
     * camera.
     */
    private <T> T cam(Supplier<T> value) {
        synchronized (camera) {
            return value.get();
        }
    }

    /**
     * Switches the FragmentTabHost and then idles the main looper, so the tab's fragment and views
     * exist before the caller looks them up.
     */
    private void tab(int index) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings tab, once the camera's settings have reached the app. */
    private void settingsTab() throws Exception {
        tab(2);
        // Without this wait, a list could open before the camera's values reach SettingCenter and
        // show its check mark on the wrong row.
        AppHost.waitFor(() -> !SettingCenter.getInstance().isSettingEmpty());
    }

    /** Taps a row of the settings tab and starts the screen it asks for, as the phone would. */
    private <T extends Activity> T open(int row, Class<T> type) {
        // In Robolectric, performClick only records the intent, so the screen is built here from
        // that recorded intent; getNextStartedActivity removes the intent from the queue.
        main.findViewById(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, as the phone would before the
        // user sees it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Uses whichever AlertDialog was shown last, then idles so the button's handlers have run
     * before the caller asserts.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsTabShowsTheCameraAudioAndItsSwitchSetsCameraAndMicIcon() throws Exception {
        tab(2);
        // Waits for the camera's mode field to reach 3 before the audio switch is read.
        AppHost.waitFor(() -> cam(() -> camera.mode) == 3);
        ViewGroup row = main.findViewById(R.id.setting_audio);
        // The switch is the last child of the audio row.
        CheckBox audio = (CheckBox) row.getChildAt(row.getChildCount() - 1);
        // The switch starts unchecked and turns checked only once the camera's audio value reaches
        // the row.
        AppHost.waitFor(audio::isChecked);
        shadowOf(Looper.getMainLooper()).idle();
        // This is the same tag lookup that finds the format progress dialog in a later test; here
        // no such dialog is expected.
        assertNull(main.getFragmentManager().findFragmentByTag(""));

        audio.performClick();
        // The click must reach the camera as audio value 2, and the status bar on tab 0 must then
        // show the mic-off drawable.
        AppHost.waitFor(() -> cam(() -> camera.audio) == 2);
        tab(0);
        View mic = main.findViewById(R.id.statusBar_mic);
        assertEquals(R.drawable.status_mic_off, shadowOf(mic.getBackground()).getCreatedFromResId());
    }

    /** The row whose check mark shows. */
    private static int checkedRow(ListView list) {
        // Asks the adapter for a fresh view of each row instead of reading the ListView's
        // children, so rows that are not laid out still count; returns -1 when no row shows the
        // mark.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.settingItem_check).getVisibility()
                    == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    /** Opens a list from the settings tab, checks its mark, picks a row and sees the list close. */
    private void choose(int row, Class<? extends Activity> type, int checked, int choice) {
        Activity list = open(row, type);
        ListView listView = list.findViewById(R.id.list_listView);
        assertEquals(checked, checkedRow(listView));
        // Clicks with a null view and uses the position as the id, which is enough for the list's
        // item listener.
        listView.performItemClick(null, choice, choice);
        // Picking a row must close the list screen without any further action.
        assertTrue(list.isFinishing());
    }

    @Test
    public void eachListChecksTheCameraValueAndAChoiceReachesCameraAndStatusBar() throws Exception {
        settingsTab();
        // Each camera value is the chosen row plus one: video row 1 gives resolution 2, duration
        // row 4 gives 5, and sensor row 2 gives gsensor 3, as the wait below checks.
        choose(R.id.setting_video, VideoSettingActivity.class, 0, 1);
        choose(R.id.setting_duration, DurationSettingActivity.class, 2, 4);
        choose(R.id.setting_sensor, SensorSettingActivity.class, 1, 2);
        AppHost.waitFor(() -> cam(() -> camera.resolution == 2 && camera.duration == 5 && camera.gsensor == 3));
        tab(0);
        // The status bar on tab 0 must show the new resolution and duration once the camera has
        // them.
        assertEquals("720 P\n60 FPS", text(main, R.id.statusBar_fps));
        assertEquals("REC\n5" + main.getString(R.string.minus), text(main, R.id.statusBar_duration));
    }

    @Test
    public void wifiScreenShowsTheCameraPairAndSavesANewOne() throws Exception {
        settingsTab();
        WiFiSettingActivity wifi = open(R.id.setting_wifi, WiFiSettingActivity.class);
        // The screen first shows the pair it reads from the camera.
        AppHost.waitFor(() -> text(wifi, R.id.wifi_ssid).equals("DVR_CAM_5G"));
        assertEquals("12345678", text(wifi, R.id.wifi_password));

        ((TextView) wifi.findViewById(R.id.wifi_ssid)).setText("CarCam");
        ((TextView) wifi.findViewById(R.id.wifi_password)).setText("secret-99");
        Held held = new Held();
        // Priority 1 puts Held ahead of the app's default-priority subscribers, so the answer to
        // the save blocks in Held before the app can handle it.
        EventBus.getDefault().register(held, 1);
        wifi.findViewById(R.id.save).performClick();
        // Once this wait passes, the save has reached the camera.
        AppHost.waitFor(() -> cam(() -> camera.ssid + "/" + camera.password).equals("CarCam/secret-99"));
        // Unanswered for 3 s: not sent again before 5 s have passed.
        synchronized (camera) {
            // Overwriting the camera's value shows whether a second save arrives while the first
            // answer is held.
            camera.ssid = "unchanged";
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The real sleep gives a resend time to travel to the camera before its field is checked.
        Thread.sleep(300);
        assertEquals("unchanged", cam(() -> camera.ssid));
        // Letting the held answer through must leave the screen showing the values that were
        // entered.
        held.release.countDown();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CarCam", text(wifi, R.id.wifi_ssid));
        assertEquals("secret-99", text(wifi, R.id.wifi_password));
    }

    @Test
    public void wifiScreenRefusesAnEmptyNameAndAShortPasswordAndSendsNothing() throws Exception {
        settingsTab();
        WiFiSettingActivity wifi = open(R.id.setting_wifi, WiFiSettingActivity.class);
        AppHost.waitFor(() -> text(wifi, R.id.wifi_ssid).equals("DVR_CAM_5G"));
        ((TextView) wifi.findViewById(R.id.wifi_ssid)).setText("  ");
        wifi.findViewById(R.id.save).performClick();
        assertEquals(wifi.getString(R.string.ssid_no_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) wifi.findViewById(R.id.wifi_ssid)).setText("CarCam");
        ((TextView) wifi.findViewById(R.id.wifi_password)).setText("short");
        wifi.findViewById(R.id.save).performClick();
        assertEquals(wifi.getString(R.string.password_illegal), ShadowToast.getTextOfLatestToast());

        // A later read on the same link answers after anything the saves sent.
        List<String> reported = new CopyOnWriteArrayList<>();
        SettingCenter.getInstance().addOnSettingChangedListener(new SimpleSettingChangedListener() {
            @Override
            public void onWiFiChanged(String ssid, String password) {
                reported.add(ssid + "/" + password);
            }
        });
        // Cleared right after registering, so only the answer to the read posted below is counted.
        reported.clear();
        PostExecutor.getInstance().post(new Cmd_04_05());
        AppHost.waitFor(() -> !reported.isEmpty());
        // The first report must still be the camera's original pair, which shows that neither
        // refused save reached it.
        assertEquals("DVR_CAM_5G/12345678", reported.get(0));
    }

    @Test
    public void versionScreenShowsTheCameraVersionAndTheAppVersion() throws Exception {
        settingsTab();
        VersionActivity version = open(R.id.setting_version, VersionActivity.class);
        // The device fields are trimmed before comparing, while the app's own version fields are
        // compared as they are.
        AppHost.waitFor(() -> text(version, R.id.version_device_code).trim().equals("V1.0.3"));
        assertEquals("2026-11-02", text(version, R.id.version_device_date).trim());
        assertEquals("1.0.0", text(version, R.id.version_soft_code));
        assertEquals("2026-12-17", text(version, R.id.version_soft_date));
    }

    @Test
    public void advancedScreenFormatsAfterAskingAndRestoresDefaults() throws Exception {
        settingsTab();
        SeniorSettingActivity senior = open(R.id.setting_setting, SeniorSettingActivity.class);
        senior.findViewById(R.id.senior_format).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The camera's directory has files before the format, so the wait below that it becomes
        // empty means something.
        assertTrue(camera.dir.list().length > 0);
        clickPositive();
        AppHost.waitFor(() -> camera.dir.list().length == 0);
        AppHost.waitFor(() -> senior.getString(R.string.format_succeed).equals(ShadowToast.getTextOfLatestToast()));
        // Posting a Cmd_02_07 that carries no camera answer must produce the fail toast.
        EventBus.getDefault().post(new Cmd_02_07());
        assertEquals(senior.getString(R.string.format_fail), ShadowToast.getTextOfLatestToast());

        synchronized (camera) {
            // These values differ from what the defaults set, so the wait below proves the restore
            // reached the camera as resolution 1 and gsensor 2.
            camera.resolution = 3;
            camera.gsensor = 1;
        }
        senior.findViewById(R.id.senior_default).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickPositive();
        AppHost.waitFor(() -> cam(() -> camera.resolution == 1 && camera.gsensor == 2));
    }

    /** Holds the camera's answers to a format and to a Wi-Fi change, ahead of the app, until released. */
    public static class Held {
        /**
         * Both handlers wait on this latch, so one countDown lets every held answer through.
         */
        final CountDownLatch release = new CountDownLatch(1);

        /**
         * Blocks the thread that posts the event until release counts down, and the app's
         * subscribers run only after that.
         */
        public void onEvent(Cmd_02_07 cmd) throws InterruptedException {
            release.await();
        }

        public void onEvent(Cmd_02_03 cmd) throws InterruptedException {
            release.await();
        }
    }

    @Test
    public void theFormatProgressStaysThroughBackAndLeavingBeforeTheAnswerSendsNoSecondFormat() throws Exception {
        settingsTab();
        main.findViewById(R.id.setting_setting).performClick();
        // Keeps the controller so the screen can be paused, stopped and destroyed later.
        ActivityController<SeniorSettingActivity> senior = Robolectric.buildActivity(SeniorSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Held held = new Held();
        EventBus.getDefault().register(held, 1);
        senior.get().findViewById(R.id.senior_format).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickPositive();
        DialogFragment progress = (DialogFragment) senior.get().getFragmentManager().findFragmentByTag("");
        // Back on the progress dialog must not close it while the format is still unanswered.
        progress.getDialog().onBackPressed();
        assertTrue(progress.getDialog().isShowing());

        // Polls for up to 1000 × 20 ms = 20 s until the camera has emptied its directory, so the
        // format has happened while its answer is still held.
        for (int i = 0; i < 1000 && camera.dir.list().length > 0; i++) {
            Thread.sleep(20);
        }
        // The screen is destroyed before the held answer is released.
        senior.pause().stop().destroy();
        held.release.countDown();
        File marker = new File(camera.dir, "marker");
        Files.write(marker.toPath(), new byte[1]);
        // Six seconds of looper time passes the 5 s mark plus the real 500 ms sleep; a second
        // format sent in that time would delete the marker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        assertTrue(marker.exists());
    }

    @Test
    public void closedSettingScreensLetGoOfTheirListeners() throws Exception {
        settingsTab();
        // Reads SettingCenter's private listeners list by reflection so its size can be compared
        // before and after.
        Field field = SettingCenter.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(SettingCenter.getInstance());
        int listening = listeners.size();
        for (int row : new int[]{R.id.setting_video, R.id.setting_duration, R.id.setting_sensor, R.id.setting_wifi,
                R.id.setting_version}) {
            main.findViewById(row).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Each screen goes through its whole lifecycle, and the list must end at the size it
            // had before the five screens were opened.
            Robolectric.buildActivity(type, intent).setup().pause().stop().destroy();
        }
        assertEquals(listening, listeners.size());
    }

    @Test
    public void bothAgreementRowsShowThePrivacyPageAndAgreeClosesIt() throws Exception {
        // Unlike the other tests, this one does not wait for the camera's settings, because these
        // rows open only a local page.
        tab(2);
        for (int row : new int[]{R.id.User_Agreement, R.id.User_Agreement2}) {
            main.findViewById(row).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            WebView page = dialog.findViewById(R.id.webView_privacy);
            // The dialog's WebView loads the privacy page from the app's assets.
            assertEquals("file:///android_asset/user_privacy.html", shadowOf(page).getLastLoadedUrl());
            clickPositive();
            assertFalse(dialog.isShowing());
        }
    }
}
