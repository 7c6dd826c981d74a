/*
 * Stand-in for libVLC 3.x's org.videolan.libvlc.interfaces.ILibVLC (libvlc-all): a LibVLC
 * instance, as MediaPlayer and Media take it. See LibVLC.
 */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
    void release();
}
