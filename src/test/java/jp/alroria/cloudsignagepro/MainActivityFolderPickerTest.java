package jp.alroria.cloudsignagepro;

import static jp.alroria.cloudsignagepro.PhoneSession.EMAIL;
import static jp.alroria.cloudsignagepro.PhoneSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import app.callbacks.DriveItem;

import google.server.GoogleServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the Drive folder picker on the local Google server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFolderPickerTest {
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();
    GoogleServer server;
    MainActivity activity;

    @Before
    public void signIn() throws Exception {
        Host.startProcess();
        server = GoogleServer.start(drive.getRoot());
        PhoneSession.put(drive.getRoot(), "Shop/menu.png", "png");
        PhoneSession.put(drive.getRoot(), "Shop/Winter/snow.png", "png");
        PhoneSession.put(drive.getRoot(), "Link.shortcut", "Shop");
        PhoneSession.put(drive.getRoot(), "clip.mp4", "mp4");
        PhoneSession.put(drive.getRoot(), "notes.txt", "not shown");
        PhoneSession.put(drive.getRoot(), ".sharedWithMe/Partner/ad.png", "png");
        activity = PhoneSession.signedIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void open() {
        activity.findViewById(R.id.button_select_folder).performClick();
        PhoneSession.until(() -> !activity.folderBusy);
    }

    private List<String> listed() {
        List<String> titles = new ArrayList<>();
        for (Object item : activity.folderAdapter.items) {
            titles.add(((DriveItem) item).title);
        }
        return titles;
    }

    // Taps the row of the given title as laid out on screen.
    private void tap(String title) {
        Host.run(Duration.ofMillis(100));
        ListView list = activity.findViewById(R.id.layout_listitems);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.contentTitleView).equals(title)) {
                list.getChildAt(i).findViewById(R.id.listItemLayout).performClick();
                PhoneSession.until(() -> !activity.folderBusy);
                return;
            }
        }
        throw new AssertionError(title + " is not on screen");
    }

    @Test
    public void browsesFoldersAndShortcutsAndSelectsOne() {
        assertEquals("No folder selected", text(activity, R.id.Status));
        assertFalse(activity.findViewById(R.id.button_initial_entry).isEnabled());
        open();
        assertEquals(List.of("Link", "Partner", "Shop", "clip.mp4"), listed());
        assertEquals("My Drive", text(activity, R.id.folder_picker_title));
        tap("Shop");
        assertEquals(List.of("Winter", "menu.png"), listed());
        assertEquals("Shop", text(activity, R.id.folder_picker_path));
        assertTrue(activity.findViewById(R.id.folder_picker_back_arrow).isShown());
        activity.onBackPressed();
        PhoneSession.until(() -> !activity.folderBusy);
        assertEquals(4, listed().size());
        tap("Link");
        assertEquals(List.of("Winter", "menu.png"), listed());

        activity.findViewById(R.id.folder_picker_button_cancel).performClick();
        assertNull(activity.findViewById(R.id.inlineContentView));
        assertEquals(PhoneSession.driveId("Shop"), PhoneSession.settings().getString("folder_id", ""));
        assertEquals("Link", text(activity, R.id.Status));
        assertEquals("Applying…", text(activity, R.id.button_initial_entry));
        assertFalse(activity.findViewById(R.id.button_initial_entry).isEnabled());
        PhoneSession.until(() -> activity.findViewById(R.id.button_initial_entry).isEnabled());
        assertTrue(activity.contentsManager.activeFiles.containsKey("snow.png"));
        assertEquals("Start signage (Trial)", text(activity, R.id.button_initial_entry));
    }

    @Test
    public void aFailedListingIsRetried() {
        AccountManager.get(RuntimeEnvironment.getApplication()).invalidateAuthToken("com.google", "local-" + EMAIL);
        open();
        assertTrue(activity.folderListFailed);
        assertTrue(activity.findViewById(R.id.base_layout_folder_picker).isShown());

        Host.addGoogleAccount(EMAIL);
        Host.find(activity.findViewById(R.id.base_layout_folder_picker), android.widget.Button.class)
                .performClick();
        PhoneSession.until(() -> !activity.folderBusy);
        assertEquals(4, listed().size());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.base_layout_folder_picker).getVisibility());
    }

    @Test
    public void aRecycledRowShowsNoImageForAFileWithoutOne() {
        open();
        ListView list = activity.findViewById(R.id.layout_listitems);
        // The row of the shortcut "Link" is handed back, as a scrolled list does, for clip.mp4.
        View row = activity.folderAdapter.getView(0, null, list);
        ImageView image = row.findViewById(R.id.driveItemImageView);
        PhoneSession.until(() -> image.getDrawable() != null);
        assertEquals("clip.mp4", ((DriveItem) activity.folderAdapter.getItem(3)).title);
        assertSame(row, activity.folderAdapter.getView(3, row, list));
        Host.run(Duration.ofMillis(500));
        assertNull(image.getDrawable());
    }

    @Test
    public void cancelKeepsTheFolder() {
        open();
        tap("Shop");
        activity.findViewById(R.id.button_cancel_select_folder).performClick();
        assertNull(activity.findViewById(R.id.inlineContentView));
        assertEquals("", PhoneSession.settings().getString("folder_id", ""));
        assertFalse(activity.folderPickerVisible);
    }
}
