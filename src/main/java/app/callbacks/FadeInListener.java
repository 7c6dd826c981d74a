package app.callbacks;

import android.animation.Animator;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import base.ActivityHost;
import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

import org.videolan.libvlc.MediaPlayer;

/**
 * Animator listener for a slide's fade-in, shared by the phone and TV players. Mode 0 casts the
 * host to MainActivity and any other mode casts it to TvMainActivity, so the mode must match the
 * host's real type.
 */
public final class FadeInListener implements Animator.AnimatorListener {

    public final int mode;
    public final ActivityHost activity;
    public final int seconds;
    public final Pair urlPair;

    public FadeInListener(ActivityHost activity, int i, Pair pair, int mode){
        this.mode = mode;
        this.activity = activity;
        this.seconds = i;
        this.urlPair = pair;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (this.mode) {
            case 0 -> {
                Log.i("MainActivity", "FADE_IN_START: sec " + this.seconds);
                // With a zero-second fade there is no visible transition, so the background layer
                // is neither attached here nor removed at the end.
                if (seconds > 0) {
                    MainActivity act = (MainActivity) this.activity;
                    if (act.nextContent.isVideo) {
                        // A View may have only one parent, so it is detached from wherever it sits
                        // before addView, which would otherwise throw IllegalStateException.
                        if (act.backgroundLayout.getParent() != null) {
                            ((ViewGroup) act.backgroundLayout.getParent()).removeView(act.backgroundLayout);
                        }
                        act.currentLayout.addView(act.backgroundLayout);
                    }
                }
            }
            default -> {
                Log.i("TvMainActivity", "FADE_IN_START: sec " + this.seconds);
                if (seconds > 0) {
                    // For the TV host the video check reads currentContent, which already holds
                    // the incoming item, unlike the phone path's nextContent.
                    TvMainActivity act = (TvMainActivity) this.activity;
                    if (act.currentContent.isVideo) {
                        if (act.backgroundContainer.getParent() != null) {
                            ((ViewGroup) act.backgroundContainer.getParent()).removeView(act.backgroundContainer);
                        }
                        act.currentSlideLayout.addView(act.backgroundContainer);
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
                // Alpha is forced to full opacity so that an interrupted or rounded animation
                // still leaves the new slide fully visible.
                act.currentLayout.setAlpha(1f);
                if (act.nextContent.isVideo) {
                    Log.i("MainActivity", "nextVideoView start");
                    // Playback starts only after the fade, so video does not run while it is still
                    // transparent. Any player failure is swallowed so that the slide swap below
                    // still happens.
                    try {
                        if (act.activeVideoView != null) {
                            MediaPlayer mplayer = act.activeVideoView.mediaPlayer;
                            if (mplayer != null && act.activeVideoView.media != null) {
                                // Volume is set both before and after play(), presumably in case
                                // the player ignores a volume set before playback begins.
                                mplayer.setVolume(100);
                                act.activeVideoView.mediaPlayer.play();
                                act.activeVideoView.mediaPlayer.setVolume(100);
                            }
                        }
                    } catch (Exception ignore) {
                    }
                    if (act.activeVideoView != null) {
                        act.activeVideoView.setAlpha(1f);
                    }
                    if (seconds > 0) {
                        if (act.backgroundLayout.getParent() != null) {
                            ((ViewGroup) act.backgroundLayout.getParent()).removeView(act.backgroundLayout);
                        }
                    }
                }
                // A URL slide in maintenance mode hides the top menu and clears the touch blocker
                // so the page can be used directly. In every other case the menu stays visible.
                if (act.nextContent.mimeType.startsWith("text/x-url") && act.webMaintenance) {
                    act.findViewById(R.id.top_menu_layout).setVisibility(View.GONE);
                    act.secondaryWebView.setClickable(true);
                    act.secondaryWebView.setLongClickable(true);
                    act.secondaryWebView.setOnTouchListener(null);
                } else {
                    act.findViewById(R.id.top_menu_layout).setVisibility(View.VISIBLE);
                }
                if (act.secondaryWebView != null) {
                    // Cache mode 3 is WebSettings.LOAD_CACHE_ONLY. A page that is already loaded
                    // from cache is not archived again.
                    if (act.secondaryWebView.getSettings().getCacheMode() != 3) {
                        act.nextContent.saveArchive(act.getApplicationContext(), act.secondaryWebView, act.contentsManager.webCacheMinutes);
                    }
                }
                // Tear down the outgoing slide: its video player is released before its layout
                // leaves main_layout.
                if (act.transitionView != null) {
                    if (act.tempVideoView != null) {
                        ((ViewGroup) act.transitionView).removeView(act.tempVideoView);
                        act.tempVideoView.release();
                    }
                    ((ViewGroup) act.findViewById(R.id.main_layout)).removeView(act.transitionView);
                }
                // The old bitmap is recycled only after its view is removed, and it is not
                // recycled twice.
                if (act.placeholderBitmap != null && !act.placeholderBitmap.isRecycled()) {
                    act.placeholderBitmap.recycle();
                }
                // Rotation step: the incoming slide's objects become the "previous" set, which the
                // next fade-in will tear down. This must run after the teardown above, or the new
                // slide would be removed.
                act.currentContent = act.nextContent;
                act.placeholderBitmap = act.currentBitmap;
                act.transitionView = act.currentLayout;
                act.tempVideoView = act.activeVideoView;
                act.primaryWebView = act.secondaryWebView;
                // The second element of the pair is passed as the next item to prepare, so urlPair
                // must hold a String there.
                act.prepareNextContent((String) this.urlPair.second);
            }
            default -> {
                Log.i("TvMainActivity", "FADE_IN_END: sec " + this.seconds);
                TvMainActivity act = (TvMainActivity) this.activity;
                act.currentSlideLayout.setAlpha(1f);
                if (act.currentContent.isVideo) {
                    Log.i("TvMainActivity", "nextVideoView start");
                    try {
                        if (act.currentVideoView != null) {
                            MediaPlayer mplayer = act.currentVideoView.mediaPlayer;
                            if (mplayer != null && act.currentVideoView.media != null) {
                                mplayer.setVolume(100);
                                act.currentVideoView.mediaPlayer.play();
                                act.currentVideoView.mediaPlayer.setVolume(100);
                            }
                        }
                    } catch (Exception ignore) {
                    }
                    if (act.currentVideoView != null) {
                        act.currentVideoView.setAlpha(1f);
                    }
                    if (seconds > 0) {
                        if (act.backgroundContainer.getParent() != null) {
                            ((ViewGroup) act.backgroundContainer.getParent()).removeView(act.backgroundContainer);
                        }
                    }
                }
                // The TV variant also gives the page focus, so a remote's D-pad reaches it.
                if (act.currentContent.mimeType.startsWith("text/x-url") && act.useCustomLayout) {
                    act.findViewById(R.id.top_menu_layout).setVisibility(View.GONE);
                    act.webPageView.setClickable(true);
                    act.webPageView.setLongClickable(true);
                    act.webPageView.setOnTouchListener(null);
                    act.webPageView.requestFocus();
                } else {
                    act.findViewById(R.id.top_menu_layout).setVisibility(View.VISIBLE);
                }
                if (act.webPageView != null) {
                    if (act.webPageView.getSettings().getCacheMode() != 3) {
                        act.currentContent.saveArchive(act.getApplicationContext(), act.webPageView, act.contentManager.webCacheMinutes);
                    }
                }
                if (act.overlayView != null) {
                    if (act.spareVideoView != null) {
                        ((ViewGroup) act.overlayView).removeView(act.spareVideoView);
                        act.spareVideoView.release();
                    }
                    ((ViewGroup) act.findViewById(R.id.main_layout)).removeView(act.overlayView);
                }
                if (act.cachedBitmap != null && !act.cachedBitmap.isRecycled()) {
                    act.cachedBitmap.recycle();
                }
                // The TV host keeps current and previous under different field names, but the
                // hand-off order matches the phone path.
                act.currentItem = act.currentContent;
                act.cachedBitmap = act.currentBitmap;
                act.overlayView = act.currentSlideLayout;
                act.spareVideoView = act.currentVideoView;
                act.cachedWebView = act.webPageView;
                act.prepareNextItem((String) this.urlPair.second);
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }


    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
