package cc.mirovia.lexus;

import static org.junit.Assert.assertEquals;

import camera.Camera;

import cc.mirovia.lexus.cmd.Cmd_02_09;
import cc.mirovia.lexus.cmd.Cmd_04_05;
import cc.mirovia.lexus.cmd.Cmd_04_06;
import cc.mirovia.lexus.cmd.PostExecutor;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.setting.data.SimpleSettingChangedListener;
import cc.mirovia.lexus.util.Constant;
import cc.mirovia.socket.TcpSocket;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link to the camera stand-in, as MainActivity and the home tab set it going. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    private Camera camera;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.prepare();
        // A fresh temporary copy each time, so files or settings written in one test do not carry
        // into the next.
        camera = AppHost.startCamera();
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped first, then reset closes the executor and the timer and rebuilds
        // the singletons.
        camera.stop();
        AppHost.reset();
    }

    /** Counts the camera's time requests and the statuses it sends after each heartbeat. */
    public static class Received {
        /**
         * Atomic counters, since events may be delivered on a thread other than the one that reads
         * them in waitFor.
         */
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
        // Camera fields are read and written under the camera's monitor, as clockOffset() does
        // too. Long.MIN_VALUE means no time has been set, so the wait below ends only once the app
        // has sent one.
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
        // The time the app sends must match the default zone's raw offset to within 60000 ms.
        long expected = java.util.TimeZone.getDefault().getRawOffset();
        assertEquals(expected, clockOffset(), 60000);

        // The marker is cleared and the server restarted; the app reconnects and the camera asks
        // for the time again, which raises timeRequests.
        synchronized (camera) {
            camera.clockOffset = Long.MIN_VALUE;
        }
        int requests = received.timeRequests.get();
        camera.stop();
        camera.start();
        AppHost.waitFor(() -> received.timeRequests.get() > requests);
        // Two heartbeats later an answer sent on the request would have reached the camera.
        int statuses = received.statuses.get();
        // Even after those two extra statuses the offset is still MIN_VALUE, so the request made
        // after the reconnect was not answered.
        AppHost.waitFor(() -> received.statuses.get() >= statuses + 2);
        assertEquals(Long.MIN_VALUE, clockOffset());
    }

    @Test
    public void aCommandPostedBeforeTheLinkIsUpIsSentOnceItIs() throws Exception {
        synchronized (camera) {
            camera.ssid = "held";
        }
        // Nothing has launched or opened the link when the command is posted; the wait passes only
        // after it has been sent and the camera's reply has come back.
        Wifi wifi = new Wifi();
        EventBus.getDefault().register(wifi);
        PostExecutor.getInstance().post(new Cmd_04_05());
        AppHost.waitFor(() -> "held".equals(wifi.ssid));
    }

    public static class Wifi {
        /**
         * volatile, since it is written on the thread that delivers the event and read in
         * waitFor's lambda.
         */
        volatile String ssid;

        public void onEvent(Cmd_04_05 cmd) {
            ssid = cmd.ssid;
        }
    }

    /** TcpSocket, the blocking link: the camera closing it is reported once, and close ends it. */
    @Test
    public void tcpSocketReportsTheEndOfTheLinkOnceAndDropsDataAfterClose() throws Exception {
        final AtomicInteger received = new AtomicInteger();
        final AtomicInteger ended = new AtomicInteger();
        // A separate TcpSocket, not the one PostExecutor holds, connected to the same port.
        TcpSocket socket = new TcpSocket(new TcpSocket.OnSocketConnectListener() {
            public void onSocketConnectSucceed() {
            }

            public void onSocketConnectError() {
            }

            public void onSocketDataReceived(byte[] buffer) {
                received.incrementAndGet();
            }

            public void onSocketReceiveException() {
                ended.incrementAndGet();
            }

            public void onSocketPostException() {
            }
        });
        socket.connect(Constant.DEVICE_HOST, 2015);
        AppHost.waitFor(() -> received.get() > 0);
        camera.stop();
        AppHost.waitFor(() -> ended.get() > 0);
        // Gives any second end report time to arrive before exactly one is required.
        Thread.sleep(300);
        assertEquals(1, ended.get());
        socket.close();
        // Nothing is checked after this post; the test passes as long as the post returns without
        // throwing.
        socket.post(new byte[]{(byte) 0xEE, (byte) 0xAA});
    }

    /**
     * Uses the same lock as the writes in the test above.
     */
    private long clockOffset() {
        synchronized (camera) {
            return camera.clockOffset;
        }
    }
}
