package jp.alroria.cloudsignagepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.callbacks.CachedContent;
import app.callbacks.SaveWebCallback;

import google.server.GoogleServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Job 6 (playback) and job 7 (passcode) of MainActivity, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPlaybackTest {
    static final String EMAIL = "user@example.com";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("contents_config", 0).edit();
    }

    static byte[] urlFile(String url) {
        return ("[InternetShortcut]\nURL=" + url + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A file an earlier sync left in the app's files: "<modified time>.<Drive name>". */
    static void synced(String name, byte[] data) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "20240101000000." + name).toPath(), data);
    }

    /** Android starts the app as its own restart does (CrashedRestart): playback begins at once. */
    static MainActivity restarted() {
        Host.startProcess();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("CrashedRestart", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Hands the Google sign-in screen's answer to the request the activity made. */
    static void signIn(MainActivity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Host.signInResult(EMAIL));
        Host.run(Duration.ofMillis(200));
    }

    /** The Drive folder "Signage" is chosen; the account signs in and the first sync ends. */
    static MainActivity signedInAndSynced(int files) {
        Host.startProcess();
        Host.addGoogleAccount(EMAIL);
        settings().putString("folder_id", Base64.getUrlEncoder().withoutPadding().encodeToString("Signage".getBytes()))
                .putString("folder_name", "Signage").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity);
        // The sync's worker threads download over the network, so this waits in real time.
        for (long end = System.currentTimeMillis() + 60_000; activity.contentsManager.activeFiles.size() < files
                && System.currentTimeMillis() < end; ) {
            Host.run(Duration.ofMillis(100));
        }
        assertEquals(files, activity.contentsManager.activeFiles.size());
        return activity;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Whether a is drawn over b: later in the drawing order and not inside b. */
    static boolean drawnOver(View a, View b) {
        List<View> order = new ArrayList<>();
        collect(a.getRootView(), order);
        List<View> inB = new ArrayList<>();
        collect(b, inB);
        return !inB.contains(a) && order.indexOf(a) > order.indexOf(b);
    }

    static void collect(View view, List<View> order) {
        order.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), order);
            }
        }
    }

    @Test
    public void startPlaysTheSyncedFolderInScheduleOrderWithItsFades() throws Exception {
        File drive = folder.newFolder("Signage");
        Files.write(new File(drive, "a_d2_i2_o1_r90_sc.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        Files.write(new File(drive, "b_d2_i0_o0.url").toPath(), urlFile("https://www.example.com/page"));
        Files.write(new File(drive, "c_d2.mp4").toPath(), new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p'});
        Files.write(new File(drive, "d_d2.url").toPath(), urlFile("rtsp://camera.example/live"));
        GoogleServer server = GoogleServer.start(folder.getRoot());
        try {
            MainActivity activity = signedInAndSynced(4);
            activity.onClickStartSignage(activity.findViewById(2131362536));
            List<String> shown = new ArrayList<>();
            View logo = activity.findViewById(2131362537);
            long fadeOut = -1;
            for (int i = 0; i < 250 && shown.size() < 5; i++) {
                idle(100);
                CachedContent content = activity.currentContent;
                if (content != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(content.label))) {
                    shown.add(content.label);
                    View slide = activity.currentView;
                    assertEquals(1f, slide.getAlpha(), 0f);
                    assertEquals(1000L * (content.fadeInSeconds >= 0 ? content.fadeInSeconds : 1), slide.animate().getDuration());
                    assertTrue("logo over " + content.label, logo.isShown() && drawnOver(logo, slide));
                    if (content.label.startsWith("a")) {
                        ImageView image = (ImageView) ((ViewGroup) slide).getChildAt(0);
                        assertNotNull(image.getDrawable());
                        assertEquals(90f, image.getRotation(), 0f);
                        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
                        assertEquals(activity.screenHeight, image.getLayoutParams().width);
                    } else if (content.label.startsWith("b")) {
                        assertEquals("https://www.example.com/page", shadowOf(activity.currentWebView).getLastLoadedUrl());
                    } else {
                        assertTrue(content.isVideo);
                        assertSame(activity.currentVideoView, ((ViewGroup) slide).getChildAt(0));
                        assertTrue(activity.currentVideoView.mediaPlayer.isPlaying());
                        assertEquals(100, activity.currentVideoView.mediaPlayer.getVolume());
                    }
                }
                if (content != null && content.label.startsWith("a") && activity.currentView.getAlpha() == 0f) {
                    fadeOut = activity.currentView.animate().getDuration();
                }
            }
            assertEquals(1000L, fadeOut);
            assertEquals(List.of("a_d2_i2_o1_r90_sc.png", "b_d2_i0_o0.url", "c_d2.mp4", "d_d2.url", "a_d2_i2_o1_r90_sc.png"), shown);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aWebPageLoadsLiveThenFromTheArchiveItsWebViewSaved() throws Exception {
        synced("p.url", urlFile("https://www.example.com/page"));
        synced("q.url", urlFile("https://www.example.com/photo.jpg"));
        MainActivity activity = restarted();
        List<String> loads = new ArrayList<>();
        WebView last = null;
        for (int i = 0; i < 300 && loads.size() < 3; i++) {
            idle(100);
            WebView view = activity.currentWebView;
            if (view != null && view != last) {
                last = view;
                ShadowWebView web = shadowOf(view);
                loads.add(view.getSettings().getCacheMode() + " " + (web.getLastLoadedUrl() != null
                        ? web.getLastLoadedUrl() : web.getLastLoadData().data.replaceAll(".*src=\"([^\"]*)\".*", "$1")));
                if (loads.size() == 1) {
                    // Robolectric's WebView saves nothing: its answer to saveWebArchive is handed over here.
                    new SaveWebCallback(activity.currentContent).onReceiveValue("/data/p.mht");
                }
            }
        }
        assertEquals(List.of("-1 https://www.example.com/page", "-1 https://www.example.com/photo.jpg",
                "3 file:///data/p.mht"), loads);
    }

    @Test
    public void aTapShowsTheSyncStatusADoubleTapSyncsAndMemoryTrimsShowOrRestart() throws Exception {
        synced("a.png", new byte[] {1});
        settings().putString("folder_id", "folder").commit();
        MainActivity activity = restarted();
        View overlay = activity.findViewById(2131362534);
        TextView info = activity.findViewById(R.id.text_view_info);
        activity.onTrimMemory(15);
        overlay.performClick();
        assertEquals(1f, overlay.getAlpha(), 0f);
        assertTrue(info.getText().toString().startsWith(activity.getString(R.string.critical_memory_suffix) + "\n"
                + activity.getString(R.string.stop_for_update_label)));
        idle(600);
        activity.contentsManager.nextSyncTime = null;
        overlay.performClick();
        overlay.performClick();
        assertNotNull(activity.contentsManager.nextSyncTime);
        assertTrue(info.getText().toString().contains(activity.getString(R.string.active_update_info)));
        idle(5100);
        assertEquals(0f, overlay.getAlpha(), 0f);
        activity.onTrimMemory(10);
        assertTrue(activity.lowMemoryFlag);
        idle(65_000);
        assertThrows(Host.ProcessExit.class, () -> activity.onTrimMemory(10));
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("CrashedRestart", false));
    }

    @Test
    public void theTimerDimsOffHoursAndRestartsAtTheBoundary() throws Exception {
        synced("a.png", new byte[] {1});
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        settings().putInt("timer_start_hour", (hour + 2) % 24).putInt("timer_start_minute", minute)
                .putInt("timer_end_hour", (hour + 1) % 24).putInt("timer_end_minute", minute).commit();
        MainActivity on = restarted();
        assertFalse(on.offHours);
        assertEquals((hour + 1) % 24, on.restartAt.get(Calendar.HOUR_OF_DAY));
        settings().putInt("timer_start_hour", (hour + 1) % 24).putInt("timer_end_hour", (hour + 2) % 24).commit();
        MainActivity off = restarted();
        assertTrue(off.offHours);
        assertEquals(0f, off.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals((hour + 1) % 24, off.restartAt.get(Calendar.HOUR_OF_DAY));
        idle(10_000);
        assertNull(off.currentContent);
        // The boundary comes: restartAt is where the app's clock stands then.
        off.restartAt.setTimeInMillis(System.currentTimeMillis() - 1);
        assertThrows(Host.ProcessExit.class, () -> idle(300));
        assertTrue(shadowOf(off).getNextStartedActivity().getBooleanExtra("CrashedRestart", false));
    }

    @Test
    public void theRestartIntervalRestartsTheAppAtASwitch() throws Exception {
        synced("a.png", new byte[] {1});
        settings().putInt("restart_interval", 1).commit();
        MainActivity activity = restarted();
        idle(59 * 60_000);
        assertThrows(Host.ProcessExit.class, () -> idle(3 * 60_000));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("CrashedRestart", false));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    /** A finger on the playback screen for the given time; returns the dialog it opened, if any. */
    static AlertDialog hold(View playback, long millis, boolean release) {
        Dialog before = ShadowDialog.getLatestDialog();
        long now = SystemClock.uptimeMillis();
        playback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(millis);
        if (release) {
            playback.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, 10, 10, 0));
            idle(5000);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != before && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static void enter(AlertDialog dialog, String code) {
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        views.stream().filter(v -> v instanceof EditText).forEach(v -> ((EditText) v).setText(code));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFiveSecondHoldAsksThePasscodeAndOnlyTheRightOneUnlocksTheSettings() throws Exception {
        synced("a.png", new byte[] {1});
        settings().putString("folder_id", "folder").putBoolean("auto_start", true)
                .putString("lock_settings_passcode", "1234").commit();
        Host.startProcess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View playback = activity.findViewById(2131362534);
        shadowOf(activity).clearNextStartedActivities();
        assertNull(hold(playback, 2000, true));
        enter(hold(playback, 5000, false), "");
        enter(hold(playback, 5000, false), "9999");
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = hold(playback, 5000, false);
        assertThrows(Host.ProcessExit.class, () -> enter(dialog, "1234"));
        Intent unlocked = shadowOf(activity).getNextStartedActivity();
        assertTrue(unlocked.getBooleanExtra("SettingsUnlockedByPasscode", false));
        MainActivity settingsActivity = Robolectric.buildActivity(MainActivity.class, unlocked).setup().get();
        assertNull(settingsActivity.findViewById(2131362534));
        signIn(settingsActivity);
        assertEquals(2131558533, settingsActivity.currentLayoutId);
        assertEquals("1234", settingsActivity.contentsManager.lockPasscode);
    }
}
