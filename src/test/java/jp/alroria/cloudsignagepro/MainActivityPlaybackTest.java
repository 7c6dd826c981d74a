package jp.alroria.cloudsignagepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.callbacks.CachedContent;

import google.server.GoogleServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        for (int i = 0; i < 200 && activity.contentsManager.activeFiles.size() < files; i++) {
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
            for (int i = 0; i < 250 && shown.size() < 5; i++) {
                idle(100);
                CachedContent content = activity.currentContent;
                if (content != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(content.label))) {
                    shown.add(content.label);
                    View slide = activity.currentView;
                    assertEquals(1f, slide.getAlpha(), 0f);
                    assertEquals(1000L * (content.interval >= 0 ? content.interval : 1), slide.animate().getDuration());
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
                        assertTrue(activity.currentVideoView.mediaPlayer.isPlaying());
                        assertEquals(100, activity.currentVideoView.mediaPlayer.getVolume());
                    }
                }
                if (content != null && content.label.startsWith("a") && activity.currentView.getAlpha() == 0f) {
                    assertEquals(1000L, activity.currentView.animate().getDuration());
                }
            }
            assertEquals(List.of("a_d2_i2_o1_r90_sc.png", "b_d2_i0_o0.url", "c_d2.mp4", "d_d2.url", "a_d2_i2_o1_r90_sc.png"), shown);
        } finally {
            server.stop();
        }
    }
}
