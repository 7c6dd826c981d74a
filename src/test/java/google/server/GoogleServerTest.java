package google.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Drive and token rules the app rests on, through the client libraries the app uses. */
public class GoogleServerTest {
    static final GenericUrl TOKEN_URL = new GenericUrl("https://oauth2.googleapis.com/token");
    static final String FIELDS = "files(id, name, mimeType, hasThumbnail, thumbnailLink, modifiedTime, shared, shortcutDetails)";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    GoogleServer server;
    final NetHttpTransport transport = new NetHttpTransport();
    final GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    final ClientParametersAuthentication client = new ClientParametersAuthentication("client", null);

    @Before
    public void startServer() throws Exception {
        server = GoogleServer.start(folder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Signs the account in as the app's web sign-in does: consent screen, then code exchange.
    TokenResponse signIn(String email) throws Exception {
        HttpURLConnection consent = (HttpURLConnection) new URL("https://accounts.google.com/o/oauth2/auth"
                + "?client_id=client&response_type=code&redirect_uri=app:/cb&scope=openid%20email&login_hint=" + email)
                .openConnection();
        consent.setInstanceFollowRedirects(false);
        assertEquals(302, consent.getResponseCode());
        String code = consent.getHeaderField("Location").replaceFirst(".*[?&]code=([^&]*).*", "$1");
        return new AuthorizationCodeTokenRequest(transport, jsonFactory, TOKEN_URL, code)
                .setRedirectUri("app:/cb").setClientAuthentication(client).execute();
    }

    @Test
    public void listsAFolderByIdAndDownloadsItsFiles() throws Exception {
        java.io.File photo = folder.newFolder("Signage").toPath().resolve("a.jpg").toFile();
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});
        Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod())
                .setAccessToken(signIn("ann@example.com").getAccessToken());
        Drive drive = new Drive.Builder(transport, jsonFactory, credential).setApplicationName("test").build();

        FileList root = drive.files().list().setSupportsAllDrives(true).setIncludeItemsFromAllDrives(true)
                .setSpaces("drive").setFields(FIELDS).setQ("trashed=false and 'root' in parents").setPageSize(1000).execute();
        assertEquals(1, root.getFiles().size());
        assertEquals(GoogleServer.FOLDER, root.getFiles().get(0).getMimeType());
        FileList signage = drive.files().list().setSupportsAllDrives(true).setIncludeItemsFromAllDrives(true)
                .setSpaces("drive").setFields(FIELDS).setQ("trashed=false and '" + root.getFiles().get(0).getId() + "' in parents")
                .setPageSize(1000).execute();

        File file = signage.getFiles().get(0);
        assertEquals(1, signage.getFiles().size());
        assertEquals("a.jpg", file.getName());
        assertEquals("image/jpeg", file.getMimeType());
        assertEquals(photo.lastModified(), file.getModifiedTime().getValue());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        drive.files().get(file.getId()).executeMediaAndDownloadTo(bytes);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), bytes.toByteArray());
    }

    @Test
    public void aRevokedRefreshTokenAnswersInvalidGrant() throws Exception {
        String refreshToken = signIn("ann@example.com").getRefreshToken();
        RefreshTokenRequest refresh = new RefreshTokenRequest(transport, jsonFactory, TOKEN_URL, refreshToken)
                .setClientAuthentication(client);
        assertEquals(GoogleServer.TOKEN_PREFIX + "ann@example.com", refresh.execute().getAccessToken());

        server.revoke(refreshToken);
        try {
            refresh.execute();
            fail("a revoked refresh token was accepted");
        } catch (TokenResponseException e) {
            assertEquals("invalid_grant", e.getDetails().getError());
        }
    }
}
