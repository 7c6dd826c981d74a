/*
 * Stand-in for libVLC 3.x's org.videolan.libvlc.LibVLC (libvlc-all), whose native library cannot
 * run here. It holds no native instance, so its options change nothing and release frees nothing;
 * the player state lives in MediaPlayer.
 */
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.List;

public class LibVLC implements ILibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    @Override
    public void release() {
    }
}
