/*
 * Command 0x02/0x0A switches motion detection with one byte, MOVE_OPEN (1) or MOVE_CLOSE (2);
 * setMove returns nothing, so it cannot be chained.
 */
package cc.mirovia.lexus.cmd;

/**
 * 开始结束移动侦测
 */
public class Cmd_02_0A extends Cmd {
    public static final int MOVE_OPEN = 1;
    public static final int MOVE_CLOSE = 2;
    Cmd_02_0A(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_02_0A() {
        this(0x02, 0x0A);
    }

    public void setMove(int move){
        addData((byte) move);
    }
}
