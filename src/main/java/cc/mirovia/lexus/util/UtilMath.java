package cc.mirovia.lexus.util;

/**
 * Byte helpers for the device protocol. The int and long readers are big-endian, so callers
 * reverse little-endian wire fields first; long2Bytes and getDouble work on the wire order
 * directly.
 */
public class UtilMath {

    /**
     * 4 bytes, big-endian.
     */
    public static byte[] intToByteArray4(int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }

    /**
     * The unsigned value, 0 to 255.
     */
    public static int getInt(byte b) {
        return b & 0xFF;
    }

    public static int getInt(byte[] bytes) {
        return (int) getLong(bytes);
    }

    public static long getLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * An unsigned 4-byte value.
     */
    public static long getLongByByte4(byte[] bytes) {
        return getLong(bytes) & 0xFFFFFFFFL;
    }

    /**
     * 8 bytes, little-endian.
     */
    public static byte[] long2Bytes(long l) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (l >> (8 * i));
        }
        return bytes;
    }

    /**
     * An 8-byte little-endian IEEE-754 double.
     */
    public static double getDouble(byte[] bytes) {
        long bits = 0;
        for (int i = 7; i >= 0; i--) {
            bits = (bits << 8) | (bytes[i] & 0xFF);
        }
        return Double.longBitsToDouble(bits);
    }
}
