/*
 * Stand-in for libVLC 3.x's org.videolan.libvlc.Media (libvlc-all): what a MediaPlayer plays.
 * Nothing is opened or decoded here (see MediaPlayer), so release frees nothing.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    public Media(ILibVLC libVLC, Uri uri) {
    }

    @Override
    public void release() {
    }
}
