/*
 * Handles a tap on the info overlay of either main screen, chosen by mode: 0 casts target to
 * MainActivity and 1 casts it to TvMainActivity, while layout is cast to the FrameLayout to show.
 * Each tap first cancels the activity's pending menu-hide and second-tap runnables. It then treats
 * the tap either as a second tap, which forces a sync, or as a first tap, which arms the timers
 * and shows the current status. The activity's awaitingSecondTap flag is the state shared between
 * taps, and the overlay text is built from fields on the activity's contentsManager. Any other
 * mode value does nothing.
 */
package app.callbacks;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

/**
 * Click handler whose behaviour depends on mode. Mode 0 toggles the info overlay on MainActivity,
 * and mode 1 does the same on TvMainActivity.
 */
public final class ActivityClickListener implements View.OnClickListener {
    /**
     * Typed as Object so one class serves both screens. onClick casts these by mode, so a target
     * or layout of the wrong type throws ClassCastException on the first tap.
     */
    public final Object layout;
    public final Object target;
    public final int mode;

    public ActivityClickListener(int mode, Object target, Object layout) {
        this.mode = mode;
        this.target = target;
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0:
            final MainActivity main = (MainActivity) target;
            final FrameLayout menuLayout = (FrameLayout) layout;

            Log.i("MainActivity", "info_layout click");

            final Handler menuHideHandler = main.menuHideHandler;
            final MainActivityTask menuHideRunnable = main.menuHideRunnable;
            // Removing both pending runnables first means every tap restarts the 500 ms and 5 s
            // timers. Without this, the same runnable posted twice on a Handler would run twice.
            menuHideHandler.removeCallbacks(menuHideRunnable);
            final Handler secondTapHandler = main.secondTapHandler;
            final MainActivityTask secondTapRunnable = main.secondTapRunnable;
            secondTapHandler.removeCallbacks(secondTapRunnable);
            // Critical memory wins over low memory: with both flags set, only the critical suffix
            // appears. With neither flag set the prefix is empty, so the texts below start
            // directly with their own line.
            final String memoryAlert = main.criticalMemoryFlag ? main.getString(R.string.critical_memory_suffix) + "\n"
                : (main.lowMemoryFlag ? main.getString(R.string.low_memory_suffix) + "\n" : "");

            // A second tap while awaitingSecondTap is set clears the flag and forces a sync now. The
            // overlay then shows the pending count and is rearmed for five seconds.
            if (main.awaitingSecondTap) {
                main.awaitingSecondTap = false;
                // syncNow runs before the text is built, so downloadStatus is read after the sync
                // has been requested.
                main.contentsManager.syncNow();
                final String activeInfo = memoryAlert + main.getString(R.string.active_update_info) + " " + main.contentsManager.downloadStatus;
                ((TextView) main.findViewById(R.id.text_view_info)).setText(activeInfo);
                // The second-tap runnable is not posted again here and the flag is already false,
                // so the next tap counts as a new first tap.
                main.menuHideHandler.postDelayed(menuHideRunnable, 5000);
                menuLayout.setAlpha(1.0f);
                menuLayout.bringToFront();
            } else {
                // The flag is set before the 500 ms runnable is posted, so a tap arriving while it
                // is set takes the branch above.
                main.awaitingSecondTap = true;
                // The first tap sets the flag, queues the secondTap runnable after 500 ms and the
                // menuHide runnable after 5 s, and shows the overlay at full opacity on top.
                main.secondTapHandler.postDelayed(secondTapRunnable, 500);
                main.menuHideHandler.postDelayed(menuHideRunnable, 5000);
                menuLayout.setAlpha(1.0f);
                menuLayout.bringToFront();
                // The text is chosen by state. When syncInProgress it shows the pending count, when
                // the schedule is ready it shows an initial access status, and otherwise it shows
                // the last and next sync times.
                if (main.contentsManager.syncInProgress) {
                    final String activeInfo = memoryAlert + main.getString(R.string.active_update_info) + " " + main.contentsManager.downloadStatus;
                    ((TextView) main.findViewById(R.id.text_view_info)).setText(activeInfo);
                } else if (main.contentsManager.scheduleReady) {
                    final String activeInfo = memoryAlert + main.getString(R.string.initial_access_status);
                    ((TextView) main.findViewById(R.id.text_view_info)).setText(activeInfo);
                } else {
                    final Calendar syncTimeRef = main.contentsManager.scheduledSyncTime;
                    // A null scheduled time shows the not-found status and a null next time shows
                    // the waiting status. Formatting a null Calendar would throw on
                    // getTimeInMillis.
                    final String syncLabel = syncTimeRef == null ? main.contentsManager.context.getString(R.string.not_found_status) : main.contentsManager.timeFormat.format(syncTimeRef.getTimeInMillis());
                    final Calendar nextSyncRef = main.contentsManager.nextSyncTime;
                    final String nextLabel = nextSyncRef == null ? main.contentsManager.context.getString(R.string.waiting_status) : main.contentsManager.timeFormat.format(nextSyncRef.getTimeInMillis());
                    final String idleInfo = memoryAlert + main.getString(R.string.stop_for_update_label)
                        + syncLabel + "  " + main.getString(R.string.next_update_label) + nextLabel + "\n" + main.getString(R.string.quality_info);
                    ((TextView) main.findViewById(R.id.text_view_info)).setText(idleInfo);
                }
            }

            // Runs after either branch, so every tap handled in mode 0 ends by hiding the system
            // bars.
            main.hideSystemBars();
            break;
        // Mirrors mode 0 step for step on TvMainActivity. The only textual difference is that the
        // idle line ends with quality_info_2 instead of quality_info.
        case 1:
            final TvMainActivity tv = (TvMainActivity) target;
            final FrameLayout tvMenuLayout = (FrameLayout) layout;

            Log.i("TvMainActivity", "info_layout click");

            final Handler tvMenuHideHandler = tv.menuHideHandler;
            final TvMainActionRunner tvMenuHideRunnable = tv.menuHideRunnable;
            tvMenuHideHandler.removeCallbacks(tvMenuHideRunnable);
            final Handler tvSecondTapHandler = tv.secondTapHandler;
            final TvMainActionRunner tvSecondTapRunnable = tv.secondTapRunnable;
            tvSecondTapHandler.removeCallbacks(tvSecondTapRunnable);
            final String tvMemoryAlert = tv.criticalMemoryFlag ? tv.getString(R.string.critical_memory_suffix) + "\n"
                : (tv.lowMemoryFlag ? tv.getString(R.string.low_memory_suffix) + "\n" : "");

            if (tv.awaitingSecondTap) {
                tv.awaitingSecondTap = false;
                tv.contentsManager.syncNow();
                final String activeInfo = tvMemoryAlert + tv.getString(R.string.active_update_info) + " " + tv.contentsManager.downloadStatus;
                ((TextView) tv.findViewById(R.id.text_view_info)).setText(activeInfo);
                tv.menuHideHandler.postDelayed(tvMenuHideRunnable, 5000);
                tvMenuLayout.setAlpha(1f);
                tvMenuLayout.bringToFront();
            } else {
                tv.awaitingSecondTap = true;
                tv.secondTapHandler.postDelayed(tvSecondTapRunnable, 500);
                tv.menuHideHandler.postDelayed(tvMenuHideRunnable, 5000);
                tvMenuLayout.setAlpha(1f);
                tvMenuLayout.bringToFront();
                if (tv.contentsManager.syncInProgress) {
                    final String activeInfo = tvMemoryAlert + tv.getString(R.string.active_update_info) + " " + tv.contentsManager.downloadStatus;
                    ((TextView) tv.findViewById(R.id.text_view_info)).setText(activeInfo);
                } else if (tv.contentsManager.scheduleReady) {
                    final String activeInfo = tvMemoryAlert + tv.getString(R.string.initial_access_status);
                    ((TextView) tv.findViewById(R.id.text_view_info)).setText(activeInfo);
                } else {
                    final Calendar syncTimeRef = tv.contentsManager.scheduledSyncTime;
                    final String syncLabel = syncTimeRef == null ? tv.contentsManager.context.getString(R.string.not_found_status) : tv.contentsManager.timeFormat.format(syncTimeRef.getTimeInMillis());
                    final Calendar nextSyncRef = tv.contentsManager.nextSyncTime;
                    final String nextLabel = nextSyncRef == null ? tv.contentsManager.context.getString(R.string.waiting_status) : tv.contentsManager.timeFormat.format(nextSyncRef.getTimeInMillis());
                    final String idleInfo = tvMemoryAlert + tv.getString(R.string.stop_for_update_label)
                        + syncLabel + "  " + tv.getString(R.string.next_update_label) + nextLabel + "\n" + tv.getString(R.string.quality_info_2);
                    ((TextView) tv.findViewById(R.id.text_view_info)).setText(idleInfo);
                }
            }

            // As in mode 0, the system bars are hidden after both the first-tap and the second-tap
            // paths.
            tv.hideSystemBars();
            break;
        }
    }
}
