package app.callbacks;

import com.google.android.gms.tasks.TaskCompletionSource;

import util.FaqLoader;

/**
 * TaskResultRunnable — FaqLoader.loadItems() の結果を TaskCompletionSource に設定する。
 *
 * パラメータ:
 *   variant    — 0=MainActivity, それ以外=TvMainActivity
 *   taskSource — 結果を設定する TaskCompletionSource
 */
public final class TaskResultRunnable implements Runnable {

    public final int variant;
    public final TaskCompletionSource taskSource;

    public TaskResultRunnable(int variant, TaskCompletionSource taskSource) {
        this.variant    = variant;
        this.taskSource = taskSource;
    }

    /**
     * Both variants do the same thing. Each stores FaqLoader.loadItems() as the task's
     * result.
     */
    @Override
    public final void run() {
        switch (variant) {
            case 0: {
                // setResult can be called only once per TaskCompletionSource, so this runnable
                // must run only once.
                taskSource.setResult(FaqLoader.loadItems());
                break;
            }
            default: {
                taskSource.setResult(FaqLoader.loadItems());
                break;
            }
        }
    }
}
