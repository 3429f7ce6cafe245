/*
 * Logging shortcuts around Log.i under a fixed tag, switched on and off by the debug flag.
 * Overloads log one object, a tagged object, a list of objects, or a byte array as hex.
 */
package cc.mirovia.lexus.util;

import android.util.Log;

public class O {

    private static final String TAG = "ddhub.o";

    /**
     * When false, every overload stays silent except o(Object, true).
     */
    private static boolean debug = true;

    public static void o(Object object) {
        o(TAG, object);
    }

    public static void o(String tag, Object object) {
        if (debug) {
            if (object == null) Log.i(tag, "null");
            else Log.i(tag, object.toString());
        }
    }

    /**
     * noDebug forces the log even when debug is false.
     */
    public static void o(Object object, boolean noDebug) {
        if (debug || noDebug) Log.i(TAG, object.toString());
    }

    public static void o(Object... object) {
        if (debug) {
            if (object != null) {
                StringBuilder builder = new StringBuilder("");
                // Each element, the last included, is followed by "  ---  ", so o(1, "a") logs "1
                // ---  a  ---  ".
                for (Object obj : object)
                    builder.append(obj.toString() + "  ---  ");
                o(builder.toString());
            } else o("null");
        }
    }

    public static void o(byte[] buffer) {
        StringBuffer sb = new StringBuffer();
        for (byte b : buffer) {
            int temp = UtilMath.getInt(b);

            // Values below 0x10 get a leading zero: 10 becomes "0a ".
            sb.append((temp < 0x10 ? "0" + Integer.toHexString(temp) : Integer.toHexString(temp)) + " ");
        }
        o(sb.toString());
    }
}
