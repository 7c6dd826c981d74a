package jp.alroria.cloudsignagepro;

import static jp.alroria.cloudsignagepro.PhoneSession.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import google.server.GoogleServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: Google sign-in through the stand-in, Firebase, the Drive client and the first sync. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySignInTest {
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
    public void signInOpensTheSettingsOfTheAccount() {
        FirebaseAuth.getInstance().signOut();
        MainActivity activity = PhoneSession.launch(new Intent());
        activity.onClickSignIn(activity.findViewById(R.id.button_sign_in));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_sign_in).getVisibility());
        Intent asked = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertTrue(Arrays.asList(asked.getStringArrayExtra("google_sign_in_scopes"))
                .contains("https://www.googleapis.com/auth/drive.readonly"));
        PhoneSession.answerSignIn(activity);
        Host.run(Duration.ofMillis(300));

        assertEquals(R.layout.activity_main_tv, activity.currentLayoutId);
        assertEquals(EMAIL, PhoneSession.text(activity, R.id.accountName));
        assertEquals(EMAIL, PhoneSession.settings().getString("account_email", ""));
        assertEquals("id-" + EMAIL, FirebaseAuth.getInstance().getUid());
        assertTrue(activity.driveReady);
        assertEquals("https://www.googleapis.com/", activity.contentsManager.driveService.getRootUrl());
    }

    @Test
    public void aFailedSignInOffersTheButtonsAgain() {
        MainActivity activity = PhoneSession.launch(new Intent());
        // Cancelled, then answered without an account: each time the sign-in is offered again.
        for (Intent answer : new Intent[] {null, new Intent()}) {
            activity.onClickSignIn(activity.findViewById(R.id.button_sign_in));
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(asked, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            Host.run(Duration.ofMillis(100));
            assertTrue(activity.findViewById(R.id.layout_sign_in).isShown());
            assertTrue(activity.findViewById(R.id.button).isShown());
        }

        activity.onClickSignIn(activity.findViewById(R.id.button_sign_in));
        PhoneSession.answerSignIn(activity);
        Host.run(Duration.ofMillis(300));
        assertEquals(EMAIL, PhoneSession.text(activity, R.id.accountName));
    }

    @Test
    public void theFirstSyncFetchesTheChosenFolder() throws Exception {
        PhoneSession.put(drive.getRoot(), "Shop/menu.png", "png");
        PhoneSession.put(drive.getRoot(), "Shop/Old/old.png", "png");
        PhoneSession.settings().edit().putString("folder_id", PhoneSession.driveId("Shop"))
                .putString("folder_name", "Shop").commit();
        // A chosen folder signs in at start; Play services hands back the account it holds.
        MainActivity activity = PhoneSession.launch(new Intent());
        PhoneSession.answerSignIn(activity);
        PhoneSession.until(() -> activity.contentsManager.activeFiles.containsKey("menu.png"));

        assertEquals("Shop", PhoneSession.text(activity, R.id.Status));
        assertTrue(activity.contentsManager.activeFiles.containsKey("old.png"));
        File[] files = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".menu.png"));
        assertEquals(1, files.length);
    }
}
