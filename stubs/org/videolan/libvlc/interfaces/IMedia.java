/*
 * Stand-in for libVLC 3.x's org.videolan.libvlc.interfaces.IMedia (libvlc-all): a media, as
 * MediaPlayer.setMedia takes it. See Media.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    void release();
}
