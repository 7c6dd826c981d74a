package jp.alroria.cloudsignagepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.os.Looper;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import app.callbacks.ContentsManager;
import app.callbacks.PointerOverlay;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import google.server.GoogleServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The TV program's jobs, each through TvMainActivity as Android starts it and D-pad keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class TvMainActivityTest {
    static final String EMAIL = "tv@example.com";

    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    GoogleServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    static TvMainActivity start() {
        Host.startProcess();
        // A TV has no touch screen: the window takes key focus as on the device.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Robolectric's keyguard takes a dismiss request without a callback (as the app makes)
        // only while it is locked.
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(true);
        return Robolectric.buildActivity(TvMainActivity.class).setup().get();
    }

    /** Sends a key as the remote control does: to the window's input queue, where it is
     *  dispatched to the focused view and, when nothing takes it, moves the focus. */
    static void key(Window window, int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        ViewRootImpl root = window.getDecorView().getViewRootImpl();
        if (!window.getDecorView().hasWindowFocus()) {
            // The window manager gives the key focus to the window in front.
            ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        root.dispatchInputEvent(new KeyEvent(now, now, action, keyCode, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(Window window, int keyCode) {
        key(window, KeyEvent.ACTION_DOWN, keyCode);
        key(window, KeyEvent.ACTION_UP, keyCode);
    }

    /** Moves the focus to the setting row that shows this label and presses OK on it. */
    static void openRow(Activity activity, int labelId) {
        View row = activity.findViewById(labelId);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.requestFocus();
        press(activity.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Picks the n-th entry of the list dialog in front, with the D-pad. */
    static void pick(int n) {
        Window window = ShadowDialog.getLatestDialog().getWindow();
        for (int i = 0; i < n; i++) {
            press(window, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        press(window, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Presses a button of the dialog in front. */
    static void button(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).requestFocus();
        press(dialog.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The timer's first choice: start time, then end time, each in the framework time picker. */
    static void setTimer(Activity activity) {
        openRow(activity, R.id.textTimer);
        pick(0);
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Lets the screen show n frames of the window, as the display draws it (scroll animations
     *  advance as they are drawn). */
    static void frames(Window window, int n) {
        View root = window.getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new android.graphics.Canvas(screen));
        }
    }

    /** Runs the app until the condition holds (its worker threads and the Drive server answer). */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Host.run(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** A small PNG of one colour in the Drive folder. */
    File picture(String path, int color) throws Exception {
        File file = new File(drive.getRoot(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Moves the focus from the folder picker's first row down to the row of that title with the
     *  D-pad, as a user does (the list's selection follows, so a relayout keeps it), and presses OK. */
    static void openItem(Activity activity, String title) {
        ListView list = activity.findViewById(R.id.layout_listitems);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.contentTitleView)).getText().toString().equals(title)) {
                list.getChildAt(0).findViewById(R.id.listItemLayout).requestFocus();
                for (int down = 0; down < i; down++) {
                    press(activity.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
                }
                press(activity.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void focusAndPress(Activity activity, int id) {
        activity.findViewById(id).requestFocus();
        press(activity.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs the device's Google account in through the sign-in screen and waits for settings. */
    TvMainActivity signedIn() throws Exception {
        server = GoogleServer.start(drive.getRoot());
        TvMainActivity activity = start();
        signIn(activity);
        return activity;
    }

    static void signIn(TvMainActivity activity) {
        Host.addGoogleAccount(EMAIL);
        focusAndPress(activity, R.id.button_sign_in);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                Host.signInResult(EMAIL));
        Host.run(Duration.ofMillis(500));
    }

    /** The text of the QR code that the dialog in front shows, read back with zxing's reader. */
    static String qrCode() throws Exception {
        ImageView image = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class);
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    /** The settings an earlier session left: this Drive folder chosen, so many seconds a slide. */
    static void folderChosen(String path, int seconds) {
        RuntimeEnvironment.getApplication().getSharedPreferences("contents_config", 0).edit()
                .putString("folder_id", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes()))
                .putString("folder_name", path).putInt("default_display_seconds", seconds).commit();
    }

    /** Auto start as an earlier session set it, with this passcode ("" for none). */
    static void autoStart(String passcode) {
        RuntimeEnvironment.getApplication().getSharedPreferences("contents_config", 0).edit()
                .putBoolean("auto_start", true).putString("lock_settings_passcode", passcode).commit();
    }

    @Test
    public void startShowsTheSignInScreen() {
        TvMainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_sign_in).getVisibility());
        assertTrue(activity.findViewById(R.id.button_sign_in).isFocused());
        String texts = Host.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Sign in") && texts.contains("V.2.7.4"));
    }

    @Test
    public void troubleshootingAndNewsLinksAreShownAsQrCodes() throws Exception {
        Files.write(new File(drive.getRoot(), ".news.json").toPath(),
                "{\"items\":[{\"title\":\"New player\",\"url\":\"https://app.vendor.example/news/7\"}]}".getBytes());
        server = GoogleServer.start(drive.getRoot());
        TvMainActivity activity = start();
        press(activity.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("https://app.vendor.example/faq", qrCode());
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        signIn(activity);
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ListView news = activity.findViewById(R.id.faqListView);
        until(() -> news.getAdapter().getCount() == 2 && news.getChildCount() == 2);
        news.getChildAt(0).requestFocus();
        press(activity.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("https://app.vendor.example/news/7", qrCode());
    }

    @Test
    public void googleSignInOpensTheSettingsOnTrial() throws Exception {
        TvMainActivity activity = signedIn();
        assertEquals(EMAIL, ((TextView) activity.findViewById(R.id.accountName)).getText().toString());
        assertEquals("Start signage (Trial)", ((Button) activity.findViewById(R.id.button_initial_entry)).getText().toString());
        // The lookup was refused: the trial dialog leads to the licence page, and so do the
        // enterprise-only settings.
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(TvLicenseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        focusAndPress(activity, R.id.button_extended_settings);
        openRow(activity, R.id.textLogo);
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(TvLicenseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("trial", activity.licenseState);
    }

    @Test
    public void settingDialogsSaveWhatIsPickedWithTheRemote() throws Exception {
        TvMainActivity activity = signedIn();
        AlertDialog trial = (AlertDialog) ShadowDialog.getLatestDialog();
        button(trial, DialogInterface.BUTTON_POSITIVE);
        assertFalse(trial.isShowing());

        // The framework NumberPicker of dialog_picker: down raises the value, OK takes it.
        openRow(activity, R.id.textDisplayDuration);
        Dialog picker = ShadowDialog.getLatestDialog();
        press(picker.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        frames(picker.getWindow(), 30);
        press(picker.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(picker.isShowing());
        assertEquals("11", text(activity, R.id.textDisplayDuration));

        openRow(activity, R.id.textRotation);
        pick(1);
        assertEquals("90", text(activity, R.id.textRotation));

        // Timer: the second choice clears it; then it is set again.
        setTimer(activity);
        assertEquals("09:00 - 21:00", text(activity, R.id.textTimer));
        openRow(activity, R.id.textTimer);
        pick(1);
        assertEquals("Always on (no timer)", text(activity, R.id.textTimer));
        setTimer(activity);

        // Auto start with a passcode: OK is enabled once digits are typed.
        openRow(activity, R.id.textAutoStart);
        pick(2);
        AlertDialog passcode = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(passcode.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(passcode, "1234");
        button(passcode, DialogInterface.BUTTON_POSITIVE);

        // The list settings, each shown with the label picked.
        focusAndPress(activity, R.id.button_extended_settings);
        int[][] choices = {{R.id.textLowlatency, 1}, {R.id.textRestartInterval, 2}, {R.id.textPseudoSync, 1},
                {R.id.textUpdateInterval, 2}, {R.id.textUpdateIntervalRandomization, 1}, {R.id.textScale, 1}};
        for (int[] choice : choices) {
            openRow(activity, choice[0]);
            String label = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(choice[1]).toString();
            pick(choice[1]);
            assertEquals(label, text(activity, choice[0]));
        }

        ContentsManager saved = new ContentsManager(activity);
        assertTrue(saved.smoothVideoPlayback && saved.pseudoSync && saved.updateIntervalRandomization);
        assertEquals(3, saved.restartInterval.intValue());
        assertEquals(30, saved.updateInterval.intValue());
        assertEquals("c", saved.defaultScale);
        assertEquals(11, saved.defaultDisplaySeconds.intValue());
        assertEquals(90, saved.defaultRotation.intValue());
        assertEquals(9, saved.timerStartHour.intValue());
        assertEquals(21, saved.timerEndHour.intValue());
        assertTrue(saved.autoStart);
        assertEquals("1234", saved.lockPasscode);
    }

    @Test
    public void folderPickerBrowsesTheDriveAndSyncsTheChosenFolder() throws Exception {
        picture("Signage/a.png", Color.RED);
        new File(drive.getRoot(), "Other").mkdirs();
        Files.write(new File(drive.getRoot(), "notes.txt").toPath(), "no".getBytes());
        picture("a.png", Color.RED);
        TvMainActivity activity = signedIn();
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        // Folders first, then what can be played; other files are left out.
        focusAndPress(activity, R.id.button_select_folder);
        until(() -> !activity.folderLoadPending);
        ListView list = activity.findViewById(R.id.layout_listitems);
        assertEquals("Other Signage a.png", Host.visibleTexts(list).trim().replace('\n', ' '));
        openItem(activity, "Signage");
        until(() -> !activity.folderLoadPending);
        assertEquals("Signage", text(activity, R.id.folder_picker_path));
        // Back goes up one folder, and in again.
        press(activity.getWindow(), KeyEvent.KEYCODE_BACK);
        until(() -> !activity.folderLoadPending);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.folder_picker_path_box).getVisibility());
        openItem(activity, "Signage");
        until(() -> !activity.folderLoadPending);

        focusAndPress(activity, R.id.folder_picker_button_cancel);
        assertEquals("Signage", text(activity, R.id.Status));
        Button start = activity.findViewById(R.id.button_initial_entry);
        assertFalse(start.isEnabled());
        until(start::isEnabled);
        assertEquals("Start signage (Trial)", start.getText().toString());
        assertTrue(activity.contentsManager.activeFiles.containsKey("a.png"));
        assertEquals("Signage", new ContentsManager(activity).folderName);
    }

    @Test
    public void playbackFadesFromPictureToVideoAndEndsAfterThreeHoursOnTrial() throws Exception {
        picture("Signage/a.png", Color.RED);
        Files.write(new File(drive.getRoot(), "Signage/b.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        folderChosen("Signage", 2);
        TvMainActivity activity = signedIn();
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        focusAndPress(activity, R.id.button_initial_entry);

        // The video fades in on the player prepared for it, which then plays in front.
        until(() -> activity.currentContent != null && activity.currentContent.isVideo);
        VLCTextureView video = activity.currentVideoView;
        assertSame(activity.currentView, video.getParent());
        assertTrue(video.mediaPlayer.isPlaying());
        assertEquals(1f, video.getAlpha(), 0f);
        // Then the picture; the video's player stops.
        until(() -> !activity.currentContent.isVideo);
        assertFalse(video.mediaPlayer.isPlaying());
        Bitmap shown = ((BitmapDrawable) Host.find(activity.currentView, ImageView.class).getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(0, 0));

        // Trial playback ends three hours after its start: the deadline is moved back by them.
        assertEquals(3 * 3600, (activity.trialExpiry.getTimeInMillis() - System.currentTimeMillis()) / 1000, 60);
        activity.trialExpiry.add(Calendar.HOUR, -3);
        Host.run(Duration.ofMillis(500));
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.main_layout)).indexOfChild(activity.currentView) + 1);
        button(end, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoStartCountsDownThenPlaysTheFolderWithoutTheSettings() throws Exception {
        picture("Signage/a.png", Color.GREEN);
        folderChosen("Signage", 2);
        autoStart("");
        server = GoogleServer.start(drive.getRoot());
        TvMainActivity activity = start();
        Host.addGoogleAccount(EMAIL);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_autostart).getVisibility());
        Host.run(Duration.ofSeconds(5));
        assertEquals(R.layout.activity_signage, activity.currentLayoutId);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                Host.signInResult(EMAIL));
        until(() -> activity.currentView != null);
        assertEquals(R.layout.activity_signage, activity.currentLayoutId);
        Bitmap shown = ((BitmapDrawable) Host.find(activity.currentView, ImageView.class).getDrawable()).getBitmap();
        assertEquals(Color.GREEN, shown.getPixel(0, 0));
    }

    @Test
    public void autoStartCancelledWithOkSignsInInstead() {
        folderChosen("Signage", 2);
        autoStart("");
        TvMainActivity activity = start();
        press(activity.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        Host.run(Duration.ofSeconds(6));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_autostart).getVisibility());
        assertEquals(R.layout.activity_sign_in, activity.currentLayoutId);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Holds a key for five seconds, as a hand on the remote control does. */
    static void hold(Activity activity, int keyCode) {
        key(activity.getWindow(), KeyEvent.ACTION_DOWN, keyCode);
        Host.run(Duration.ofSeconds(5));
        key(activity.getWindow(), KeyEvent.ACTION_UP, keyCode);
    }

    static void type(Dialog dialog, String digits) {
        for (char digit : digits.toCharArray()) {
            press(dialog.getWindow(), KeyEvent.KEYCODE_0 + digit - '0');
        }
    }

    @Test
    public void holdingOkForFiveSecondsAsksForThePasscodeThatUnlocks() {
        folderChosen("Signage", 2);
        autoStart("1234");
        TvMainActivity activity = start();
        assertEquals(R.layout.activity_signage, activity.currentLayoutId);
        shadowOf(activity).getNextStartedActivity();
        // A short press shows the sync status over the signage for five seconds.
        press(activity.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        View info = activity.findViewById(R.id.top_menu_layout);
        assertEquals(1f, info.getAlpha(), 0f);
        assertTrue(text(activity, R.id.text_view_info).contains("Next update"));
        Host.run(Duration.ofSeconds(5));
        assertEquals(0f, info.getAlpha(), 0f);

        hold(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog ask = ShadowDialog.getLatestDialog();
        type(ask, "0000");
        button(ask, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        hold(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        ask = ShadowDialog.getLatestDialog();
        type(ask, "1234");
        try {
            button(ask, DialogInterface.BUTTON_POSITIVE);
            fail("the app restarts its process");
        } catch (Host.ProcessExit exit) {
            assertTrue(activity.isFinishing());
        }
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("SettingsUnlockedByPasscode", false));
        TvMainActivity unlocked = Robolectric.buildActivity(TvMainActivity.class, restart).setup().get();
        assertEquals(R.layout.activity_sign_in, unlocked.currentLayoutId);
        assertEquals(View.GONE, unlocked.findViewById(R.id.layout_autostart).getVisibility());
    }

    /** The colour the overlay shows at its cursor position. */
    static int atCursor(PointerOverlay overlay) {
        Bitmap screen = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new android.graphics.Canvas(screen));
        return screen.getPixel((int) overlay.cursorPos.x, (int) overlay.cursorPos.y);
    }

    @Test
    public void webMaintenanceModeMovesAPointerWithTheArrowKeys() throws Exception {
        File site = new File(drive.getRoot(), "Signage/site.url");
        site.getParentFile().mkdirs();
        Files.write(site.toPath(), "[InternetShortcut]\nURL=https://www.example.com/\n".getBytes());
        folderChosen("Signage", 10);
        TvMainActivity activity = signedIn();
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        focusAndPress(activity, R.id.button_extended_settings);
        openRow(activity, R.id.textResponsivity);
        pick(1);
        focusAndPress(activity, R.id.button_initial_entry);
        until(() -> activity.currentView instanceof PointerOverlay && activity.currentView.getAlpha() == 1f);
        PointerOverlay overlay = (PointerOverlay) activity.currentView;
        assertEquals(View.GONE, activity.findViewById(R.id.top_menu_layout).getVisibility());
        // The overlay measures idle time on the wall clock, which the looper's clock leaves as it
        // is: three idle seconds are taken off it.
        overlay.lastActivityTime -= 3001;
        Host.run(Duration.ofSeconds(3));
        int page = atCursor(overlay);
        float x = overlay.cursorPos.x;

        // Robolectric's WebView cannot take the focus (its engine is a stub), so the keys go to
        // the overlay that holds the page, as the page's parent hands them on the TV.
        long now = SystemClock.uptimeMillis();
        assertTrue(overlay.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0)));
        Host.run(Duration.ofMillis(300));
        overlay.dispatchKeyEvent(new KeyEvent(now, now + 300, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertTrue(overlay.cursorPos.x > x);
        assertNotEquals(page, atCursor(overlay));

        overlay.lastActivityTime -= 3001;
        Host.run(Duration.ofSeconds(3));
        assertEquals(page, atCursor(overlay));

        // OK pressed while the pointer shows is a tap, and its release ends that tap even once
        // the pointer has hidden meanwhile.
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(overlay.tapInProgress);
        overlay.lastActivityTime -= 3001;
        assertTrue(overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        assertFalse(overlay.tapInProgress);
    }

    @Test
    public void revokeResetsTheSettingsAndSignOutForgetsTheAccount() throws Exception {
        folderChosen("Signage", 2);
        TvMainActivity activity = signedIn();
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // "Disconnect account" is the button under the account row.
        View account = (View) activity.findViewById(R.id.accountName).getParent();
        ViewGroup column = (ViewGroup) account.getParent();
        View revoke = column.getChildAt(column.indexOfChild(account) + 1);
        revoke.requestFocus();
        press(activity.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(R.layout.activity_sign_in, activity.currentLayoutId);
        assertEquals("", new ContentsManager(activity).folderId);

        // The Google account is still signed in: sign-in goes straight back to the settings.
        focusAndPress(activity, R.id.button_sign_in);
        assertEquals(R.layout.activity_main_tv, activity.currentLayoutId);
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        openRow(activity, R.id.accountName);
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.run(Duration.ofMillis(200));
        assertEquals(R.layout.activity_sign_in, activity.currentLayoutId);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        focusAndPress(activity, R.id.button_sign_in);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void offHoursDarkenTheScreenUntilTheTimerRestartsThePlayer() {
        folderChosen("Signage", 2);
        autoStart("");
        Calendar now = Calendar.getInstance();
        RuntimeEnvironment.getApplication().getSharedPreferences("contents_config", 0).edit()
                .putInt("timer_start_hour", (now.get(Calendar.HOUR_OF_DAY) + 2) % 24).putInt("timer_start_minute", 0)
                .putInt("timer_end_hour", (now.get(Calendar.HOUR_OF_DAY) + 3) % 24).putInt("timer_end_minute", 0).commit();
        TvMainActivity activity = start();
        Host.run(Duration.ofSeconds(5));
        assertEquals(R.layout.activity_signage, activity.currentLayoutId);
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertNull(activity.trialExpiry);
        shadowOf(activity).getNextStartedActivity();

        // The timer's start time has come: the player restarts into playback.
        activity.restartAt.add(Calendar.HOUR, -3);
        Host.run(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("CrashedRestart", false));
    }
}
