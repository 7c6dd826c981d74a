package jp.alroria.cloudsignagepro;

import static jp.alroria.cloudsignagepro.PhoneSession.choose;
import static jp.alroria.cloudsignagepro.PhoneSession.settings;
import static jp.alroria.cloudsignagepro.PhoneSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import google.server.GoogleServer;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the settings screen, its dialogs, and the news list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySettingsTest {
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();
    GoogleServer server;

    @Before
    public void startServer() throws Exception {
        Host.startProcess();
        server = GoogleServer.start(drive.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void everyStoredValueIsShown() {
        settings().edit().putInt("default_display_seconds", 12).putInt("default_fade_in_seconds", 2)
                .putInt("default_fade_out_seconds", 3).putInt("default_rotation", 90).putString("default_scale", "c")
                .putInt("timer_start_hour", 8).putInt("timer_start_minute", 30).putInt("timer_end_hour", 18)
                .putInt("timer_end_minute", 0).putInt("max_image_pixel", 7).putBoolean("pseudo_sync", true)
                .putBoolean("smooth_video_playback", true).putInt("update_interval", 30)
                .putBoolean("update_interval_randomization", true).putInt("restart_interval", 12)
                .putString("folder_id", "x").putString("folder_name", "Shop").commit();
        MainActivity activity = PhoneSession.signedIn();
        String[][] shown = {{"12", text(activity, R.id.textDisplayDuration)}, {"2", text(activity, R.id.textFadeInDuration)},
            {"3", text(activity, R.id.textFadeOutDuration)}, {"90", text(activity, R.id.textRotation)},
            {"Fill (crop)", text(activity, R.id.textScale)}, {"08:30 - 18:00", text(activity, R.id.textTimer)},
            {"OFF", text(activity, R.id.textAutoStart)}, {"7", text(activity, R.id.textResolution)},
            {"ON", text(activity, R.id.textPseudoSync)}, {"ON", text(activity, R.id.textLowlatency)},
            {"30", text(activity, R.id.textUpdateInterval)}, {"ON", text(activity, R.id.textUpdateIntervalRandomization)},
            {"12", text(activity, R.id.textRestartInterval)}, {"OFF", text(activity, R.id.textResponsivity)},
            {"Shop", text(activity, R.id.Status)}, {PhoneSession.EMAIL, text(activity, R.id.accountName)},
            {"V.2.7.4", text(activity, R.id.settings_version_name)}, {Build.MODEL, text(activity, R.id.settings_device_model)}};
        for (String[] pair : shown) {
            assertEquals(pair[0], pair[1]);
        }
        assertTrue(activity.findViewById(R.id.button_initial_entry).isEnabled());
    }

    // Opens a dialog by its handler, picks an index, and checks the text shown and the value stored.
    private static void change(Consumer<View> open, int index, MainActivity activity, int textId, String shown) {
        open.accept(null);
        choose(index);
        assertEquals(shown, text(activity, textId));
    }

    @Test
    public void numberDialogsStoreTheirValue() {
        MainActivity activity = PhoneSession.signedIn();
        change(activity::onClickOpenDisplayTimeDialog, 20, activity, R.id.textDisplayDuration, "20");
        change(activity::onClickOpenFadeInDurationDialog, 0, activity, R.id.textFadeInDuration, "0");
        change(activity::onClickOpenFadeOutDurationDialog, 4, activity, R.id.textFadeOutDuration, "4");
        change(activity::onClickOpenMaxPixelDialog, 9, activity, R.id.textResolution, "9");
        assertEquals(20, settings().getInt("default_display_seconds", 0));
        assertEquals(0, settings().getInt("default_fade_in_seconds", -1));
        assertEquals(4, settings().getInt("default_fade_out_seconds", 0));
        assertEquals(9, settings().getInt("max_image_pixel", 0));
        assertEquals(9000000, activity.contentsManager.getMaxImagePixels());
    }

    @Test
    public void choiceDialogsStoreTheirValue() {
        MainActivity activity = PhoneSession.signedIn();
        change(activity::onClickOpenPseudoSyncDialog, 1, activity, R.id.textPseudoSync, "ON");
        change(activity::onClickOpenSmoothVideoPlaybackDialog, 1, activity, R.id.textLowlatency, "ON");
        change(activity::onClickOpenUpdateIntervalDialog, 2, activity, R.id.textUpdateInterval, "30");
        change(activity::onClickOpenUpdateIntervalRandomizationDialog, 1, activity,
                R.id.textUpdateIntervalRandomization, "ON");
        change(activity::onClickOpenRestartIntervalDialog, 4, activity, R.id.textRestartInterval, "5");
        change(activity::onClickOpenWebMaintenanceDialog, 1, activity, R.id.textResponsivity, "ON");
        change(activity::onClickOpenRotationDialog, 3, activity, R.id.textRotation, "270");
        change(activity::onClickOpenScaleDialog, 1, activity, R.id.textScale, "Fill (crop)");
        assertTrue(settings().getBoolean("pseudo_sync", false));
        assertTrue(settings().getBoolean("smooth_video_playback", false));
        assertEquals(30, settings().getInt("update_interval", 0));
        assertTrue(settings().getBoolean("update_interval_randomization", false));
        assertEquals(5, settings().getInt("restart_interval", 0));
        assertTrue(activity.webMaintenance);
        assertEquals(270, settings().getInt("default_rotation", 0));
        assertEquals("c", settings().getString("default_scale", ""));
    }

    // The timer dialog asks for the start time, then for the end time.
    private static void answerTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        PhoneSession.pressOk(picker);
    }

    @Test
    public void theTimerTakesAStartAndAnEndTime() {
        MainActivity activity = PhoneSession.signedIn();
        activity.onClickOpenTimerDialog(null);
        AlertDialog timer = PhoneSession.dialog();
        choose(0);
        assertFalse(timer.isShowing());
        answerTime(7, 45);
        answerTime(22, 5);
        assertEquals("07:45 - 22:05", text(activity, R.id.textTimer));
        assertEquals(22, settings().getInt("timer_end_hour", -1));
        assertEquals(45, settings().getInt("timer_start_minute", -1));

        change(activity::onClickOpenTimerDialog, 1, activity, R.id.textTimer, "Always on (no timer)");
        assertEquals(-1, settings().getInt("timer_start_hour", 0));
    }

    @Test
    public void autoStartIsSetWithOrWithoutAPasscode() {
        MainActivity activity = PhoneSession.signedIn();
        change(activity::onClickOpenAutoStartDialog, 1, activity, R.id.textAutoStart, "ON");
        assertTrue(settings().getBoolean("auto_start", false));

        activity.onClickOpenAutoStartDialog(null);
        choose(2);
        AlertDialog passcode = PhoneSession.dialog();
        EditText input = Host.find(passcode.getWindow().getDecorView(), EditText.class);
        input.setText("246");
        assertFalse(passcode.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input.setText("2468");
        PhoneSession.pressOk(passcode);
        assertEquals("ON (passcode lock)", text(activity, R.id.textAutoStart));
        assertEquals("2468", settings().getString("lock_settings_passcode", ""));

        change(activity::onClickOpenAutoStartDialog, 0, activity, R.id.textAutoStart, "OFF");
        assertEquals("", settings().getString("lock_settings_passcode", null));
    }

    @Test
    public void enterpriseDialogsLeadToTheLicensePageOnTrial() {
        MainActivity activity = PhoneSession.signedIn();
        for (Consumer<View> open : java.util.List.<Consumer<View>>of(activity::onClickOpenLaunchOnBootDialog,
                activity::onClickOpenInsertedLogoDialog)) {
            open.accept(null);
            PhoneSession.pressOk(PhoneSession.dialog());
            assertEquals(LicenseActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals("OFF", text(activity, R.id.textLaunchOnBoot));
        assertEquals("Show logo", text(activity, R.id.textLogo));
    }

    @Test
    public void signingOutReturnsToTheStartScreen() {
        settings().edit().putString("folder_id", "x").putString("folder_name", "Shop").commit();
        MainActivity activity = PhoneSession.launch(new Intent());
        PhoneSession.answerSignIn(activity);
        Host.run(Duration.ofMillis(300));
        activity.onClickOpenSignOutDialog(null);
        choose(0);
        assertEquals(R.layout.activity_sign_in, activity.currentLayoutId);
        assertEquals("", settings().getString("folder_id", ""));
    }

    @Test
    public void extendedAndSeparateSettingsOpenAndClose() {
        MainActivity activity = PhoneSession.signedIn();
        int[] rows = {R.id.extended_settings_row_1, R.id.extended_settings_row_9};
        activity.findViewById(R.id.button_extended_settings).performClick();
        activity.findViewById(R.id.button_separate_settings).performClick();
        assertTrue(activity.findViewById(rows[0]).isShown() && activity.findViewById(rows[1]).isShown());
        assertTrue(activity.findViewById(R.id.separate_settings_panel).isShown());
        assertEquals("▲ Close extended settings", text(activity, R.id.button_extended_settings));
        activity.findViewById(R.id.button_extended_settings).performClick();
        activity.findViewById(R.id.button_separate_settings).performClick();
        assertFalse(activity.findViewById(rows[0]).isShown() || activity.findViewById(rows[1]).isShown());
        assertFalse(activity.findViewById(R.id.separate_settings_panel).isShown());
    }

    @Test
    public void theNewsListComesFromTheFeedAndOpensItsPages() throws Exception {
        PhoneSession.put(drive.getRoot(), ".news.json", "{\"items\":[{\"title\":\"Version 2.8\","
                + "\"url\":\"https://app.vendor.example/news/2.8\",\"subtitle\":\"May\"},"
                + "{\"title\":\"Tips\",\"url\":\"https://app.vendor.example/tips\"}]}");
        MainActivity activity = PhoneSession.signedIn();
        ListView list = activity.findViewById(R.id.faqListView);
        PhoneSession.until(() -> list.getAdapter().getCount() == 3);
        Host.run(Duration.ofMillis(200));
        assertEquals("Version 2.8\u00a0May", text(list.getChildAt(0), R.id.faq_title));
        assertEquals("Troubleshooting (FAQ)", text(list.getChildAt(2), R.id.faq_title));

        Host.installBrowser();
        list.getChildAt(0).performClick();
        assertEquals("https://app.vendor.example/news/2.8", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aBrokenFeedLeavesTheTroubleshootingRow() throws Exception {
        PhoneSession.put(drive.getRoot(), ".news.json", "<html>maintenance</html>");
        MainActivity activity = PhoneSession.signedIn();
        Host.run(Duration.ofSeconds(2));
        ListView list = activity.findViewById(R.id.faqListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("https://app.vendor.example/faq", ((app.callbacks.FaqItem) list.getAdapter().getItem(0)).url);
    }
}
