/*
 * Logs the outcome of Play services tasks. Any completion logs the same info line, whatever the
 * type. A failure logs a warning chosen by type, with the exception attached: types 0 and 5 share
 * one message, and 1 and 4 share another. Type 2, or any value not listed, drops the failure
 * without a log.
 */
package app.callbacks;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

/**
 * Shared callback implementation; {@code type} selects which body runs where a callback has several.
 */
public final class CallbackDispatcher
        implements OnFailureListener,
        OnCompleteListener {
    /**
     * Fixed at construction and read only by onFailure; onComplete ignores it.
     */
    public final int type;

    public CallbackDispatcher(int typ) {
        type = typ;
    }

    @Override
    public void onComplete(Task task) {
        Log.i("MainActivity", "checkAndCallInAppReview completed");
    }

    @Override
    public void onFailure(Exception e) {
        switch(type) {
            case 0: {
                Log.w("LicenseActivity", "activateDevice error", e);
                break;
            }
            case 1: {
                Log.w("LicenseActivity", "activateDeviceByKey error", e);
                break;
            }
            case 2: {
                break;
            }
            case 4: {
                Log.w("LicenseActivity", "activateDeviceByKey error", e);
                break;
            }
            case 5: {
                Log.w("LicenseActivity", "activateDevice error", e);
                break;
            }
            default: {
                break;
            }
        }
    }
}
