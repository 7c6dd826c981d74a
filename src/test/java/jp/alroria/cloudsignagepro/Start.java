package jp.alroria.cloudsignagepro;

import android.app.Activity;

import google.server.GoogleServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches a launcher activity as Android does when its icon is
 * tapped, runs the app's own handlers for a while, then writes a PNG of the window and prints
 * its visible texts. It clicks nothing, sets no setting and passes no check.
 * System properties: start.activity (MainActivity or TvMainActivity), start.drive (a folder served
 * as the signed-in user's Drive), start.seconds (how long the app runs, default 10).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "MainActivity");
        String drive = System.getProperty("start.drive", "");
        long seconds = Long.parseLong(System.getProperty("start.seconds", "10"));
        GoogleServer server = drive.isEmpty() ? null : GoogleServer.start(new File(drive));
        try {
            Host.startProcess();
            Class<? extends Activity> launcher = Class.forName("jp.alroria.cloudsignagepro." + name)
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher).setup().get();
            Host.run(Duration.ofSeconds(seconds));
            File png = new File("target/start-" + name + ".png");
            Host.screenshot(activity, png);
            System.out.println("== " + name + ": window written to " + png.getAbsolutePath());
            System.out.println("== visible texts:");
            System.out.print(Host.visibleTexts(activity.getWindow().getDecorView()));
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
