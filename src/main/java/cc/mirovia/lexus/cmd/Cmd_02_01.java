/*
 * Command 0x02/0x01 sets the recording resolution with a one-byte payload. It also maps between
 * the codes 1 to 3 and positions 0 to 2 in the label list from getResolutions.
 */
package cc.mirovia.lexus.cmd;

import android.content.Context;

import cc.mirovia.lexus.R;

/**
 * 分辨率
 */
public class Cmd_02_01 extends Cmd {
    public static final int RESOLUTION_1080_30 = 1;
    public static final int RESOLUTION_720_60 = 2;
    public static final int RESOLUTION_720_30 = 3;

    Cmd_02_01(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_02_01() {
        this(0x02, 0x01);
    }

    public Cmd setResolution(int i){
        addData((byte) i);
        return this;
    }

    /**
     * The label order must match the positions used by the two mapping methods below.
     */
    public static String[] getResolutions(Context context){
        String[] resolution = {context.getString(R.string.p1080_30), context.getString(R.string.p720_60),context.getString(R.string.p720_30)};
        return resolution;
    }

    /**
     * Any code outside 1-3 maps to position 0.
     */
    public static int getPositionByCmd(int resolution){
        int res = 0;
        switch (resolution){
            case Cmd_02_01.RESOLUTION_1080_30:
                res = 0;
                break;
            case Cmd_02_01.RESOLUTION_720_60:
                res = 1;
                break;
            case Cmd_02_01.RESOLUTION_720_30:
                res = 2;
                break;
        }
        return res;
    }

    /**
     * Any position outside 0-2 falls back to RESOLUTION_1080_30, code 1.
     */
    public static int getResolutionByPosition(int resolutionPosition){
        int res = Cmd_02_01.RESOLUTION_1080_30;
        switch (resolutionPosition){
            case 0:
                res = Cmd_02_01.RESOLUTION_1080_30;
                break;
            case 1:
                res = Cmd_02_01.RESOLUTION_720_60;
                break;
            case 2:
                res = Cmd_02_01.RESOLUTION_720_30;
                break;
        }
        return res;
    }

}
