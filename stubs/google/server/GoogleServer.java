/*
 * Stands in for the Google servers the app calls, on this machine: Drive API v3 (files.list,
 * files.get and alt=media downloads, thumbnails) on www.googleapis.com and
 * lh3.googleusercontent.com, the OAuth authorization and token endpoints on accounts.google.com
 * and oauth2.googleapis.com, and the news/FAQ feed on app.vendor.example.
 *
 * It speaks HTTPS on 127.0.0.1:443. The JVM reaches it through -Djdk.net.hosts.file=src/build/hosts
 * and trusts it through -Djavax.net.ssl.trustStore=target/google-server.p12, which is also the
 * server's -Djavax.net.ssl.keyStore (made by src/build/google-server-cert.sh).
 *
 * A folder of real files is the signed-in user's Drive: the folder is "root", each file and
 * folder under it a Drive file whose id is its relative path (base64url), "name.shortcut" a
 * shortcut named "name" to the path written in it, and ".sharedWithMe/" holds what is shared
 * with the user. Other names starting with "." are not part of the Drive; ".news.json" is the
 * news feed. Drive calls need "Authorization: Bearer local-<email>", the form of the access
 * tokens this server issues and of the token a run or test stores in the AccountManager for
 * GoogleAuthUtil's stand-in. The authorization endpoint signs in the account named by login_hint
 * (the user's pick on the consent screen). Codes and refresh tokens carry their account, so
 * nothing is canned; revoke(refreshToken) revokes one.
 */
package google.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GoogleServer {

    public static final String TOKEN_PREFIX = "local-";
    public static final String FOLDER = "application/vnd.google-apps.folder";
    public static final String SHORTCUT = "application/vnd.google-apps.shortcut";

    static final String SHARED_DIR = ".sharedWithMe";
    static final String NEWS_FILE = ".news.json";

    // Types a browser table gets wrong or lacks, as Drive reports them.
    static final Map<String, String> MIME_TYPES = Map.of("avi", "video/x-msvideo", "mkv", "video/x-matroska",
            "3gp", "video/3gpp", "ts", "video/mp2t", "wmv", "video/x-ms-wmv", "heic", "image/heic");

    static final DateTimeFormatter RFC_3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    // One query term of files.list: "'id' in parents", "trashed = false", "sharedWithMe",
    // "mimeType = 'x'" / "mimeType != 'x'".
    static final Pattern TERM = Pattern.compile(
            "'([^']*)' in parents|(trashed|sharedWithMe)(?:\\s*=\\s*(true|false))?|mimeType\\s*(!?=)\\s*'([^']*)'");

    public final File driveRoot;
    public final HttpsServer server;
    public final Set<String> revokedTokens = ConcurrentHashMap.newKeySet();

    GoogleServer(File driveRoot, HttpsServer server) {
        this.driveRoot = driveRoot;
        this.server = server;
    }

    /** Serves driveRoot until stop(); binding port 443 needs root. */
    public static GoogleServer start(File driveRoot) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        // The first TLS provider: the JDK's, or the Conscrypt that Robolectric installs before it.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        // Listens where the hosts file sends Google's names (127.0.0.1 in src/build/hosts).
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.googleapis.com"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "GoogleServer");
            thread.setDaemon(true);
            return thread;
        }));
        GoogleServer googleServer = new GoogleServer(driveRoot.getCanonicalFile(), server);
        server.createContext("/", googleServer::handle);
        server.start();
        return googleServer;
    }

    public final void stop() {
        server.stop(0);
    }

    /** A refresh token revoked here answers invalid_grant from then on. */
    public final void revoke(String refreshToken) {
        revokedTokens.add(refreshToken);
    }

    final void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if (host.equals("www.googleapis.com") && path.startsWith("/drive/v3/files")) {
                String bearer = exchange.getRequestHeaders().getFirst("Authorization");
                if (bearer == null || !bearer.startsWith("Bearer " + TOKEN_PREFIX)
                        || bearer.length() == ("Bearer " + TOKEN_PREFIX).length()) {
                    exchange.getResponseHeaders().set("WWW-Authenticate",
                            "Bearer realm=\"https://accounts.google.com/\", error=\"invalid_token\"");
                    sendError(exchange, 401, "Request had invalid authentication credentials.");
                } else if (path.equals("/drive/v3/files")) {
                    listFiles(exchange, params);
                } else {
                    getFile(exchange, path.substring("/drive/v3/files/".length()), params);
                }
            } else if (host.equals("lh3.googleusercontent.com") && path.startsWith("/drive-thumbnails/")) {
                File file = fileOf(path.substring("/drive-thumbnails/".length()));
                if (file == null || !mimeType(file).startsWith("image/")) {
                    sendError(exchange, 404, "Not found.");
                } else {
                    send(exchange, 200, mimeType(file), Files.readAllBytes(file.toPath()));
                }
            } else if (host.equals("accounts.google.com") && path.matches("/o/oauth2(/v2)?/auth")) {
                authorize(exchange, params);
            } else if (host.equals("oauth2.googleapis.com") && path.equals("/token")
                    && exchange.getRequestMethod().equals("POST")) {
                token(exchange, parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (host.equals("app.vendor.example") && path.equals("/news")) {
                File news = new File(driveRoot, NEWS_FILE);
                byte[] body = news.isFile() ? Files.readAllBytes(news.toPath())
                        : "{\"items\":[]}".getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/json; charset=UTF-8", body);
            } else {
                sendError(exchange, 404, "Not found.");
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // files.list: every Drive file the query matches, one page of pageSize (Drive's default 100).
    final void listFiles(HttpExchange exchange, Map<String, String> params) throws IOException {
        Predicate<File> query = file -> true;
        String q = params.getOrDefault("q", "");
        for (String term : q.isBlank() ? new String[0] : q.trim().split("\\s+and\\s+")) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches()) {
                sendError(exchange, 400, "Invalid Value: q");
                return;
            }
            Predicate<File> test;
            if (m.group(1) != null) {
                String parentId = m.group(1);
                test = file -> parentId.equals(idOf(file.getParentFile()));
            } else if (m.group(2) != null) {
                boolean value = !"false".equals(m.group(3));
                // Nothing here is in the trash; what is shared with the user lies in .sharedWithMe.
                test = m.group(2).equals("trashed") ? file -> !value
                        : file -> value == new File(driveRoot, SHARED_DIR).equals(file.getParentFile());
            } else {
                String type = m.group(5);
                test = m.group(4).equals("=") ? file -> type.equals(mimeType(file)) : file -> !type.equals(mimeType(file));
            }
            query = query.and(test);
        }
        List<File> matches = new ArrayList<>();
        collect(driveRoot, query, matches);
        int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "100"));
        int from = Integer.parseInt(params.getOrDefault("pageToken", "0"));
        int to = Math.min(matches.size(), from + pageSize);
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (to < matches.size()) {
            result.addProperty("nextPageToken", String.valueOf(to));
        }
        result.addProperty("incompleteSearch", false);
        JsonArray files = new JsonArray();
        for (File file : matches.subList(Math.min(from, to), to)) {
            files.add(toJson(file));
        }
        result.add("files", files);
        String fields = params.getOrDefault("fields", "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)");
        sendJson(exchange, 200, select(result, fields));
    }

    // files.get: the metadata, or with alt=media the file's bytes.
    final void getFile(HttpExchange exchange, String id, Map<String, String> params) throws IOException {
        File file = fileOf(id);
        if (file == null) {
            sendError(exchange, 404, "File not found: " + id + ".");
        } else if (!"media".equals(params.get("alt"))) {
            sendJson(exchange, 200, select(toJson(file), params.getOrDefault("fields", "kind,id,name,mimeType")));
        } else if (file.isDirectory() || file.getName().endsWith(".shortcut")) {
            sendError(exchange, 403, "Only files with binary content can be downloaded.");
        } else {
            send(exchange, 200, mimeType(file), Files.readAllBytes(file.toPath()));
        }
    }

    // The consent screen: the account to sign in is named by login_hint, as the user would pick it.
    final void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String email = params.get("login_hint");
        String redirectUri = params.get("redirect_uri");
        if (email == null || redirectUri == null) {
            sendError(exchange, 400, "invalid_request: redirect_uri and login_hint (the account) are required");
            return;
        }
        JsonObject grant = new JsonObject();
        grant.addProperty("typ", "code");
        grant.addProperty("email", email);
        grant.addProperty("scope", params.getOrDefault("scope", ""));
        grant.addProperty("client_id", params.getOrDefault("client_id", ""));
        if (params.containsKey("nonce")) {
            grant.addProperty("nonce", params.get("nonce"));
        }
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(grant)
                + (params.containsKey("state") ? "&state=" + encodeParam(params.get("state")) : "")
                + "&scope=" + encodeParam(params.getOrDefault("scope", ""));
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    // The token endpoint: authorization_code and refresh_token grants.
    final void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String grantType = String.valueOf(form.get("grant_type"));
        boolean byCode = grantType.equals("authorization_code");
        JsonObject grant = decode(form.get(byCode ? "code" : "refresh_token"));
        JsonObject result = new JsonObject();
        if (!byCode && !grantType.equals("refresh_token")) {
            result.addProperty("error", "unsupported_grant_type");
            sendJson(exchange, 400, result);
            return;
        }
        if (grant == null || !grant.get("typ").getAsString().equals(byCode ? "code" : "refresh")
                || !byCode && revokedTokens.contains(form.get("refresh_token"))) {
            result.addProperty("error", "invalid_grant");
            result.addProperty("error_description", byCode ? "Malformed auth code." : "Token has been expired or revoked.");
            sendJson(exchange, 400, result);
            return;
        }
        String email = grant.get("email").getAsString();
        String scope = grant.get("scope").getAsString();
        String clientId = form.getOrDefault("client_id", grant.has("client_id") ? grant.get("client_id").getAsString() : "");
        result.addProperty("access_token", TOKEN_PREFIX + email);
        result.addProperty("expires_in", 3599);
        result.addProperty("token_type", "Bearer");
        result.addProperty("scope", scope);
        if (byCode) {
            // A refresh token of its own for each sign-in, so one can be revoked alone.
            JsonObject refresh = new JsonObject();
            refresh.addProperty("typ", "refresh");
            refresh.addProperty("email", email);
            refresh.addProperty("scope", scope);
            refresh.addProperty("n", UUID.randomUUID().toString());
            result.addProperty("refresh_token", encode(refresh));
        }
        // An unsigned JWT (alg none) with the claims an OpenID client checks.
        long now = System.currentTimeMillis() / 1000L;
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", "https://accounts.google.com");
        claims.addProperty("azp", clientId);
        claims.addProperty("aud", clientId);
        claims.addProperty("sub", Long.toUnsignedString(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits()));
        claims.addProperty("email", email);
        claims.addProperty("email_verified", true);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 3600L);
        if (byCode && grant.has("nonce")) {
            claims.addProperty("nonce", grant.get("nonce").getAsString());
        }
        result.addProperty("id_token", encode(JsonParser.parseString("{\"alg\":\"none\",\"typ\":\"JWT\"}")) + "."
                + encode(claims) + ".");
        sendJson(exchange, 200, result);
    }

    // The Drive file of a path: id from the relative path, MIME type from the name.
    final JsonObject toJson(File file) throws IOException {
        JsonObject json = new JsonObject();
        String mimeType = mimeType(file);
        json.addProperty("kind", "drive#file");
        json.addProperty("id", idOf(file));
        json.addProperty("name", file.getName().endsWith(".shortcut")
                ? file.getName().substring(0, file.getName().length() - ".shortcut".length()) : file.getName());
        json.addProperty("mimeType", mimeType);
        JsonArray parents = new JsonArray();
        parents.add(idOf(file.getParentFile()));
        json.add("parents", parents);
        json.addProperty("modifiedTime", RFC_3339.format(Instant.ofEpochMilli(file.lastModified())));
        json.addProperty("shared", file.getPath().startsWith(new File(driveRoot, SHARED_DIR).getPath()));
        json.addProperty("hasThumbnail", mimeType.startsWith("image/"));
        if (mimeType.startsWith("image/")) {
            json.addProperty("thumbnailLink", "https://lh3.googleusercontent.com/drive-thumbnails/" + idOf(file));
        }
        if (mimeType.equals(SHORTCUT)) {
            File target = new File(driveRoot, Files.readString(file.toPath()).trim()).toPath().normalize().toFile();
            JsonObject details = new JsonObject();
            details.addProperty("targetId", idOf(target));
            details.addProperty("targetMimeType", mimeType(target));
            json.add("shortcutDetails", details);
        } else if (!mimeType.equals(FOLDER)) {
            // Drive sends int64 values as strings.
            json.addProperty("size", String.valueOf(file.length()));
        }
        return json;
    }

    final void collect(File folder, Predicate<File> query, List<File> matches) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (!child.getName().startsWith(".") || child.getName().equals(SHARED_DIR) && folder.equals(driveRoot)) {
                if (query.test(child) && !child.getName().equals(SHARED_DIR)) {
                    matches.add(child);
                }
                if (child.isDirectory()) {
                    collect(child, query, matches);
                }
            }
        }
    }

    final String idOf(File file) {
        String path = driveRoot.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        return path.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    // The file of an id, or null when no Drive file has it.
    final File fileOf(String id) {
        String path;
        try {
            path = id.equals("root") ? "" : new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        File file = new File(driveRoot, path).toPath().normalize().toFile();
        String relative = driveRoot.toPath().relativize(file.toPath()).toString();
        boolean hidden = relative.startsWith("..") || relative.replace(File.separatorChar, '/')
                .replaceFirst("^" + Pattern.quote(SHARED_DIR) + "(/|$)", "").matches("(.*/)?\\..*");
        return file.exists() && !hidden ? file : null;
    }

    public final String mimeType(File file) {
        String name = file.getName();
        if (file.isDirectory()) {
            return FOLDER;
        } else if (name.endsWith(".shortcut")) {
            return SHORTCUT;
        }
        String type = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name.toLowerCase());
        }
        return type != null ? type : "application/octet-stream";
    }

    // Drive's partial response: "a,b(c,d)" keeps a and b, and of b (or each element) c and d.
    static JsonElement select(JsonElement element, String fields) {
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            element.getAsJsonArray().forEach(item -> array.add(select(item, fields)));
            return array;
        }
        if (!element.isJsonObject() || fields.trim().equals("*")) {
            return element;
        }
        JsonObject selected = new JsonObject();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String field = fields.substring(start, i).trim();
                int open = field.indexOf('(');
                String key = open < 0 ? field : field.substring(0, open).trim();
                JsonElement value = element.getAsJsonObject().get(key);
                if (value != null) {
                    selected.add(key, open < 0 ? value : select(value, field.substring(open + 1, field.lastIndexOf(')'))));
                }
                start = i + 1;
            }
        }
        return selected;
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String encodeParam(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String encode(JsonElement json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // A code or refresh token back to its grant, or null when it is none of this server's.
    static JsonObject decode(String token) {
        try {
            JsonObject grant = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            return grant.has("typ") && grant.has("email") && grant.has("scope") ? grant : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        sendJson(exchange, status, result);
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
