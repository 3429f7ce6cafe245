/*
 * Feeds byte chunks to PostExecutor through onSocketDataReceived and checks that it posts exactly
 * one Cmd_04_05 per reply, in order, however the replies are split or joined. setUp opens a
 * loopback server socket on port 2015, waits until PostExecutor reports it is connected, and
 * registers the test on the EventBus. The test never accepts a connection on that socket or writes
 * to it, so every reply the test sees comes from the chunks it hands over.
 */
package cc.mirovia.lexus.cmd;

import static org.junit.Assert.assertEquals;

import cc.mirovia.lexus.AppHost;
import cc.mirovia.lexus.Center;

import de.greenrobot.event.EventBus;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PostExecutor rebuilds each reply from the chunks the socket hands it. */
@RunWith(RobolectricTestRunner.class)
public class PostExecutorTest {

    private ServerSocket silentCamera;
    /**
     * Synchronized because events may arrive on a thread other than the test's.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Each decoded reply is recorded as "ssid/password".
     */
    public void onEvent(Cmd_04_05 cmd) {
        received.add(cmd.ssid + "/" + cmd.password);
    }

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        Center.getInstance();
        silentCamera = new ServerSocket(2015, 50, InetAddress.getLoopbackAddress());
        PostExecutor.getInstance().connect();
        AppHost.waitFor(() -> PostExecutor.getInstance().getIsConnectd());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        silentCamera.close();
        AppHost.reset();
    }

    /** A 04 05 reply: SSID and password, 32 bytes each. */
    private static byte[] reply(String ssid) {
        // A 12-byte header and a 64-byte body; bytes 4 to 7 hold the body length 64 in
        // little-endian, the rest of the header is zero, the SSID starts at 12 and the password at
        // 44 = 12 + 32.
        byte[] frame = new byte[12 + 64];
        byte[] head = {(byte) 0xEE, (byte) 0xAA, 0x04, 0x05, 64, 0, 0, 0};
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(ssid.getBytes(), 0, frame, 12, ssid.length());
        System.arraycopy("password".getBytes(), 0, frame, 44, 8);
        return frame;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    public void eachReplyIsDeliveredWholeOnceHoweverItIsChunked() throws Exception {
        PostExecutor executor = PostExecutor.getInstance();
        byte[] split = reply("split");
        // EE alone, AA with part of the header, the rest of the header, then the body in two parts.
        int[] cuts = {0, 1, 5, 12, 40, split.length};
        for (int i = 0; i + 1 < cuts.length; i++) {
            executor.onSocketDataReceived(Arrays.copyOfRange(split, cuts[i], cuts[i + 1]));
        }
        // Two whole replies in one chunk must produce two events.
        executor.onSocketDataReceived(concat(reply("first"), reply("second")));
        // Stray bytes come before a reply here, one of them equal to a reply's first byte; they
        // must be skipped without losing the reply that follows.
        executor.onSocketDataReceived(concat(new byte[]{0x01, (byte) 0xEE, 0x02}, reply("after")));

        List<String> expected = Arrays.asList("split/password", "first/password", "second/password", "after/password");
        AppHost.waitFor(() -> received.size() >= expected.size());
        // After four events arrive, the sleep leaves time for any duplicate to show up before the
        // list is compared.
        Thread.sleep(300);
        assertEquals(expected, received);
    }
}
