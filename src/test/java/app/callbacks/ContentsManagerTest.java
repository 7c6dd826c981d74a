package app.callbacks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import google.server.GoogleServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import jp.alroria.cloudsignagepro.Host;
import jp.alroria.cloudsignagepro.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentsManagerTest {
    static final String EMAIL = "ann@example.com";

    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    // Pumps the main looper until the app's worker threads and handlers have done the job.
    static void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Host.run(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    // Syncs now (the info overlay's double tap) and waits for the end of that sync: every end
    // path moves nextSyncTime on.
    static void syncNow(ContentsManager manager) {
        manager.syncNow();
        Calendar asked = manager.nextSyncTime;
        runUntil(() -> manager.nextSyncTime != asked);
    }

    static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    static String[] cachedNames(File dir) {
        String[] names = dir.list((d, name) -> !name.endsWith(".json") && !name.startsWith("app.logo."));
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].replaceFirst("^[0-9]{14}\\.", "");
        }
        Arrays.sort(names);
        return names;
    }

    @Test
    public void syncDownloadsTheFolderSchedulesItAndFollowsItsChanges() throws Exception {
        File folder = drive.newFolder("Signage");
        Files.write(new File(folder, "a.jpg").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1});
        Files.write(new File(folder, "b.mp4").toPath(), new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'});
        Files.writeString(new File(folder, "c.url").toPath(), "[InternetShortcut]\nURL=https://www.example.com/\n");
        Files.write(new File(folder, "d_d5_i2_o0.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        Files.writeString(new File(folder, "notes.txt").toPath(), "not content");
        Files.write(drive.newFile("logo.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0});
        GoogleServer server = GoogleServer.start(drive.getRoot());
        try {
            Host.startProcess();
            Host.addGoogleAccount(EMAIL);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ContentsManager manager = activity.contentsManager;
            // The Drive client as MainActivity.initDrive builds it.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity,
                    Collections.singleton("https://www.googleapis.com/auth/drive.readonly"));
            credential.setSelectedAccount(new Account(EMAIL, "com.google"));
            manager.driveService = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                    .setApplicationName("test").build();
            // The server's id of a folder is its path, base64url.
            manager.setFolder("U2lnbmFnZQ", "Signage");
            manager.syncInit();
            runUntil(() -> manager.scheduledSyncTime != null);

            File files = activity.getFilesDir();
            assertArrayEquals(new String[] {"a.jpg", "b.mp4", "c.url", "d_d5_i2_o0.png"}, cachedNames(files));
            assertArrayEquals(Files.readAllBytes(new File(folder, "c.url").toPath()),
                    Files.readAllBytes(new File(files, manager.activeFiles.get("c.url").fileName).toPath()));
            assertEquals("", manager.downloadStatus);
            // The player is chosen by kind: VLC for the video, a web page for the .url file.
            assertTrue(manager.activeFiles.get("b.mp4").isVideo);
            assertEquals("text/x-url", manager.activeFiles.get("c.url").mimeType);
            // Defaults 10 s display, 1 s fade-in, 1 s fade-out; d_d5_i2_o0 shows 5 + 2 s, no fade-out.
            assertEquals(3 * 12 + 7, manager.activeSchedule.size());
            assertEquals(Pair.create("a.jpg", "b.mp4"), manager.getScheduleEntry(0));
            assertEquals(Pair.create("", "b.mp4"), manager.getScheduleEntry(11));
            assertEquals(Pair.create("c.url", "d_d5_i2_o0.png"), manager.getScheduleEntry(24));
            assertEquals(Pair.create("d_d5_i2_o0.png", "a.jpg"), manager.getScheduleEntry(-1));
            // The custom logo comes from Drive the same way.
            Task<Boolean> logo = manager.insertLogo("bG9nby5wbmc", "logo.png");
            runUntil(logo::isComplete);
            assertTrue(logo.getResult());
            // The next start plays the same schedule and logo from the files on disk, before any sync.
            ContentsManager restarted = new ContentsManager(activity);
            assertEquals(manager.activeSchedule, restarted.activeSchedule);
            assertEquals(5, Files.size(new File(files, restarted.logoFile.fileName).toPath()));

            // A removed file goes; a changed one (newer modifiedTime) replaces its old copy.
            new File(folder, "d_d5_i2_o0.png").delete();
            File changed = new File(folder, "a.jpg");
            Files.write(changed.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 2});
            changed.setLastModified(changed.lastModified() + 60000);
            long workers = poolThreads();
            syncNow(manager);
            // The sync's worker threads end with their tasks.
            runUntil(() -> poolThreads() <= workers);
            assertArrayEquals(new String[] {"a.jpg", "b.mp4", "c.url"}, cachedNames(files));
            assertArrayEquals(Files.readAllBytes(changed.toPath()),
                    Files.readAllBytes(new File(files, manager.activeFiles.get("a.jpg").fileName).toPath()));
            assertEquals(3 * 12, manager.activeSchedule.size());

            // A listing that fails keeps the files and the schedule, and the sync is not counted.
            server.stop();
            Calendar synced = manager.scheduledSyncTime;
            syncNow(manager);
            assertArrayEquals(new String[] {"a.jpg", "b.mp4", "c.url"}, cachedNames(files));
            assertEquals(3 * 12, manager.activeSchedule.size());
            assertSame(synced, manager.scheduledSyncTime);
            assertFalse(manager.syncInProgress);
        } finally {
            server.stop();
        }
    }

    static ArrayList<Pair<String, String>> pairs(Object... runs) {
        ArrayList<Pair<String, String>> pairs = new ArrayList<>();
        for (int i = 0; i < runs.length; i += 3) {
            for (int n = (Integer) runs[i + 2]; n > 0; n--) {
                pairs.add(Pair.create((String) runs[i], (String) runs[i + 1]));
            }
        }
        return pairs;
    }

    @Test
    public void scheduleTakesTheSettingsUnlessTheFileNameOverridesThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("contents_config", Context.MODE_PRIVATE).edit().putInt("default_display_seconds", 20)
                .putInt("default_fade_in_seconds", 5).putInt("default_fade_out_seconds", 4).commit();
        Files.write(new File(context.getFilesDir(), "20240101000000.solo_d3_i0_o2.jpg").toPath(), new byte[] {1});
        // A single item alternates with a virtual copy of itself.
        String copy = "solo_d3_i0_o2.jpg#8EE922B87B524B08A2BC9A370F2625B4";
        assertEquals(pairs("solo_d3_i0_o2.jpg", copy, 3, "", copy, 2, copy, "solo_d3_i0_o2.jpg", 3, "", "solo_d3_i0_o2.jpg", 2),
                new ContentsManager(context).activeSchedule);

        Files.write(new File(context.getFilesDir(), "20240101000000.next.png").toPath(), new byte[] {1});
        assertEquals(pairs("next.png", "solo_d3_i0_o2.jpg", 25, "", "solo_d3_i0_o2.jpg", 4,
                "solo_d3_i0_o2.jpg", "next.png", 3, "", "next.png", 2), new ContentsManager(context).activeSchedule);
    }

    static Calendar at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2025, Calendar.MARCH, day, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    // As startSignage reads the timer: on hours when the next start comes after the next end.
    static boolean onHours(ContentsManager manager, Calendar now) {
        return manager.getTimerStart(now).after(manager.getTimerEnd(now));
    }

    @Test
    public void timerWindowTellsOnHoursAndTheNextBoundary() {
        ContentsManager manager = new ContentsManager(RuntimeEnvironment.getApplication());
        manager.setTimer(9, 0, 17, 30);
        assertTrue(onHours(manager, at(3, 12, 0)));
        assertEquals(at(3, 17, 30), manager.getTimerEnd(at(3, 12, 0)));
        assertFalse(onHours(manager, at(3, 20, 0)));
        assertEquals(at(4, 9, 0), manager.getTimerStart(at(3, 20, 0)));
        assertFalse(onHours(manager, at(3, 7, 0)));
        // A window over midnight.
        manager.setTimer(22, 0, 6, 0);
        assertTrue(onHours(manager, at(3, 23, 0)));
        assertTrue(onHours(manager, at(4, 3, 0)));
        assertFalse(onHours(manager, at(3, 12, 0)));
    }

    @Test
    public void playbackClockCountsFromTheStartOrFollowsTheClockOfAllDevices() {
        Context context = RuntimeEnvironment.getApplication();
        ContentsManager manager = new ContentsManager(context);
        manager.startPlaybackClock();
        assertEquals(-1, manager.getPlaybackSeconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        assertEquals(12, manager.getPlaybackSeconds());

        ContentsManager synced = new ContentsManager(context);
        synced.setPseudoSync(true);
        synced.startPlaybackClock();
        // No NTP server answers here, so Kronos falls back to the device clock.
        assertEquals(System.currentTimeMillis() / 1000, synced.getPlaybackSeconds(), 1);
    }
}
