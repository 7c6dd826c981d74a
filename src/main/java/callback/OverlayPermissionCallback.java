package callback;

import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

/**
 * Result of the overlay permission screen that the launch-on-boot dialog opens. Kind 19 is
 * MainActivity and kind 20 TvMainActivity. Launch on boot is switched on only once the app may
 * draw over other apps, because on API 29 and later it cannot start itself without that.
 */
public final class OverlayPermissionCallback implements ActivityResultCallback<ActivityResult> {
    public final Object activity;
    public final int kind;

    public OverlayPermissionCallback(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        switch (kind) {
            case 19: {
                MainActivity main = (MainActivity) activity;
                if (Build.VERSION.SDK_INT < 29 || Settings.canDrawOverlays(main)) {
                    main.contentsManager.setLaunchOnBoot(true);
                    ((TextView) main.findViewById(R.id.textLaunchOnBoot)).setText(main.contentsManager.getLaunchOnBootLabel());
                }
                break;
            }
            default: {
                TvMainActivity tv = (TvMainActivity) activity;
                if (Build.VERSION.SDK_INT < 29 || Settings.canDrawOverlays(tv)) {
                    tv.contentsManager.setLaunchOnBoot(true);
                    ((TextView) tv.findViewById(R.id.textLaunchOnBoot)).setText(tv.contentsManager.getLaunchOnBootLabel());
                }
                break;
            }
        }
    }
}
