package jp.alroria.cloudsignagepro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * TextureView that renders a LibVLC player. Video output attaches only once the surface texture
 * exists.
 */
public class VLCTextureView extends TextureView implements TextureView.SurfaceTextureListener {


    public LibVLC libVlc;
    public MediaPlayer mediaPlayer;
    public Media currentMedia;

    public Surface surface;

    public VLCTextureView(Context context) {
        super(context);
        initPlayer(context);
    }

    public VLCTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayer(context);
    }

    public final void initPlayer(Context context) {

        // No late-frame dropping or frame skipping, MediaCodec hardware decoding, and RTSP forced
        // over TCP.
        final ArrayList<String> options = new ArrayList<>();
        options.add("--no-drop-late-frames");
        options.add("--no-skip-frames");
        options.add("--avcodec-hw=mediacodec");
        options.add("--rtsp-tcp");

        // The player is created before any surface exists; onSurfaceTextureAvailable attaches it
        // later.
        libVlc = new LibVLC(context, options);
        mediaPlayer = new MediaPlayer(libVlc);
        setSurfaceTextureListener(this);
    }

    public final boolean hasMedia() {
        return this.currentMedia != null;
    }

    public final void releasePlayer() {

        // Order matters: stop, detach output, release the player, then the LibVLC it was built
        // from, then the Surface.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.getVLCVout().detachViews();
            mediaPlayer.release();
        }

        if (libVlc != null) {
            libVlc.release();
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public final void stopMedia() {
        if (currentMedia != null) {
            mediaPlayer.stop();
            currentMedia.release();
            currentMedia = null;
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // MediaPlayerにSurfaceを設定
        surface = new Surface(surfaceTexture);
        mediaPlayer.getVLCVout().setVideoSurface(surface, null);
        mediaPlayer.getVLCVout().attachViews();
        mediaPlayer.getVLCVout().setWindowSize(width, height);
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {


    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

        // サーフェス破棄時はViewをdetachし、Surfaceを解放する
        if (mediaPlayer != null) {
            mediaPlayer.getVLCVout().detachViews();
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself after this call.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    public void setAspectRatioMode(int aspectRatioMode) {

        if (this.mediaPlayer != null) {

            // 0 fits the video inside the view and 1 fills it; other values leave scaling
            // unchanged.
            if (aspectRatioMode == 0) {
                this.mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN);

            } else if (aspectRatioMode == 1) {
                this.mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
            }

        }
    }

    public void setMedia(Uri uri) {
        // 現在のメディアを停止する
        stopMedia();
        // リソースを確認
        if (libVlc == null || mediaPlayer == null) {
            return;
        }
        // メディアの読込み
        currentMedia = new Media(libVlc, uri);
        // The media is only assigned; playback is not started here.
        mediaPlayer.setMedia(currentMedia);
    }


}
