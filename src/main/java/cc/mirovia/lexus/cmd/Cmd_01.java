/*
 * Command group 0x01 has no payload: the c2 code alone picks the camera action, one of the
 * constants 1 to 5 below.
 */
package cc.mirovia.lexus.cmd;

/**
 * 拍照/录像/停止录像/长焦/短焦
 */
public class Cmd_01 extends Cmd {

    public static final int CAMERA = 1;
    public static final int START_VIDEO = 2;
    public static final int STOP_VIDEO = 3;
    public static final int ZOOM_IN = 4;
    public static final int ZOOM_OUT = 5;

    Cmd_01(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_01(int c2) {
        this(0x01, c2);
    }

}
