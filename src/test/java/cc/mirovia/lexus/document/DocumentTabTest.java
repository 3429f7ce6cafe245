/*
 * Drives the main activity's document tab (tab 1) and its pager pages, 0 for videos, 1 for
 * emergency videos and 2 for pictures, against the Camera started in setUp, whose dir holds the
 * remote files. Each test launches the app through open, waits for rows, acts through row buttons
 * and long-press menus, and compares remote and local files byte for byte. setUp wipes the local
 * tree under Constant.DOCUMENT_ROOT, and reset runs at both ends of each test. Latch-gated
 * EventBus subscribers hold chosen camera answers so that races happen in a fixed order. A row
 * button's tag reads 0 before a download and 2 when the file can be opened.
 */
package cc.mirovia.lexus.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import camera.Camera;

import cc.mirovia.lexus.AppHost;
import cc.mirovia.lexus.MainActivity;
import cc.mirovia.lexus.R;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.cmd.Cmd_03_03;
import cc.mirovia.lexus.cmd.Cmd_03_04;
import cc.mirovia.lexus.cmd.PostExecutor;
import cc.mirovia.lexus.document.data.Downloader;
import cc.mirovia.lexus.util.Constant;
import cc.mirovia.lexus.util.FileInfoSerializer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The document tab against the camera stand-in. Native graphics decode the
 * RGB_565 thumbnails and the JPEGs; every test that decodes stays in this one sandbox, as the
 * native thumbnail library can be loaded by one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentTabTest {

    /**
     * Names without an extension, as the rows show them; ".mp4" or ".jpeg" is added wherever a
     * file is touched. VID, EMR and IMG are already in camera.dir after startCamera.
     */
    private static final String VID = "VID_20261201_080000", VID2 = "VID_20261201_090000";
    private static final String BIG = "VID_20261201_100000", EMR = "EMR_20261201_081500";
    private static final String IMG = "IMG_20261201_080500";

    private Camera camera;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.prepare();
        // Constant's paths were fixed in the external storage of the test that first loaded it.
        File root = new File(Constant.DOCUMENT_ROOT);
        // Deleted and recreated so that no local file or cache from an earlier test affects the
        // lists.
        delete(root);
        root.mkdirs();
        // A phone sets its graphics natives up before any app thread runs; Robolectric does so on
        // first use, which app threads decoding at once would race (the JVM aborts).
        Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).copyPixelsFromBuffer(ByteBuffer.allocate(2));
        camera = AppHost.startCamera();
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
        AppHost.reset();
    }

    @Test
    public void deviceVideosAreListedDownloadedOpenedAndDeleted() throws Exception {
        File remote = new File(camera.dir, VID + ".mp4");
        // A 3000-byte file written here gives the list a second video to delete later.
        File remote2 = write(VID2 + ".mp4", 3000);
        // A fixed modification time makes the time column predictable; it is formatted below in
        // the default time zone.
        remote.setLastModified(1700000000000L);
        AbsListView list = open(0);
        AppHost.waitFor(() -> row(list, VID) != null && row(list, VID2) != null);
        // The size column is compared together with its leading spaces.
        assertEquals("   5.0KB", text(row(list, VID), R.id.viewItem_detail));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(1700000000000L),
                text(row(list, VID), R.id.viewItem_time));

        File local = download(list, VID);
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
        button(list, VID).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Opening must pass a file URI to the local copy, with a video MIME type.
        assertEquals(Uri.fromFile(local), intent.getData());
        assertEquals("video/*", intent.getType());

        // Item 0 removes only the local copy, and the row goes back to tag 0, so it offers the
        // download again.
        longPressAndPick(list, VID, 0);
        assertFalse(local.exists());
        AppHost.waitFor(() -> row(list, VID) != null && (Integer) button(list, VID).getTag() == 0);
        Deleted deleted = new Deleted();
        EventBus.getDefault().register(deleted);
        longPressAndPick(list, VID, 1);
        AppHost.waitFor(() -> !remote.exists() && deleted.reply != null);
        // The name in the answer is trimmed before comparing, and the status must be
        // FILE_DELETE_SUCCEED.
        assertEquals(VID + ".mp4", deleted.reply.name.trim());
        assertEquals(Cmd_03_04.FILE_DELETE_SUCCEED, deleted.reply.status);

        File local2 = download(list, VID2);
        // Item 2 removes both copies, and the row disappears from the list.
        longPressAndPick(list, VID2, 2);
        AppHost.waitFor(() -> row(list, VID2) == null && !remote2.exists());
        assertFalse(local2.exists());
    }

    /** The camera's answer to a delete. */
    public static class Deleted {
        /**
         * Volatile because EventBus sets it on its delivery thread while the test thread polls it.
         */
        volatile Cmd_03_04 reply;

        public void onEvent(Cmd_03_04 cmd) {
            reply = cmd;
        }
    }

    /** The camera's file list. */
    public static class Listing {
        /**
         * Volatile for the same reason as in Deleted.
         */
        volatile List<Cmd_03_01.FileInfo> files;

        public void onEvent(Cmd_03_01 cmd) {
            files = cmd.getFiles();
        }
    }

    /** Downloader: a second start while a file runs is refused, and a pause goes on after its last chunk. */
    @Test
    public void downloaderRefusesASecondStartAndResumesAfterAPause() throws Exception {
        // Four chunks plus 1000 bytes means chunks 0 to 4, with the last one partial.
        File remote = write(BIG + ".mp4", 4 * Camera.CHUNK + 1000);
        Listing listing = new Listing();
        EventBus.getDefault().register(listing);
        // Asks the camera for its list directly, without the UI, to get BIG's FileInfo.
        PostExecutor.getInstance().post(new Cmd_03_01().setList(3).setProtected(3));
        AppHost.waitFor(() -> listing.files != null);
        Cmd_03_01.FileInfo info = null;
        // Keeps the last entry whose name matches; info stays null if none matches.
        for (Cmd_03_01.FileInfo file : listing.files) {
            info = file.getName().equals(BIG + ".mp4") ? file : info;
        }
        Gate gate = new Gate();
        EventBus.getDefault().register(gate);
        Downloader downloader = Downloader.getInstance();
        assertTrue(downloader.download(info));
        // A second start of the same file while it runs must return false.
        assertFalse(downloader.download(info));
        assertTrue(gate.held.await(20, TimeUnit.SECONDS));
        // Paused while the answer with chunk 2 is held; after release that chunk is still written,
        // so the file stops at 3 chunks (0, 1 and 2).
        downloader.pause();
        gate.release.countDown();
        File local = new File(Constant.DOCUMENT_VIDEO + BIG + ".mp4");
        AppHost.waitFor(() -> local.length() == 3 * Camera.CHUNK);
        // The sleep shows that no further chunk arrives after the pause.
        Thread.sleep(500);
        assertEquals(3 * Camera.CHUNK, local.length());

        // Starting again must be accepted and must finish with a copy equal to the remote file.
        assertTrue(downloader.download(info));
        AppHost.waitFor(() -> downloader.getCount(BIG + ".mp4") == 0);
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
    }

    /** Holds the camera's answer with chunk 2, before the app sees it, until released. */
    public static class Gate {
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        public void onEvent(Cmd_03_03 cmd) throws InterruptedException {
            // Holds only the first answer with index 2, so answers with index 2 after a resume
            // pass straight through; it blocks the thread that posts the event.
            if (cmd.index == 2 && held.getCount() > 0) {
                held.countDown();
                release.await();
            }
        }
    }

    /** BIG is a whole number of chunks, so its download ends without the empty request past it. */
    @Test
    public void aPausedDownloadResumesFromItsStoredChunkAndOnlyOneRunsAtATime() throws Exception {
        File remote = write(BIG + ".mp4", 3 * Camera.CHUNK);
        Gate gate = new Gate();
        EventBus.getDefault().register(gate);
        AbsListView list = open(0);
        AppHost.waitFor(() -> row(list, BIG) != null && row(list, VID) != null);
        button(list, BIG).performClick();
        ProgressBar bar = row(list, BIG).findViewById(R.id.viewItem_progress);
        AppHost.waitFor(() -> gate.held.getCount() == 0 && bar.getProgress() == 1);
        // The bar's maximum is the chunk count, 3 for BIG.
        assertEquals(3, bar.getMax());

        // Starting another file while BIG runs is refused with a toast.
        button(list, VID).performClick();
        assertEquals(activity.getString(R.string.download_only_one_at_time), ShadowToast.getTextOfLatestToast());

        // Paused while its chunk 2 is on the way, then another video starts before that chunk lands.
        button(list, BIG).performClick();
        button(list, VID).performClick();
        gate.release.countDown();
        // After release, BIG is back at tag 0 and VID has finished at tag 2.
        AppHost.waitFor(() -> (Integer) button(list, BIG).getTag() == 0 && (Integer) button(list, VID).getTag() == 2);
        Thread.sleep(500);
        assertArrayEquals(Files.readAllBytes(new File(camera.dir, VID + ".mp4").toPath()),
                Files.readAllBytes(new File(Constant.DOCUMENT_VIDEO + VID + ".mp4").toPath()));
        File local = new File(Constant.DOCUMENT_VIDEO + BIG + ".mp4");
        // Only chunks 0 and 1 are stored; the chunk 2 that arrived after VID had started was not
        // written, and the download below resumes from there.
        assertEquals(2 * Camera.CHUNK, local.length());
        download(list, BIG);
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void offlineTheListsAreTheCachedOnesFilteredByTheLocalVideos() throws Exception {
        write(VID2 + ".mp4", 3000);
        write("emergency/EMR_20261201_091500.mp4", 2000);
        AbsListView list = open(1);
        // The list is first loaded online so the app has it stored.
        AppHost.waitFor(() -> list.getCount() == 2);
        new File(Constant.DOCUMENT_VIDEO).mkdirs();
        // Only VID and EMR get local copies, 10 bytes each.
        Files.write(new File(Constant.DOCUMENT_VIDEO + VID + ".mp4").toPath(), new byte[10]);
        Files.write(new File(Constant.DOCUMENT_VIDEO + EMR + ".mp4").toPath(), new byte[10]);
        camera.stop();
        AppHost.reset();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The phone is reported as off Wi-Fi, so the lists must come from what was stored.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));

        AbsListView videos = open(0);
        AppHost.waitFor(() -> page(1) != null);
        // Each page keeps only the stored entries that have a local file: VID on the videos page
        // and EMR on the emergency page, while VID2 and the other emergency file are dropped.
        assertEquals(1, videos.getCount());
        assertEquals(1, page(1).getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(videos, VID) != null && row(page(1), EMR) != null);
    }

    @Test
    public void emergencyVideosAreListedDownloadedOpenedAndDeleted() throws Exception {
        // The emergency video lives in the camera's emergency subdirectory.
        File remote = new File(camera.dir, "emergency/" + EMR + ".mp4");
        AbsListView list = open(1);
        AppHost.waitFor(() -> row(list, EMR) != null);
        File local = download(list, EMR);
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
        button(list, EMR).performClick();
        assertEquals(Uri.fromFile(local), shadowOf(activity).getNextStartedActivity().getData());

        longPressAndPick(list, EMR, 2);
        AppHost.waitFor(() -> row(list, EMR) == null && !remote.exists());
        assertFalse(local.exists());
    }

    @Test
    public void picturesAreFetchedShownOpenedAndDeleted() throws Exception {
        File remote = new File(camera.dir, IMG + ".jpeg");
        // A second picture, so one entry is left in the cache after the delete.
        Files.copy(remote.toPath(), new File(camera.dir, "IMG_20261201_090500.jpeg").toPath());
        // Left part-way by an earlier download: fetched again from its start.
        File local = new File(Constant.DOCUMENT_PICTURE + IMG + ".jpeg");
        local.getParentFile().mkdirs();
        // A local copy of only the first 100 bytes.
        Files.write(local.toPath(), Arrays.copyOf(Files.readAllBytes(remote.toPath()), 100));
        AbsListView grid = open(2);
        AppHost.waitFor(() -> row(grid, IMG) != null && image(row(grid, IMG), R.id.picItem_img) != null);
        // Once the thumbnail shows, the local file equals the remote file, so it was fetched again
        // from the start instead of being continued.
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));

        shadowOf(grid).performItemClick(grid.getPositionForView(row(grid, IMG)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(local), intent.getData());
        assertEquals("image/*", intent.getType());

        longPress(grid, IMG);
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> row(grid, IMG) == null);
        assertFalse(local.exists());
        // The picture cache file afterwards holds only the picture that was not deleted.
        List<?> cache = FileInfoSerializer.unserializeFromFile(new File(Constant.DOCUMENT_PICTURE_CACHE));
        assertEquals(1, cache.size());
        assertEquals("IMG_20261201_090500.jpeg", ((cc.mirovia.lexus.cmd.Cmd_03_01.FileInfo) cache.get(0)).getName());
    }

    @Test
    public void aVideoRowShowsItsThumbnailDecodedFromTheCamerasIFrame() throws Exception {
        AbsListView list = open(0);
        AppHost.waitFor(() -> row(list, VID) != null && image(row(list, VID), R.id.viewItem_img) != null);
        Bitmap thumb = image(row(list, VID), R.id.viewItem_img);
        // The thumbnail is decoded at 160 × 120.
        assertEquals(160, thumb.getWidth());
        assertEquals(120, thumb.getHeight());
        // The frame's fifth colour bar is yellow.
        int pixel = thumb.getPixel(88, 40);
        // Checks that red (bits 16 to 23) and green (bits 8 to 15) are above 200 and blue is below
        // 80; the hex value of the pixel is the failure message.
        assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 0xFF) > 200 && (pixel >> 8 & 0xFF) > 200 && (pixel & 0xFF) < 80);
    }

    /** Starts the app, opens the document tab on page i and returns that page's list. */
    private AbsListView open(int i) throws Exception {
        // Each call launches a new MainActivity and replaces the activity field.
        activity = AppHost.launch().get();
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The pager exists only after the tab's fragment has made its view.
        AppHost.waitFor(() -> activity.findViewById(R.id.doc_pager) != null);
        ((ViewPager) activity.findViewById(R.id.doc_pager)).setCurrentItem(i);
        AppHost.waitFor(() -> page(i) != null);
        return page(i);
    }

    /**
     * Finds the tab fragment tagged "tab1", then the page by the tag FragmentPagerAdapter gives
     * it, "android:switcher:<pager id>:<i>"; returns null until that page has been created.
     */
    private AbsListView page(int i) {
        Fragment doc = activity.getSupportFragmentManager().findFragmentByTag("tab1");
        Fragment page = doc.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.doc_pager + ":" + i);
        return page == null ? null : (AbsListView) page.getView();
    }

    /**
     * Searches only the laid-out children; video rows use viewItem_name and picture rows use
     * picItem_name; returns null when no row matches.
     */
    private static View row(AbsListView list, String shortName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.viewItem_name);
            name = name != null ? name : (TextView) row.findViewById(R.id.picItem_name);
            if (name.getText().toString().equals(shortName)) {
                return row;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Bitmap image(View row, int id) {
        Object drawable = ((ImageView) row.findViewById(id)).getDrawable();
        // Returns null while the ImageView holds no bitmap drawable, so callers can wait for the
        // decode.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static View button(AbsListView list, String shortName) {
        return row(list, shortName).findViewById(R.id.viewItem_btn);
    }

    /**
     * Taps the row's download button and waits until the row offers to open the file and the
     * downloader's last reply has reached the list: the row can turn to "open" before the last
     * reply's message is handled, and that message would mark a file deleted since as complete.
     */
    private static File download(AbsListView list, String shortName) throws Exception {
        button(list, shortName).performClick();
        // Reads EventBus's private executorService by reflection, so that an active count of 0
        // means no background handler is still running.
        Field executor = EventBus.class.getDeclaredField("executorService");
        executor.setAccessible(true);
        ThreadPoolExecutor async = (ThreadPoolExecutor) executor.get(EventBus.getDefault());
        AppHost.waitFor(() -> (Integer) button(list, shortName).getTag() == 2 && async.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Always returns a path under DOCUMENT_VIDEO, which is also where the emergency test finds
        // its copy.
        return new File(Constant.DOCUMENT_VIDEO + shortName + ".mp4");
    }

    private static void longPress(AbsListView list, String shortName) {
        View row = row(list, shortName);
        int position = list.getPositionForView(row);
        // Calls the list's long-click listener directly, with the position also used as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
    }

    /** Long-presses the row and picks a delete item: 0 local, 1 remote, 2 all. */
    private static void longPressAndPick(AbsListView list, String shortName, int item) {
        longPress(list, shortName);
        // Picks from the latest dialog and idles so the delete it starts is queued before the
        // caller waits.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File write(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so files of the same size get the same bytes; the name may include
        // a subdirectory such as "emergency/".
        new Random(size).nextBytes(data);
        File file = new File(camera.dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
