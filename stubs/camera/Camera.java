/*
 * Stand-in for the car dash camera (development/testing only; not the real device).
 *
 * It serves the TCP command link the app uses (frames "EE AA c1 c2 len(4,LE) 0000 body") on
 * 127.0.0.1:PORT (default 2015), answering from its own state and from the files in DIR:
 *   DIR/*.mp4            videos            DIR/emergency/*.mp4  emergency videos
 *   DIR/*.jpeg           pictures          DIR/thumb/<video>    thumbnail (raw H.264 I-frame)
 *
 * Start standalone:  java stubs/camera/Camera.java --dir DIR [--port 2015]
 *   then type on stdin:  emergency on | emergency off | gps LNG LAT
 * In a test:         Camera c = new Camera(dir, port).start(); ... c.command("emergency on"); c.stop();
 */
package camera;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;

public class Camera {
    public static final int CHUNK = 307200;

    public final File dir;
    public final int port;

    // State (guarded by "this"); public so tests can read and set it.
    public int resolution, duration, audio, gps, gsensor, move;
    public String ssid = "DVR_CAM_5G", password = "12345678";
    public int sdStatus = 1;          // 1 normal, 2 none, 3 formatting, 4 error
    public int mode = 1;              // 1 video, 2 document, 3 setting
    public int status = 1;            // 1 recording, 2 emergency, 3 stopped
    public double lng = 113.9, lat = 22.5;
    public long clockOffset;          // phone local time - System.currentTimeMillis()
    public String deviceVersion = "V1.0.3", deviceDate = "2026-11-02";
    public String softwareVersion = "S2.1.0", softwareDate = "2026-10-20";

    private ServerSocket server;
    private Thread acceptor;
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());

    public Camera(File dir, int port) {
        this.dir = dir;
        this.port = port;
        restoreDefaults();
    }

    public synchronized void restoreDefaults() {
        resolution = 1; duration = 3; audio = 1; gps = 1; gsensor = 2; move = 2;
    }


    /** Binds 127.0.0.1:port and returns at once; serves on daemon threads. */
    public Camera start() throws IOException {
        dir.mkdirs();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(this::acceptLoop, "camera-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on 127.0.0.1:" + port + ", dir " + dir);
        return this;
    }

    /** Closes the server socket and every open client socket. */
    public void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        // The port is free only once the accept thread has left accept().
        try { if (acceptor != null) acceptor.join(2000); } catch (InterruptedException ignored) { }
        synchronized (clients) {
            for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
            clients.clear();
        }
    }

    /** Same as one line on stdin. */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        synchronized (this) {
            if (w.length == 2 && w[0].equals("emergency") && w[1].equals("on")) { status = 2; log("status 2"); return; }
            if (w.length == 2 && w[0].equals("emergency") && w[1].equals("off")) { status = 1; log("status 1"); return; }
            if (w.length == 3 && w[0].equals("gps")) {
                try { lng = Double.parseDouble(w[1]); lat = Double.parseDouble(w[2]); log("gps " + lng + " " + lat); return; }
                catch (NumberFormatException ignored) { }
            }
        }
        System.err.println("usage: emergency on | emergency off | gps LNG LAT");
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "camera-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) log("accept: " + e);
            }
        }
    }

    private void serve(Socket s) {
        log("connection from " + s.getRemoteSocketAddress());
        try (s) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            send(out, 0x02, 0x09, new byte[0]);   // ask the app for the time
            while (true) {
                // resync: skip until EE AA
                int b = in.read(), prev = -1;
                while (b != -1 && !(prev == 0xEE && b == 0xAA)) { prev = b; b = in.read(); }
                if (b == -1) break;
                byte[] h = new byte[10];
                in.readFully(h);
                int c1 = h[0] & 0xFF, c2 = h[1] & 0xFF;
                int len = ByteBuffer.wrap(h, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (len < 0 || len > 16 << 20) { log("bad length " + len); continue; }
                byte[] body = new byte[len];
                in.readFully(body);
                log(String.format("recv %02x %02x len %d", c1, c2, len));
                handle(out, c1, c2, body);
            }
        } catch (IOException e) {
            // link dropped
        } finally {
            clients.remove(s);
            log("connection closed " + s.getRemoteSocketAddress());
        }
    }

    private void handle(OutputStream out, int c1, int c2, byte[] body) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int cmd = c1 << 8 | c2;
        byte[] ok = {1};
        switch (cmd) {
            case 0x0101: takePicture(); send(out, c1, c2, ok); return;
            case 0x0102: case 0x0103: case 0x0104: case 0x0105: send(out, c1, c2, ok); return;
            case 0x0201: case 0x0202: case 0x0204: case 0x0205: {
                if (body.length < 1) break;
                int v = body[0] & 0xFF;
                synchronized (this) {
                    if (c2 == 1) resolution = v; else if (c2 == 2) gsensor = v;
                    else if (c2 == 4) duration = v; else audio = v;
                }
                send(out, c1, c2, ok); return;
            }
            case 0x0203: {
                if (body.length < 64) break;
                synchronized (this) { ssid = name(body, 0); password = name(body, 32); }
                send(out, c1, c2, ok); return;
            }
            case 0x0207: clear(dir); send(out, c1, c2, ok); return;
            case 0x0208: restoreDefaults(); send(out, c1, c2, ok); return;
            case 0x0209: {
                if (body.length >= 8) synchronized (this) { clockOffset = in.getLong(0) - System.currentTimeMillis(); }
                return;   // no reply
            }
            case 0x0301: send(out, c1, c2, listing()); return;
            case 0x0302: {
                if (body.length < 32) break;
                String n = name(body, 0);
                File f = new File(new File(dir, "thumb"), new File(n).getName());
                byte[] data = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
                send(out, c1, c2, concat(Arrays.copyOf(body, 32), data)); return;
            }
            case 0x0303: {
                if (body.length < 40) break;
                int size = in.getInt(32), index = in.getInt(36);
                File f = find(name(body, 0));
                byte[] data = new byte[0];
                if (f != null && size > 0 && index >= 0) {
                    try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                        long off = (long) index * CHUNK;
                        if (off < r.length()) {
                            data = new byte[(int) Math.min(size, r.length() - off)];
                            r.seek(off);
                            r.readFully(data);
                        }
                    }
                }
                send(out, c1, c2, concat(Arrays.copyOf(body, 40), data)); return;
            }
            case 0x0304: {
                if (body.length < 32) break;
                String n = name(body, 0);
                File f = find(n);
                byte st = 3;
                if (f != null && f.delete()) {
                    st = 1;
                    new File(new File(dir, "thumb"), f.getName()).delete();
                }
                send(out, c1, c2, concat(Arrays.copyOf(body, 32), new byte[]{st})); return;
            }
            case 0x0401: {
                byte[] r = new byte[40];
                synchronized (this) {
                    put(r, 0, deviceVersion, 10); put(r, 10, deviceDate, 10);
                    put(r, 20, softwareVersion, 10); put(r, 30, softwareDate, 10);
                }
                send(out, c1, c2, r); return;
            }
            case 0x0403: {
                byte sd;
                synchronized (this) { sd = (byte) sdStatus; }
                send(out, c1, c2, new byte[]{sd}); return;
            }
            case 0x0404: {
                byte[] r;
                synchronized (this) { r = new byte[]{(byte) resolution, (byte) duration, (byte) audio, (byte) gps, (byte) gsensor, (byte) move}; }
                send(out, c1, c2, r); return;
            }
            case 0x0405: {
                byte[] r = new byte[64];
                synchronized (this) { put(r, 0, ssid, 32); put(r, 32, password, 32); }
                send(out, c1, c2, r); return;
            }
            case 0x0407: {
                byte[] ms, gp;
                synchronized (this) {
                    ms = new byte[]{(byte) mode, (byte) status};
                    gp = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putDouble(lng * 100).putDouble(lat * 100).array();
                }
                synchronized (out) {
                    send(out, c1, c2, new byte[0]);
                    send(out, 0x04, 0x06, ms);
                    send(out, 0x04, 0x02, gp);
                }
                return;
            }
            case 0x0501: case 0x0502: case 0x0503:
                synchronized (this) { mode = c2; }
                send(out, c1, c2, ok); return;
            default:
        }
        send(out, c1, c2, new byte[]{0});
    }

    // ---- files ----

    private File[] files(File d, String ext) {
        File[] fs = d.listFiles((x, n) -> n.toLowerCase(Locale.ROOT).endsWith(ext) && new File(x, n).isFile());
        return fs == null ? new File[0] : fs;
    }

    private byte[] listing() {
        List<Object[]> recs = new ArrayList<>();   // {file, type, e}
        for (File f : files(dir, ".mp4")) recs.add(new Object[]{f, 1, 0});
        for (File f : files(new File(dir, "emergency"), ".mp4")) recs.add(new Object[]{f, 1, 1});
        for (File f : files(dir, ".jpeg")) recs.add(new Object[]{f, 2, 0});
        recs.sort(Comparator.comparing(r -> ((File) r[0]).getName()));
        long off;
        synchronized (this) { off = clockOffset; }
        ByteBuffer b = ByteBuffer.allocate(50 * recs.size()).order(ByteOrder.LITTLE_ENDIAN);
        for (Object[] r : recs) {
            File f = (File) r[0];
            byte[] n = new byte[32];
            put(n, 0, f.getName(), 32);
            b.put(n).putInt(0).putLong(f.lastModified() + off).putInt((int) f.length())
                    .put((byte) (int) (Integer) r[1]).put((byte) (int) (Integer) r[2]);
        }
        return b.array();
    }

    private File find(String n) {
        n = new File(n).getName();
        if (n.isEmpty()) return null;
        for (File f : new File[]{new File(dir, n), new File(new File(dir, "emergency"), n)}) {
            String l = n.toLowerCase(Locale.ROOT);
            if (f.isFile() && (l.endsWith(".mp4") || (l.endsWith(".jpeg") && f.getParentFile().equals(dir)))) return f;
        }
        return null;
    }

    private void takePicture() throws IOException {
        File[] pics = files(dir, ".jpeg");
        Arrays.sort(pics);
        byte[] data;
        if (pics.length > 0) data = Files.readAllBytes(pics[0].toPath());
        else {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, (x * 16) << 16 | (y * 16) << 8 | 0x80);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "jpeg", bo);
            data = bo.toByteArray();
        }
        String n = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".jpeg";
        Files.write(new File(dir, n).toPath(), data);
        log("picture " + n);
    }

    private static void clear(File d) {
        File[] fs = d.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) clear(f);
            f.delete();
        }
    }

    // ---- wire helpers ----

    private void send(OutputStream out, int c1, int c2, byte[] body) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xEE).put((byte) 0xAA).put((byte) c1).put((byte) c2).putInt(body.length).putInt(0).put(body);
        synchronized (out) { out.write(b.array()); out.flush(); }
        log(String.format("send %02x %02x len %d", c1, c2, body.length));
    }

    private static String name(byte[] b, int off) {
        int end = off;
        while (end < off + 32 && end < b.length && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.UTF_8).trim();
    }

    private static void put(byte[] dst, int off, String s, int width) {
        byte[] v = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(v, 0, dst, off, Math.min(v.length, width));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void log(String s) { System.err.println("[camera] " + s); }

    public static void main(String[] args) throws Exception {
        File d = null;
        int p = 2015;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--dir")) d = new File(args[i + 1]);
            else if (args[i].equals("--port")) p = Integer.parseInt(args[i + 1]);
        }
        if (d == null) {
            System.err.println("usage: java Camera.java --dir DIR [--port 2015]");
            System.exit(2);
        }
        Camera c = new Camera(d, p).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = r.readLine()) != null; ) if (!line.isBlank()) c.command(line);
        Thread.sleep(Long.MAX_VALUE);   // stdin closed: keep serving until killed
    }
}
