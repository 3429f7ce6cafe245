/*
 * Stand-in for VLC's AudioServiceController (a player is a renderer and is not rebuilt here):
 * load remembers the URL and the play position counts from then; stop ends it. Nothing is decoded
 * or shown.
 */
package org.videolan.vlc;

import android.content.Context;
import android.os.SystemClock;

public class AudioServiceController {
    private static AudioServiceController instance;

    private String url;
    private long startTime;

    public static synchronized AudioServiceController getInstance() {
        if (instance == null) {
            instance = new AudioServiceController();
        }
        return instance;
    }

    public void bindAudioService(Context context) {
    }

    public void unbindAudioService(Context context) {
    }

    public synchronized void load(String url, boolean noVideo) {
        this.url = url;
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * The play position in ms, from 1 at load; 0 when nothing is loaded.
     */
    public synchronized long getTime() {
        return url == null ? 0 : SystemClock.uptimeMillis() - startTime + 1;
    }

    public synchronized void stop() {
        url = null;
    }
}
