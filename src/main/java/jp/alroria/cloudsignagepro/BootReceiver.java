package jp.alroria.cloudsignagepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Starts the launcher activity when the device has booted and launch on boot is on. The setting is
 * read where ContentsManager stores it; on Android 10 and later the overlay permission that the
 * setting requires is what lets a receiver start an activity.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("contents_config", Context.MODE_PRIVATE).getBoolean("launch_on_boot", false)) {
            PackageManager packageManager = context.getPackageManager();
            // A TV starts the program its home screen lists, a phone or tablet its launcher icon.
            Intent launch = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    ? packageManager.getLeanbackLaunchIntentForPackage(context.getPackageName())
                    : packageManager.getLaunchIntentForPackage(context.getPackageName());
            Log.i("BootReceiver", "launch on boot: " + launch.getComponent());
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
