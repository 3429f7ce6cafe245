/*
 * Command 0x02/0x0B reads the parking-monitor state and sends only the 12-byte header.
 */
package cc.mirovia.lexus.cmd;

/**
 * 读取开启停车监控状态
 */
public class Cmd_02_0B extends Cmd {


    Cmd_02_0B(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_02_0B() {
        this(0x02, 0x0B);
    }


}
