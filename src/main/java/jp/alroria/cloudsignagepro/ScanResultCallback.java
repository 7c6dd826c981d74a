package jp.alroria.cloudsignagepro;

import app.callbacks.LicenseCallback;
import app.callbacks.LicenseTaskListener;

import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.google.firebase.functions.FirebaseFunctions;
import com.journeyapps.barcodescanner.ScanIntentResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Result of the QR scan started by onClickScanQRCode: kind 0 serves LicenseActivity, kind 1
 * TvLicenseActivity. The code scanned is the one another device shows through onClickShowQRCode,
 * a JSON object {device_code, device_model}; it is sent to activateDeviceByCode, which activates
 * that device with a license of the signed-in account.
 */
public final class ScanResultCallback implements ActivityResultCallback<ScanIntentResult> {
    public final Object activity;
    public final int kind;

    public ScanResultCallback(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onActivityResult(ScanIntentResult result) {
        // No contents means the scan was cancelled.
        if (result.getContents() == null) {
            return;
        }
        switch (kind) {
            case 0: {
                LicenseActivity that = (LicenseActivity) activity;
                HashMap<String, Object> data;
                try {
                    data = readDeviceCode(result.getContents());
                } catch (JSONException e) {
                    Log.w("LicenseActivity", "Scanned code is not a device code", e);
                    Toast.makeText(that, that.getString(R.string.main_failed_check_license), Toast.LENGTH_LONG).show();
                    return;
                }
                // Shares the guard of the confirm and device code requests.
                if (that.requestInProgress) {
                    return;
                }
                that.requestInProgress = true;
                that.updateLoadingIndicator();
                FirebaseFunctions.getInstance().getHttpsCallable("activateDeviceByCode")
                        .call(data)
                        .addOnSuccessListener(new LicenseTaskListener(that, 9))
                        .addOnFailureListener(new LicenseTaskListener(that, 10));
                return;
            }
            default: {
                TvLicenseActivity that = (TvLicenseActivity) activity;
                HashMap<String, Object> data;
                try {
                    data = readDeviceCode(result.getContents());
                } catch (JSONException e) {
                    Log.w("LicenseActivity", "Scanned code is not a device code", e);
                    Toast.makeText(that, that.getString(R.string.activation_failed), Toast.LENGTH_LONG).show();
                    return;
                }
                if (that.qrRequestInProgress) {
                    return;
                }
                that.qrRequestInProgress = true;
                that.updateProgressVisibility();
                FirebaseFunctions.getInstance().getHttpsCallable("activateDeviceByCode")
                        .call(data)
                        .addOnSuccessListener(new LicenseCallback(that, 7))
                        .addOnFailureListener(new LicenseCallback(that, 8));
                return;
            }
        }
    }

    /**
     * Reads the payload that LicenseTaskListener and LicenseCallback put in the shown QR code.
     */
    public static HashMap<String, Object> readDeviceCode(String contents) throws JSONException {
        JSONObject json = new JSONObject(contents);
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_code", json.getString("device_code"));
        data.put("device_model", json.optString("device_model"));
        return data;
    }
}
