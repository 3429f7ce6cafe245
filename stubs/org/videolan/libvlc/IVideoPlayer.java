/*
 * Stand-in for LibVLC's IVideoPlayer (a renderer is not rebuilt here): only the member the app
 * implements.
 */
package org.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
