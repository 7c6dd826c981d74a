/*
 * Keeps the signage player's settings, its cached Drive contents and a per-second playback
 * schedule in one object. The constructor loads every setting from the private "contents_config"
 * preferences, rebuilds the file map from files already stored in the app's files directory, then
 * builds and applies a first schedule. A main-thread loop around checkSync starts a sync once
 * nextSyncTime is due: it prunes the cache, lists the chosen Drive folder off the main thread and
 * hands the listing to ContentsUpdateListener. downloadFile stores one Drive file, buildSchedule
 * turns pendingFiles into pendingSchedule, and applySchedule swaps both into the active fields.
 * getPlaybackSeconds gives a seconds count that is NTP-based or elapsed-time-based depending on
 * pseudoSync, and each setter writes its preference and the matching field together.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.tasks.TaskRunnable;

import com.lyft.kronos.AndroidClockFactory;
import com.lyft.kronos.KronosClock;
import com.lyft.kronos.KronosTime;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;

import net.openid.appauth.AuthState;

import util.DeviceIdProvider;

public final class ContentsManager {
    /**
     * Extensions compared as written by getMimeType; a match replaces the platform lookup with
     * text/x-url.
     */
    public static final ArrayList URL_EXTENSIONS = new ArrayList(Arrays.asList("url", "webloc"));
    /**
     * Set once the NTP clock has been shut down, so startPlaybackClock calls shutdown at most
     * once.
     */
    public boolean clockStopped = false;
    /**
     * The elapsedRealtime value at which non-pseudo-sync playback time reads zero;
     * startPlaybackClock sets it 5 s in the future.
     */
    public long elapsedBaseMillis;
    /**
     * NTP time in ms of the last sample accepted by getPlaybackSeconds; startPlaybackClock seeds
     * it when pseudoSync is on.
     */
    public long kronosTimeBase = 0;
    /**
     * Wall-clock ms of the last background NTP sync requested by getPlaybackSeconds, which waits
     * 60 s between requests.
     */
    public long lastNtpSyncMillis = 0;
    public AuthState appAuthState;
    /**
     * Active schedule of Pair(from key, to key) entries, one entry per second of the loop;
     * applySchedule replaces it together with activeFiles.
     */
    public ArrayList activeSchedule;
    /**
     * Files behind activeSchedule, keyed by the base name without its numeric prefix.
     */
    public TreeMap<String, CachedContent> activeFiles;
    public ArrayList pendingSchedule;
    /**
     * A TreeMap keeps keys sorted, so buildSchedule places files in sorted base-name order.
     */
    public TreeMap<String, CachedContent> pendingFiles;
    public CachedContent logoFile;
    public long playbackStartMillis = 0;
    public boolean displayOnDuringOffHours;
    public Drive driveService;
    public Calendar scheduledSyncTime = null;
    public String folderId;
    public String folderName;
    public Integer defaultDisplaySeconds;
    public Integer defaultFadeInSeconds;
    public Integer defaultFadeOutSeconds;
    public Integer defaultRotation;
    public String defaultScale;
    public Integer restartInterval;
    public String accountEmail;
    public Integer updateInterval;
    public Boolean updateIntervalRandomization;
    public Integer maxImagePixel;
    public Boolean pseudoSync;
    public Boolean autoStart;
    public Boolean smoothVideoPlayback;
    public Boolean launchOnBoot;
    /**
     * The moment from which checkSync may start a sync; while it is null no sync starts.
     */
    public Calendar nextSyncTime;
    public String insertedLogo;
    public String lockPasscode;
    // Progress of the running download, shown after "active_update_info"; "" when no sync runs.
    public String downloadStatus = "";
    public final KronosClock kronosClock;
    public boolean syncInProgress = false;
    // True once the sync loop has run; the WorkManager observer only re-arms an armed loop.
    public boolean checkSyncActive = false;
    public final Context context;
    // One long-lived instance, so removeCallbacks always finds the single pending check.
    public final Runnable syncRunnable = this::checkSync;
    /**
     * Off-hours timer fields; each reads -1 until setTimer stores a value.
     */
    public Integer timerStartHour;
    public Integer timerStartMinute;
    public Integer timerEndHour;
    public Integer timerEndMinute;
    public final SimpleDateFormat fileNameDateFormat;
    public final SimpleDateFormat timeFormat;
    public final Handler mainHandler;
    public final Integer defaultWebPageReloadMinutes;
    public final Integer defaultWebPageWidth;
    public final Integer defaultWebPageHeight;
    /**
     * buildSchedule sets it and applySchedule clears it, so true means a built schedule has not
     * been swapped in yet.
     */
    public boolean scheduleReady = false;
    public boolean playbackStarted = false;

    /**
     * Reads every setting with its default, starts a background NTP sync, then rebuilds
     * pendingFiles from earlier downloads so stored contents are scheduled before any Drive sync.
     */
    public ContentsManager(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        this.folderId = prefs.getString("folder_id", "");
        this.folderName = prefs.getString("folder_name", "");
        this.defaultDisplaySeconds = prefs.getInt("default_display_seconds", 10);
        this.defaultFadeInSeconds = prefs.getInt("default_fade_in_seconds", 1);
        this.defaultFadeOutSeconds = prefs.getInt("default_fade_out_seconds", 1);
        this.defaultRotation = prefs.getInt("default_rotation", 0);
        this.defaultScale = prefs.getString("default_scale", "f");
        this.accountEmail = prefs.getString("account_email", "");
        this.maxImagePixel = prefs.getInt("max_image_pixel", 5);
        this.pseudoSync = prefs.getBoolean("pseudo_sync", false);
        this.autoStart = prefs.getBoolean("auto_start", false);
        this.lockPasscode = prefs.getString("lock_settings_passcode", "");
        this.smoothVideoPlayback = prefs.getBoolean("smooth_video_playback", false);
        this.updateInterval = prefs.getInt("update_interval", 10);
        this.updateIntervalRandomization = prefs.getBoolean("update_interval_randomization", false);
        this.defaultWebPageReloadMinutes = prefs.getInt("default_web_page_reload_minutes", 10);
        this.defaultWebPageWidth = prefs.getInt("default_web_page_width", 1280);
        this.defaultWebPageHeight = prefs.getInt("default_web_page_height", 720);
        this.launchOnBoot = prefs.getBoolean("launch_on_boot", false);
        this.insertedLogo = prefs.getString("inserted_logo", "d");
        this.timerStartHour = prefs.getInt("timer_start_hour", -1);
        this.timerStartMinute = prefs.getInt("timer_start_minute", -1);
        this.timerEndHour = prefs.getInt("timer_end_hour", -1);
        this.timerEndMinute = prefs.getInt("timer_end_minute", -1);
        this.displayOnDuringOffHours = prefs.getBoolean("display_on_during_off_hours", true);
        this.restartInterval = prefs.getInt("restart_interval", 24);
        this.mainHandler = new Handler(Looper.getMainLooper());
        Locale deviceLocale = DeviceIdProvider.getLocale();
        this.fileNameDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", deviceLocale);
        this.timeFormat = new SimpleDateFormat("HH:mm", deviceLocale);
        // Servers handed to Kronos; syncInBackground returns at once, and the clock is sampled
        // later in getPlaybackSeconds and startPlaybackClock.
        ArrayList<String> ntpServers = new ArrayList<>();
        ntpServers.add("time.google.com");
        ntpServers.add("ntp.vendor.example");
        // Kronos NTP clock setup
        this.kronosClock = AndroidClockFactory.createKronosClock(context, null, ntpServers);
        this.kronosClock.syncInBackground();

        pendingFiles = new TreeMap<>();
        // listFiles returns null when the directory cannot be read, which is treated like an empty
        // directory.
        File[] cacheFiles = context.getFilesDir().listFiles();
        if (cacheFiles != null && cacheFiles.length > 0) {
            for (File cacheFile : cacheFiles) {
                String name = cacheFile.getName();
                // Stored content names look like '<number>.<name>.<ext>', so three or more
                // dot-separated parts mark a content file; e.g. '17.photo.jpg' splits into 3
                // parts.
                String[] parts = name.split("\\.");
                if (name.endsWith(".json")) {
                    Log.i("ContentsManager", ".json file found");
                } else if (name.startsWith("app.logo.inserted.")) {
                    // Only the prefix is stripped to give the Drive file name; the full stored
                    // name stays as the CachedContent file name so insertLogo can delete it later.
                    String baseName = name.replaceFirst("^app\\.logo\\.inserted\\.", "");
                    Log.d("ContentsManager", "logo file: " + name + " -> " + baseName);
                    logoFile = new CachedContent(context, "", baseName, name, "image/*", true);
                } else if (parts.length >= 3) {
                    // Leading digits and the first dot are removed: '17.photo.jpg' becomes
                    // 'photo.jpg', while a name with no leading digits stays whole.
                    String baseName = name.replaceFirst("^[0-9]+?\\.", "");
                    String mimeType = getMimeType(baseName);
                    if (mimeType.equals("")) {
                        mimeType = "image/*";
                    }
                    CachedContent content = new CachedContent(context, "", baseName, name, mimeType, true);
                    pendingFiles.put(baseName, content);
                }
            }
        }
        // buildSchedule fills pendingSchedule and applySchedule makes it active at once, so
        // getScheduleEntry has a list from the start.
        buildSchedule();
        applySchedule();
    }

    // Deletes expired .mht files and files last modified more than 36 hours before the cutoff.
    public static void deleteOldFiles(File dir, Calendar cutoff) {
        // A path that is not a directory is ignored; subdirectories are walked recursively but are
        // never deleted themselves.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteOldFiles(child, cutoff);
                        continue;
                    }
                    boolean delete = false;
                    if (child.getName().endsWith(".mht")) {
                        try {
                            // An .mht name must start with a millisecond timestamp; e.g.
                            // '1000.page.mht' is deleted for any cutoff after 1000 ms, and an
                            // unparsable prefix leaves the file to the age check below.
                            long stamp = Long.parseLong(child.getName().split("\\.")[0]);
                            if (stamp < cutoff.getTimeInMillis()) {
                                delete = true;
                            }
                        } catch (Exception ignored) {}
                    }
                    staleCheck: {
                        if (!delete) {
                            long lastModified = child.lastModified();
                            // lastModified returns 0 when the time is unknown, which skips the age
                            // check and keeps the file.
                            if (0L < lastModified) {
                                Calendar modified = Calendar.getInstance();
                                modified.setTimeInMillis(lastModified);
                                // Worked: a cutoff at 12:00 on one day deletes a file last
                                // modified before 00:00 the day before; a file exactly 36 h old is
                                // kept because the test is strictly greater.
                                if (cutoff.getTimeInMillis() - modified.getTimeInMillis() > 36 * 3600 * 1000L) {
                                    // Leaving the labeled block skips the continue below and
                                    // reaches the delete.
                                    break staleCheck;
                                }
                            }
                        }
                        if (!delete) {
                            continue;
                        }
                    }
                    // A failed delete is only logged, and the walk goes on with the next entry.
                    if (child.delete()) {
                        Log.d("ContentsManager", "file deleted: " + child.getAbsolutePath());
                    } else {
                        Log.d("ContentsManager", "file delete failed: " + child.getAbsolutePath());
                    }
                }
            }
        }
    }

    public static String getMimeType(String fileName) {
        // No dot gives an empty extension, which normally finds no MIME type, so the method
        // returns ''.
        int dot = fileName.lastIndexOf(".");
        String ext = dot >= 0 ? fileName.substring(dot + 1) : "";
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The lookup is lowercased, so 'clip.MP4' gives video/mp4; the URL check below uses the
        // extension as written, so only lowercase 'url' or 'webloc' match it.
        String mime = mimeTypeMap.getMimeTypeFromExtension(ext.toLowerCase());
        if (URL_EXTENSIONS.contains(ext)) {
            mime = "text/x-url";
        }
        // Never returns null; callers compare the result with ''.
        return mime != null ? mime : "";
    }

    /**
     * Each setter writes its preference with apply, which does not block, and updates the field at
     * once, so reads in this process see the new value before the write lands.
     */
    public final void setLaunchOnBoot(boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("launch_on_boot", enabled);
        editor.apply();
        this.launchOnBoot = enabled;
    }

    public final void setLockSettingsPasscode(String passcode) {
        SharedPreferences prefs = context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lock_settings_passcode", passcode);
        editor.apply();
        this.lockPasscode = passcode;
    }

    public final void setFolder(String id, String name) {
        SharedPreferences prefs = context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("folder_id", id);
        editor.putString("folder_name", name);
        editor.apply();
        this.folderId = id;
        this.folderName = name;
    }

    /**
     * All four values go into one edit and are written together; a null argument throws on
     * unboxing before anything is stored.
     */
    public final void setTimer(Integer startHour, Integer startMinute, Integer endHour, Integer endMinute) {
        SharedPreferences prefs = context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("timer_start_hour", startHour);
        editor.putInt("timer_start_minute", startMinute);
        editor.putInt("timer_end_hour", endHour);
        editor.putInt("timer_end_minute", endMinute);
        editor.apply();
        this.timerStartHour = startHour;
        this.timerStartMinute = startMinute;
        this.timerEndHour = endHour;
        this.timerEndMinute = endMinute;
    }

    public final void startPlaybackClock() {
        // With pseudoSync the count comes from NTP wall time, the same value on any correctly
        // synced clock; otherwise it counts from this call on the boot clock.
        if (this.pseudoSync) {
            this.kronosTimeBase = this.kronosClock.getCurrentTime().getPosixTimeMs();
        } else {
            // The 5 s offset makes getPlaybackSeconds return -1 for the first five seconds; e.g.
            // 2.5 s after this call the elapsed value is -2500 ms.
            this.elapsedBaseMillis = SystemClock.elapsedRealtime() + 5000L;
            if (!this.clockStopped) {
                // NTP time is not needed without pseudo sync, so the sync service is shut down
                this.kronosClock.shutdown();
                this.clockStopped = true;
            }
        }
        // Set 5 s ahead in both modes; playbackStarted records that this method has run.
        this.playbackStartMillis = SystemClock.elapsedRealtime() + 5000L;
        this.playbackStarted = true;
    }

    public final void syncInit() {
        Log.d("ContentsManager", "syncInit");
        // Removing first keeps at most one pending check, since syncRunnable is always the same
        // object.
        mainHandler.removeCallbacks(syncRunnable);
        // With no folder set, nextSyncTime is left as it was, but the sync loop still starts.
        if (!folderId.equals("")) {
            if (this.updateIntervalRandomization) {
                Random random = new Random();
                // Random.nextInt needs updateInterval of at least 1; with 10 minutes the jitter is
                // 0 to 599 s, so the first sync falls within one interval.
                int jitter = random.nextInt(updateInterval * 60);
                // Truncates to whole seconds before adding the jitter; e.g. 10:00:00.800 with
                // jitter 90 gives 10:01:30.000.
                long target = (Calendar.getInstance().getTimeInMillis() / 1000L + jitter) * 1000L;
                this.nextSyncTime = Calendar.getInstance();
                this.nextSyncTime.setTimeInMillis(target);
            } else {
                this.nextSyncTime = Calendar.getInstance();
            }
        }
        // The 10 ms delay runs checkSync on a later main-loop pass instead of inside the caller.
        mainHandler.postDelayed(syncRunnable, 10);
    }

    public final void syncNow() {
        Log.d("ContentsManager", "syncNow");
        mainHandler.removeCallbacks(syncRunnable);
        // A due time of now makes the next checkSync start a sync, unless one is already running
        // or no Drive service is set.
        if (!folderId.equals("")) {
            this.nextSyncTime = Calendar.getInstance();
        }
        mainHandler.postDelayed(syncRunnable, 10);
    }

    /**
     * Restarts the loop without touching nextSyncTime.
     */
    public final void refreshCheckSyncHandler() {
        Log.d("ContentsManager", "refreshCheckSyncHandler");
        mainHandler.removeCallbacks(syncRunnable);
        mainHandler.postDelayed(syncRunnable, 10);
    }

    // The sync loop behind syncRunnable: once nextSyncTime has come, it prunes the cache, lists
    // the Drive folder and its subfolders, and hands the list to ContentsUpdateListener, which
    // downloads and applies the changes. It then checks again a second later.
    public final void checkSync() {
        // Removed first so the repost at the end is the only pending check, even when checkSync is
        // called directly.
        mainHandler.removeCallbacks(syncRunnable);
        Calendar now = Calendar.getInstance();
        // syncInProgress is set while a sync runs; every end path of the sync clears it.
        if (!syncInProgress && driveService != null && !folderId.equals("") && nextSyncTime != null && !now.before(nextSyncTime)) {
            Log.d("ContentsManager", "checkSync: sync start");
            syncInProgress = true;
            // Cleared so progress text from an earlier sync is not shown for this one.
            downloadStatus = "";
            // Expired .mht archives and stale .tmp downloads live in the cache directory.
            deleteOldFiles(context.getCacheDir(), now);
            TaskCompletionSource<ArrayList> taskSource = new TaskCompletionSource<>();
            // One worker thread runs the listing off the main thread; shutdown lets the queued
            // task finish and then ends the thread.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new FileListTask(this, folderId, taskSource, 1));
            executor.shutdown();
            // Task listeners added without an executor run on the main thread, so the listener may
            // touch this object's fields there.
            taskSource.getTask()
                    .addOnSuccessListener(new ContentsUpdateListener(this, 0))
                    .addOnFailureListener(new ContentsUpdateListener(this, 1));
        }
        checkSyncActive = true;
        // Reposting on every pass, sync or not, means a due time set later is seen within about
        // one second.
        mainHandler.postDelayed(syncRunnable, 1000);
    }

    public final void restartApp() {
        Context context = this.context;
        // NEW_TASK lets startActivity work from a context that is not an Activity.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CrashedRestart", true);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        // Ends the process at once; code after a call to restartApp does not run.
        Runtime.getRuntime().exit(0);
    }

    public final Calendar calcNextSyncTime(Calendar base) {
        Calendar nowCalendar = Calendar.getInstance();
        Calendar reference = nowCalendar;
        // The earlier of base and now is used, keeping the cadence anchored to a past base; e.g.
        // base 10:00:30.700, now 10:04, interval 10 gives 10:10:30.000, and a null or future base
        // falls back to now.
        if (base != null && base.before(nowCalendar)) {
            reference = base;
        }
        long nextMillis = (reference.getTimeInMillis() / 1000L + updateInterval * 60) * 1000L;
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(nextMillis);
        return result;
    }

    public final void applySchedule() {
        // The active fields take the same objects as pending, not copies; buildSchedule allocates
        // a new list, so rebuilding later leaves activeSchedule as it is.
        this.activeSchedule = this.pendingSchedule;
        this.activeFiles = this.pendingFiles;
        this.scheduleReady = false;
    }

    public final void clearFolder() {
        SharedPreferences prefs = context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("folder_id");
        editor.remove("folder_name");
        editor.apply();
        // An empty folderId stops checkSync from starting syncs and makes syncInit and syncNow
        // leave nextSyncTime unchanged.
        this.folderId = "";
        this.folderName = "";
    }

    // Builds one (from, to) pair per second: display plus fade-in seconds of the previous item,
    // then its fade-out seconds with an empty "from"; the list wraps around to the first item.
    public final void buildSchedule() {
        // A new list on every call, so an applied activeSchedule is not altered by rebuilding.
        this.pendingSchedule = new ArrayList();
        Map.Entry<String, CachedContent> first = null;
        Map.Entry<String, CachedContent> previous = null;
        // Each step emits the transition from previous to current using previous's timing; the
        // first entry only records itself and waits for a successor.
        for (Map.Entry<String, CachedContent> current : this.pendingFiles.entrySet()) {
            if (first == null) {
                first = current;
            } else {
                int display = defaultDisplaySeconds;
                // A displaySec of zero or less falls back to the default, while fadeInSec and
                // fadeOutSec accept zero; only negative values fall back for those two.
                int displaySec = ((CachedContent) previous.getValue()).displaySec;
                if (displaySec > 0) {
                    display = displaySec;
                }
                int fadeIn = defaultFadeInSeconds;
                int fadeInSec = ((CachedContent) previous.getValue()).fadeInSeconds;
                if (fadeInSec >= 0) {
                    fadeIn = fadeInSec;
                }
                int fadeOut = defaultFadeOutSeconds;
                int fadeOutSec = ((CachedContent) previous.getValue()).fadeOutSeconds;
                if (fadeOutSec >= 0) {
                    fadeOut = fadeOutSec;
                }
                // Worked with display 10, fade-in 1, fade-out 1 and files A, B: 11 pairs (A,B), 1
                // pair ('',B), then the wrap adds 11 (B,A) and 1 ('',A), 24 seconds in all.
                for (int i = display + fadeIn; i > 0; i--) {
                    this.pendingSchedule.add(Pair.create((String) previous.getKey(), (String) current.getKey()));
                }
                for (; fadeOut > 0; fadeOut--) {
                    this.pendingSchedule.add(Pair.create("", (String) current.getKey()));
                }
            }
            previous = current;
        }
        // An empty map leaves first null, so the list stays empty and getScheduleEntry returns
        // null for every position.
        if (first != null) {
            if (this.pendingFiles.size() == 1) {
                // A single item alternates with a virtual copy of itself
                String virtualKey = (String) first.getKey() + "#8EE922B87B524B08A2BC9A370F2625B4";
                int display = defaultDisplaySeconds;
                int displaySec = ((CachedContent) first.getValue()).displaySec;
                if (displaySec > 0) {
                    display = displaySec;
                }
                int fadeIn = defaultFadeInSeconds;
                int fadeInSec = ((CachedContent) first.getValue()).fadeInSeconds;
                if (fadeInSec >= 0) {
                    fadeIn = fadeInSec;
                }
                int fadeOut = defaultFadeOutSeconds;
                int fadeOutSec = ((CachedContent) first.getValue()).fadeOutSeconds;
                if (fadeOutSec >= 0) {
                    fadeOut = fadeOutSec;
                }
                int showSeconds = display + fadeIn;
                for (int i = showSeconds; i > 0; i--) {
                    this.pendingSchedule.add(Pair.create((String) first.getKey(), virtualKey));
                }
                for (int i = fadeOut; i > 0; i--) {
                    this.pendingSchedule.add(Pair.create("", virtualKey));
                }
                for (; showSeconds > 0; showSeconds--) {
                    this.pendingSchedule.add(Pair.create(virtualKey, (String) first.getKey()));
                }
                for (; fadeOut > 0; fadeOut--) {
                    this.pendingSchedule.add(Pair.create("", (String) first.getKey()));
                }
            } else {
                // Wrap-around: the last item's timing closes the loop back to the first item.
                int display = defaultDisplaySeconds;
                int displaySec = ((CachedContent) previous.getValue()).displaySec;
                if (displaySec > 0) {
                    display = displaySec;
                }
                int fadeIn = defaultFadeInSeconds;
                int fadeInSec = ((CachedContent) previous.getValue()).fadeInSeconds;
                if (fadeInSec >= 0) {
                    fadeIn = fadeInSec;
                }
                int fadeOut = defaultFadeOutSeconds;
                int fadeOutSec = ((CachedContent) previous.getValue()).fadeOutSeconds;
                if (fadeOutSec >= 0) {
                    fadeOut = fadeOutSec;
                }
                for (int i = display + fadeIn; i > 0; i--) {
                    this.pendingSchedule.add(Pair.create((String) previous.getKey(), (String) first.getKey()));
                }
                for (; fadeOut > 0; fadeOut--) {
                    this.pendingSchedule.add(Pair.create("", (String) first.getKey()));
                }
            }
        }
        // Set even when the schedule is empty.
        this.scheduleReady = true;
    }

    public final boolean downloadFile(CachedContent content) {
        Context context = this.context;
        try {
            String fileName = content.fileName;
            File cacheDir = context.getCacheDir();
            // Random name in the cache directory; .tmp files left by a failed run are removed
            // later by deleteOldFiles once 36 h old.
            File tempFile = File.createTempFile(UUID.randomUUID().toString(), ".tmp", cacheDir);
            FileOutputStream tempOutputStream = new FileOutputStream(tempFile);
            // The whole file is downloaded before the stored copy is opened, so a Drive error
            // leaves an earlier stored file untouched.
            driveService.files().get(content.driveFileId).executeMediaAndDownloadTo(tempOutputStream);
            tempOutputStream.close();
            FileInputStream tempInputStream = new FileInputStream(tempFile);
            // openFileOutput with MODE_PRIVATE replaces any earlier file of the same name.
            FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the 1 KB copy loop.
            while ((read = tempInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            tempInputStream.close();
            outputStream.close();
            if (!tempFile.delete()) {
                Log.d("ContentsManager", "tempFile delete failed: " + tempFile.getAbsolutePath());
            }
            // Video length is read only after the final file exists.
            if (content.mimeType.startsWith("video")) {
                content.readVideoDuration(context);
            }
            content.downloaded = true;
            Log.d("ContentsManager", "file saved: " + fileName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final String getAutoStartLabel() {
        boolean autoStarted = this.autoStart;
        Context context = this.context;
        if (autoStarted) {
            // With auto start on, the label also depends on whether a settings passcode is set.
            return this.lockPasscode.equals("") ? context.getString(R.string.radio_button_auto_start_1) : context.getString(R.string.radio_button_auto_start_2);
        }
        return context.getString(R.string.radio_button_auto_start_0);
    }

    // Current playback time in seconds: NTP based with pseudo sync, elapsed since start otherwise.
    public final int getPlaybackSeconds() {
        int seconds;
        long now;
        if (this.pseudoSync) {
            KronosClock clock = this.kronosClock;
            KronosTime sample = clock.getCurrentTime();
            Long sinceSync = sample.getTimeSinceLastNtpSyncMs();
            // A non-negative time since the last sync means Kronos holds NTP time; otherwise the
            // device clock is used and a new background sync is requested at most once per 60 s.
            if (sinceSync != null && sinceSync >= 0L) {
                now = sample.getPosixTimeMs();
            } else {
                now = System.currentTimeMillis();
                if (now > this.lastNtpSyncMillis + 60000L) {
                    Log.i("ContentsManager", "triggerKronosClockNTPSync");
                    this.lastNtpSyncMillis = now;
                    clock.syncInBackground();
                }
            }
            long delta = now - this.kronosTimeBase;
            // A backward step of under 5 s keeps the previous base so the count does not go back;
            // e.g. base 100 000 ms and sample 98 000 ms give 100 s, while larger steps back or any
            // forward step move the base.
            if (delta < 0L && delta > -5000L) {
                seconds = (int)(this.kronosTimeBase / 1000L);
            } else {
                this.kronosTimeBase = now;
                seconds = (int)(now / 1000L);
            }
        } else {
            long elapsed = SystemClock.elapsedRealtime() - this.elapsedBaseMillis;
            seconds = (int)(elapsed / 1000L);
        }
        // Negative counts collapse to -1, e.g. during the 5 s lead set by startPlaybackClock.
        return seconds < 0 ? -1 : seconds;
    }

    public final String getInsertedLogoLabel() {
        // 'c' and 'n' have their own labels; anything else, including the default 'd', maps to the
        // sologo label.
        boolean custom = this.insertedLogo.equals("c");
        Context context = this.context;
        if (custom) {
            return context.getString(R.string.radio_button_show_customlogo);
        } else if (this.insertedLogo.equals("n")) {
            return context.getString(R.string.radio_button_show_nologo);
        } else {
            return context.getString(R.string.radio_button_show_sologo);
        }
    }

    public final String getLaunchOnBootLabel() {
        boolean launch = this.launchOnBoot;
        Context context = this.context;
        if (launch) {
            return context.getString(R.string.radio_button_launch_on_boot_1);
        }
        return context.getString(R.string.radio_button_launch_on_boot_0);
    }

    public final int getMaxImagePixels() {
        // Stored in megapixels; the default 5 gives 5 000 000.
        return this.maxImagePixel * 1000000;
    }

    public final String getPseudoSyncLabel() {
        boolean ps = this.pseudoSync;
        Context context = this.context;
        if (ps) {
            return context.getString(R.string.radio_button_pseudo_sync_1);
        }
        return context.getString(R.string.radio_button_pseudo_sync_sync);
    }

    public final Pair getScheduleEntry(int position) {
        if (this.activeSchedule.size() > 0) {
            // A negative position is shifted by one list length, so -1 is the last entry; a
            // position at or past the end returns null, as does an empty list.
            if (position < 0) {
                position += this.activeSchedule.size();
            }
            if (position < this.activeSchedule.size()) {
                return (Pair) this.activeSchedule.get(position);
            }
        }
        return null;
    }

    public final String getSmoothVideoPlaybackLabel() {
        boolean smooth = this.smoothVideoPlayback;
        Context context = this.context;
        if (smooth) {
            return context.getString(R.string.radio_button_smooth_playback_0);
        }
        return context.getString(R.string.radio_button_smooth_playback_1);
    }

    public final Calendar getTimerEnd(Calendar now) {
        Calendar timerEnd = (Calendar) now.clone();
        timerEnd.set(Calendar.HOUR_OF_DAY, this.timerEndHour);
        timerEnd.set(Calendar.MINUTE, this.timerEndMinute);
        timerEnd.set(Calendar.SECOND, 0);
        timerEnd.set(Calendar.MILLISECOND, 0);
        // A time already passed rolls to the next day; e.g. now 22:00 with end 06:00 gives 06:00
        // tomorrow, while now exactly 06:00:00.000 keeps today because after is strict.
        if (now.after(timerEnd)) {
            timerEnd.add(Calendar.DAY_OF_YEAR, 1);
        }
        return timerEnd;
    }

    public final Calendar getTimerStart(Calendar now) {
        Calendar timerStart = (Calendar) now.clone();
        timerStart.set(Calendar.HOUR_OF_DAY, this.timerStartHour);
        timerStart.set(Calendar.MINUTE, this.timerStartMinute);
        timerStart.set(Calendar.SECOND, 0);
        timerStart.set(Calendar.MILLISECOND, 0);
        // Same rolling rule as getTimerEnd: a start already passed moves to tomorrow.
        if (now.after(timerStart)) {
            timerStart.add(Calendar.DAY_OF_YEAR, 1);
        }
        return timerStart;
    }

    public final String getUpdateIntervalRandomizationLabel() {
        boolean randomize = this.updateIntervalRandomization;
        Context context = this.context;
        if (randomize) {
            return context.getString(R.string.radio_button_update_interval_randomization_1);
        }
        return context.getString(R.string.radio_button_update_interval_randomization_2);
    }

    // Runs a Drive listing and adds every further page to the first one, so a folder longer than
    // one page is listed whole.
    public static FileList listAllPages(Drive.Files.List request) throws IOException {
        FileList result = request.execute();
        // The same request object is reused with each next token, and every page is appended to
        // the first page's file list, which is returned.
        for (FileList page = result; page.getNextPageToken() != null; ) {
            page = request.setPageToken(page.getNextPageToken()).execute();
            result.getFiles().addAll(page.getFiles());
        }
        return result;
    }

    /**
     * Appends the non-folder items of folderId to result, descending into folders and folder
     * shortcuts while maxDepth is above 0; e.g. maxDepth 1 includes direct subfolders but not
     * their subfolders.
     */
    public final void listDriveFiles(int maxDepth, String folderId, ArrayList result) throws IOException {
        FileList listResult = listAllPages(this.driveService.files().list()
                .setSupportsAllDrives(true)
                .setIncludeItemsFromAllDrives(true)
                .setSpaces("drive")
                .setFields("nextPageToken, files(id, name, mimeType, hasThumbnail, thumbnailLink, modifiedTime, shared, shortcutDetails)")
                .setQ("trashed=false and '" + folderId + "' in parents")
                .setPageSize(1000));

        for (com.google.api.services.drive.model.File driveFile : listResult.getFiles()) {
            // Shortcuts to anything but a folder are neither added nor followed.
            if ("application/vnd.google-apps.shortcut".equals(driveFile.getMimeType())) {
                if ("application/vnd.google-apps.folder".equals(driveFile.getShortcutDetails().getTargetMimeType())) {
                    if (maxDepth > 0) {
                        listDriveFiles(maxDepth - 1, driveFile.getShortcutDetails().getTargetId(), result);
                    }
                }
            } else if ("application/vnd.google-apps.folder".equals(driveFile.getMimeType())) {
                if (maxDepth > 0) {
                    listDriveFiles(maxDepth - 1, driveFile.getId(), result);
                }
            } else {
                // Items keep Drive's listing order, with a subfolder's files inserted where that
                // subfolder appears.
                result.add(driveFile);
            }
        }
    }

    public final void scheduleNextSync() {
        // A null base makes the next time now plus updateInterval minutes, truncated to whole
        // seconds.
        this.nextSyncTime = calcNextSyncTime(null);
        if (!this.updateIntervalRandomization) {
            syncNow();
        }
    }

    public final void setAccountEmail(String accountEmail) {
        SharedPreferences prefs = this.context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("account_email", accountEmail);
        editor.apply();
        this.accountEmail = accountEmail;
    }

    public final Task insertLogo(String driveFileId, String fileName) {
        // The old logo file is deleted and insertedLogo set to 'n' before the new download starts,
        // so the old logo is gone even if the new one fails.
        if (this.logoFile != null) {
            this.context.deleteFile(this.logoFile.fileName);
            this.logoFile = null;
            setInsertedLogo("n");
        }
        TaskCompletionSource taskSource = new TaskCompletionSource();
        ExecutorService executor = Executors.newFixedThreadPool(1);
        // This prefix is the one the constructor looks for, so the stored logo is found again on
        // the next start.
        String logoFileName = "app.logo.inserted." + fileName;
        Context context = this.context;
        CachedContent content = new CachedContent(context, driveFileId, fileName, logoFileName, "image/*", false);
        this.logoFile = content;
        // taskSource is handed to the worker, and the Task returned to the caller belongs to that
        // source.
        executor.execute(new TaskRunnable(6, this, taskSource));
        executor.shutdown();
        return taskSource.getTask();
    }

    public final void setAppAuth(AuthState authState) {
        Log.i("ContentsManager", "setAppAuth");
        this.appAuthState = authState;
        // Auth state lives in a separate preference file; null removes the entry instead of
        // storing an empty value.
        SharedPreferences prefs = this.context.getSharedPreferences("firebase_config", Context.MODE_PRIVATE);
        if (authState == null) {
            prefs.edit().remove("authState").apply();
            Log.i("ContentsManager", "authState cleared");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            // Stored as the JSON text from jsonSerializeString.
            editor.putString("authState", authState.jsonSerializeString()).apply();
            Log.i("ContentsManager", "authState saved");
        }
    }

    public final void setAutoStart(boolean value) {
        SharedPreferences prefs = this.context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto_start", value);
        editor.apply();
        this.autoStart = value;
    }

    public final void setPseudoSync(boolean value) {
        SharedPreferences prefs = this.context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pseudo_sync", value);
        editor.apply();
        this.pseudoSync = value;
    }

    public final void setSmoothVideoPlayback(boolean value) {
        SharedPreferences prefs = this.context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("smooth_video_playback", value);
        editor.apply();
        this.smoothVideoPlayback = value;
    }

    public final void setRestartInterval(int hours) {
        SharedPreferences prefs = this.context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("restart_interval", hours);
        editor.apply();
        this.restartInterval = hours;
    }

    public final void setUpdateInterval(int minutes) {
        SharedPreferences prefs = this.context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("update_interval", minutes);
        editor.apply();
        this.updateInterval = minutes;
    }

    public final void setUpdateIntervalRandomization(boolean value) {
        SharedPreferences prefs = this.context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("update_interval_randomization", value);
        editor.apply();
        this.updateIntervalRandomization = value;
    }

    public final void setDefaultRotation(int rotation) {
        // Other angles are ignored without error, leaving the field and the preference unchanged.
        if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
            SharedPreferences prefs = this.context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("default_rotation", rotation);
            editor.apply();
            this.defaultRotation = rotation;
        }
    }

    public final void setDefaultScale(String scale) {
        // matches needs the whole string to be 'f' or 'c', so 'fc' and '' are ignored.
        if (scale.matches("[fc]")) {
            SharedPreferences prefs = this.context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("default_scale", scale);
            editor.apply();
            this.defaultScale = scale;
        }
    }

    /**
     * The value is not checked here; getInsertedLogoLabel treats anything but 'c' and 'n' as the
     * sologo choice.
     */
    public final void setInsertedLogo(String logo) {
        SharedPreferences prefs = this.context.getSharedPreferences("contents_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("inserted_logo", logo);
        editor.apply();
        this.insertedLogo = logo;
    }
}
