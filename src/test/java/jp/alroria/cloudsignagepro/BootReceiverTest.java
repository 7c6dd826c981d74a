package jp.alroria.cloudsignagepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.callbacks.ContentsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: launch on boot, through the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    static Intent startedAfterBoot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootStartsTheLauncherActivityOnlyWhenLaunchOnBootIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        ContentsManager contents = new ContentsManager(app);
        assertNull(startedAfterBoot(app));
        contents.setLaunchOnBoot(true);
        Intent started = startedAfterBoot(app);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(TvMainActivity.class.getName(), startedAfterBoot(app).getComponent().getClassName());
    }
}
