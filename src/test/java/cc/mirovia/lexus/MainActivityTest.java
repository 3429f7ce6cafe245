/*
 * Launches MainActivity with no stored consent, so the privacy dialog shows and no tabs exist
 * until the user answers it. Agreeing stores consent and builds the four tabs; refusing finishes
 * the activity and stores nothing. tabTitles reads each tab's label, giving an empty array while
 * the dialog is up.
 */
package cc.mirovia.lexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The privacy dialog, the permission chain and the four tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.prepare();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /**
     * Unlike AppHost.launch, this writes no user_privacy_key, so the dialog appears unless consent
     * was stored earlier in the same test.
     */
    private ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String[] tabTitles(MainActivity activity) {
        FragmentTabHost tabHost = activity.findViewById(android.R.id.tabhost);
        int count = tabHost.getTabWidget().getTabCount();
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            titles[i] = ((TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabItem_text))
                    .getText().toString();
        }
        return titles;
    }

    @Test
    public void agreeOpensTheFourTabsAndASecondLaunchSkipsTheDialog() throws Exception {
        ActivityController<MainActivity> first = start();
        MainActivity activity = first.get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, tabTitles(activity).length);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tab order: home, document, settings, help.
        String[] expected = {activity.getString(R.string.home), activity.getString(R.string.document),
                activity.getString(R.string.settings), activity.getString(R.string.help)};
        org.junit.Assert.assertArrayEquals(expected, tabTitles(activity));

        // The first activity is destroyed and the singletons and recorded dialogs cleared, while
        // shared preferences stay, so only the stored consent can make the second launch skip the
        // dialog.
        first.pause().stop().destroy();
        AppHost.reset();
        ShadowAlertDialog.reset();
        MainActivity second = start().get();
        // null means the second launch created no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(4, tabTitles(second).length);
    }

    @Test
    public void refuseFinishesAndKeepsNoConsent() {
        MainActivity activity = start().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Refusing must not write the key, so the next launch asks again.
        assertFalse(activity.getSharedPreferences("user_privacy_key", Context.MODE_PRIVATE)
                .contains("user_privacy_key"));
    }
}
