package jp.alroria.cloudsignagepro;

import static jp.alroria.cloudsignagepro.MainActivityPlaybackTest.EMAIL;
import static jp.alroria.cloudsignagepro.MainActivityPlaybackTest.idle;
import static jp.alroria.cloudsignagepro.MainActivityPlaybackTest.restarted;
import static jp.alroria.cloudsignagepro.MainActivityPlaybackTest.settings;
import static jp.alroria.cloudsignagepro.MainActivityPlaybackTest.signIn;
import static jp.alroria.cloudsignagepro.MainActivityPlaybackTest.synced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.callbacks.ContentsManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import util.DeviceIdProvider;

/** Jobs 8 to 11 of MainActivity: licence and trial, sign-out, in-app review, WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySessionTest {

    /** The chosen folder is set; Android starts the app and the account signs in: the settings screen. */
    static ActivityController<MainActivity> settingsScreen() {
        Host.startProcess();
        Host.addGoogleAccount(EMAIL);
        settings().putString("folder_id", "folder").putString("folder_name", "Signage").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(controller.get());
        assertEquals(2131558533, controller.get().currentLayoutId);
        return controller;
    }

    static AlertDialog shownDialog(Dialog before) {
        idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(100);
    }

    static String trialLabel(Activity activity) {
        return activity.getString(2131886507) + " " + activity.getString(2131886287);
    }

    @Test
    public void theRefusedLicenceLookupKeepsTheTrialAndItsLimits() throws Exception {
        synced("a.png", new byte[] {1});
        MainActivity activity = settingsScreen().get();
        assertEquals("trial", activity.deviceLicense);
        Button start = activity.findViewById(2131362536);
        assertEquals(trialLabel(activity), start.getText().toString());
        AlertDialog trial = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.visibleTexts(trial.getWindow().getDecorView()).contains(activity.getString(2131886285)));
        press(trial, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(LicenseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        for (int handler = 0; handler < 2; handler++) {
            Dialog before = ShadowDialog.getLatestDialog();
            View row = new View(activity);
            if (handler == 0) {
                activity.onClickOpenInsertedLogoDialog(row);
            } else {
                activity.onClickOpenLaunchOnBootDialog(row);
            }
            press(shownDialog(before), DialogInterface.BUTTON_POSITIVE);
            assertEquals(LicenseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        long before = System.currentTimeMillis() / 1000 * 1000;
        activity.onClickStartSignage(start);
        long after = System.currentTimeMillis();
        long deadline = activity.trialEndTime.getTimeInMillis();
        assertTrue(deadline >= before + 10_800_000L && deadline <= after + 10_800_000L);
        idle(7000);
        assertNotNull(activity.currentView.getParent());
        // Three hours on: the app's clock (Calendar) passes the deadline.
        activity.trialEndTime.setTimeInMillis(System.currentTimeMillis() - 1);
        Dialog playing = ShadowDialog.getLatestDialog();
        AlertDialog expired = shownDialog(playing);
        assertTrue(Host.visibleTexts(expired.getWindow().getDecorView()).contains(activity.getString(2131886285)));
        assertNull(activity.currentView.getParent());
        press(expired, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAutoStartBeforeTheLicenceLookupAnswersGetsTheTrialDeadlineToo() throws Exception {
        synced("a.png", new byte[] {1});
        MainActivity activity = restarted();
        assertNotNull(activity.trialEndTime);
        idle(1000);
        assertEquals("trial", activity.deviceLicense);
    }

    @Test
    public void signOutAndRevokeAccessReturnToTheStartScreen() throws Exception {
        MainActivity activity = settingsScreen().get();
        SharedPreferences stored = activity.getSharedPreferences("contents_config", 0);
        for (int way = 0; way < 2; way++) {
            activity.contentsManager.setAutoStart(true);
            activity.contentsManager.setLaunchOnBoot(true);
            assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
            if (way == 0) {
                Dialog before = ShadowDialog.getLatestDialog();
                activity.onClickOpenSignOutDialog(new View(activity));
                press(shownDialog(before), DialogInterface.BUTTON_POSITIVE);
            } else {
                activity.onClickRevokeAccess(new View(activity));
                idle(100);
            }
            assertEquals(2131558535, activity.currentLayoutId);
            assertTrue(activity.findViewById(2131362539).isShown());
            assertFalse(stored.contains("folder_id"));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertNull(GoogleSignIn.getLastSignedInAccount(activity));
            // Sign-out also ends auto start and launch on boot; revoking keeps them.
            assertEquals(way == 1, stored.getBoolean("auto_start", false));
            assertEquals(way == 1, stored.getBoolean("launch_on_boot", false));
            activity.onClickSignIn(activity.findViewById(2131362539));
            signIn(activity);
            assertEquals(2131558533, activity.currentLayoutId);
        }
    }

    @Test
    public void theInAppReviewComesAtItsDaysAndOtherwiseTheLicenceStateIsApplied() throws Exception {
        MainActivity activity = settingsScreen().get();
        SharedPreferences review = activity.getSharedPreferences("in_app_review_config", 0);
        assertNotNull(review.getString("first_launched_at", null));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", DeviceIdProvider.getLocale());
        int[][] daysAndFlag = {{0, 0}, {1, 1}, {3, 0}, {7, 2}, {29, 0}, {30, 3}, {60, 4}, {90, 5}, {400, 0}};
        for (int[] day : daysAndFlag) {
            long launched = System.currentTimeMillis() - Duration.ofDays(day[0]).plusMinutes(1).toMillis();
            review.edit().putString("first_launched_at", format.format(launched)).commit();
            int flagsBefore = review.getAll().size();
            activity.showSettings();
            idle(100);
            assertEquals("day " + day[0], day[1] == 0 ? flagsBefore : flagsBefore + 1, review.getAll().size());
            if (day[1] > 0) {
                assertTrue(review.getBoolean("first_launched_at_day" + day[1], false));
            }
            // No Play Store here, so no review shows: the licence state is applied either way.
            assertEquals(trialLabel(activity), ((Button) activity.findViewById(2131362536)).getText().toString());
        }
    }

    @Test
    public void theWatchdogWorkerRearmsTheSyncAndDestroyEndsWorkAndProcess() throws Exception {
        ActivityController<MainActivity> controller = settingsScreen();
        ContentsManager contents = controller.get().contentsManager;
        Host.run(Duration.ofSeconds(2));
        assertTrue(contents.checkSyncActive);
        WorkManager work = WorkManager.getInstance(controller.get());
        WorkInfo enqueued = work.getWorkInfosForUniqueWork("MainActivity").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, enqueued.getState());
        assertTrue(enqueued.getTags().contains(WatchdogWorker.class.getName()));
        assertEquals(Duration.ofMinutes(15).toMillis(), enqueued.getPeriodicityInfo().getRepeatIntervalMillis());
        // The sync loop has stalled. WorkManager's clock is the real one, so the job's first run
        // (10 minutes on) is not waited for: its start is recorded as the job service records it.
        contents.mainHandler.removeCallbacks(contents.syncRunnable);
        Thread jobService = new Thread(() -> ((WorkManagerImpl) work).getWorkDatabase().workSpecDao()
                .setState(WorkInfo.State.RUNNING, enqueued.getId().toString()));
        jobService.start();
        jobService.join();
        for (long end = System.currentTimeMillis() + 20_000; !contents.mainHandler.hasCallbacks(contents.syncRunnable)
                && System.currentTimeMillis() < end; ) {
            Host.run(Duration.ofMillis(100));
        }
        assertTrue(contents.mainHandler.hasCallbacks(contents.syncRunnable));
        assertThrows(Host.ProcessExit.class, controller::destroy);
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(enqueued.getId()).get().getState());
    }

    @Test
    public void theWatchdogRetriesSignInWhileDriveIsNotReady() throws Exception {
        synced("a.png", new byte[] {1});
        // The account signed in before the restart, as Play services remembers it.
        GoogleSignIn.getSignedInAccountFromIntent(Host.signInResult(EMAIL));
        Host.addGoogleAccount(EMAIL);
        MainActivity activity = restarted();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle(59_000);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        idle(1500);
        signIn(activity);
        assertTrue(activity.driveReady);
        assertEquals(2131558534, activity.currentLayoutId);
        idle(61_000);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
