/*
 * Stand-in for VLC's Util: hands out the one LibVLC stand-in.
 */
package org.videolan.vlc;

import android.os.Build;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class Util {
    private static LibVLC instance;

    /**
     * This stub makes a bare LibVLC and never throws LibVlcException, unlike VLC, where loading
     * and initialising the native library can throw it.
     */
    public static synchronized LibVLC getLibVlcInstance() throws LibVlcException {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }

    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= 9;
    }
}
