/*
 * Stand-in for libVLC 3.x's org.videolan.libvlc.MediaPlayer (libvlc-all). libVLC's native
 * decoder and renderer cannot run here, so nothing is decoded or drawn: the player keeps the
 * state its callers read, i.e. the media set, playing or paused, the volume and its video output
 * (IVLCVout: the surface set and whether it is attached).
 */
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    private final VideoOutput videoOutput = new VideoOutput();
    private IMedia media;
    private boolean playing;
    private int volume = 100;

    public MediaPlayer(ILibVLC libVLC) {
    }

    public void setMedia(IMedia media) {
        this.media = media;
    }

    // Without media there is nothing to play, as with libVLC.
    public void play() {
        playing = media != null;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    // libVLC answers 0 when the volume was set.
    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public int getVolume() {
        return volume;
    }

    // Scaling is the renderer's part, which is not rebuilt here.
    public void setVideoScale(ScaleType type) {
    }

    public IVLCVout getVLCVout() {
        return videoOutput;
    }

    public void release() {
        playing = false;
        media = null;
        videoOutput.detachViews();
    }

    public enum ScaleType {
        SURFACE_FIT_SCREEN,
        SURFACE_FILL
    }

    private static final class VideoOutput implements IVLCVout {
        private Surface videoSurface;
        private boolean attached;

        @Override
        public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
            this.videoSurface = videoSurface;
        }

        // No frame is drawn, so the size is not needed.
        @Override
        public void setWindowSize(int width, int height) {
        }

        // Attaches the surface set before; without one there is nothing to draw into.
        @Override
        public void attachViews() {
            if (videoSurface == null) {
                throw new IllegalStateException("No video surface was set");
            }
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
            videoSurface = null;
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }
    }
}
