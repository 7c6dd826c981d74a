/*
 * Stand-in for libVLC 3.x's org.videolan.libvlc.interfaces.IVLCVout (libvlc-all): the video
 * output of a MediaPlayer. No video is drawn here (see MediaPlayer); it keeps the surface set,
 * whether it is attached, and the window size.
 */
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();
}
