/*
 * Stand-in for LibVLC (a renderer is not rebuilt here): it keeps the surface it is given and draws
 * nothing on it.
 */
package org.videolan.libvlc;

import android.view.Surface;

public class LibVLC {
    private Surface surface;
    private IVideoPlayer player;

    public void attachSurface(Surface surface, IVideoPlayer player) {
        this.surface = surface;
        this.player = player;
    }

    public void detachSurface() {
        surface = null;
        player = null;
    }
}
