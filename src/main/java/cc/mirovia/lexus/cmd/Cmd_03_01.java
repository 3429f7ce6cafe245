/*
 * Requests the device's file list with command 0x03/0x01 and parses the reply into FileInfo
 * records. The request payload is a byte from setList or setProtected. build walks the reply body
 * in fixed 50-byte records and appends one FileInfo per record to the list that getFiles returns.
 * FileInfo turns those raw fields into display text: a short name, a padded size and a local time.
 */
package cc.mirovia.lexus.cmd;

import cc.mirovia.lexus.util.UtilMath;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 取得列表 +保护视频
 */
public class Cmd_03_01 extends Cmd {

    public static final int PICTURE = 2;
    public static final int E = 1;
    public static final int TYPE_VIDEO = 1;
    public static final int VIDEO_ALL =  3;
    /**
     * Never cleared: each build call appends, so parse each reply with a fresh instance.
     */
    private List<FileInfo> files = new ArrayList<>();

    Cmd_03_01(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_03_01() {
        this(0x03, 0x01);
    }

    public static final int VIDEO_LIST_ALL = 0x03;

    public Cmd_03_01 setList(int type) {
        addData((byte) type);
        return this;
    }

    public Cmd setProtected(int i){
        addData((byte) i);
        return this;
    }

    public List<FileInfo> getFiles(){
        return this.files;
    }

    public static class FileInfo implements Serializable {
        private String name;
        private int duration;
        private long time;
        private long size;
        private int type;
        private int e;

        public boolean isInLocal = false;

        public String getName() {
            return name;
        }

        /**
         * Drops everything from the last dot, e.g. a.b.mp4 gives a.b; a name with no dot is
         * returned whole.
         */
        public String getShortName() {
            if (name.contains(".")) {
                return name.substring(0, name.lastIndexOf("."));
            }
            return name;
        }

        /**
         * Left-pads the size text to 8 characters, e.g. 5.5MB gets three spaces; text of 8 or more
         * characters is returned as is.
         */
        public String getDetail() {
            StringBuilder sb = new StringBuilder();
            String str = getSizeStr();
            int count = 8 - str.length();
            for (int i = 0; i < count; i++) {
                sb.append(" " );
            }
            sb.append(str);
            return sb.toString();

        }


        /**
         * time is taken as milliseconds. Subtracting the zone's raw offset and then formatting in
         * that same zone cancels the shift, so the text shows time as a UTC wall clock. Example at
         * UTC+8: time 0 gives 1970-01-01 00:00.
         */
        public String getTime() {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            TimeZone timeZone = TimeZone.getDefault();
            long timeStamp = time - timeZone.getRawOffset();
            String timeStr = formatter.format(new Date(timeStamp));
            return timeStr;
        }

        public long getSize() {
            return size;
        }

        public int getDuration() {
            return duration;
        }

        /**
         * Integer division truncates. Example: size 512000 gives kb 500 and n 0, so 500.0KB; size
         * 5767168 gives kb 5632, n 5, rest 512 and m 5.5, so 5.5MB.
         */
        public String getSizeStr() {
            long kb = size / 1024;
            int n = (int) (kb / 1024);
            DecimalFormat decimalFormat = new DecimalFormat("#0.0");// 保留一位小数
            if (n == 0) {
                return decimalFormat.format(kb) + "KB";
            } else {
                int rest = (int) (kb % 1024);
                double m = n + rest * 1.0 / 1024;
                return decimalFormat.format(m) + "MB";
            }
        }

        public int getType(){
            return this.type;
        }

        public void setType(int type){
            this.type = type;
        }

        public int getE(){
            return this.e;
        }

    }

    @Override
    public void build(byte[] data) {
        // Records start after the 12-byte header; a trailing part shorter than 50 bytes is
        // ignored.
        if (data.length >= HEAD_LENGTH) {
            int total = data.length;
            int index = HEAD_LENGTH;
            while (index + 50 <= total) {
                byte[] imgItem = new byte[50];
                System.arraycopy(data, index, imgItem, 0, 50);
                index += 50;

                // Record layout: name 0-31, duration 32-35, time 36-43, size 44-47, type 48, e 49.
                FileInfo fi = new FileInfo();
                byte[] bTmpName = new byte[32];
                System.arraycopy(imgItem, 0, bTmpName, 0, 32);
                // trim strips zero padding at both ends, since it removes all chars up to U+0020;
                // the cut below drops anything after the first .mp4 or, failing that, .jpeg.
                fi.name = new String(bTmpName).trim();
                if(fi.name.contains(".mp4")){
                    fi.name = fi.name.substring(0,fi.name.indexOf(".mp4")+4);
                }else if (fi.name.contains(".jpeg")){
                    fi.name = fi.name.substring(0,fi.name.indexOf(".jpeg")+5);
                }

                byte[] bTmpDuration = new byte[4];
                System.arraycopy(imgItem, 32, bTmpDuration, 0, 4);
                // Multi-byte fields are byte-reversed before UtilMath converts them; the size
                // bytes are reversed by hand the same way.
                fi.duration = UtilMath.getInt(reverse(bTmpDuration));
                byte[] bTmpTime = new byte[8];
                System.arraycopy(imgItem, 36, bTmpTime, 0, 8);
                fi.time = UtilMath.getLong(reverse(bTmpTime));
                byte[] bTmpSize = new byte[4];
                System.arraycopy(imgItem, 44, bTmpSize, 0, 4);
                fi.size = UtilMath.getLongByByte4(new byte[]{bTmpSize[3], bTmpSize[2], bTmpSize[1], bTmpSize[0]});
                fi.type = UtilMath.getInt(imgItem[48]);
                fi.e = UtilMath.getInt(imgItem[49]);
                files.add(fi);
            }
        }
    }

    /**
     * Reverses in place and returns the same array; build passes fresh copies, so imgItem is
     * untouched.
     */
    private byte[] reverse(byte[] bytes) {
        for (int i = 0; i < bytes.length / 2; i++) {
            byte tmp = bytes[i];
            bytes[i] = bytes[bytes.length - 1 - i];
            bytes[bytes.length - 1 - i] = tmp;
        }
        return bytes;
    }


}
