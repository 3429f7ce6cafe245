/*
 * Command 0x02/0x05 switches sound recording with one payload byte, OPEN (1) or CLOSE (2).
 */
package cc.mirovia.lexus.cmd;

/**
 * 开启麦关闭声音录像
 */
public class Cmd_02_05 extends Cmd {
    public static final int OPEN = 1;
    public static final int CLOSE = 2;
    Cmd_02_05(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_02_05() {
        this(0x02, 0x05);
    }

    public Cmd setAudio(int i) {
        addData((byte) i);
        return this;
    }
}
