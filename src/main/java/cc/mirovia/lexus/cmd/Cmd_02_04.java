/*
 * Builds the 02 04 command, whose one data byte is a recording length code from Cmd_04_04. It also
 * converts between those codes and the positions 0 to 4 of the five labels getDurations returns,
 * so a picker index and a wire code map both ways.
 */
package cc.mirovia.lexus.cmd;

import android.content.Context;

import cc.mirovia.lexus.R;

/**
 * 录像时长
 */
public class Cmd_02_04 extends Cmd {

    /**
     * Takes the two command bytes as given; the public constructor passes 0x02 and 0x04.
     */
    Cmd_02_04(int c1, int c2) {
        super(c1, c2);
    }

    public Cmd_02_04() {
        this(0x02, 0x04);
    }

    /**
     * Appends one byte, one of Cmd_04_04's DURATION_ constants (code n is n minutes).
     */
    public Cmd setDuration(int i) {
        // The cast keeps only the low 8 bits, so 256 would go out as 0; returning this lets calls
        // chain.
        addData((byte) i);
        return this;
    }

    /**
     * The array order matches the positions: 0 is DURATION_1 up to 4, DURATION_5.
     */
    public static String[] getDurations(Context context) {
        String[] durations = {context.getString(R.string.duration_1), context.getString(R.string.duration_2),
                context.getString(R.string.duration_3), context.getString(R.string.duration_4),
                context.getString(R.string.duration_5)};
        return durations;
    }

    public static int getPositionByDuration(int duration) {
        int position = 0;
        // Java needs each DURATION_ case label to be a distinct constant; a code that matches none
        // leaves position 0, the DURATION_1 slot.
        switch (duration) {
            case Cmd_04_04.DURATION_1:
                position = 0;
                break;
            case Cmd_04_04.DURATION_2:
                position = 1;
                break;
            case Cmd_04_04.DURATION_3:
                position = 2;
                break;
            case Cmd_04_04.DURATION_4:
                position = 3;
                break;
            case Cmd_04_04.DURATION_5:
                position = 4;
                break;
        }
        return position;
    }

    /**
     * An unknown position maps to DURATION_1, the same value getPositionByDuration falls back to.
     */
    public static int getDurationByPosition(int position) {
        int duration = Cmd_04_04.DURATION_1;
        switch (position) {
            case 0:
                duration = Cmd_04_04.DURATION_1;
                break;
            case 1:
                duration = Cmd_04_04.DURATION_2;
                break;
            case 2:
                duration = Cmd_04_04.DURATION_3;
                break;
            case 3:
                duration = Cmd_04_04.DURATION_4;
                break;
            case 4:
                duration = Cmd_04_04.DURATION_5;
                break;
        }
        return duration;
    }
}
