/*
 * Command 0x02/0x08 reads the resolution setting and sends only the 12-byte header.
 */
package cc.mirovia.lexus.cmd;

/**
 * 读取分辨率
 */
public class Cmd_02_08 extends Cmd {
    Cmd_02_08(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_02_08() {
        this(0x02, 0x08);
    }

}
