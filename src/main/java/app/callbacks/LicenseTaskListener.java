/*
 * Handles the results of the license screen's Firebase calls and Firestore reads. It writes them
 * into fields shared with LicenseActivity and then calls back into the activity to refresh the
 * view. The shared fields are the busy flags requestInProgress and userLoading, a pendingRequests
 * counter, deviceLicenseState and the two license counts. Each callback switches on type and
 * handles its own set: failure 0, 2, 5 and 10; success 1, 4, 6 and 9; completion 3, 7, 8, 11 and
 * 12. Any other type falls to that method's default branch, so an instance should be registered
 * only for the callback its type belongs to.
 */
package app.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import jp.alroria.cloudsignagepro.LicenseActivity;
import jp.alroria.cloudsignagepro.R;

import org.json.JSONObject;

/**
 * Result listener for the license tasks of {@link LicenseActivity}; {@code type} selects the task.
 */
public final class LicenseTaskListener implements OnFailureListener, OnSuccessListener, OnCompleteListener {
    /**
     * Chooses the branch in each callback and is fixed at construction.
     */
    public final int type;
    public final LicenseActivity activity;

    public LicenseTaskListener(LicenseActivity act, int typ) {
        type = typ;
        activity = act;
    }

    @Override
    public void onFailure(Exception e) {
        LicenseActivity that = activity;
        switch (type) {
            case 0: {
                Log.w("LicenseActivity", "Error redeemLicense", e);
                // Each finished request lowers the counter before the profile is reloaded; cases 8
                // and 11 of onComplete follow the same order.
                that.pendingRequests--;
                that.loadUserProfile();
                break;
            }
            case 2: {
                Log.w("LicenseActivity", "getDeviceLicenseState error", e);
                // The state falls back to trial in memory only; the stored preference keeps its
                // earlier value.
                that.deviceLicenseState = "trial";

                Toast.makeText(that, that.getString(R.string.main_failed_check_license), Toast.LENGTH_LONG).show();

                // Clears the in-progress flag so another license check can start, and hides the
                // overlay it raised.
                that.requestInProgress = false;
                that.updateLoadingIndicator();
                break;
            }
            case 5: {
                Log.w("LicenseActivity", "get user error: ", e);
                ((TextView) that.findViewById(R.id.max_pc_text_view)).setText("?");
                ((TextView) that.findViewById(R.id.remaining_pc_text_view)).setText("?");
                Toast.makeText(that, that.getString(R.string.main_failed_sign_out), Toast.LENGTH_LONG).show();
                break;
            }
            case 10: {
                Log.w("LicenseActivity", "activateDeviceByCode error", e);
                Toast.makeText(that, that.getString(R.string.main_failed_check_license), Toast.LENGTH_LONG).show();
                // Same cleanup as case 2, but the license state is left unchanged.
                that.requestInProgress = false;
                that.updateLoadingIndicator();
                break;
            }
            default: {
                // Unlike cases 2 and 10, this branch clears no busy flag.
                Log.w("LicenseActivity", "createDeviceCode error", e);
                Toast.makeText(that, that.getString(R.string.main_failed_sign_out), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        LicenseActivity that = activity;
        switch (type) {
            case 1: {
                final HttpsCallableResult result1 = (HttpsCallableResult) result;
                Log.i("LicenseActivity", "getDeviceLicenseState ok");
                // The callable returns the state as a plain string; a result of "trial" counts as
                // a failed check below.
                that.deviceLicenseState = (String) result1.getData();
                Log.i("LicenseActivity", "deviceLicenseState: " + that.deviceLicenseState);

                // Save to local
                SharedPreferences pref = that.getApplicationContext().getSharedPreferences("firebase_config", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("device_license_state", that.deviceLicenseState);
                editor.apply();

                // The flag is cleared on both outcomes, before either path refreshes the view.
                that.requestInProgress = false;
                if (that.deviceLicenseState.equals("trial")) {
                    Toast.makeText(that, that.getString(R.string.main_failed_check_license), Toast.LENGTH_LONG).show();
                    that.updateLoadingIndicator();
                } else {
                    Toast.makeText(that, that.getString(R.string.main_success_check_license), Toast.LENGTH_LONG).show();
                    that.refreshLicenseState();
                    that.loadUserProfile();
                }
                break;
            }
            case 4: {
                // Type 4 receives a Firestore document, unlike the callable results of the other
                // success types.
                final DocumentSnapshot document = (DocumentSnapshot) result;
                Object obj = document.get("permanent");
                // Firestore returns whole numbers as Long, and a missing field counts as 0. For
                // example, permanent 2 and enterprise 0 enable the key button but disable the code
                // button and hide its label.
                that.permanentLicenseCount = obj == null ? 0 : ((Long) obj).intValue();
                obj = document.get("enterprise");
                that.enterpriseLicenseCount = obj == null ? 0 : ((Long) obj).intValue();
                ((TextView) that.findViewById(R.id.max_pc_text_view)).setText(String.valueOf(that.permanentLicenseCount));
                ((TextView) that.findViewById(R.id.remaining_pc_text_view)).setText(String.valueOf(that.enterpriseLicenseCount));
                ((Button) that.findViewById(R.id.activateByKeyButton)).setEnabled(that.permanentLicenseCount > 0 || that.enterpriseLicenseCount > 0);
                if (that.enterpriseLicenseCount > 0) {
                    // Activation by code also needs a camera; without one the button stays
                    // disabled and the label is shown instead.
                    if (that.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        ((Button) that.findViewById(R.id.activateByCodeButton)).setEnabled(true);
                        that.findViewById(R.id.deviceCodeLabelTextView).setVisibility(View.GONE);
                    } else {
                        ((Button) that.findViewById(R.id.activateByCodeButton)).setEnabled(false);
                        that.findViewById(R.id.deviceCodeLabelTextView).setVisibility(View.VISIBLE);
                    }
                } else {
                    ((Button) that.findViewById(R.id.activateByCodeButton)).setEnabled(false);
                    that.findViewById(R.id.deviceCodeLabelTextView).setVisibility(View.GONE);
                }
                break;
            }
            case 6: {
                final HttpsCallableResult result1 = (HttpsCallableResult) result;
                String resp = (String) result1.getData();
                // Only "enterprise" or "permanent" counts as activated and is stored;
                // "already-used" gets its own message, and any other reply gets the generic
                // failure.
                if (resp.equals("enterprise") || resp.equals("permanent")) {
                    Log.i("LicenseActivity", "activateDeviceByKey ok");
                    that.deviceLicenseState = (String) result1.getData();
                    Log.i("LicenseActivity", "license: " + that.deviceLicenseState);
                    // Save to local
                    SharedPreferences pref = that.getApplicationContext().getSharedPreferences("firebase_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("device_license_state", that.deviceLicenseState);
                    editor.apply();

                    that.refreshLicenseState();
                    Toast.makeText(that, that.getString(R.string.main_success_check_license), Toast.LENGTH_LONG).show();
                } else {
                    if (resp.equals("already-used")) {
                        Toast.makeText(that, that.getString(R.string.failed_activation_already_used), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(that, that.getString(R.string.failed_activation), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 9: {
                final HttpsCallableResult result1 = (HttpsCallableResult) result;
                Toast.makeText(that, that.getString(R.string.main_success_check_license), Toast.LENGTH_LONG).show();
                // Clears the flag and reloads the profile without calling updateLoadingIndicator
                // itself.
                that.requestInProgress = false;
                that.loadUserProfile();
                break;
            }
            default: {
                final HttpsCallableResult result1 = (HttpsCallableResult) result;
                String code = (String) result1.getData();
                Log.i("LicenseActivity", "deviceCode:" + code);
                try {
                    JSONObject json = new JSONObject();
                    // The QR payload is a JSON object holding the device code and the device model
                    // name.
                    json.put("device_code", code);
                    json.put("device_model", Build.MODEL);
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    // The code is encoded at 400 by 400 pixels and shown in a view resized to
                    // qrCodeSize on both sides.
                    Bitmap bitmap = barcodeEncoder.encodeBitmap(json.toString(), BarcodeFormat.QR_CODE, 400, 400);
                    that.findViewById(R.id.device_code_wrapper_view).setVisibility(View.VISIBLE);
                    ImageView qrImageView = that.findViewById(R.id.lccv);
                    Log.i("LicenseActivity", "initial image view size: " + qrImageView.getLayoutParams().width);
                    qrImageView.getLayoutParams().width = that.qrCodeSize;
                    qrImageView.getLayoutParams().height = that.qrCodeSize;
                    qrImageView.setImageBitmap(bitmap);
                    that.findViewById(R.id.deviceCodeLinearLayout).requestFocus();
                } catch (Exception e) {
                    Log.w("LicenseActivity", "Error generating QR code", e);
                }
            }
        }
    }

    @Override
    public void onComplete(Task task) {
        LicenseActivity that = activity;
        switch (type) {
            case 3: {
                // Hides the code panel and drops its bitmap once the task ends, whatever the
                // outcome.
                that.findViewById(R.id.device_code_wrapper_view).setVisibility(View.GONE);
                ((ImageView) that.findViewById(R.id.lccv)).setImageBitmap(null);
                break;
            }
            case 7: {
                // Ends the user-loading state whether the load succeeded or failed.
                that.userLoading = false;
                that.updateLoadingIndicator();
                break;
            }
            case 8: {
                that.pendingRequests--;
                that.loadUserProfile();
                break;
            }
            case 11: {
                // A refused activation changes nothing; the user is told so.
                if (!task.isSuccessful()) {
                    Toast.makeText(that, that.getString(R.string.failed_activation), Toast.LENGTH_LONG).show();
                }
                that.pendingRequests--;
                that.loadUserProfile();
                break;
            }
            case 12: {
                // Shows the same failure message as case 11, but only refreshes the indicator
                // instead of reloading the profile.
                if (!task.isSuccessful()) {
                    Toast.makeText(that, that.getString(R.string.failed_activation), Toast.LENGTH_LONG).show();
                }
                that.pendingRequests--;
                that.updateLoadingIndicator();
                break;
            }
            default: {
                // Covers every type not listed above and clears the in-progress flag when the task
                // ends either way.
                that.requestInProgress = false;
                that.updateLoadingIndicator();
            }
        }
    }
}
