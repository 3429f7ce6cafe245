/*
 * Builds the byte frame for one device command and reads back its reply. Each frame starts with a
 * 12-byte header: 0xEE, 0xAA, command codes c1 and c2, then 8 bytes for length. Subclasses append
 * the payload with addData, and callers take the finished frame from getData.
 */
package cc.mirovia.lexus.cmd;

import cc.mirovia.lexus.util.UtilMath;

public class Cmd {

    private int c1;
    private int c2;
    public static final int HEAD_LENGTH = 12;
    public static byte AA = (byte) 0xAA;
    public static byte EE = (byte) 0xEE;
    protected byte[] data = {};
    public boolean isSucceed;


    Cmd(int c1, int c2) {
        this.c1 = c1;
        this.c2 = c2;
        addData(new byte[]{(byte) 0xEE, (byte) 0xAA,(byte) c1, (byte)c2});//签名+c1+c2
        addData(new byte[8]);//8字节data长度预留
    }

    public Cmd addData(byte b){
        addData(new byte[]{b});
        return this;
    }

    public Cmd addData(byte[] b){
        byte[]temp = new byte[data.length+b.length];
        System.arraycopy(data,0,temp,0,data.length);
        System.arraycopy(b,0,temp,data.length,b.length);
        data = temp;
        return this;
    }

    /**
     * 同类指令比较
     */
    public boolean same(int c1, int c2) {
        return this.c1 == c1 && this.c2 == c2;
    }

    public byte[] getData() {
        // Fills bytes 4-7 with the payload length (total minus 12), in the reverse of UtilMath's
        // byte order; bytes 8-11 stay zero. Example: one appended byte gives 13 - 12 = 1.
        byte[] b = UtilMath.intToByteArray4(this.data.length-HEAD_LENGTH);
        data[7] = b[0];
        data[6] = b[1];
        data[5] = b[2];
        data[4] = b[3];
        return data;
    }

    public void build(byte[] data) {
        // A header-only reply leaves isSucceed unchanged; otherwise the first payload byte must
        // read as 1.
        if(data.length>HEAD_LENGTH) {
            byte[] bs = new byte[1];
            System.arraycopy(data,HEAD_LENGTH,bs,0,bs.length);
            int i = UtilMath.getInt(bs[0]);
            isSucceed = i==1;
        }
    }
}
