package jp.alroria.cloudsignagepro;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class WatchdogWorker extends Worker {
    public WatchdogWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Only logs and sleeps one second. An interrupt is swallowed and the same result is returned
     * either way.
     */
    @Override
    public final Result doWork() {
        Log.d("WatchdogWorker", "doWork");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
        return Result.success();
    }
}
