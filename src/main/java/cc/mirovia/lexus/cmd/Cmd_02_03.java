/*
 * Command 0x02/0x03 carries a new Wi-Fi name and password as two zero-padded 32-byte fields, a
 * 64-byte payload.
 */
package cc.mirovia.lexus.cmd;

/**
 * 修改wifi名称+密码
 */
public class Cmd_02_03 extends Cmd {

    public static final int GSENSOR_H = 1;
    public static final int GSENSOR_M = 2;
    public static final int GSENSOR_L = 3;
    Cmd_02_03(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_02_03() {
        this(0x02, 0x03);
    }

    /**
     * Each string's default-charset bytes must fit in 32; longer ones make arraycopy throw
     * ArrayIndexOutOfBoundsException.
     */
    public Cmd setWifi(String wifiName, String pwd) {
        int length = 32;//字符串长度
        byte[] b = wifiName.getBytes();
        byte[] bLength = new byte[length];
        System.arraycopy(b, 0, bLength, 0, b.length);
        addData(bLength);
        bLength = new byte[length];
        b = pwd.getBytes();
        System.arraycopy(b, 0, bLength, 0, b.length);
        addData(bLength);
        return this;
    }
}
