package cc.mirovia.lexus;

import static org.junit.Assert.assertEquals;

import camera.Camera;

import cc.mirovia.lexus.cmd.Cmd_02_09;
import cc.mirovia.lexus.cmd.Cmd_04_06;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.setting.data.SimpleSettingChangedListener;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the link to the camera stand-in, as MainActivity and the home tab set it going. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    private Camera camera;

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

    /** Counts the camera's time requests and the statuses it sends after each heartbeat. */
    public static class Received {
        final AtomicInteger timeRequests = new AtomicInteger();
        final AtomicInteger statuses = new AtomicInteger();

        public void onEvent(Cmd_02_09 cmd) {
            timeRequests.incrementAndGet();
        }

        public void onEvent(Cmd_04_06 cmd) {
            statuses.incrementAndGet();
        }
    }

    @Test
    public void settingsReachSettingCenterAndTheTimeIsAnsweredOnceAcrossAReconnect() throws Exception {
        synchronized (camera) {
            camera.resolution = 3;
            camera.clockOffset = Long.MIN_VALUE;
        }
        final AtomicInteger resolution = new AtomicInteger();
        Received received = new Received();
        AppHost.launch();
        EventBus.getDefault().register(received);
        SettingCenter.getInstance().addOnSettingChangedListener(new SimpleSettingChangedListener() {
            @Override
            public void onResolutionChanged(int value) {
                resolution.set(value);
            }
        });

        AppHost.waitFor(() -> resolution.get() == 3);
        AppHost.waitFor(() -> clockOffset() != Long.MIN_VALUE);
        long expected = java.util.TimeZone.getDefault().getRawOffset();
        assertEquals(expected, clockOffset(), 60000);

        synchronized (camera) {
            camera.clockOffset = Long.MIN_VALUE;
        }
        int requests = received.timeRequests.get();
        camera.stop();
        camera.start();
        AppHost.waitFor(() -> received.timeRequests.get() > requests);
        // Two heartbeats later an answer sent on the request would have reached the camera.
        int statuses = received.statuses.get();
        AppHost.waitFor(() -> received.statuses.get() >= statuses + 2);
        assertEquals(Long.MIN_VALUE, clockOffset());
    }

    private long clockOffset() {
        synchronized (camera) {
            return camera.clockOffset;
        }
    }
}
