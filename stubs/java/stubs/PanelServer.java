/*
 * Stand-in (test and local-run support only, not a real panel): one HTTPS server on 127.0.0.1:443
 * playing every server the app talks to, written from the app's own calls. It checks signatures,
 * clock, nonces, rate and tokens, seals with the app's scheme, and reads users, catalog, streams and
 * guide from a data file (stubs/data.json) on every request, so a run can edit it (maintenance on or
 * off) while it runs. Routing is by path, whatever the host name:
 *   POST /live/api.php          the panel API (login, bootstrap, play, heartbeat, logout, app_update)
 *   GET  /guide/epg.xml.gz      gzip XMLTV guide built around the current time (its first half only
 *                               with "guide_cut": true, as a dropped download ends)
 *   GET  /live/streams/NAME.wav PCM WAV tone of the data file's streams.NAME (Range bytes=N- supported)
 *   GET  ....png                a drawn PNG, for every image path the data file references
 *   GET  /live/                 200 (the proxy test URL https://iptv.example/live/)
 * start() also starts the ConnectProxy stand-in on proxy_preset.port (3128) unless that port is taken.
 *
 * Run it alone, from the project root (as root, for port 443); it needs only the JDK and gson:
 *   G=~/.m2/repository/com/google/code/gson/gson/2.15.0/gson-2.15.0.jar; out=$(mktemp -d)
 *   javac -d $out -cp $G stubs/java/stubs/*.java
 *   java -Djdk.net.hosts.file=stubs/hosts -cp $out:$G stubs.PanelServer [data.json]
 * It prints what it serves and every request, and runs until killed. Its TLS key is
 * target/stubs/server.p12 (made by stubs/certs.sh, which start() runs when the key is missing);
 * clients trust target/stubs/truststore.p12 or server.pem, e.g.
 *   curl --cacert target/stubs/server.pem --resolve epg.example:443:127.0.0.1 https://epg.example/guide/epg.xml.gz | zcat
 * From a test: PanelServer s = PanelServer.start(); s.setDataFile(path); s.log; s.proxy(); s.resetLimits(); s.stop();
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PanelServer {
    public static final int PORT = 443;
    public static final String PACKAGE = "app.velnedex.iptv";
    public static final Path DEFAULT_DATA = Paths.get("stubs/data.json");
    static final Path KEYSTORE = Paths.get("target/stubs/server.p12");
    static final Path APP_CERT = Paths.get("stubs/app-cert.pem");
    /** Channel fields that stay on the server: the stream itself, the vault flag, a forced play error. */
    private static final Set<String> PRIVATE_KEYS = Set.of("stream", "vault", "play_error");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();

    /** What the stand-in did, one line per request ("api play error ...", "GET cdn.example/live/... -> 200"). */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private volatile Path dataFile;
    private volatile boolean verbose;
    private final HttpsServer https;
    private final ExecutorService pool;
    private final byte[] master;
    private volatile ConnectProxy proxy;
    private final Map<String, Long> nonces = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    private final Map<String, Deque<Long>> hits = new ConcurrentHashMap<>();
    private final Map<String, Long> lastPlay = new ConcurrentHashMap<>();

    private PanelServer(HttpsServer https, ExecutorService pool, byte[] master, Path dataFile) {
        this.https = https;
        this.pool = pool;
        this.master = master;
        this.dataFile = dataFile;
    }

    public static PanelServer start() throws IOException {
        return start(DEFAULT_DATA);
    }

    /** Throws java.net.BindException when port 443 is taken (e.g. another stand-in runs). */
    public static PanelServer start(Path dataFile) throws IOException {
        byte[] master;
        SSLContext ssl;
        try {
            master = Seal.masterKey(APP_CERT, PACKAGE);
            ssl = tls();
        } catch (Exception e) {
            throw new IOException("stand-in setup failed: " + e, e);
        }
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService pool = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "stub-panel");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        PanelServer p = new PanelServer(s, pool, master, dataFile);
        s.createContext("/", p::handle);
        s.start();
        int port = ConnectProxy.DEFAULT_PORT;
        try {
            port = integer(object(p.data(), "proxy_preset"), "port", port);
        } catch (Exception ignored) { }
        try {
            p.proxy = ConnectProxy.start(port);
        } catch (BindException e) {
            p.note("proxy port " + port + " already taken; not started");
        }
        return p;
    }

    public void stop() {
        if (proxy != null) proxy.stop();
        https.stop(0);
        pool.shutdownNow();
    }

    public void setDataFile(Path file) { this.dataFile = file; }
    public void setVerbose(boolean on) { this.verbose = on; }
    /** The proxy this server started, or null when its port was taken. */
    public ConnectProxy proxy() { return proxy; }
    /** Forgets request counts and play times (rate limit and "Switching too fast"), e.g. between tests. */
    public void resetLimits() { hits.clear(); lastPlay.clear(); }

    public static void main(String[] args) throws Exception {
        PanelServer s = start(args.length > 0 ? Paths.get(args[0]) : DEFAULT_DATA);
        s.setVerbose(true);
        JsonObject d = s.data();
        System.out.println("stand-in on https://127.0.0.1:" + PORT + " (streams.example, epg.example, cdn.example, iptv.example), data " + s.dataFile);
        System.out.println("  API     https://streams.example/live/api.php");
        System.out.println("  guide   https://epg.example/guide/epg.xml.gz (" + array(d, "guide").size() + " guide channels)");
        System.out.println("  streams https://streams.example/live/streams/{" + String.join(",", object(d, "streams").keySet()) + "}.wav");
        System.out.println("  images  " + imagePaths(d).size() + " paths, e.g. https://cdn.example/live/logos/news.png");
        System.out.println("  proxy   " + (s.proxy != null ? "127.0.0.1:" + s.proxy.port() : "not started"));
        for (JsonElement u : array(d, "users")) {
            System.out.println("  user    " + str(u.getAsJsonObject(), "username") + " / " + str(u.getAsJsonObject(), "password"));
        }
        Thread.currentThread().join();
    }

    public JsonObject data() throws IOException {
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private static SSLContext tls() throws Exception {
        if (!Files.exists(KEYSTORE)) {
            new ProcessBuilder("bash", "stubs/certs.sh", KEYSTORE.getParent().toString()).inheritIO().start().waitFor();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        int status = 500;
        try {
            JsonObject d = data();
            if (path.equals("/live/api.php")) status = api(ex, d);
            else if (path.equals("/guide/epg.xml.gz")) {
                byte[] guide = Media.guide(d, System.currentTimeMillis());
                status = send(ex, 200, "application/gzip", bool(d, "guide_cut") ? Arrays.copyOf(guide, guide.length / 2) : guide);
            }
            else if (path.startsWith("/live/streams/") && path.endsWith(".wav")) status = stream(ex, path, d);
            else if (path.endsWith(".png") && imagePaths(d).contains(path)) status = send(ex, 200, "image/png", Media.image(path));
            else if (path.equals("/live/") || path.equals("/live")) status = text(ex, 200, "stand-in panel is up");
            else status = text(ex, 404, "not found");
        } catch (Exception e) {
            note("error on " + path + ": " + e);
            try { status = text(ex, 500, "stand-in error: " + e); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
        if (!path.equals("/live/api.php")) note(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + status);
    }

    private int stream(HttpExchange ex, String path, JsonObject d) throws IOException {
        String name = path.substring("/live/streams/".length(), path.length() - 4);
        JsonObject streams = object(d, "streams");
        if (!streams.has(name)) return text(ex, 404, "no such stream");
        JsonObject s = object(streams, name);
        for (Map.Entry<String, JsonElement> e : object(s, "require_headers").entrySet()) {
            if (!e.getValue().getAsString().equals(ex.getRequestHeaders().getFirst(e.getKey()))) {
                return text(ex, 403, "missing or wrong " + e.getKey());
            }
        }
        double hz = s.has("hz") ? s.get("hz").getAsDouble() : 440;
        byte[] wav = Media.wav(hz, integer(s, "seconds", 20), integer(s, "rate", 16000));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) return send(ex, 200, "audio/wav", wav);
        long len = wav.length;
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(wav, (int) from, part, 0, part.length);
        return send(ex, 206, "audio/wav", part);
    }

    /** Paths of every .png the data file mentions, relative ones resolved under /live/ as the app does. */
    static Set<String> imagePaths(JsonObject d) {
        Set<String> out = new HashSet<>();
        collectImages(d, out);
        return out;
    }

    private static void collectImages(JsonElement e, Set<String> out) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) collectImages(c.getValue(), out);
        else if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) collectImages(c, out);
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString().trim();
            if (!s.toLowerCase(Locale.ROOT).endsWith(".png")) return;
            if (s.startsWith("//")) s = "https:" + s;
            try {
                out.add(s.startsWith("http://") || s.startsWith("https://")
                        ? URI.create(s.replace(" ", "%20")).getPath() : "/live/" + s.replaceFirst("^/+", ""));
            } catch (IllegalArgumentException ignored) { }
        }
    }

    // ---------------------------------------------------------------- API

    /** A refused call: HTTP status and the message the app shows or matches on. */
    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** One verified call: its action, body and the request's own header values. */
    private static final class Call {
        String action, dev, ts, nonce, token;
        JsonObject body, data;
    }

    /** A valid session read back from its token. */
    private static final class Session {
        String id, user, name, secret;
        JsonObject account;
    }

    private int api(HttpExchange ex, JsonObject d) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) return json(ex, 405, error("POST only"));
        byte[] raw = ex.getRequestBody().readAllBytes();
        Headers h = ex.getRequestHeaders();
        Call c = new Call();
        c.data = d;
        c.dev = header(h, "X-PlugX-Dev");
        c.ts = header(h, "X-PlugX-Ts");
        c.nonce = header(h, "X-PlugX-Nonce");
        if (!allow(c.dev.isEmpty() ? ex.getRemoteAddress().getAddress().getHostAddress() : c.dev, d)) {
            note("api 429 for " + c.dev);
            return text(ex, 429, "Too many requests. Please wait a few seconds.");
        }
        try {
            c.body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return json(ex, 400, error("Bad request body"));
        }
        c.action = str(c.body, "action");
        c.token = "login".equals(c.action) ? "" : header(h, "X-PlugX-Auth");
        long now = System.currentTimeMillis() / 1000L, ts;
        try {
            ts = Long.parseLong(c.ts);
        } catch (NumberFormatException e) {
            return json(ex, 400, error("Bad timestamp"));
        }
        if (!c.nonce.matches("[0-9a-f]{32}") || c.dev.isEmpty() || c.action.isEmpty()) return json(ex, 400, error("Bad request headers"));
        String want = Seal.signature(master, c.action, c.ts, c.nonce, c.dev, c.token, raw);
        if (!MessageDigest.isEqual(Seal.utf8(want), Seal.utf8(header(h, "X-PlugX-Sig").toLowerCase(Locale.ROOT)))) {
            note("api " + c.action + " error Bad signature");
            return json(ex, 403, error("Bad signature"));
        }
        if (Math.abs(ts - now) > 300) {
            JsonObject o = error("Device clock is off by " + (ts - now) + " s");
            o.addProperty("code", "CLOCK_SKEW");
            note("api " + c.action + " error CLOCK_SKEW");
            return json(ex, 409, o);
        }
        nonces.values().removeIf(t -> now - t > 900);
        if (nonces.putIfAbsent(c.nonce, now) != null) return json(ex, 403, error("Replayed request"));
        try {
            JsonObject out = switch (c.action) {
                case "login" -> login(c);
                case "bootstrap" -> bootstrap(c);
                case "play" -> play(c);
                case "heartbeat" -> heartbeat(c);
                case "logout" -> logout(c);
                case "app_update" -> appUpdate(c);
                default -> throw new Fail(400, "Unknown action: " + c.action);
            };
            out.addProperty("server_ts", System.currentTimeMillis() / 1000L);
            note("api " + c.action + " ok");
            return json(ex, 200, out);
        } catch (Fail f) {
            note("api " + c.action + " error " + f.getMessage());
            return json(ex, f.status, error(f.getMessage()));
        } catch (Exception e) {
            note("api " + c.action + " failed " + e);
            return json(ex, 500, error("Server error"));
        }
    }

    private JsonObject login(Call c) throws Exception {
        String username = str(c.body, "username");
        JsonObject user = user(c.data, username);
        if (user == null || !str(user, "password").equals(str(c.body, "password"))) throw new Fail(401, "Invalid User ID or password");
        if (bool(user, "disabled")) throw new Fail(403, "Account disabled");
        String name = str(c.body, "name");
        String payload = "v1." + Seal.randomHex(12) + "." + System.currentTimeMillis() / 1000L + "." + b64(username) + "." + b64(name) + "." + b64(c.dev);
        String token = payload + "." + Seal.hex(Seal.hmac(serverKey(c.data), payload));
        String secret = secret(c.data, token);
        JsonObject catalog = catalog(c.data, name);
        catalog.addProperty("enc_vault", vault(c, secret));
        JsonObject out = ok();
        out.addProperty("token", token);
        out.addProperty("enc_session", Seal.sessionSeal(master, secret, c.nonce, c.dev));
        out.add("data", catalog);
        return out;
    }

    private JsonObject bootstrap(Call c) throws Exception {
        Session s = session(c);
        JsonObject out = ok();
        for (Map.Entry<String, JsonElement> e : catalog(c.data, s.name).entrySet()) out.add(e.getKey(), e.getValue());
        out.addProperty("enc_vault", vault(c, s.secret));
        return out;
    }

    private JsonObject play(Call c) throws Exception {
        Session s = session(c);
        int id = integer(c.body, "channel_id", 0);
        if (bool(object(c.data, "player_settings"), "maintenance_mode")) throw new Fail(503, "Service under maintenance. Please try again later.");
        long nowMs = System.currentTimeMillis();
        Long prev = lastPlay.put(c.dev, nowMs);
        if (prev != null && nowMs - prev < integer(c.data, "min_play_interval_ms", 1000)) throw new Fail(429, "Switching too fast, slow down");
        JsonObject ch = channel(c.data, id);
        if (ch == null) throw new Fail(404, "Channel not found");
        if (!str(ch, "play_error").isEmpty()) throw new Fail(403, str(ch, "play_error"));
        JsonObject st = stream(ch);
        if (str(st, "stream_url").isEmpty()) throw new Fail(404, "Stream not available");
        st.remove("drm_id");
        JsonObject out = ok();
        out.addProperty("seal", Seal.playSeal(master, s.secret, c.ts, c.nonce, c.dev, id, GSON.toJson(st)));
        return out;
    }

    private JsonObject heartbeat(Call c) {
        Session s = session(c);
        note("heartbeat " + s.user + " channel " + integer(c.body, "channel_id", 0) + " proxy " + bool(c.body, "proxy_active"));
        return ok();
    }

    private JsonObject logout(Call c) {
        revoked.add(session(c).id);
        return ok();
    }

    /** Needs only a good signature, so the maintenance dialog's "Check Update" works with any session. */
    private JsonObject appUpdate(Call c) {
        JsonObject v = object(c.data, "app_version"), out = ok();
        out.addProperty("version_code", integer(v, "version_code", 0));
        out.addProperty("version_name", str(v, "version_name"));
        out.addProperty("apk_url", str(v, "apk_url"));
        out.addProperty("notes", str(v, "notes"));
        out.addProperty("required", bool(v, "required"));
        return out;
    }

    /** Reads the token back: "v1.id.issued.user.name.device.mac", mac = HMAC(server key, the rest). */
    private Session session(Call c) {
        String t = c.token;
        String[] p = t.split("\\.");
        if (t.isEmpty() || p.length != 7 || !"v1".equals(p[0])) throw new Fail(401, "Login required");
        String mac = Seal.hex(Seal.hmac(serverKey(c.data), t.substring(0, t.lastIndexOf('.'))));
        if (!MessageDigest.isEqual(Seal.utf8(mac), Seal.utf8(p[6]))) throw new Fail(401, "Login required");
        if (revoked.contains(p[1])) throw new Fail(401, "Session expired. Please sign in again.");
        if (!unb64(p[5]).equals(c.dev)) throw new Fail(403, "Session bound to another device");
        long ttl = integer(c.data, "session_ttl_seconds", 0);
        if (ttl > 0 && System.currentTimeMillis() / 1000L - Long.parseLong(p[2]) > ttl) throw new Fail(401, "Session expired. Please sign in again.");
        Session s = new Session();
        s.id = p[1];
        s.user = unb64(p[3]);
        s.name = unb64(p[4]);
        s.account = user(c.data, s.user);
        if (s.account == null) throw new Fail(401, "Session expired. Please sign in again.");
        if (bool(s.account, "disabled")) throw new Fail(403, "Account disabled");
        s.secret = secret(c.data, t);
        return s;
    }

    private static byte[] serverKey(JsonObject d) {
        return Seal.sha256(Seal.utf8("stand-in server key|" + str(d, "server_key")));
    }

    /** The 64-hex session secret, derived from the token, so it survives a restart of the stand-in. */
    private static String secret(JsonObject d, String token) {
        return Seal.hex(Seal.hmac(serverKey(d), "session|" + token));
    }

    /** The catalog the app stores: public channel fields, lists, settings and the signed-in name. */
    private static JsonObject catalog(JsonObject d, String displayName) {
        JsonObject c = new JsonObject();
        JsonArray channels = new JsonArray();
        for (JsonElement e : array(d, "channels")) {
            JsonObject ch = e.getAsJsonObject().deepCopy();
            PRIVATE_KEYS.forEach(ch::remove);
            channels.add(ch);
        }
        c.add("channels", channels);
        for (String k : new String[]{"categories", "playlists", "cards", "notices", "player_settings", "brand", "proxy_preset"}) {
            if (d.has(k)) c.add(k, d.get(k).deepCopy());
        }
        JsonObject user = new JsonObject();
        user.addProperty("display_name", displayName);
        c.add("user", user);
        return c;
    }

    /** enc_vault: the streams of the channels marked "vault", sealed for this request. */
    private String vault(Call c, String secret) throws Exception {
        JsonObject v = new JsonObject();
        for (JsonElement e : array(c.data, "channels")) {
            JsonObject ch = e.getAsJsonObject();
            if (!bool(ch, "vault")) continue;
            JsonObject st = stream(ch);
            if (str(st, "stream_url").isEmpty()) continue;
            JsonObject item = new JsonObject();
            item.addProperty("u", str(st, "stream_url"));
            item.add("h", st.get("headers"));
            item.addProperty("m", str(st, "manifest_type"));
            item.addProperty("lt", str(st, "license_type"));
            item.addProperty("lk", str(st, "license_key"));
            item.addProperty("lu", str(st, "license_url"));
            item.addProperty("di", str(st, "drm_id"));
            v.add(String.valueOf(integer(ch, "id", 0)), item);
        }
        return Seal.vaultSeal(master, secret, c.ts, c.nonce, c.dev, v.toString());
    }

    /** A channel's stream in the play-seal shape, from its private "stream" or else its public stream_url. */
    private static JsonObject stream(JsonObject ch) {
        JsonObject src = ch.has("stream") ? object(ch, "stream") : ch, st = new JsonObject();
        st.addProperty("stream_url", str(src, "url").isEmpty() ? str(src, "stream_url") : str(src, "url"));
        st.add("headers", object(src, "headers").deepCopy());
        for (String k : new String[]{"manifest_type", "license_type", "license_key", "license_url", "drm_id"}) st.addProperty(k, str(src, k));
        return st;
    }

    private static JsonObject channel(JsonObject d, int id) {
        for (JsonElement e : array(d, "channels")) if (integer(e.getAsJsonObject(), "id", 0) == id) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject user(JsonObject d, String username) {
        for (JsonElement e : array(d, "users")) if (str(e.getAsJsonObject(), "username").equalsIgnoreCase(username)) return e.getAsJsonObject();
        return null;
    }

    /** At most rate_limit.max_requests (25) per rate_limit.window_seconds (5) per device. */
    private boolean allow(String key, JsonObject d) {
        JsonObject rl = object(d, "rate_limit");
        int max = integer(rl, "max_requests", 25);
        long window = integer(rl, "window_seconds", 5) * 1000L, now = System.currentTimeMillis();
        Deque<Long> q = hits.computeIfAbsent(key, k -> new ArrayDeque<>());
        synchronized (q) {
            while (!q.isEmpty() && now - q.peekFirst() >= window) q.pollFirst();
            if (q.size() >= max) return false;
            q.addLast(now);
            return true;
        }
    }

    // ---------------------------------------------------------------- replies and JSON helpers

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", message);
        o.addProperty("server_ts", System.currentTimeMillis() / 1000L);
        return o;
    }

    private static int json(HttpExchange ex, int status, JsonObject o) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", Seal.utf8(GSON.toJson(o)));
    }

    private static int text(HttpExchange ex, int status, String s) throws IOException {
        return send(ex, status, "text/plain; charset=utf-8", Seal.utf8(s + "\n"));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    private void note(String line) {
        synchronized (log) {
            if (log.size() > 5000) log.subList(0, 1000).clear();
            log.add(line);
        }
        if (verbose) System.out.println("[stand-in] " + line);
    }

    private static String header(Headers h, String name) {
        String v = h.getFirst(name);
        return v == null ? "" : v.trim();
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Seal.utf8(s));
    }

    private static String unb64(String s) {
        try {
            return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail(401, "Login required");
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static int integer(JsonObject o, String k, int fallback) {
        try {
            return Integer.parseInt(str(o, k).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean bool(JsonObject o, String k) {
        String s = str(o, k);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    static JsonArray array(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject object(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }
}
