package jp.alroria.cloudsignagepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.shawnlin.numberpicker.NumberPicker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user's and the device's side of the phone program's tests: a Drive folder on the local
 * Google server, the launcher start, the Google sign-in screen's answer, and the dialogs.
 */
final class PhoneSession {
    static final String EMAIL = "ann@example.com";

    private PhoneSession() {}

    /** Writes a file of the signed-in user's Drive (the local server's folder). */
    static void put(File drive, String path, String content) throws IOException {
        File file = new File(drive, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The Drive id the local server gives a path. */
    static String driveId(String path) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    /** The settings a previous run stored (contents_config). */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("contents_config", Context.MODE_PRIVATE);
    }

    /** Launches MainActivity as the launcher icon does, with the given extras. */
    static MainActivity launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(extras);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Answers the Google sign-in screen the app asked for with the device's account. */
    static void answerSignIn(MainActivity activity) {
        Host.addGoogleAccount(EMAIL);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Host.signInResult(EMAIL));
    }

    /** Starts the app, signs in with Google and returns it on the settings screen. */
    static MainActivity signedIn() {
        MainActivity activity = launch(new Intent());
        activity.onClickSignIn(activity.findViewById(R.id.button_sign_in));
        answerSignIn(activity);
        Host.run(Duration.ofMillis(300));
        assertEquals(R.layout.activity_main_tv, activity.currentLayoutId);
        return activity;
    }

    /** Runs the main thread while the app's workers run, until done (at most 20 s). */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Host.run(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Turns the latest dialog's picker to the given index and presses OK. */
    static void choose(int index) {
        Host.run(Duration.ofMillis(100));
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        Host.find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(index);
        pressOk(dialog);
    }

    static void pressOk(Dialog dialog) {
        Host.run(Duration.ofMillis(100));
        dialog.findViewById(android.R.id.button1).performClick();
        Host.run(Duration.ofMillis(100));
    }
}
