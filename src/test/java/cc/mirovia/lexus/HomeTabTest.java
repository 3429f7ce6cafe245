/*
 * Runs the home tab against a Camera server and checks the RTSP preview URL given to the player
 * and cleared on pause, the status bar filled from the camera, the speed needle turned by GPS
 * fixes, a picture taken from the wheel's button, the GPS-off dialog leading to location settings,
 * and emergency mode showing the cover and the mark. The player's state is read by reflection on
 * AudioServiceController's url field, and several views are reached by child index, so changing
 * the layout order breaks these tests.
 */
package cc.mirovia.lexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import camera.Camera;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.videolan.vlc.AudioServiceController;

/** The home tab against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    private Camera camera;
    /**
     * JUnit creates a new test instance for each method, so this is the LocationManager of that
     * test's application.
     */
    private final LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.prepare();
        camera = AppHost.startCamera();
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
        AppHost.reset();
    }

    private static String playerUrl() {
        try {
            // Reflection on the player's private url; the pause check below expects it to be null
            // once the player stops.
            Field url = AudioServiceController.class.getDeclaredField("url");
            url.setAccessible(true);
            return (String) url.get(AudioServiceController.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The wheel's parts: its artwork, the needle and the camera button. */
    private static View wheelPart(Activity activity, int index) {
        // Index 1 is read for the needle's rotation and index 2 is clicked as the camera button.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.home_wheel)).getChildAt(0)).getChildAt(index);
    }

    /** Once the needle rests at -120 degrees, a fix at 10 m/s (36 km/h) turns it to -76.8. */
    private void driveAndSeeTheNeedleTurn(Activity activity) throws InterruptedException {
        // From -120 degrees at rest, a fix at 36 km/h turns the needle by 43.2 degrees, to -76.8.
        AppHost.waitFor(() -> Math.abs(wheelPart(activity, 1).getRotation() + 120) < 0.01f);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(10);
        // Stamped with the current time so the fix is recent when the app receives it.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        AppHost.waitFor(() -> Math.abs(wheelPart(activity, 1).getRotation() + 76.8f) < 0.01f);
    }

    @Test
    public void previewPlaysWhileResumedAndTheStatusBarShowsTheCamera() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        // Both the preview URL and the status texts are filled asynchronously, so each is waited
        // for rather than read once.
        AppHost.waitFor(() -> "rtsp://127.0.0.1/preview".equals(playerUrl()));
        AppHost.waitFor(() -> text(activity, R.id.statusBar_gps).equals("E:113\nN:22"));
        AppHost.waitFor(() -> text(activity, R.id.statusBar_duration).equals("REC\n3 min"));
        assertEquals("1080 P\n30 FPS", text(activity, R.id.statusBar_fps));
        // The date and time follow the clock, so only their format is checked.
        assertTrue(text(activity, R.id.statusBar_time).matches("\\d{4}-\\d\\d-\\d\\d\n\\d\\d:\\d\\d"));
        ImageView sd = activity.findViewById(R.id.statusBar_sd);
        // The SD icon changes only after the camera's status arrives; the mic background is read
        // once, from its drawable's resource id.
        AppHost.waitFor(() -> shadowOf(sd.getDrawable()).getCreatedFromResId() == R.drawable.status_bar_sd_on);
        View mic = activity.findViewById(R.id.statusBar_mic);
        assertEquals(R.drawable.status_bar_mic_on, shadowOf(mic.getBackground()).getCreatedFromResId());

        // Pausing while the play loop still waits in its first 2 s stops the player too.
        controller.pause();
        // Checked right after pause, with no looper run between, so the player must be stopped
        // synchronously.
        assertNull(playerUrl());
    }

    @Test
    public void theWheelTurnsWithFixesAndTheCameraButtonTakesAPicture() throws Exception {
        MainActivity activity = AppHost.launch().get();
        driveAndSeeTheNeedleTurn(activity);

        // The click is made only after the fps text is filled, that is after the camera's settings
        // have reached the status bar.
        AppHost.waitFor(() -> !text(activity, R.id.statusBar_fps).isEmpty());
        // Counts .jpeg files in the camera's directory; the click must add exactly one.
        int pictures = camera.dir.list((dir, name) -> name.endsWith(".jpeg")).length;
        wheelPart(activity, 2).performClick();
        AppHost.waitFor(() -> camera.dir.list((dir, name) -> name.endsWith(".jpeg")).length == pictures + 1);
    }

    @Test
    public void withGpsOffOkOpensLocationSettingsAndTheResultStartsFixes() throws Exception {
        // The GPS provider is turned off before launch so that the dialog is shown while the
        // activity starts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = AppHost.launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The result for request code 1003 is what the app acts on below, so the code is checked
        // exactly.
        assertEquals(1003, settings.requestCode);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning the provider back on and returning RESULT_OK must start location updates: the
        // needle then turns just as in the GPS-on test.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        driveAndSeeTheNeedleTurn(activity);
    }

    @Test
    public void emergencyBringsTheHomeTabWithCoverAndMarkUntilItEnds() throws Exception {
        MainActivity activity = AppHost.launch().get();
        FragmentTabHost tabHost = activity.findViewById(android.R.id.tabhost);
        // Child 1 of home_video is VideoView's emergency label.
        View mark = ((ViewGroup) activity.findViewById(R.id.home_video)).getChildAt(1);
        // Moves to tab 3 first, so the check can show that the emergency brings back tab 0.
        tabHost.setCurrentTab(3);
        camera.command("emergency on");
        AppHost.waitFor(() -> activity.findViewById(R.id.cover).getVisibility() == View.VISIBLE);
        assertEquals(0, tabHost.getCurrentTab());
        AppHost.waitFor(() -> mark.getVisibility() == View.VISIBLE);

        // Ending the emergency must hide the cover and the mark again.
        camera.command("emergency off");
        AppHost.waitFor(() -> activity.findViewById(R.id.cover).getVisibility() == View.GONE);
        AppHost.waitFor(() -> mark.getVisibility() == View.GONE);
    }
}
