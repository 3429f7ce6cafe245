/*
 * Requests one file by name with command 0x03/0x02 and splits the reply into the file name and its
 * data.
 */
package cc.mirovia.lexus.cmd;

/**
 * 取得图片
 */
public class Cmd_03_02 extends Cmd {
    private String name;
    private byte[] imgData;

    Cmd_03_02(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_03_02() {
        this(0x03, 0x02);
    }


    /**
     * The name is zero-padded to 32 bytes; default-charset bytes beyond 32 make arraycopy throw.
     */
    public Cmd setName(String name) {
        int length = 32;//字符串长度
        byte[] bLength = new byte[length];
        byte[] b = name.getBytes();
        System.arraycopy(b, 0, bLength, 0, b.length);
        addData(bLength);
        return this;
    }

    public String getName() {
        return name;
    }

    public byte[] getImgData() {
        return imgData;
    }

    @Override
    public void build(byte[] allData) {
        // The reply must hold at least 12 + 32 bytes. The first 32 payload bytes are the name and
        // the rest is file data, e.g. a 12 + 32 + 1000 byte reply gives 1000 data bytes.
        byte[] data = new byte[allData.length - HEAD_LENGTH];
        System.arraycopy(allData, HEAD_LENGTH, data, 0, data.length);
        int captionLength = 32;
        byte[] bTmpName = new byte[captionLength];
        System.arraycopy(data, 0, bTmpName, 0, captionLength);
        // Not trimmed, so a name without .mp4 or .jpeg keeps its padding; with one, text after its
        // last occurrence is cut.
        name = new String(bTmpName);
        if(name.contains(".mp4")){
            name = name.substring(0,name.lastIndexOf(".mp4")+4);
        }else if (name.contains(".jpeg")){
            name = name.substring(0,name.lastIndexOf(".jpeg")+5);
        }

        imgData = new byte[data.length - captionLength];
        System.arraycopy(data, captionLength, imgData, 0, imgData.length);
    }
}
