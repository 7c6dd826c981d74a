/*
 * Handles the result of the device deactivation call for the license screen. On success it returns
 * the device to the trial state in memory and through the preference editor, shows a toast and
 * refreshes the license view. On failure it only shows a toast and saves the in-memory state,
 * which is unchanged.
 */
package app.callbacks;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.functions.HttpsCallableResult;

import jp.alroria.cloudsignagepro.LicenseActivity;
import jp.alroria.cloudsignagepro.R;

public final class DeactivateListener implements OnSuccessListener, OnFailureListener {
    public final LicenseActivity activity;
    public final SharedPreferences.Editor editor;

    public DeactivateListener(LicenseActivity act, SharedPreferences.Editor pref) {
        activity = act;
        editor = pref;
    }

    @Override
    public void onSuccess(Object result) {
        final HttpsCallableResult result1 = (HttpsCallableResult) result;
        Log.i("LicenseActivity", "deactivateDevice ok");
        // The field is set before refreshLicenseState runs, so the refresh sees the new state.
        activity.deviceLicenseState = "trial";
        editor.putString("device_license_state", "trial");
        editor.apply();
        Toast.makeText(activity, activity.getString(R.string.success_deactivation), Toast.LENGTH_LONG).show();

        activity.refreshLicenseState();
    }

    @Override
    public void onFailure(Exception e) {
        LicenseActivity that = activity;
        Log.w("LicenseActivity", "deactivateDevice error", e);
        // Writes back the state held before the call, so the stored value matches memory even
        // though deactivation failed.
        editor.putString("device_license_state", that.deviceLicenseState);
        editor.apply();
        Toast.makeText(activity, activity.getString(R.string.failed_deactivation), Toast.LENGTH_LONG).show();
    }
}
