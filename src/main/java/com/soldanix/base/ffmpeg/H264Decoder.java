/*
 * Decodes one H.264 frame into an RGB_565 Bitmap through native methods from the ffmpeg-interface
 * library. The first successful init sizes a shared pixel buffer and Bitmap, which later calls
 * reuse. Each call runs h264Init, then h264DecodeFrame, and copies pixels only when decoding
 * returns a positive value.
 */
package com.soldanix.base.ffmpeg;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class H264Decoder {

    public static synchronized Bitmap imageWithH264IFrame(byte[] h264) {

        // Returns null at once if a decode is already in progress; both return paths below reset
        // this flag.
        if (isDecoding) return null;
        isDecoding = true;

        // h264Init fills index 0 with the width and index 1 with the height.
        int[] size = new int[2];

        int imageSize = h264Init(h264, h264.length, size, size.length);

        if(imageSize > 0)
        {
            if (mImageBuffer == null)
            {
                int width = size[0];
                int height = size[1];

                try {
                    mImageBuffer = new byte[imageSize];
                }catch (Exception e){
                    e.printStackTrace();
                }

                mByteBuffer = ByteBuffer.wrap(mImageBuffer);

                mBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.RGB_565);
            }

            // Rewinds so copyPixelsFromBuffer reads from the start of the buffer on every call.
            mByteBuffer.rewind();

            int ret = h264DecodeFrame(h264, h264.length, mImageBuffer, mImageBuffer.length);

            if( ret > 0 )
            {
                mBitmap.copyPixelsFromBuffer(mByteBuffer);

                isDecoding = false;
                // The same Bitmap instance is returned on every success, so the next decode
                // overwrites its pixels.
                return mBitmap;
            }
        }

        isDecoding = false;
        return null;
    }

    public static void clear()
    {
        if ( mImageBuffer != null )
        {
            mImageBuffer = null;
        }

        if ( mByteBuffer != null )
        {
            mByteBuffer.clear();
        }
    }

    public native static boolean h264IsVideoFrame(byte[] buf, int len);

    private native static int h264Init(byte[] buf, int len, int[] size, int size_len);

    private native static int h264DecodeFrame(byte[] src, int srclen, byte[] dst, int dstlen);

    public native static void h264Release();

    private static byte[] mImageBuffer;
    private static Bitmap mBitmap;
    private static ByteBuffer mByteBuffer;
    private static boolean isDecoding = false;


    static {
        System.loadLibrary("ffmpeg-interface");
    }

}
