package jp.alroria.cloudsignagepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the start screen, and auto start with its cancel window. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Before
    public void startProcess() {
        Host.startProcess();
    }

    @Test
    public void theStartScreenOffersSignIn() {
        MainActivity activity = PhoneSession.launch(new Intent());
        String texts = Host.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Sign in\nTroubleshooting (FAQ)\n"));
        assertTrue(texts, texts.contains("V.2.7.4\n" + Build.MODEL + "\n"));
        assertTrue(activity.findViewById(R.id.layout_sign_in).isShown());
        assertTrue(activity.findViewById(R.id.button_sign_in).isFocused());

        Host.installBrowser();
        activity.findViewById(R.id.text_sign_in).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://app.vendor.example/faq", opened.getDataString());
    }

    private static void chooseFolderWithAutoStart(String passcode) {
        PhoneSession.settings().edit().putString("folder_id", PhoneSession.driveId("Shop"))
                .putString("folder_name", "Shop").putBoolean("auto_start", true)
                .putString("lock_settings_passcode", passcode).commit();
    }

    @Test
    public void autoStartPlaysAfterTheCancelWindow() {
        chooseFolderWithAutoStart("");
        MainActivity activity = PhoneSession.launch(new Intent());
        assertTrue(activity.findViewById(R.id.layout_autostart).isShown());
        Host.run(Duration.ofMillis(4800));
        assertEquals(R.layout.activity_sign_in, activity.currentLayoutId);
        Host.run(Duration.ofMillis(400));
        assertEquals(R.layout.activity_signage, activity.currentLayoutId);
        assertFalse(activity.isFinishing());
        // Playback starts on the cached files while the sign-in for Drive goes on.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cancellingAutoStartGoesToSignIn() {
        chooseFolderWithAutoStart("");
        MainActivity activity = PhoneSession.launch(new Intent());
        Host.find(activity.findViewById(R.id.layout_autostart), android.widget.Button.class).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_autostart).getVisibility());
        PhoneSession.answerSignIn(activity);
        Host.run(Duration.ofSeconds(6));
        assertEquals(R.layout.activity_main_tv, activity.currentLayoutId);
        assertFalse(activity.contentsManager.playbackStarted);
    }

    @Test
    public void autoStartNeedsAFolder() {
        PhoneSession.settings().edit().putBoolean("auto_start", true).commit();
        MainActivity activity = PhoneSession.launch(new Intent());
        assertTrue(activity.findViewById(R.id.layout_sign_in).isShown());
        Host.run(Duration.ofSeconds(6));
        assertEquals(R.layout.activity_sign_in, activity.currentLayoutId);
    }

    @Test
    public void aCrashRestartPlaysAtOnce() {
        MainActivity activity = PhoneSession.launch(new Intent().putExtra("CrashedRestart", true));
        assertEquals(R.layout.activity_signage, activity.currentLayoutId);
        Host.run(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withAPasscodeAutoStartPlaysAtOnce() {
        chooseFolderWithAutoStart("2468");
        MainActivity activity = PhoneSession.launch(new Intent());
        assertEquals(R.layout.activity_signage, activity.currentLayoutId);
        Host.run(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
    }
}
