package jp.alroria.cloudsignagepro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VLCTextureViewTest {
    // The two players A and B are made once per start and take turns: the outgoing slide's is
    // stopped (stopMedia) and must play the slide after next.
    @Test
    public void playerDrawsOnItsSurfaceAndPlaysAgainAfterStop() {
        VLCTextureView view = new VLCTextureView(RuntimeEnvironment.getApplication());
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        assertTrue(view.mediaPlayer.getVLCVout().areViewsAttached());
        view.setMedia(Uri.parse("file:///data/files/20240101000000.b.mp4"));
        view.mediaPlayer.play();
        assertTrue(view.hasMedia() && view.mediaPlayer.isPlaying());

        view.stopMedia();
        assertFalse(view.hasMedia() || view.mediaPlayer.isPlaying());
        view.setMedia(Uri.parse("rtsp://camera.example/stream"));
        view.mediaPlayer.play();
        assertTrue(view.hasMedia() && view.mediaPlayer.isPlaying());

        view.onSurfaceTextureDestroyed(null);
        assertFalse(view.mediaPlayer.getVLCVout().areViewsAttached());
    }
}
