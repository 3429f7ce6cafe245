/*
 * Command 0x02/0x09 sets the device clock; setTime appends the timestamp as the bytes
 * UtilMath.long2Bytes produces.
 */
package cc.mirovia.lexus.cmd;

import cc.mirovia.lexus.util.UtilMath;

/**
 * 设置时间
 */
public class Cmd_02_09 extends Cmd {
    Cmd_02_09(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_02_09() {
        this(0x02, 0x09);
    }

    public Cmd setTime(long timeStamp){
        byte[] bytes = UtilMath.long2Bytes(timeStamp);
        addData(bytes);
        return this;
    }

}
