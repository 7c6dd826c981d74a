/*
 * Handles dialog button clicks by acting on `target`, whose type depends on `mode`. Modes 0 and 3
 * release the device license by calling the `deactivateDevice` Firebase callable function, one for
 * the phone license screen and one for the TV license screen. Mode 1 opens the license page in
 * `MainActivity`. Mode 2 dismisses an `AlertDialog`, and any other mode dismisses a
 * `DialogInterface`. The click's dialog and button index are never read; only `mode` decides the
 * branch.
 */
package app.callbacks;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.functions.FirebaseFunctions;

import java.util.HashMap;

import util.DeviceIdProvider;
import jp.alroria.cloudsignagepro.LicenseActivity;
import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.TvLicenseActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Each mode casts this to a fixed type: 0 `LicenseActivity`, 1 `MainActivity`, 2
     * `AlertDialog`, 3 `TvLicenseActivity`, others `DialogInterface`. A mismatched pair throws
     * `ClassCastException` only when the button is clicked.
     */
    public final Object target;

    public ActionClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object target = this.target;
        switch (mode) {
            case 0:
                // 端末のライセンスを解除する
                LicenseActivity activity = (LicenseActivity) target;
                // The pending count is raised before `updateLoadingIndicator` so that the refresh
                // sees one more request in flight. This method never lowers it again.
                int attemptCount = activity.pendingRequests + 1;
                activity.pendingRequests = attemptCount;
                activity.updateLoadingIndicator();
                String deviveId = DeviceIdProvider.getDeviceId();
                HashMap<String, String> payloads = new HashMap<>();
                payloads.put("device_id", deviveId);
                // The stored license state is removed before the server call is made, so it is
                // gone whatever the call's outcome. `apply` writes to disk in the background.
                android.content.SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("firebase_config", 0).edit();
                editor.remove("device_license_state");
                editor.apply();
                // The payload holds only `device_id`. The same editor goes to both the success and
                // the failure listener, and the completion listener gets the activity and its own
                // constant.
                FirebaseFunctions.getInstance().getHttpsCallable("deactivateDevice").call(payloads)
                    .addOnSuccessListener(new DeactivateListener(activity, editor))
                    .addOnFailureListener(new DeactivateListener(activity, editor))
                    .addOnCompleteListener(new LicenseTaskListener(activity, 8));
                return;
            case 1:
                ((MainActivity) target).onClickShowLicensePage(null);
                return;
            case 2:
                ((AlertDialog) target).dismiss();
                return;
            case 3:
                // 端末のライセンスを解除する (TV 版)
                TvLicenseActivity tvActivity = (TvLicenseActivity) target;
                // Mirrors mode 0 step for step, but it refreshes with `updateProgressVisibility`
                // and uses the TV callback classes.
                int attemptCount2 = tvActivity.pendingRequests + 1;
                tvActivity.pendingRequests = attemptCount2;
                tvActivity.updateProgressVisibility();
                String deviveId2 = DeviceIdProvider.getDeviceId();
                HashMap<String, String> payloads2 = new HashMap<>();
                payloads2.put("device_id", deviveId2);
                android.content.SharedPreferences.Editor editor2 = tvActivity.getApplicationContext().getSharedPreferences("firebase_config", 0).edit();
                editor2.remove("device_license_state");
                editor2.apply();
                FirebaseFunctions.getInstance().getHttpsCallable("deactivateDevice").call(payloads2)
                    .addOnSuccessListener(new DeactivateCallback(tvActivity, editor2))
                    .addOnFailureListener(new DeactivateCallback(tvActivity, editor2))
                    .addOnCompleteListener(new LicenseCallback(tvActivity, 10));
                return;
            default:
                ((DialogInterface) target).dismiss();
                return;
        }
    }
}
