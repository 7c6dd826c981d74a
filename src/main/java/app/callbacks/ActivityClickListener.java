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
    public final Object arg;
    public final Object target;
    public final int mode;

    public ActivityClickListener(int mode, Object obj, Object obj2) {
        this.mode = mode;
        this.target = obj;
        this.arg = obj2;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0:

            final MainActivity sc = (MainActivity) target;
            final FrameLayout layout = (FrameLayout) arg;

            Log.i("MainActivity", "info_layout click");

            final Handler handler = sc.refreshHandler;
            final MainActivityTask sleepRunnable = sc.refreshRunnable;
            // Both pending timers are cancelled before either branch reposts them. Without this,
            // repeated taps would stack duplicate callbacks.
            handler.removeCallbacks(sleepRunnable);
            final Handler dimHandler = sc.idleHandler;
            final MainActivityTask dimRunnable = sc.idleRunnable;
            dimHandler.removeCallbacks(dimRunnable);
            // Critical memory takes precedence over low memory. At most one alert line is
            // prefixed, and it ends with a newline.
            final String memoryAlert = sc.criticalMemoryFlag ? sc.getString(R.string.critical_memory_suffix) + "\n"
                : (sc.lowMemoryFlag ? sc.getString(R.string.low_memory_suffix) + "\n" : "");

            // A second tap while stopRequested is set clears the flag and forces a sync now. The
            // overlay then shows the pending count and is rearmed for five seconds.
            if (sc.stopRequested) {
                sc.stopRequested = false;
                sc.contentsManager.syncNow();
                final String activeInfo = memoryAlert + sc.getString(R.string.active_update_info) + " " + sc.contentsManager.downloadStatus;
                ((TextView) sc.findViewById(R.id.text_view_info)).setText(activeInfo);
                sc.refreshHandler.postDelayed(sleepRunnable, 5000);
                layout.setAlpha(1.0f);
                layout.bringToFront();
            } else {
                sc.stopRequested = true;
                // The first tap sets the flag, queues the idle runnable after 500 ms and the
                // refresh runnable after 5 s, and shows the overlay at full opacity on top.
                sc.idleHandler.postDelayed(dimRunnable, 500);
                sc.refreshHandler.postDelayed(sleepRunnable, 5000);
                layout.setAlpha(1.0f);
                layout.bringToFront();
                // The text is chosen by state. When initialized it shows the pending count, when
                // the schedule is ready it shows an initial access status, and otherwise it shows
                // the last and next sync times.
                if (sc.contentsManager.initialized) {
                    final String activeInfo = memoryAlert + sc.getString(R.string.active_update_info) + " " + sc.contentsManager.downloadStatus;
                    ((TextView) sc.findViewById(R.id.text_view_info)).setText(activeInfo);
                } else if (sc.contentsManager.scheduleReady) {
                    final String activeInfo = memoryAlert + sc.getString(R.string.initial_access_status);
                    ((TextView) sc.findViewById(R.id.text_view_info)).setText(activeInfo);
                } else {
                    final Calendar syncTimeRef = sc.contentsManager.scheduledSyncTime;
                    // A null time falls back to a status string instead of a formatted time.
                    final String syncLabel = syncTimeRef == null ? sc.contentsManager.context.getString(R.string.not_found_status) : sc.contentsManager.timeFormat.format(syncTimeRef.getTimeInMillis());
                    final Calendar nextSyncRef = sc.contentsManager.nextSyncTime;
                    final String nextLabel = nextSyncRef == null ? sc.contentsManager.context.getString(R.string.waiting_status) : sc.contentsManager.timeFormat.format(nextSyncRef.getTimeInMillis());
                    final String idleInfo = memoryAlert + sc.getString(R.string.stop_for_update_label)
                        + syncLabel + "  " + sc.getString(R.string.next_update_label) + nextLabel + "\n" + sc.getString(R.string.quality_info);
                    ((TextView) sc.findViewById(R.id.text_view_info)).setText(idleInfo);
                }
            }

            sc.hideSystemBars();
            break;
        case 1:

            final TvMainActivity tv = (TvMainActivity) target;
            final FrameLayout tvLayout = (FrameLayout) arg;

            Log.i("TvMainActivity", "info_layout click");

            final Handler tvDelayed = tv.delayedHandler;
            final TvMainActionRunner tvTask = tv.delayedRunnable;
            tvDelayed.removeCallbacks(tvTask);
            final Handler tvTransition = tv.transitionHandler;
            final TvMainActionRunner tvTransitionTask = tv.transitionRunnable;
            tvTransition.removeCallbacks(tvTransitionTask);
            final String tvMemoryAlert = tv.criticalMemoryPending ? tv.getString(R.string.critical_memory_suffix) + "\n"
                : (tv.lowMemoryPending ? tv.getString(R.string.low_memory_suffix) + "\n" : "");

            // Mirrors mode 0 with TV fields, but the idle text ends with quality_info_2.
            if (tv.timerFired) {
                tv.timerFired = false;
                tv.contentManager.syncNow();
                final String activeInfo = tvMemoryAlert + tv.getString(R.string.active_update_info) + " " + tv.contentManager.downloadStatus;
                ((TextView) tv.findViewById(R.id.text_view_info)).setText(activeInfo);
                tv.delayedHandler.postDelayed(tvTask, 5000);
                tvLayout.setAlpha(1f);
                tvLayout.bringToFront();
            } else {
                tv.timerFired = true;
                tv.transitionHandler.postDelayed(tvTransitionTask, 500);
                tv.delayedHandler.postDelayed(tvTask, 5000);
                tvLayout.setAlpha(1f);
                tvLayout.bringToFront();
                if (tv.contentManager.initialized) {
                    final String activeInfo = tvMemoryAlert + tv.getString(R.string.active_update_info) + " " + tv.contentManager.downloadStatus;
                    ((TextView) tv.findViewById(R.id.text_view_info)).setText(activeInfo);
                } else if (tv.contentManager.scheduleReady) {
                    final String activeInfo = tvMemoryAlert + tv.getString(R.string.initial_access_status);
                    ((TextView) tv.findViewById(R.id.text_view_info)).setText(activeInfo);
                } else {
                    final Calendar syncTimeRef = tv.contentManager.scheduledSyncTime;
                    final String syncLabel = syncTimeRef == null ? tv.contentManager.context.getString(R.string.not_found_status) : tv.contentManager.timeFormat.format(syncTimeRef.getTimeInMillis());
                    final Calendar nextSyncRef = tv.contentManager.nextSyncTime;
                    final String nextLabel = nextSyncRef == null ? tv.contentManager.context.getString(R.string.waiting_status) : tv.contentManager.timeFormat.format(nextSyncRef.getTimeInMillis());
                    final String idleInfo = tvMemoryAlert + tv.getString(R.string.stop_for_update_label)
                        + syncLabel + "  " + tv.getString(R.string.next_update_label) + nextLabel + "\n" + tv.getString(R.string.quality_info_2);
                    ((TextView) tv.findViewById(R.id.text_view_info)).setText(idleInfo);
                }
            }

            tv.hideSystemUi();
            break;
        }
    }
}
