/*
 * Handles the result of a Firebase callable that deactivates the device. On success the license
 * state becomes "trial" in the activity field and in the stored preferences, and the license
 * screen is refreshed. On failure the state the activity already holds is written back and an
 * error toast is shown.
 */
package app.callbacks;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.functions.HttpsCallableResult;

import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvLicenseActivity;

public final class DeactivateCallback implements OnSuccessListener, OnFailureListener {
    public final TvLicenseActivity activity;
    public final SharedPreferences.Editor prefsEditor;

    /**
     * One editor serves both outcomes; apply() writes in the background, so neither branch waits
     * for storage.
     */
    public DeactivateCallback(TvLicenseActivity tvLicenseActivity, SharedPreferences.Editor editor) {
        this.activity = tvLicenseActivity;
        this.prefsEditor = editor;
    }

    @Override
    public void onFailure(Exception e) {
        TvLicenseActivity activity = this.activity;
        Log.w("LicenseActivity", "deactivateDevice error", e);
        SharedPreferences.Editor editor = this.prefsEditor;
        // Failure re-saves the activity's current in-memory state, so the stored value ends up
        // matching what the screen holds even if the two had drifted apart.
        editor.putString("device_license_state", activity.deviceLicenseState);
        editor.apply();
        Toast.makeText(activity, activity.getString(R.string.error_deactivation), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(Object obj) {
        HttpsCallableResult httpsCallableResult = (HttpsCallableResult) obj;
        TvLicenseActivity activity = this.activity;
        Log.i("LicenseActivity", "deactivateDevice ok");
        // Success forces "trial" in memory and preferences before listeners react via
        // updateLicenseUi.
        activity.deviceLicenseState = "trial";
        SharedPreferences.Editor editor = this.prefsEditor;
        editor.putString("device_license_state", "trial");
        editor.apply();
        Toast.makeText(activity, activity.getString(R.string.device_deactivated), Toast.LENGTH_LONG).show();
        activity.updateLicenseUi();
    }
}
