// Stand-in server: the small HTTP backend (API, CDN files, media, web pages) that the app and its tests run against.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in backend: one HTTP server on the loopback address that keeps its state in memory.
 *
 * <p>Use: {@code StubServer server = StubServer.start(0);} (0 = a free port), then
 * {@code System.setProperty("mirage.server", server.baseUrl())} before ServerUrls loads;
 * {@link #smsCode(String)} reads the code "sent" by SMS (it is also logged as
 * "SMS code for +447700900123: 1234"); {@link #addUser} and {@link #sendMessage} make a
 * second party without HTTP; {@link #stop()} ends it. From the shell:
 * {@code mvn -q test-compile exec:java -Dexec.mainClass=stubs.server.StubServer -Dexec.classpathScope=test}
 * (port: first argument or -Dmirage.port, default 8080).
 *
 * <p>API, at the root. Fields come from the query string and from a multipart/form-data (or
 * url-encoded) body; a text field {@code http_method} (PUT/DELETE) overrides the HTTP method. The
 * token is the field {@code access_token}. Replies: {@code {"success":true,"numResults":n,"payload":..}}
 * (numResults for lists) or {@code {"success":false,"payload":{"code":c,"userInfo":".."}}}; codes
 * 400 bad field, 401 bad token, 403 not allowed, 404 not found, 409 username taken, 2007 wrong SMS
 * code, 2999 rejected group members, 505/508 message not sent (508: blocked), 2600 upload refused.
 * <ul>
 * <li>registration (cc, telephone, state): issues a 4-digit code. registration/code (telephone,
 * code, state): the user (created on first login) plus top-level oauth_info {access_token,
 * refresh_token, expires_in}.
 * <li>me: the user; PUT me (username, first_name, last_name, email_address, file profile_pic).
 * utils/validate_username (username): success when valid (2-30 letters/digits) and free.
 * <li>search: username, or telephones[i] = a number or its contact hash (SHA-256 hex, applied
 * Misc.NumOfSHAOperationsOnContactsNumber times as in cdn config.xml): the first user found.
 * <li>me/blocked: the blocked users; with userid: blocks that user. DELETE me/blocked/&lt;id&gt;.
 * me/subscriptions (userid) subscribes, without userid lists; DELETE me/subscriptions/&lt;id&gt;.
 * me/device_tokens (device_token, device_token_provider); DELETE me/device_tokens/&lt;token&gt;.
 * me/settings (locale), me/advertising_ids (advertising_id), PUT me/notifications (num_unread).
 * <li>upload_chunks (num, total, utid after the first chunk, user_to_id?, file part data, md5 of
 * it): {utid,total,validity,status}; status 0 next chunk, 1 ready (after num = total-1), 2 bad
 * fields, 3 bad chunk (md5 or order), 4 unknown/expired utid.
 * <li>message (type photo|video|text|videotext, file = a finished upload's utid, extension jpg|mp4,
 * text, and user_to_id = a user id | {"to":"group","id":..} | {"to":"client"} |
 * {"to":"bulk","recipients":[{"id"}|{"name","phones"}]}, or user_to_number[i]): {id}, plus
 * Recipient (a number's user) or short_url (a link for SMS). Bulk failures come back to the sender
 * as a BULK_MESSAGE system message. Numbers without a user get an "SMS" in the log.
 * <li>me/messages: the ids of messages received and not deleted, then system messages (each listed
 * once). message/&lt;id&gt;: the message; DELETE message/&lt;id&gt;: removes it from me/messages.
 * <li>group (name, ids[i], phones[i][name], phones[i][phones][j], file thumb): creates; unknown
 * numbers become virtual users. group/&lt;id&gt;: the group; PUT (name, thumb) and DELETE: owner
 * only. group/&lt;id&gt;/participants (the full new list, owner only), /leave, /mute (time, hours),
 * /unmute. me/groups: my groups. Members get GROUP_ADDED, GROUP_DELETED, GROUP_LEFT,
 * GROUP_PARTICIPANTS_UPDATED and GROUP_METADATA_UPDATED system messages.
 * </ul>
 * Files: /clients_data/mirage/android/config.xml and other files under stubs/server/cdn;
 * /localization/index.xml and /localization/&lt;locale&gt;.zip built from
 * cdn/localization/&lt;locale&gt;.csv; /media/&lt;name&gt; uploaded media; web pages /web/about,
 * /web/how, /web/terms, /web/privacy, /message/&lt;id&gt; (without a token) and /add/&lt;username&gt;.
 * Absolute links use the host the request was sent to.
 */
public final class StubServer {

    private static final Pattern LOCALE_ZIP = Pattern.compile("/localization/([A-Za-z_-]+)\\.zip");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path cdn;
    private final Backend backend;

    private StubServer(int port) throws IOException {
        cdn = Paths.get(System.getProperty("mirage.cdn", "stubs/server/cdn")).toAbsolutePath();
        backend = new Backend(shaRounds(cdn.resolve("clients_data/mirage/android/config.xml")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on the port (0: a free one). */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            log("stand-in server at " + server.baseUrl() + ", cdn files from " + server.cdn);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;", the value for the mirage.server property. */
    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The SMS code last issued to the telephone and not used yet, or null. */
    public String smsCode(String telephone) {
        synchronized (backend) {
            String[] pending = backend.codes.get(Backend.phone(telephone, null));
            return pending == null ? null : pending[0];
        }
    }

    /** The push tokens the user of the telephone has registered, each with its provider. */
    public Map<String, String> deviceTokens(String telephone) {
        synchronized (backend) {
            return new LinkedHashMap<>(backend.byPhone(Backend.phone(telephone, null), true).deviceTokens);
        }
    }

    /** A user logged in as after the SMS code, with the username; returns {user id, access token}. */
    public String[] addUser(String telephone, String username) {
        synchronized (backend) {
            String phone = Backend.phone(telephone, null);
            Backend.User u = backend.byPhone(phone, true) != null ? backend.byPhone(phone, true) : backend.newUser(phone);
            u.virtual = false;
            u.username = username;
            return new String[] {u.id, backend.issueToken(u)};
        }
    }

    /**
     * Sends a message as the app does (one-chunk upload, then "message"): from the user of the
     * token to user_to_id (a user id or a JSON address); returns the message id.
     */
    public String sendMessage(String token, String userToId, String type, byte[] media, String text) {
        try {
            Form chunk = new Form().add("access_token", token).add("num", "0").add("total", "1")
                    .add("md5", Backend.hex(Backend.digest("MD5", media)));
            chunk.files.put("data", media);
            JSONObject upload = backend.handle("POST", "upload_chunks", chunk, baseUrl()).getJSONObject("payload");
            boolean video = type.equals("video") || type.equals("videotext");
            Form message = new Form().add("access_token", token).add("type", type).add("file", upload.optString("utid"))
                    .add("extension", video ? "mp4" : "jpg").add("user_to_id", userToId);
            if (text != null) {
                message.add("text", text);
            }
            JSONObject reply = backend.handle("POST", "message", message, baseUrl());
            if (!reply.getBoolean("success")) {
                throw new IllegalStateException(reply.getJSONObject("payload").optString("userInfo"));
            }
            return reply.getJSONObject("payload").getString("id");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("mirage.port", 8080);
        start(port);
    }

    static void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Form form = Form.read(exchange);
            String method = exchange.getRequestMethod().toUpperCase();
            String override = form.get("http_method");
            if (override != null) {
                method = override.toUpperCase();
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = host == null ? baseUrl() : "http://" + host;
            if (method.equals("GET") && serveFile(exchange, path, form, base)) {
                return;
            }
            String trimmed = path.replaceAll("^/+|/+$", "");
            JSONObject reply = backend.handle(method, trimmed, form, base);
            JSONObject payload = reply.optJSONObject("payload");
            log(method + " " + path + " -> " + (reply.optBoolean("success") ? "ok"
                    : payload.optInt("code") + " " + payload.optString("userInfo")));
            send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log("failed " + exchange.getRequestURI() + ": " + e);
            send(exchange, 500, "application/json; charset=UTF-8",
                    "{\"success\":false,\"payload\":{\"code\":500,\"userInfo\":\"server error\"}}".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Serves a CDN file, a media file or a web page; false when the path is none of them. */
    private boolean serveFile(HttpExchange exchange, String path, Form form, String base) throws IOException, JSONException {
        Matcher zip = LOCALE_ZIP.matcher(path);
        if (path.equals("/localization/index.xml")) {
            send(exchange, 200, "text/xml; charset=UTF-8", localizationIndex(base).getBytes(StandardCharsets.UTF_8));
        } else if (zip.matches()) {
            Path csv = cdn.resolve("localization/" + zip.group(1) + ".csv");
            if (!Files.isRegularFile(csv)) {
                return notFound(exchange);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                out.putNextEntry(new ZipEntry(csv.getFileName().toString()));
                out.write(Files.readAllBytes(csv));
            }
            send(exchange, 200, "application/zip", bytes.toByteArray());
        } else if (path.startsWith("/media/")) {
            Backend.Media media;
            synchronized (backend) {
                media = backend.media.get(path.substring("/media/".length()));
            }
            return media == null ? notFound(exchange) : send(exchange, 200, media.type, media.bytes);
        } else if (path.matches("/web/(about|how|terms|privacy)")) {
            String page = path.substring("/web/".length());
            page(exchange, page.equals("how") ? "How to use Mirage" : page.equals("about") ? "About Mirage"
                    : page.equals("terms") ? "Terms of use" : "Privacy policy", "<p>Mirage: photo, video and voice messages.</p>");
        } else if (path.matches("/message/[^/]+") && form.get("access_token") == null) {
            String id = path.substring("/message/".length());
            JSONObject message;
            synchronized (backend) {
                Backend.Message m = backend.messages.get(id);
                message = m == null ? null : backend.message(m, null, base);
            }
            if (message == null) {
                return notFound(exchange);
            }
            JSONObject assets = message.getJSONObject("assets");
            String text = escape(message.optString("text"));
            page(exchange, "A message on Mirage", (assets.has("video")
                    ? "<video controls src=\"" + escape(assets.getString("video")) + "\"></video>"
                    : "<img src=\"" + escape(assets.getString("image")) + "\">") + "<p>" + text + "</p>");
        } else if (path.matches("/add/[^/]+")) {
            page(exchange, "Add me on Mirage", "<p>Add " + escape(path.substring("/add/".length())) + " on Mirage.</p>");
        } else {
            Path file = cdn.resolve(path.substring(1)).normalize();
            if (!file.startsWith(cdn) || !Files.isRegularFile(file)) {
                return false;
            }
            String name = file.getFileName().toString();
            send(exchange, 200, name.endsWith(".xml") ? "text/xml; charset=UTF-8" : name.endsWith(".csv")
                    ? "text/csv; charset=UTF-8" : "application/octet-stream", Files.readAllBytes(file));
        }
        log("GET " + path);
        return true;
    }

    /** The localization index: one Language per cdn/localization/&lt;locale&gt;.csv, linked to its zip. */
    private String localizationIndex(String base) throws IOException {
        Map<String, String> locales = new TreeMap<>();
        Path dir = cdn.resolve("localization");
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> csvs = Files.newDirectoryStream(dir, "*.csv")) {
                for (Path csv : csvs) {
                    String locale = csv.getFileName().toString().replace(".csv", "");
                    locales.put(locale, base + "/localization/" + locale + ".zip");
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Localization>\n    <Languages>\n");
        for (Map.Entry<String, String> e : locales.entrySet()) {
            xml.append("        <Language>\n            <Parameter key=\"Code\">").append(e.getKey())
                    .append("</Parameter>\n            <Parameter key=\"Link\">").append(escape(e.getValue()))
                    .append("</Parameter>\n        </Language>\n");
        }
        return xml.append("    </Languages>\n</Localization>\n").toString();
    }

    private static int shaRounds(Path config) {
        try {
            Matcher m = Pattern.compile("<NumOfSHAOperationsOnContactsNumber>\\s*(\\d+)")
                    .matcher(new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
            return m.find() ? Integer.parseInt(m.group(1)) : 3;
        } catch (IOException e) {
            return 3;
        }
    }

    private static void page(HttpExchange exchange, String title, String body) throws IOException {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head>\n<body><h1>"
                + title + "</h1>" + body + "</body></html>\n";
        send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean notFound(HttpExchange exchange) throws IOException {
        return send(exchange, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return true;
    }
}
