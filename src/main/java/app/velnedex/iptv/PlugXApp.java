/*
 * Holds the process-wide state of the IPTV client: the HTTP clients and worker pools, the cached
 * catalog, favorites and recent channels, and the signed API call that every server request goes
 * through. At startup it builds the clients, loads favorites and any catalog saved on disk, and
 * starts loading the sealed stream vault in the background. request() and resolvePlayStream() run
 * network work on pools and post results back through MAIN, so callers always get their Result on
 * the main thread. Playback lookup tries the in-memory vault first, then a short-lived per-channel
 * ticket cache, then bootstrap, then a signed "play" call. catalog(Context, JsonObject) stores a
 * new catalog, bumps a revision counter only when its fingerprint changes, and writes it to disk
 * on a single-thread pool.
 */
package app.velnedex.iptv;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PlugXApp extends MultiDexApplication {
    static final String BASE_URL = "https://streams.example/live/";
    static final String API = BASE_URL + "api.php";
    private static OkHttpClient API_CLIENT, PLAY_CLIENT;
    private static Context sAppContext;

    /**
     * General network pool with three background-priority daemon threads, used by request(), the
     * vault load at startup and cache deletion.
     */
    static final ExecutorService WORK = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            r.run();
        }, "PlugX-Net");
        t.setDaemon(true);
        return t;
    });
    
    /**
     * Separate two-thread pool for playback lookups at default priority, so stream resolution does
     * not queue behind slower API work on WORK.
     */
    private static final ExecutorService PLAY_WORK = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            r.run();
        }, "PlugX-FastPlay");
        t.setDaemon(true);
        return t;
    });

    /**
     * A single thread serializes catalog writes, so two persistCatalog runs never write the same
     * temp file at once.
     */
    private static final ExecutorService FILE_WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            r.run();
        }, "PlugX-Disk");
        t.setDaemon(true);
        return t;
    });

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final Gson GSON = new Gson();

    /**
     * Current catalog, replaced whole rather than edited in place; volatile so readers on any
     * thread see the newest object.
     */
    private static volatile JsonObject data;
    /**
     * Most recent "play" call made with cancelPrevPlay, kept so a newer play request can cancel
     * one that has not started executing.
     */
    private static volatile Call activePlayCall;
    /**
     * Fingerprint of the stored catalog, compared on each refresh to decide whether the revision
     * advances.
     */
    private static volatile String lastCatalogFingerprint = "";
    /**
     * Revision counter that rises once per catalog change, including the load from disk in
     * onCreate, so screens can tell whether to rebuild.
     */
    private static final AtomicInteger catalogRevision = new AtomicInteger(0);

    /**
     * In-memory copy of the favorites set in preferences; a concurrent set so reads need no lock,
     * while loads and toggles lock on it.
     */
    private static final Set<String> favCache = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static volatile boolean favLoaded = false;

    private static Boolean cachedIsTv = null;
    /**
     * Elapsed-realtime of the latest signed call, read by request() to skip heartbeats that come
     * soon after other traffic.
     */
    private static volatile long lastApiTouchRealtimeMs = 0L;

    /**
     * Unsealed stream data for one channel, with the elapsed-realtime moment after which it is no
     * longer served from RAM.
     */
    private static final class CachedTicket {
        final JsonObject stream;
        final long validUntilRealtimeMs;
        CachedTicket(JsonObject s, long valid) {
            this.stream = s;
            this.validUntilRealtimeMs = valid;
        }
    }

    /**
     * Holds tickets for at most 12 channels keyed by channel id; the least recently used entry is
     * dropped when a thirteenth is added.
     */
    private static final LruCache<Integer, CachedTicket> RAM_TICKET_CACHE = new LruCache<>(12);

    interface Result {
        void done(JsonObject data, Exception error);
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate() so static helpers such as persistCatalog and
        // clearSessionTickets have a context from the start.
        sAppContext = this;
        super.onCreate();

        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The crash handler frees the image memory cache and stream tickets, then passes the crash
        // on to the previous handler so normal crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e("PlugXCrash", "Uncaught exception on " + thread.getName() + ": " + throwable.getMessage(), throwable);
            ImageLoader.clearMemoryCache();
            RAM_TICKET_CACHE.evictAll();
            
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });

        // Base client for API calls: 12 s to connect, 35 s to read, following redirects including
        // ones between http and https.
        OkHttpClient.Builder ob = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true);
        // Applied to the builder before build(), so both API_CLIENT and PLAY_CLIENT, which derives
        // from it, get the same TLS setup.
        LegacyTls.addTrustedRoot(this, ob);
        API_CLIENT = ob.build();
        // Derived through newBuilder, so it shares the connection pool with API_CLIENT but fails
        // faster (7 s connect, 12 s read) and retries on connection failure, which suits starting
        // playback.
        PLAY_CLIENT = API_CLIENT.newBuilder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

        // Favorites are read here so later isFavorite calls on the main thread find them already
        // in memory.
        ensureFavoritesLoaded(this);
        WORK.execute(() -> PlugXSecurity.loadDeviceSealedVaultIfPresent(this, deviceId(this)));

        try {
            File f = new File(getFilesDir(), "catalog.json");
            // A file of two bytes or fewer holds at best an empty object or array, so it is
            // skipped; any read or parse error is ignored and the app starts with no catalog.
            if (f.isFile() && f.length() > 2) {
                try (Reader r = new BufferedReader(new FileReader(f), 16384)) {
                    JsonObject loaded = JsonParser.parseReader(r).getAsJsonObject();
                    if (loaded != null) {
                        data = loaded;
                        // The fingerprint and revision are set from the loaded catalog so a later
                        // server refresh with identical content does not count as a change.
                        lastCatalogFingerprint = computeCatalogFingerprint(loaded);
                        catalogRevision.incrementAndGet();
                    }
                }
            }
        } catch (Exception ignored) {}
        // Disk image cache pruning is delayed 30 seconds so it does not compete with startup work.
        MAIN.postDelayed(() -> ImageLoader.pruneDiskCache(this), 30_000L);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Both image memory and stream tickets are dropped at these trim levels; tickets can be
        // fetched again on the next play.
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_MODERATE) {
            ImageLoader.trimMemory(level);
            RAM_TICKET_CACHE.evictAll();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ImageLoader.clearMemoryCache();
        RAM_TICKET_CACHE.evictAll();
    }

    /**
     * Drops tickets cached in RAM as well as the vault, so the next lookup must come from the
     * server.
     */
    static void clearSessionTickets() {
        RAM_TICKET_CACHE.evictAll();
        PlugXSecurity.clearVault(sAppContext);
    }

    /**
     * Decides once per process whether the device is a TV and caches the answer; a null context
     * returns false without caching, so a later call with a context can still decide.
     */
    static boolean isTv(Context context) {
        if (cachedIsTv != null) return cachedIsTv;
        if (context == null) return false;
        try {
            // 1. Check UI mode
            UiModeManager umm = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (umm != null && umm.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                cachedIsTv = true;
                return true;
            }

            // 2. Check hardware/software features
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    pm.hasSystemFeature("android.hardware.type.television") ||
                    pm.hasSystemFeature("amazon.hardware.fire_tv")) {
                    cachedIsTv = true;
                    return true;
                }
                // A device reporting no touchscreen is treated as a TV, since it is driven by a
                // remote or keys.
                if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                    cachedIsTv = true;
                    return true;
                }
            }

            // 3. Keyword fallback
            String d = (Build.MODEL + " " + Build.MANUFACTURER + " " +
                        Build.DEVICE + " " + Build.BOARD + " " + Build.HARDWARE).toLowerCase(Locale.ROOT);
            if (d.contains("aft") || d.contains("mibox") || d.contains("mitv") ||
                d.contains("bravia") || d.contains("shield") || d.contains("chromecast") ||
                d.contains("tvbox") || d.contains("x96") || d.contains("tx3") || d.contains("h96") ||
                d.contains("t95") || d.contains("mxq") || d.contains("tanix") || d.contains("mecool") ||
                d.contains("beelink") || d.contains("rk322") || d.contains("rk3318") ||
                d.contains("rk3328") || d.contains("rk3528") || d.contains("amlogic") ||
                d.contains("meson") || d.contains("sun8i") || d.contains("jiostb") || d.contains("jio")) {
                cachedIsTv = true;
                return true;
            }
        } catch (Exception ignored) {}
        cachedIsTv = false;
        return false;
    }

    /**
     * Double-checked load: the volatile flag lets most calls return without locking, and the
     * second check under the lock stops two threads both loading.
     */
    private static void ensureFavoritesLoaded(Context context) {
        if (favLoaded || context == null) return;
        synchronized (favCache) {
            if (favLoaded) return;
            SharedPreferences p = prefs(context);
            Set<String> saved = p.getStringSet("favorites", Collections.emptySet());
            favCache.clear();
            if (saved != null) favCache.addAll(saved);
            favLoaded = true;
        }
    }

    static boolean isFavorite(Context context, int channelId) {
        return isFavorite(context, String.valueOf(channelId));
    }

    static boolean isFavorite(Context context, String channelId) {
        if (channelId == null || channelId.isEmpty()) return false;
        ensureFavoritesLoaded(context);
        return favCache.contains(channelId);
    }

    static Set<String> favoritesSnapshot(Context context) {
        ensureFavoritesLoaded(context);
        return new HashSet<>(favCache);
    }

    /**
     * Adds the id if absent and removes it if present, returning true when it was added; a copy of
     * the set is stored, so the object held by preferences is never the live cache.
     */
    static boolean toggleFavorite(Context context, String channelId) {
        if (channelId == null || channelId.isEmpty()) return false;
        ensureFavoritesLoaded(context);
        synchronized (favCache) {
            boolean added = favCache.add(channelId);
            if (!added) favCache.remove(channelId);
            prefs(context).edit()
                .putStringSet("favorites", new HashSet<>(favCache))
                .apply();
            return added;
        }
    }

    /**
     * Saves channelId as the last channel, moves the previous last channel to recall_channel_id
     * when it differs, and puts channelId at the front of a comma list of at most 15 ids. Example:
     * last 5, list "5,7,9", play 7 gives recall 5, last 7, list "7,5,9".
     */
    static void recordRecentChannel(Context context, int channelId) {
        if (context == null || channelId <= 0) return;
        SharedPreferences p = prefs(context);
        int lastId = p.getInt("last_channel_id", 0);
        SharedPreferences.Editor editor = p.edit();
        if (lastId > 0 && lastId != channelId) {
            editor.putInt("recall_channel_id", lastId);
        }
        editor.putInt("last_channel_id", channelId);

        // Update recent list (max 15 chans)
        String recentStr = p.getString("recent_channel_ids", "");
        StringBuilder sb = new StringBuilder();
        sb.append(channelId);
        int count = 1;
        if (recentStr != null && !recentStr.isEmpty()) {
            String[] parts = recentStr.split(",");
            for (String part : parts) {
                part = part.trim();
                if (part.isEmpty()) continue;
                try {
                    int id = Integer.parseInt(part);
                    // Skips invalid ids and the id already placed first, so a channel appears only
                    // once in the list.
                    if (id <= 0 || id == channelId) continue;
                    sb.append(',').append(id);
                    count++;
                    // Counting starts at 1 for channelId, so the loop stops once the list holds 15
                    // ids.
                    if (count >= 15) break;
                } catch (NumberFormatException ignored) {}
            }
        }
        editor.putString("recent_channel_ids", sb.toString());
        editor.apply();
    }

    /**
     * Parses the stored list in order, most recent first; entries that are not positive integers
     * are skipped.
     */
    static List<Integer> getRecentChannelIds(Context context) {
        List<Integer> result = new ArrayList<>();
        if (context == null) return result;
        SharedPreferences p = prefs(context);
        String recentStr = p.getString("recent_channel_ids", "");
        if (recentStr != null && !recentStr.isEmpty()) {
            String[] parts = recentStr.split(",");
            for (String part : parts) {
                try {
                    int id = Integer.parseInt(part.trim());
                    if (id > 0) result.add(id);
                } catch (NumberFormatException ignored) {}
            }
        }
        return result;
    }

    static long getAppCacheSizeBytes(Context context) {
        if (context == null) return 0L;
        long size = 0L;
        try {
            File cache = context.getCacheDir();
            if (cache != null && cache.isDirectory()) {
                size += getFolderSize(cache);
            }
        } catch (Exception ignored) {}
        return size;
    }

    /**
     * Adds up file lengths recursively; a directory that cannot be listed counts as zero.
     */
    private static long getFolderSize(File file) {
        long size = 0L;
        if (file == null || !file.exists()) return 0L;
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            if (list != null) {
                for (File f : list) {
                    size += getFolderSize(f);
                }
            }
        } else {
            size = file.length();
        }
        return size;
    }

    /**
     * Memory caches are cleared at once on the calling thread; disk deletion runs on WORK and
     * keeps the cache directory itself.
     */
    static void clearAppCache(Context context) {
        ImageLoader.clearAllCache(context);
        RAM_TICKET_CACHE.evictAll();
        
        if (context == null) return;
        WORK.execute(() -> {
            try {
                File cache = context.getCacheDir();
                if (cache != null && cache.isDirectory()) {
                    deleteChildrenOnly(cache);
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Each subdirectory is emptied before its delete, because File.delete fails on a directory
     * that still has entries.
     */
    private static void deleteChildrenOnly(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteChildrenOnly(child);
                }
                child.delete();
            }
        }
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("plugx", MODE_PRIVATE);
    }

    static String token(Context c) {
        return prefs(c).getString("token", "");
    }

    static String sessionSecret(Context c) {
        return prefs(c).getString("session_secret", "");
    }

    /**
     * Creates a random UUID on first use and saves it, so the same id is sent in every later
     * request and signature.
     */
    static String deviceId(Context c) {
        String d = prefs(c).getString("device_id", "");
        if (!d.isEmpty()) return d;
        String nd = UUID.randomUUID().toString();
        prefs(c).edit().putString("device_id", nd).apply();
        return nd;
    }

    static JsonObject catalog() {
        return data;
    }

    static int catalogRevision() {
        return catalogRevision.get();
    }

    /**
     * Synchronized so two refreshes cannot interleave the fingerprint compare with the update.
     * Changes the passed object by removing the vault and per-request fields, stores it as the
     * catalog, always records last_sync_at, and returns true only when the content changed or
     * there was no catalog before.
     */
    static synchronized boolean catalog(Context context, JsonObject obj) {
        if (obj == null) return false;
        // The sealed vault is handled by the security code and is not kept in the catalog or
        // written to disk.
        if (obj.has("enc_vault")) obj.remove("enc_vault");
        // Per-request fields are no part of the catalog; left in, every refresh would count as a change.
        obj.remove("_req_ts"); obj.remove("_req_nonce"); obj.remove("server_ts");

        String newFingerprint = computeCatalogFingerprint(obj);
        boolean changed = !newFingerprint.equals(lastCatalogFingerprint) || data == null;
        data = obj;
        prefs(context).edit().putLong("last_sync_at", System.currentTimeMillis()).apply();

        if (changed) {
            lastCatalogFingerprint = newFingerprint;
            catalogRevision.incrementAndGet();
            // The disk write runs only on change, on FILE_WORK, off the caller's thread.
            FILE_WORK.execute(() -> persistCatalog(obj));
        }
        return changed;
    }

    /**
     * Joins section counts, the maintenance flag, the hash of the maintenance text and the hash of
     * the whole object with colons, e.g. 120 channels and 8 categories give a string starting
     * "120:8:". If building it fails the current time is returned, so that refresh always counts
     * as a change.
     */
    private static String computeCatalogFingerprint(JsonObject o) {
        if (o == null) return "";
        try {
            int chanCount = array(o, "channels").size();
            int catCount = array(o, "categories").size();
            int playCount = array(o, "playlists").size();
            int cardCount = array(o, "cards").size();
            int noticeCount = array(o, "notices").size();
            JsonObject ps = object(o, "player_settings");
            boolean maint = bool(ps, "maintenance_mode");
            String maintText = str(ps, "maintenance_text", "");
            int objHash = o.toString().hashCode();
            return chanCount + ":" + catCount + ":" + playCount + ":" + cardCount + ":"
                + noticeCount + ":" + maint + ":" + maintText.hashCode() + ":" + objHash;
        } catch (Exception e) {
            return String.valueOf(System.currentTimeMillis());
        }
    }

    /**
     * Writes to a temp file and renames it over catalog.json, so a crash mid-write leaves the old
     * file whole; if the rename fails it writes catalog.json directly and deletes the temp file.
     * All errors are ignored.
     */
    private static void persistCatalog(JsonObject o) {
        try {
            if (sAppContext == null || o == null) return;
            File tmp = new File(sAppContext.getFilesDir(), "catalog.json.tmp");
            File dest = new File(sAppContext.getFilesDir(), "catalog.json");
            try (Writer w = new BufferedWriter(new FileWriter(tmp), 16384)) {
                GSON.toJson(o, w);
            }
            if (!tmp.renameTo(dest)) {
                try (Writer w = new BufferedWriter(new FileWriter(dest), 16384)) {
                    GSON.toJson(o, w);
                }
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs a signed call on WORK and posts the result or the exception to the main thread; with a
     * null context it uses the stored application context.
     */
    static void request(Context context, String action, JsonObject params, Result result) {
        Context appCtx = context != null ? context.getApplicationContext() : sAppContext;
        if ("heartbeat".equals(action)) {
            long now = SystemClock.elapsedRealtime();
            // A heartbeat within 45 seconds of any other signed call is answered with an empty
            // object and no network call. Example: last call at 100,000 ms, heartbeat at 130,000
            // ms gives 30,000 < 45,000, so it is skipped.
            if (now - lastApiTouchRealtimeMs < 45_000L) {
                if (result != null) MAIN.post(() -> result.done(new JsonObject(), null));
                return;
            }
        }
        WORK.execute(() -> {
            JsonObject res = null;
            Exception err = null;
            try {
                res = executeSignedCallInternal(appCtx, action, params, true, false, true);
            } catch (Exception e) {
                err = e;
            }
            if (result != null) {
                final JsonObject resCopy = res;
                final Exception errCopy = err;
                MAIN.post(() -> result.done(resCopy, errCopy));
            }
        });
    }

    /**
     * Shortcut with play cancellation off and one busy retry allowed; only the clock-skew retry is
     * chosen by the caller.
     */
    private static JsonObject executeSignedCall(Context c, String action, JsonObject params, boolean retry) throws Exception {
        return executeSignedCallInternal(c, action, params, retry, false, true);
    }

    /**
     * Signs and sends one action, handles one busy retry and one clock-skew retry, stores any new
     * session secret, loads any sealed vault, and returns the parsed reply with the request
     * timestamp and nonce added as _req_ts and _req_nonce.
     */
    private static JsonObject executeSignedCallInternal(
        Context c, String action, JsonObject params, boolean retrySkew, boolean cancelPrevPlay, boolean allowBusyRetry) throws Exception {
        // Set before sending, so even a failed call delays the next heartbeat.
        lastApiTouchRealtimeMs = SystemClock.elapsedRealtime();
        // Params are deep-copied so adding "action" never changes the caller's object, and retries
        // start again from the same params.
        JsonObject body = params == null ? new JsonObject() : params.deepCopy();
        body.addProperty("action", action);
        String bodyJson = GSON.toJson(body);
        String dev = deviceId(c);
        // Login is signed and sent without a token; every other action uses the stored one, which
        // may be empty.
        String token = "login".equals(action) ? "" : token(c);
        long ts = PlugXSecurity.currentSyncedTimestamp();
        String nonce = PlugXSecurity.randomNonceHex();
        String sig = PlugXSecurity.signRequest(c, action, ts, nonce, dev, token, bodyJson);

        Request.Builder rb = new Request.Builder().url(API)
            .header("User-Agent", "PlugX-IPTV/1.0.21 (Android " + Build.VERSION.RELEASE + ")")
            .header("X-PlugX-Ver", String.valueOf(21))
            .header("X-PlugX-Ts", String.valueOf(ts))
            .header("X-PlugX-Nonce", nonce)
            .header("X-PlugX-Dev", dev)
            .header("X-PlugX-Sig", sig)
            .post(RequestBody.create(bodyJson, MediaType.parse("application/json")));
        if (!token.isEmpty()) {
            rb.header("X-PlugX-Auth", token);
            rb.header("Authorization", "Bearer " + token);
        }
        // Only the "play" action uses the faster-failing playback client.
        OkHttpClient client = ("play".equals(action) && PLAY_CLIENT != null) ? PLAY_CLIENT : API_CLIENT;
        Call call = client.newCall(rb.build());

        if (cancelPrevPlay) {
            Call prev = activePlayCall;
            // Only a call that has not started executing is cancelled; one already running is left
            // to finish.
            if (prev != null && !prev.isExecuted()) {
                try { prev.cancel(); } catch (Exception ignored) {}
            }
            activePlayCall = call;
        }

        try (Response r = call.execute()) {
            String text = r.body() == null ? "" : r.body().string();
            JsonObject o = null;
            try {
                JsonElement je = JsonParser.parseString(text);
                o = (je != null && je.isJsonObject()) ? je.getAsJsonObject() : null;
            } catch (Exception ignored) {}

            // A 429 whose body is not JSON is waited out for 4.2 seconds and retried once; the
            // retry passes allowBusyRetry false, so a second 429 ends in the IOException below.
            if (r.code() == 429 && o == null && allowBusyRetry) {
                Thread.sleep(4_200L);
                return executeSignedCallInternal(c, action, params, retrySkew, cancelPrevPlay, false);
            }
            if (o == null) throw new IOException("Server busy (HTTP " + r.code() + ") — please wait 5 seconds and retry.");

            // The server clock is updated before the skew check, so the skew retry is signed with
            // the corrected timestamp.
            long sts = o.has("server_ts") && !o.get("server_ts").isJsonNull() ? o.get("server_ts").getAsLong() : 0;
            if (sts > 0) PlugXSecurity.updateServerClock(sts);

            // On a CLOCK_SKEW conflict the call is repeated once, with retrySkew false, so it
            // cannot loop.
            if (r.code() == 409 && "CLOCK_SKEW".equals(str(o, "code", "")) && retrySkew) {
                return executeSignedCallInternal(c, action, params, false, cancelPrevPlay, allowBusyRetry);
            }
            // Both an HTTP success code and a truthy "ok" field are needed; otherwise the server's
            // "error" text, or a message with the status code, becomes the IOException.
            if (!r.isSuccessful() || !bool(o, "ok")) {
                throw new IOException(str(o, "error", "Request failed (" + r.code() + ")"));
            }

            String sec = sessionSecret(c);
            String envSec = str(o, "enc_session", "");
            if (!envSec.isEmpty()) {
                String unsealed = PlugXSecurity.unsealSessionSecret(c, envSec, nonce, dev);
                // Only an unsealed secret of exactly 64 characters replaces the stored one;
                // commit() writes it synchronously so the following unseal steps read the new
                // value.
                if (unsealed.length() == 64) {
                    prefs(c).edit().putString("session_secret", unsealed).commit();
                    sec = unsealed;
                }
            }
            // The vault may sit at the top level or inside "data"; it is removed from the reply
            // either way and loaded only when a 64-character session secret is present.
            JsonObject vaultEnv = null;
            if (o.has("enc_vault")) vaultEnv = o;
            else if (o.has("data") && o.get("data").isJsonObject() && o.getAsJsonObject("data").has("enc_vault")) {
                vaultEnv = o.getAsJsonObject("data");
            }
            if (vaultEnv != null) {
                String encVault = str(vaultEnv, "enc_vault", "");
                vaultEnv.remove("enc_vault");
                if (!encVault.isEmpty() && sec.length() == 64) {
                    PlugXSecurity.unsealAndLoadStreamVault(c, encVault, sec, ts, nonce, dev);
                }
            }
            o.addProperty("_req_ts", ts);
            o.addProperty("_req_nonce", nonce);
            return o;
        }
    }

    /**
     * Answers from the in-memory vault or a live RAM ticket right away on the main thread;
     * otherwise resolves on PLAY_WORK by loading the device vault, bootstrapping once if no vault
     * is loaded, and finally fetching a play ticket.
     */
    static void resolvePlayStream(Context context, int channelId, boolean proxyMode, Result result) {
        Context appCtx = context != null ? context.getApplicationContext() : sAppContext;
        JsonObject vaultStream = PlugXSecurity.getVaultStream(channelId);
        if (vaultStream != null && !str(vaultStream, "stream_url", "").isEmpty()) {
            if (result != null) MAIN.post(() -> result.done(vaultStream, null));
            return;
        }
        CachedTicket cached = RAM_TICKET_CACHE.get(channelId);
        long nowRt = SystemClock.elapsedRealtime();
        if (cached != null && nowRt < cached.validUntilRealtimeMs) {
            if (result != null) MAIN.post(() -> result.done(cached.stream, null));
            return;
        }

        PLAY_WORK.execute(() -> {
            JsonObject stream = null;
            Exception err = null;
            try {
                PlugXSecurity.loadDeviceSealedVaultIfPresent(appCtx, deviceId(appCtx));
                stream = PlugXSecurity.getVaultStream(channelId);
                if (stream == null || str(stream, "stream_url", "").isEmpty()) {
                    // Try once to bootstrap if not loaded yet
                    synchronized (PlugXApp.class) {
                        if (!PlugXSecurity.hasVaultLoaded()) {
                            executeSignedCallInternal(appCtx, "bootstrap", null, true, false, true);
                        }
                    }
                    stream = PlugXSecurity.getVaultStream(channelId);
                }
                if (stream == null || str(stream, "stream_url", "").isEmpty()) {
                    stream = fetchAndUnsealChannelTicket(appCtx, channelId, proxyMode, true);
                }
            } catch (Exception e) {
                err = e;
            }
            if (result != null) {
                final JsonObject streamCopy = stream;
                final Exception errCopy = err;
                MAIN.post(() -> result.done(streamCopy, errCopy));
            }
        });
    }

    /**
     * Returns an unexpired RAM ticket, otherwise ensures a session secret exists, tries the vault
     * again, and then makes a "play" call whose sealed payload is unsealed with the secret, the
     * timestamp and nonce of that same request, and the device id.
     */
    private static JsonObject fetchAndUnsealChannelTicket(Context c, int channelId, boolean proxyMode, boolean cancelPrevPlay) throws Exception {
        CachedTicket cached = RAM_TICKET_CACHE.get(channelId);
        long nowRt = SystemClock.elapsedRealtime();
        if (cached != null && nowRt < cached.validUntilRealtimeMs) return cached.stream;

        // Bootstrap is sent only when no 64-character session secret is stored, since unsealing
        // the play payload needs one.
        synchronized (PlugXApp.class) {
            if (sessionSecret(c).length() != 64) {
                executeSignedCallInternal(c, "bootstrap", null, true, false, true);
            }
        }
        JsonObject vaultStream = PlugXSecurity.getVaultStream(channelId);
        if (vaultStream != null && !str(vaultStream, "stream_url", "").isEmpty()) return vaultStream;

        JsonObject body = new JsonObject();
        body.addProperty("channel_id", channelId);
        body.addProperty("proxy_active", proxyMode);
        JsonObject res = executeSignedCallInternal(c, "play", body, true, cancelPrevPlay, true);
        
        String seal = str(res, "seal", "");
        // The timestamp and nonce added by executeSignedCallInternal are read back here, because
        // the seal is tied to the request that fetched it.
        long ts = res.get("_req_ts").getAsLong();
        String nonce = str(res, "_req_nonce", "");
        JsonObject ticket = PlugXSecurity.unsealPlayPayload(c, seal, sessionSecret(c), ts, nonce, deviceId(c), channelId);

        // Tickets live 85 seconds of elapsed realtime. Example: fetched at 1,000,000 ms, served
        // from cache until 1,085,000 ms.
        RAM_TICKET_CACHE.put(channelId, new CachedTicket(ticket, SystemClock.elapsedRealtime() + 85_000L));
        return ticket;
    }

    static void invalidateChannelTicket(int channelId) {
        RAM_TICKET_CACHE.remove(channelId);
    }

    static void prefetchPlayStream(Context context, int channelId, boolean proxyFlag) {
        // Pre-fetch disabled
    }

    /**
     * Returns the fallback when the object or key is missing, the value is JSON null, or it cannot
     * be read as a string.
     */
    static String str(JsonObject o, String k, String f) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? f : e.getAsString();
        } catch (Exception e) {
            return f;
        }
    }

    static int integer(JsonObject o, String k, int f) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? f : e.getAsInt();
        } catch (Exception e) {
            return f;
        }
    }

    /**
     * Never returns null: a missing key or a value that is not an array gives a new empty array,
     * so callers can call size() directly.
     */
    static JsonArray array(JsonObject o, String k) {
        try {
            JsonArray a = o == null ? null : o.getAsJsonArray(k);
            return a != null ? a : new JsonArray();
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    static JsonObject object(JsonObject o, String k) {
        try {
            JsonObject r = o == null ? null : o.getAsJsonObject(k);
            return r != null ? r : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /**
     * Reads true booleans, any non-zero number, and the strings "true" (any case) or "1" as true;
     * missing, null or unreadable values are false.
     */
    static boolean bool(JsonObject o, String k) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) return false;
            if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
            if (e.getAsJsonPrimitive().isNumber()) return e.getAsInt() != 0;
            String s = e.getAsString();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Protocol-relative URLs get https; absolute http or https URLs pass unchanged; anything else
     * is made relative to BASE_URL after leading slashes are removed. Example: "/img/a.png"
     * becomes BASE_URL + "img/a.png".
     */
    static String absolute(String url) {
        if (url == null || url.isEmpty()) return "";
        if (url.startsWith("//")) return "https:" + url;
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return BASE_URL + url.replaceFirst("^/+", "");
    }

    /** Poster / channel image — returns the first non-empty of the known logo keys. */
    static String getLogo(JsonObject channel) {
        if (channel == null) return "";
        // Keys are tried in this order, so "logo" wins over later keys when several are set.
        String[] keys = {"logo", "logo_url", "image", "tvg-logo", "tvg_logo", "icon", "stream_icon"};
        for (String k : keys) {
            String v = str(channel, k, "");
            if (!v.isEmpty()) return v;
        }
        return "";
    }
}
