/*
 * Handles dialog button clicks for the license and main screens, with type choosing how target and
 * data are cast and used. Types 0 and 2 activate the license named in a one-slot array. Type 1 and
 * the default close the given dialog and open the system overlay-permission screen for this app.
 * Type 3 records a list pick. The second constructor fixes type 3 and puts the value array in
 * target.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import jp.alroria.cloudsignagepro.LicenseActivity;
import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.TvLicenseActivity;
import jp.alroria.cloudsignagepro.TvMainActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Object target;
    public final Object data;

    public DialogActionListener(AppCompatActivity tgt, Object dt, int typ) {
        type = typ;
        target = tgt;
        data = dt;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object tg = target;
        Object dt = data;

        switch (type) {
            case 0: {
                final LicenseActivity that = (LicenseActivity) tg;
                String[] pn = (String[]) dt;
                // An empty string in slot 0 means nothing was chosen, so activation is skipped.
                if (!pn[0].equals(""))
                    that.activateLicense(pn[0]);
                break;
            }
            case 1: {
                final MainActivity that = (MainActivity) tg;
                AlertDialog dialogUI = (AlertDialog) dt;
                dialogUI.dismiss();
                Intent intent = null;
                // The package: URI opens the settings screen on this app's own entry.
                Uri uri = Uri.parse("package:" + that.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                }
                // The screen is started through the activity's registered result launcher, so its
                // result comes back to that launcher's callback.
                that.overlayPermissionLauncher.launch(intent);
                break;
            }
            case 2: {
                final TvLicenseActivity that = (TvLicenseActivity) tg;
                String[] pn = (String[]) dt;
                if (!pn[0].equals(""))
                    that.activateLicense(pn[0]);
                break;
            }
            case 3: {
                final String[] values = (String[]) tg;
                String[] selected = (String[]) dt;
                // Records the value at the clicked position in the caller's one-slot array.
                selected[0] = values[which];
                break;
            }
            default: {
                final TvMainActivity that = (TvMainActivity) tg;
                ((DialogInterface) dt).dismiss();
                // Only API level 29 exactly takes this branch; lower and higher levels open the
                // settings screen.
                if (Build.VERSION.SDK_INT == 29) {
                    // Android 10: point to the FAQ page instead of the overlay permission settings.
                    that.showQrCode("https://support.example/faq/start-signage-on-device-boot#androidtv10");
                } else {
                    Intent intent = null;
                    Uri uri = Uri.parse("package:" + that.getPackageName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                    }
                    that.overlayPermissionLauncher.launch(intent);
                }
            }
        }
    }

    /**
     * Shortcut for type 3: target holds the item values and data holds the one-slot result array.
     */
    public DialogActionListener(String[] selected, String[] values) {
        type = 3;
        data = selected;
        target = values;
    }
}
