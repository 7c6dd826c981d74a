package jp.alroria.cloudsignagepro;

import H0.g_2;
import H0.p_2;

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
    public final p_2 f() {
        Log.d("WatchdogWorker", "doWork");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
        return new p_2(g_2.c);
    }
}
