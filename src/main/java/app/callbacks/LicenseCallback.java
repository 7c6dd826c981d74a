/*
 * Routes the results of the license screen's Firebase callables and Firestore reads back into
 * TvLicenseActivity. Each instance serves one request, and the constructor's requestCode picks the
 * branch in each of onComplete, onFailure and onSuccess. The branches share state held on the
 * activity: deviceLicenseState, which is mirrored into the "firebase_config" preferences, the
 * pendingRequests counter, the qrRequestInProgress and firestoreLoading flags that
 * updateProgressVisibility reads, and the license counts. Several branches end by calling
 * fetchUserDocument, and the default onSuccess branch turns a user DocumentSnapshot into counts
 * and button states.
 */
package app.callbacks;

import android.content.SharedPreferences;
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

import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvLicenseActivity;

import org.json.JSONObject;

public final class LicenseCallback implements OnCompleteListener, OnFailureListener, OnSuccessListener {
    /**
     * A code with no case in a method's switch takes that method's default branch. For example,
     * code 2 reaching onSuccess would be cast to DocumentSnapshot, and code 0 reaching onFailure
     * would run the getDeviceLicenseState error path.
     */
    public final int requestCode;
    public final TvLicenseActivity activity;

    public LicenseCallback(TvLicenseActivity tvLicenseActivity, int i) {
        this.requestCode = i;
        this.activity = tvLicenseActivity;
    }

    /**
     * Completion fires after either outcome, so flags and counters cleared here are reset whether
     * the task succeeded or failed.
     */
    public void onComplete(Task task) {
        TvLicenseActivity activity = this.activity;
        switch (requestCode) {
            case 2:
                activity.firestoreLoading = false;
                activity.updateProgressVisibility();
                return;
            case 6:
                activity.qrRequestInProgress = false;
                activity.updateProgressVisibility();
                return;
            case 9:
                // A refused activation changes nothing; the user is told so.
                if (!task.isSuccessful()) {
                    Toast.makeText(activity, activity.getString(R.string.activation_failed), Toast.LENGTH_LONG).show();
                }
                // Decremented once per finished request whatever the outcome, then the user
                // document is reloaded so the shown counts follow the server.
                activity.pendingRequests--;
                activity.fetchUserDocument();
                return;
            case 10:
                activity.pendingRequests--;
                activity.fetchUserDocument();
                return;
            // Unlike codes 9 and 10, this path only recomputes progress and does not reload the
            // user document.
            case 11:
                if (!task.isSuccessful()) {
                    Toast.makeText(activity, activity.getString(R.string.activation_failed), Toast.LENGTH_LONG).show();
                }
                activity.pendingRequests--;
                activity.updateProgressVisibility();
                return;
            default:
                // Clearing the bitmap as well as hiding the panel drops the view's reference to
                // the 400x400 QR image built in onSuccess code 4.
                activity.findViewById(R.id.license_qrcode_panel).setVisibility(View.GONE);
                ((ImageView) activity.findViewById(R.id.license_qrcode)).setImageBitmap(null);
                return;
        }
    }

    public void onFailure(Exception e) {
        TvLicenseActivity activity = this.activity;
        switch (this.requestCode) {
            case 1:
                // "?" replaces both counts so stale numbers from an earlier load are not left on
                // screen after a failed read.
                Log.w("LicenseActivity", "get user error: ", e);
                ((TextView) activity.findViewById(R.id.permanent_license_count)).setText("?");
                ((TextView) activity.findViewById(R.id.enterprise_license_count)).setText("?");
                Toast.makeText(activity, activity.getString(R.string.action_failed), Toast.LENGTH_LONG).show();
                return;
            case 5:
                Log.w("LicenseActivity", "createDeviceCode error", e);
                Toast.makeText(activity, activity.getString(R.string.action_failed), Toast.LENGTH_LONG).show();
                return;
            case 8:
                Log.w("LicenseActivity", "activateDeviceByCode error", e);
                Toast.makeText(activity, activity.getString(R.string.activation_failed), Toast.LENGTH_LONG).show();
                activity.qrRequestInProgress = false;
                activity.updateProgressVisibility();
                return;
            case 3:
                Log.w("LicenseActivity", "Error redeemLicense", e);
                // A failed redeem still ends the request: the counter drops and the counts are
                // reloaded, matching what the completion branches do.
                activity.pendingRequests--;
                activity.fetchUserDocument();
                return;
            default:
                Log.w("LicenseActivity", "getDeviceLicenseState error", e);
                // The fallback to "trial" changes only the in-memory field; unlike onSuccess code
                // 12, nothing is written to preferences, so the stored state stays as it was.
                activity.deviceLicenseState = "trial";
                Toast.makeText(activity, activity.getString(R.string.activation_failed), Toast.LENGTH_LONG).show();
                activity.qrRequestInProgress = false;
                activity.updateProgressVisibility();
                return;
        }
    }

    public void onSuccess(Object obj) {
        TvLicenseActivity activity = this.activity;
        switch (this.requestCode) {
            case 0:
                // The callable returns a String. "enterprise" or "permanent" means the device is
                // activated and that value becomes the state. "already-used" and any other string
                // each get their own message and leave the state unchanged. For example,
                // "permanent" sets deviceLicenseState to "permanent", stores it and redraws the
                // license UI.
                HttpsCallableResult httpsCallableResult = (HttpsCallableResult) obj;
                String str = (String) httpsCallableResult.getData();
                if (!str.equals("enterprise") && !str.equals("permanent")) {
                    if (str.equals("already-used")) {
                        Toast.makeText(activity, activity.getString(R.string.already_used), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.invalid_activation_key), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Log.i("LicenseActivity", "activateDeviceByKey ok");
                    activity.deviceLicenseState = (String) httpsCallableResult.getData();
                    Log.i("LicenseActivity", "license: " + activity.deviceLicenseState);
                    // Mode 0 is MODE_PRIVATE; the same "firebase_config" file and
                    // "device_license_state" key are used by every branch that stores the state.
                    SharedPreferences.Editor edit = activity.getApplicationContext().getSharedPreferences("firebase_config", 0).edit();
                    edit.putString("device_license_state", activity.deviceLicenseState);
                    edit.apply();
                    activity.updateLicenseUi();
                    Toast.makeText(activity, activity.getString(R.string.device_activated), Toast.LENGTH_LONG).show();
                    return;
                }
            case 4:
                // The QR payload is a JSON object with the returned device code and Build.MODEL,
                // encoded as a 400x400 bitmap. The ImageView is then resized to
                // activity.qrCodeSize, so the shown size does not depend on the bitmap size.
                HttpsCallableResult httpsCallableResult2 = (HttpsCallableResult) obj;
                String str2 = (String) httpsCallableResult2.getData();
                Log.i("LicenseActivity", "deviceCode:" + str2);
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("device_code", str2);
                    jSONObject.put("device_model", Build.MODEL);
                    Bitmap encodeBitmap = new BarcodeEncoder().encodeBitmap(jSONObject.toString(), BarcodeFormat.QR_CODE, 400, 400);
                    activity.findViewById(R.id.license_qrcode_panel).setVisibility(View.VISIBLE);
                    final ImageView imageView = (ImageView) activity.findViewById(R.id.license_qrcode);
                    Log.i("LicenseActivity", "initial image view size: " + imageView.getLayoutParams().width);
                    imageView.getLayoutParams().width = activity.qrCodeSize;
                    imageView.getLayoutParams().height = activity.qrCodeSize;
                    imageView.setImageBitmap(encodeBitmap);
                    // Focus moves into the panel so a remote's select key lands on the cancel
                    // button rather than on a control behind the panel.
                    activity.findViewById(R.id.qrCodeCancel).requestFocus();
                    return;
                } catch (Exception e) {
                    Log.w("LicenseActivity", "Error generating QR code", e);
                    return;
                }
            case 7:
                HttpsCallableResult httpsCallableResult3 = (HttpsCallableResult) obj;
                Toast.makeText(activity, activity.getString(R.string.device_activated), Toast.LENGTH_LONG).show();
                // This branch clears the QR flag, and the completion branch for code 6 also clears
                // it. The reloaded user document then brings the counts up to date.
                activity.qrRequestInProgress = false;
                activity.fetchUserDocument();
                return;
            case 12:
                HttpsCallableResult httpsCallableResult4 = (HttpsCallableResult) obj;
                Log.i("LicenseActivity", "getDeviceLicenseState ok");
                // The server's state is stored in memory and preferences before it is checked.
                // "trial" means the device is still not activated: the user gets a failure toast
                // and only progress is refreshed. Any other value counts as activated, so the
                // license UI is redrawn and the counts are reloaded.
                activity.deviceLicenseState = (String) httpsCallableResult4.getData();
                Log.i("LicenseActivity", "deviceLicenseState: " + activity.deviceLicenseState);
                SharedPreferences.Editor edit2 = activity.getApplicationContext().getSharedPreferences("firebase_config", 0).edit();
                edit2.putString("device_license_state", activity.deviceLicenseState);
                edit2.apply();
                activity.qrRequestInProgress = false;
                if (activity.deviceLicenseState.equals("trial")) {
                    Toast.makeText(activity, activity.getString(R.string.activation_failed), Toast.LENGTH_LONG).show();
                    activity.updateProgressVisibility();
                    return;
                }
                Toast.makeText(activity, activity.getString(R.string.device_activated), Toast.LENGTH_LONG).show();
                activity.updateLicenseUi();
                activity.fetchUserDocument();
                return;
            default:
                // "permanent" and "enterprise" are read as Firestore integers (Long), and a
                // missing field counts as 0. For example, permanent=2 with no enterprise field
                // gives counts 2 and 0: the permanent button is enabled, the enterprise button is
                // disabled and its note is hidden.
                DocumentSnapshot documentSnapshot = (DocumentSnapshot) obj;
                Object obj2 = documentSnapshot.get("permanent");
                activity.permanentLicenseCount = obj2 == null ? 0 : ((Long) obj2).intValue();
                Object obj3 = documentSnapshot.get("enterprise");
                activity.enterpriseLicenseCount = obj3 == null ? 0 : ((Long) obj3).intValue();
                ((TextView) activity.findViewById(R.id.permanent_license_count)).setText(String.valueOf(activity.permanentLicenseCount));
                ((TextView) activity.findViewById(R.id.enterprise_license_count)).setText(String.valueOf(activity.enterpriseLicenseCount));
                ((Button) activity.findViewById(R.id.permanentPurchase)).setEnabled(activity.permanentLicenseCount > 0 || activity.enterpriseLicenseCount > 0);
                // The enterprise button needs both an enterprise license and the camera feature.
                // With licenses but no camera, the button stays disabled and the note is shown;
                // with no licenses, the note is hidden.
                if (activity.enterpriseLicenseCount > 0) {
                    if (!activity.getPackageManager().hasSystemFeature("android.hardware.camera")) {
                        ((Button) activity.findViewById(R.id.enterprisePurchase)).setEnabled(false);
                        activity.findViewById(R.id.enterprisePurchaseText).setVisibility(View.VISIBLE);
                        return;
                    }
                    ((Button) activity.findViewById(R.id.enterprisePurchase)).setEnabled(true);
                    activity.findViewById(R.id.enterprisePurchaseText).setVisibility(View.GONE);
                    return;
                }
                ((Button) activity.findViewById(R.id.enterprisePurchase)).setEnabled(false);
                activity.findViewById(R.id.enterprisePurchaseText).setVisibility(View.GONE);
                return;
        }
    }
}
