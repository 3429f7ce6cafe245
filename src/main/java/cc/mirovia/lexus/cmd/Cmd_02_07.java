/*
 * Command 0x02/0x07 reads the sensitivity setting and sends only the 12-byte header.
 */
package cc.mirovia.lexus.cmd;

/**
 * 读取灵敏度
 */
public class Cmd_02_07 extends Cmd {
    Cmd_02_07(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_02_07() {
        this(0x02, 0x07);
    }
}
