/*
 * Animator listener for a slide's fade-in that hands over from the current slide to the next in
 * MainActivity (mode 0) or TvMainActivity (any other mode). At the start, for a video with a
 * positive fade, it moves logoLayout into nextLayout. At the end it makes the next layout opaque,
 * starts its video, sets up web interaction, archives the web page and removes the outgoing views.
 * It then copies every next* field into its current* counterpart and passes pair.second to
 * prepareNext. The two branches differ only in activity type, log tags and the TV branch focusing
 * the web view.
 */
package app.callbacks;

import android.animation.Animator;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

import org.videolan.libvlc.MediaPlayer;

public final class FadeInListener implements Animator.AnimatorListener {

    /**
     * 0 selects the MainActivity branch; any other value casts activity to TvMainActivity, so the
     * mode must match the activity type or the cast throws.
     */
    public final int mode;
    public final AppCompatActivity activity;
    /**
     * Fade length in seconds; it is only logged and tested for being above zero, which decides
     * whether the logo overlay is moved.
     */
    public final int seconds;
    public final Pair pair;

    public FadeInListener(AppCompatActivity activity, int seconds, Pair pair, int mode){
        this.mode = mode;
        this.activity = activity;
        this.seconds = seconds;
        this.pair = pair;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (this.mode) {
            case 0 -> {
                Log.i("MainActivity", "FADE_IN_START: sec " + this.seconds);
                if (seconds > 0) {
                    MainActivity act = (MainActivity) this.activity;
                    // nextContent must be set before the fade starts, because it is read here and
                    // again at the end.
                    if (act.nextContent.isVideo) {
                        // A View may have only one parent, so logoLayout is detached first;
                        // addView would otherwise throw IllegalStateException.
                        if (act.logoLayout.getParent() != null) {
                            ((ViewGroup) act.logoLayout.getParent()).removeView(act.logoLayout);
                        }
                        act.nextLayout.addView(act.logoLayout);
                    }
                }
            }
            default -> {
                Log.i("TvMainActivity", "FADE_IN_START: sec " + this.seconds);
                if (seconds > 0) {
                    TvMainActivity act = (TvMainActivity) this.activity;
                    if (act.nextContent.isVideo) {
                        if (act.logoLayout.getParent() != null) {
                            ((ViewGroup) act.logoLayout.getParent()).removeView(act.logoLayout);
                        }
                        act.nextLayout.addView(act.logoLayout);
                    }
                }
            }
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (this.mode) {
            case 0 -> {
                Log.i("MainActivity", "FADE_IN_END: sec " + this.seconds);
                MainActivity act = (MainActivity) this.activity;
                // Forcing alpha to 1 gives the final state even if the animation ended early.
                act.nextLayout.setAlpha(1f);
                if (act.nextContent.isVideo) {
                    Log.i("MainActivity", "nextVideoView start");
                    try {
                        if (act.nextVideoView != null) {
                            MediaPlayer mplayer = act.nextVideoView.mediaPlayer;
                            // Playback starts only when both the player and its media exist, and
                            // any exception from the player is swallowed so the slide swap below
                            // still happens.
                            if (mplayer != null && act.nextVideoView.currentMedia != null) {
                                mplayer.setVolume(100);
                                act.nextVideoView.mediaPlayer.play();
                                act.nextVideoView.mediaPlayer.setVolume(100);
                            }
                        }
                    } catch (Exception ignore) {
                    }
                    if (act.nextVideoView != null) {
                        act.nextVideoView.setAlpha(1f);
                    }
                    if (seconds > 0) {
                        // With a positive fade the logo was added at start, so it is removed again
                        // once the video is visible.
                        if (act.logoLayout.getParent() != null) {
                            ((ViewGroup) act.logoLayout.getParent()).removeView(act.logoLayout);
                        }
                    }
                }
                // In web maintenance mode a URL item hides the top menu and becomes touchable:
                // clicks are enabled and its touch listener is cleared.
                if (act.nextContent.mimeType.startsWith("text/x-url") && act.webMaintenance) {
                    act.findViewById(R.id.top_menu_layout).setVisibility(View.GONE);
                    act.nextWebView.setClickable(true);
                    act.nextWebView.setLongClickable(true);
                    act.nextWebView.setOnTouchListener(null);
                } else {
                    act.findViewById(R.id.top_menu_layout).setVisibility(View.VISIBLE);
                }
                if (act.nextWebView != null) {
                    // Cache mode 3 is WebSettings.LOAD_CACHE_ONLY. Any other mode archives the
                    // page, now fully shown, through saveArchive, using
                    // defaultWebPageReloadMinutes when the item has no wr token.
                    if (act.nextWebView.getSettings().getCacheMode() != 3) {
                        act.nextContent.saveArchive(act.getApplicationContext(), act.nextWebView, act.contentsManager.defaultWebPageReloadMinutes);
                    }
                }
                // Tear down the outgoing slide: its video player is stopped before its layout
                // leaves main_layout. The player itself is kept for the next video.
                if (act.currentView != null) {
                    if (act.currentVideoView != null) {
                        ((ViewGroup) act.currentView).removeView(act.currentVideoView);
                        act.currentVideoView.stopMedia();
                    }
                    ((ViewGroup) act.findViewById(R.id.main_layout)).removeView(act.currentView);
                }
                // The old bitmap is recycled before currentBitmap is overwritten, since afterwards
                // no field here references it.
                if (act.currentBitmap != null && !act.currentBitmap.isRecycled()) {
                    act.currentBitmap.recycle();
                }
                // After these assignments the current* and next* fields refer to the same objects.
                act.currentContent = act.nextContent;
                act.currentBitmap = act.nextBitmap;
                act.currentView = act.nextLayout;
                act.currentVideoView = act.nextVideoView;
                act.currentWebView = act.nextWebView;
                // The second element of the pair is passed as the next item to prepare, so pair
                // must hold a String there.
                act.prepareNext((String) this.pair.second);
            }
            default -> {
                Log.i("TvMainActivity", "FADE_IN_END: sec " + this.seconds);
                // Same sequence as mode 0, for TvMainActivity.
                TvMainActivity act = (TvMainActivity) this.activity;
                act.nextLayout.setAlpha(1f);
                if (act.nextContent.isVideo) {
                    Log.i("TvMainActivity", "nextVideoView start");
                    try {
                        if (act.nextVideoView != null) {
                            MediaPlayer mplayer = act.nextVideoView.mediaPlayer;
                            if (mplayer != null && act.nextVideoView.currentMedia != null) {
                                mplayer.setVolume(100);
                                act.nextVideoView.mediaPlayer.play();
                                act.nextVideoView.mediaPlayer.setVolume(100);
                            }
                        }
                    } catch (Exception ignore) {
                    }
                    if (act.nextVideoView != null) {
                        act.nextVideoView.setAlpha(1f);
                    }
                    if (seconds > 0) {
                        if (act.logoLayout.getParent() != null) {
                            ((ViewGroup) act.logoLayout.getParent()).removeView(act.logoLayout);
                        }
                    }
                }
                if (act.nextContent.mimeType.startsWith("text/x-url") && act.webMaintenance) {
                    act.findViewById(R.id.top_menu_layout).setVisibility(View.GONE);
                    act.nextWebView.setClickable(true);
                    act.nextWebView.setLongClickable(true);
                    act.nextWebView.setOnTouchListener(null);
                    // Only the TV branch requests focus for the web view.
                    act.nextWebView.requestFocus();
                } else {
                    act.findViewById(R.id.top_menu_layout).setVisibility(View.VISIBLE);
                }
                if (act.nextWebView != null) {
                    if (act.nextWebView.getSettings().getCacheMode() != 3) {
                        act.nextContent.saveArchive(act.getApplicationContext(), act.nextWebView, act.contentsManager.defaultWebPageReloadMinutes);
                    }
                }
                if (act.currentView != null) {
                    if (act.currentVideoView != null) {
                        ((ViewGroup) act.currentView).removeView(act.currentVideoView);
                        act.currentVideoView.stopMedia();
                    }
                    ((ViewGroup) act.findViewById(R.id.main_layout)).removeView(act.currentView);
                }
                if (act.currentBitmap != null && !act.currentBitmap.isRecycled()) {
                    act.currentBitmap.recycle();
                }
                act.currentContent = act.nextContent;
                act.currentBitmap = act.nextBitmap;
                act.currentView = act.nextLayout;
                act.currentVideoView = act.nextVideoView;
                act.currentWebView = act.nextWebView;
                act.prepareNext((String) this.pair.second);
            }
        }
    }

    /**
     * A cancelled Animator still calls onAnimationEnd afterwards, so the slide swap is left to
     * that method.
     */
    @Override
    public void onAnimationCancel(Animator animation) {

    }


    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
