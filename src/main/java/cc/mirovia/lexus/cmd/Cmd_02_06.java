/*
 * Command 0x02/0x06 sends one byte, SETTING_GPS_OPEN (1) or SETTING_GPS_CLOSE (2); setGps returns
 * nothing, so it cannot be chained.
 */
package cc.mirovia.lexus.cmd;

/**
 * 打开/关闭GPS
 */
public class Cmd_02_06 extends Cmd {
    public static final int SETTING_GPS_OPEN = 1;
    public static final int SETTING_GPS_CLOSE = 2;

    Cmd_02_06(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_02_06() {
        this(0x02, 0x06);
    }

    public void setGps(int i) {
        addData((byte) i);
    }

}
