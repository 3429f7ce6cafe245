/*
 * Command 0x02/0x02 sets G-sensor sensitivity with one byte: high 1, middle 2, low 3. It maps
 * those codes to and from list positions 0 to 2.
 */
package cc.mirovia.lexus.cmd;

import android.content.Context;

import cc.mirovia.lexus.R;

/**
 * 灵敏度
 */
public class Cmd_02_02 extends Cmd {
    public static final int GSENSOR_H = 1;
    public static final int GSENSOR_M = 2;
    public static final int GSENSOR_L = 3;


    Cmd_02_02(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_02_02() {
        this(0x02, 0x02);
    }

    public Cmd setGSensor(int i) {
        addData((byte) i);
        return this;
    }



    /**
     * The label order matches the positions used by the mapping methods below.
     */
    public static String[] getGSensors(Context context){
        String[] GSensorStrs = {context.getString(R.string.high), context.getString(R.string.middle), context.getString(R.string.low)};
        return GSensorStrs;
    }

    /**
     * Any position outside 0-2 falls back to GSENSOR_H.
     */
    public static int getGSensorByPosition(int gSensorPositon){
        int gSensor = GSENSOR_H;
        switch (gSensorPositon){
            case 0:
                gSensor = GSENSOR_H;
                break;
            case 1:
                gSensor = GSENSOR_M;
                break;
            case 2:
                gSensor = GSENSOR_L;
                break;
        }
        return gSensor;
    }


    /**
     * Any code outside 1-3 maps to position 0.
     */
    public static int getPositionByGSensor(int gsensor){
        int gsensorPosition = 0;

        switch (gsensor){
            case Cmd_02_02.GSENSOR_H:
                gsensorPosition = 0;
                break;
            case Cmd_02_02.GSENSOR_M:
                gsensorPosition = 1;
                break;
            case Cmd_02_02.GSENSOR_L:
                gsensorPosition = 2;
                break;

        }
        return gsensorPosition;
    }
}
