/*
 * Keeps a local SQLite copy of an XML TV guide and answers now-playing and timeline questions for
 * channel JSON objects. A sync streams the gzip download through a pull parser straight into
 * channel and programme tables inside one transaction, keeping only programmes near the present,
 * then clears the channel-id cache and records the sync time. Lookups first map a channel to a
 * guide id through a cached three-step match (source id, cleaned name, cleaned-name substring),
 * then query programmes by time. Syncs run on one lowest-priority thread and reads on another,
 * with results and progress posted to the main thread. Every public method that touches the
 * database calls init itself first.
 */
package app.velnedex.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.util.Xml;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

public final class EpgManager {

    private static final String TAG = "PlugXEpg";
    public static final String EPG_URL = "https://epg.example/guide/epg.xml.gz";
    /**
     * autoSync reuses the stored guide until this much time has passed since the last successful
     * sync.
     */
    private static final long SYNC_INTERVAL_MS = TimeUnit.HOURS.toMillis(6);
    private static final String PREF_LAST_SYNC = "epg_last_sync_timestamp";
    /**
     * Sentinel stored in ID_CACHE for channels with no guide match, because the map cannot hold
     * null; it lets repeated misses skip the database too.
     */
    private static final String NO_MATCH = "__NONE__";

    /**
     * Set once by init and shared by the sync and query threads; SQLiteOpenHelper hands both the
     * same database connection.
     */
    private static DbHelper dbHelper;

    /**
     * A single thread means queued syncs run one after another and never write the tables at the
     * same time; lowest priority keeps a long parse from competing with the UI.
     */
    private static final ExecutorService SYNC_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
            r.run();
        }, "PlugX-EpgSync");
        t.setDaemon(true);
        return t;
    });

    /**
     * All reads, plus autoSync's decision, run on this one thread, so queries are answered in the
     * order they were asked.
     */
    private static final ExecutorService QUERY_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            r.run();
        }, "PlugX-EpgQuery");
        t.setDaemon(true);
        return t;
    });

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Maps "source_id|name" to a guide channel id or NO_MATCH. Entries stay until a successful
     * sync clears the map, since a reload can change which ids exist.
     */
    private static final ConcurrentHashMap<String, String> ID_CACHE = new ConcurrentHashMap<>();

    public interface SyncCallback {
        void onProgress(String message);
        void onComplete(boolean success, int channelsCount, int programsCount);
    }

    public interface ProgramCallback {
        void onResult(Program program);
    }

    public interface TimelineCallback {
        void onResult(List<Program> programs);
    }

    /**
     * Immutable programme row; times are epoch milliseconds in UTC, and the constructor turns null
     * text into "" so callers never null-check the fields.
     */
    public static class Program {
        public final String title;
        public final String desc;
        public final String category;
        public final String icon;
        public final long startTime;
        public final long stopTime;

        public Program(String title, String desc, String category, String icon, long startTime, long stopTime) {
            this.title = title != null ? title.trim() : "";
            this.desc = desc != null ? desc.trim() : "";
            this.category = category != null ? category.trim() : "";
            this.icon = icon != null ? icon.trim() : "";
            this.startTime = startTime;
            this.stopTime = stopTime;
        }

        /**
         * True only when now lies in [startTime, stopTime); the stop instant already belongs to
         * the next programme.
         */
        public boolean isCurrent() {
            long now = System.currentTimeMillis();
            return now >= startTime && now < stopTime;
        }

        public String getTimeSlot() {
            return getTimeRangeFormatted();
        }

        /**
         * Elapsed share of the slot, truncated toward zero. Example: start 0, stop 3,600,000, now
         * 900,000 gives 900,000 * 100 / 3,600,000 = 25. A zero or negative duration returns 0
         * rather than dividing by it.
         */
        public int getProgressPercent() {
            long now = System.currentTimeMillis();
            if (now <= startTime) return 0;
            if (now >= stopTime) return 100;
            long duration = stopTime - startTime;
            if (duration <= 0) return 0;
            return (int) (((now - startTime) * 100L) / duration);
        }

        /**
         * Formats both ends on a 12-hour clock in the device time zone. Calendar.HOUR reports 0
         * for noon and midnight, so 0 is shown as 12: 13:05 becomes "01:05 PM" and 00:30 becomes
         * "12:30 AM".
         */
        public String getTimeRangeFormatted() {
            Calendar cStart = Calendar.getInstance();
            cStart.setTimeInMillis(startTime);
            Calendar cStop = Calendar.getInstance();
            cStop.setTimeInMillis(stopTime);

            int startHour = cStart.get(Calendar.HOUR);
            if (startHour == 0) startHour = 12;
            int startMin = cStart.get(Calendar.MINUTE);
            String startAmPm = cStart.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";

            int stopHour = cStop.get(Calendar.HOUR);
            if (stopHour == 0) stopHour = 12;
            int stopMin = cStop.get(Calendar.MINUTE);
            String stopAmPm = cStop.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";

            return String.format(Locale.getDefault(),
                    "%02d:%02d %s - %02d:%02d %s",
                    startHour, startMin, startAmPm,
                    stopHour, stopMin, stopAmPm);
        }

        public String getStartTimeFormatted() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(startTime);
            int hour = c.get(Calendar.HOUR);
            if (hour == 0) hour = 12;
            int min = c.get(Calendar.MINUTE);
            String amPm = c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
            return String.format(Locale.getDefault(), "%02d:%02d %s", hour, min, amPm);
        }
    }

    /**
     * Two tables: one guide channel per channel_id, and programmes keyed by channel with a
     * composite index on (channel_id, start_time, stop_time) that serves both time-range queries
     * below.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "plugx_epg.db";
        private static final int DB_VERSION = 1;

        public DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            // Write-ahead logging lets the query thread read the committed guide while the sync
            // thread holds its long write transaction.
            setWriteAheadLoggingEnabled(true);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            db.enableWriteAheadLogging();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS epg_channels (" +
                       "channel_id TEXT PRIMARY KEY, " +
                       "display_name TEXT, " +
                       "clean_name TEXT" +
                       ")");
            // clean_name is indexed for the exact-match lookup in resolveEpgChannelId; the LIKE
            // '%…%' fallback cannot use it.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_clean ON epg_channels(clean_name)");

            db.execSQL("CREATE TABLE IF NOT EXISTS epg_programs (" +
                       "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                       "channel_id TEXT, " +
                       "title TEXT, " +
                       "desc TEXT, " +
                       "category TEXT, " +
                       "icon TEXT, " +
                       "start_time INTEGER, " +
                       "stop_time INTEGER" +
                       ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_prog ON epg_programs(channel_id, start_time, stop_time)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS epg_channels");
            db.execSQL("DROP TABLE IF EXISTS epg_programs");
            onCreate(db);
        }
    }

    /**
     * Synchronized so concurrent first calls from the sync and query threads create one helper;
     * keeping the application context avoids holding an Activity.
     */
    public static synchronized void init(Context context) {
        if (dbHelper == null && context != null) {
            dbHelper = new DbHelper(context.getApplicationContext());
        }
    }

    /**
     * Runs the staleness check off the main thread because it opens the database and counts rows.
     * A sync starts when the interval has passed or no programmes are stored; otherwise the
     * callback gets the existing counts.
     */
    public static void autoSync(Context context, SyncCallback callback) {
        if (context == null) return;
        final Context appCtx = context.getApplicationContext();
        QUERY_EXECUTOR.execute(() -> {
            init(appCtx);
            SharedPreferences p = PlugXApp.prefs(appCtx);
            long lastSync = p.getLong(PREF_LAST_SYNC, 0L);
            long now = System.currentTimeMillis();
            int programsCount = getProgramsCount(appCtx);
            
            // A lastSync of 0 (never synced) makes the difference huge, so a first run always
            // syncs even if rows already exist.
            if (now - lastSync > SYNC_INTERVAL_MS || programsCount == 0) {
                syncNow(appCtx, callback);
            } else {
                if (callback != null) {
                    final int chCount = getChannelsCount(appCtx);
                    MAIN_HANDLER.post(() -> callback.onComplete(true, chCount, programsCount));
                }
            }
        });
    }

    /**
     * Guards against two downloads at once; written under the class lock in syncNow and cleared on
     * the sync thread, hence volatile.
     */
    private static volatile boolean isSyncing = false;

    /**
     * Returns at once and does the work on SYNC_EXECUTOR. A second call while a sync is running
     * only gets a progress message, not a completion callback.
     */
    public static synchronized void syncNow(Context context, SyncCallback callback) {
        if (context == null) return;
        if (isSyncing) {
            if (callback != null) {
                postStatus(callback, "Sync already in progress…");
            }
            return;
        }
        isSyncing = true;

        final Context appCtx = context.getApplicationContext();
        // Called before queueing so dbHelper is already set when the sync thread uses it.
        init(appCtx);

        SYNC_EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            SQLiteDatabase db = null;
            InputStream is = null;
            GZIPInputStream zis = null;
            boolean success = false;
            int chCount = 0;
            int prCount = 0;

            try {
                postStatus(callback, "Downloading TV Guide (EPG)…");

                URL url = new URL(EPG_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(35000);
                conn.setRequestProperty("User-Agent", "PlugX-IPTV-App");
                conn.connect();
                is = new BufferedInputStream(conn.getInputStream(), 32768);
                zis = new GZIPInputStream(is, 32768);

                postStatus(callback, "Indexing live TV schedules…");

                // Opening the writable database happens after the connection succeeds, so a
                // network failure leaves the stored guide untouched without starting a
                // transaction.
                db = dbHelper.getWritableDatabase();
                // One outer transaction holds the whole reload, so a failed download or parse
                // rolls back to the previous guide. The transactions below nest inside it.
                db.beginTransactionNonExclusive();
                // The parser reads the decompressed stream as it downloads; the whole file is
                // never held in memory.
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(zis, "UTF-8");

                // 1. Clear existing data
                db.beginTransactionNonExclusive();
                try {
                    db.delete("epg_channels", null, null);
                    db.delete("epg_programs", null, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // 2. Parse & batch inserts with pre-compiled insert statements
                String chId = null;
                String chDisplayName = null;
                
                String prChId = null;
                String prTitle = null;
                String prDesc = null;
                String prCat = null;
                String prIcon = null;
                long prStart = 0;
                long prStop = 0;

                int batchCount = 0;
                // Both statements are compiled once and rebound for each row; clearBindings drops
                // the previous row's values first.
                SQLiteStatement chStmt = db.compileStatement("INSERT OR REPLACE INTO epg_channels (channel_id, display_name, clean_name) VALUES (?, ?, ?)");
                SQLiteStatement prStmt = db.compileStatement("INSERT INTO epg_programs (channel_id, title, desc, category, icon, start_time, stop_time) VALUES (?, ?, ?, ?, ?, ?, ?)");

                // Only programmes overlapping the span from 12 hours ago to 36 hours ahead are
                // kept, which bounds table size for large guides.
                long limitTimeBeginMs = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(12);
                long limitTimeEndMs = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(36);

                db.beginTransactionNonExclusive();
                try {
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagName = parser.getName();

                        if (eventType == XmlPullParser.START_TAG) {
                            // chId persists after the channel element closes and is reused by each
                            // following display-name, so display-names are paired with the most
                            // recent channel start tag.
                            if ("channel".equals(tagName)) {
                                chId = parser.getAttributeValue(null, "id");
                            } else if ("display-name".equals(tagName)) {
                                chDisplayName = parser.nextText();
                                // Each display-name is written at once. Because channel_id is the
                                // primary key and the statement is INSERT OR REPLACE, a channel
                                // with several names keeps only its last one, though chCount
                                // counts every insert.
                                if (chId != null && chDisplayName != null) {
                                    chStmt.clearBindings();
                                    chStmt.bindString(1, chId);
                                    chStmt.bindString(2, chDisplayName);
                                    chStmt.bindString(3, cleanChannelName(chDisplayName));
                                    chStmt.executeInsert();
                                    chCount++;
                                    batchCount++;
                                }
                            } else if ("programme".equals(tagName)) {
                                // Starts a new programme: the per-programme fields are reset so a
                                // title or description from the previous programme cannot leak
                                // into this one.
                                prChId = parser.getAttributeValue(null, "channel");
                                prStart = parseXmlDateFast(parser.getAttributeValue(null, "start"));
                                prStop = parseXmlDateFast(parser.getAttributeValue(null, "stop"));
                                prTitle = null;
                                prDesc = null;
                                prCat = null;
                                prIcon = null;
                            } else if ("title".equals(tagName)) {
                                // nextText consumes up to the closing tag; if a programme has
                                // several titles, the last one read wins.
                                prTitle = parser.nextText();
                            } else if ("desc".equals(tagName)) {
                                prDesc = parser.nextText();
                            } else if ("category".equals(tagName)) {
                                prCat = parser.nextText();
                            } else if ("icon".equals(tagName)) {
                                // icon carries its URL in the src attribute, not as text.
                                prIcon = parser.getAttributeValue(null, "src");
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            // A programme is written only at its end tag, after all child elements
                            // are read, and only if it names a channel and has a title.
                            if ("programme".equals(tagName)) {
                                if (prChId != null && prTitle != null) {
                                    // Overlap test against the keep window. An unparsable stop
                                    // time becomes 0 and fails the first bound, so such programmes
                                    // are dropped.
                                    if (prStop > limitTimeBeginMs && prStart < limitTimeEndMs) {
                                        prStmt.clearBindings();
                                        prStmt.bindString(1, prChId);
                                        prStmt.bindString(2, prTitle);
                                        prStmt.bindString(3, prDesc != null ? prDesc : "");
                                        prStmt.bindString(4, prCat != null ? prCat : "");
                                        prStmt.bindString(5, prIcon != null ? prIcon : "");
                                        prStmt.bindLong(6, prStart);
                                        prStmt.bindLong(7, prStop);
                                        prStmt.executeInsert();
                                        prCount++;
                                        batchCount++;

                                        // End the batch every 3000 rows and yield for 4ms; the
                                        // outer transaction commits them all at the end
                                        if (batchCount >= 3000) {
                                            db.setTransactionSuccessful();
                                            db.endTransaction();
                                            postStatus(callback, "Indexed " + prCount + " shows…");
                                            try { Thread.sleep(4); } catch (InterruptedException ignored) {}
                                            db.beginTransactionNonExclusive();
                                            batchCount = 0;
                                        }
                                    }
                                }
                            }
                        }
                        // next() advances past text and other events; tagName is null for those,
                        // so the string comparisons above simply do not match.
                        eventType = parser.next();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    // The statements are closed in the same finally as the batch transaction, so
                    // they are released whether or not parsing throws.
                    chStmt.close();
                    prStmt.close();
                }
                // Commits the outer transaction, making the deletes and every inserted batch
                // visible to readers together.
                db.setTransactionSuccessful();
                db.endTransaction();

                // Cleared only after the commit so lookups re-resolve against the new channel
                // list.
                ID_CACHE.clear();
                success = true;
                
                // The timestamp is written only on success, so a failed sync leaves the old one
                // and autoSync tries again.
                PlugXApp.prefs(appCtx).edit()
                        .putLong(PREF_LAST_SYNC, System.currentTimeMillis())
                        .apply();

                Log.i(TAG, "EPG synced: " + chCount + " channels, " + prCount + " programs");

            } catch (Exception e) {
                Log.w(TAG, "EPG Sync failed: " + e.getMessage());
            } finally {
                // After an exception the outer transaction is still open without being marked
                // successful; ending it here rolls back the whole reload.
                if (db != null && db.inTransaction()) db.endTransaction();
                if (zis != null) { try { zis.close(); } catch (Exception ignored) {} }
                if (is != null) { try { is.close(); } catch (Exception ignored) {} }
                if (conn != null) { conn.disconnect(); }
                // Cleared in finally so a failure never blocks later syncs.
                isSyncing = false;
            }

            final boolean finalSuccess = success;
            final int finalChCount = chCount;
            final int finalPrCount = prCount;
            // The completion callback is posted on success and failure alike; on failure the
            // counts reflect how far parsing got before the rollback.
            MAIN_HANDLER.post(() -> {
                if (callback != null) {
                    callback.onComplete(finalSuccess, finalChCount, finalPrCount);
                }
            });
        });
    }

    /**
     * Progress messages go through the main-thread handler, so callbacks may update views
     * directly.
     */
    private static void postStatus(SyncCallback callback, String msg) {
        if (callback != null) {
            MAIN_HANDLER.post(() -> callback.onProgress(msg));
        }
    }

    /**
     * A null context or channel answers immediately on the caller's thread; otherwise the lookup
     * runs on the query thread and the result, possibly null, arrives on the main thread.
     */
    public static void getCurrentProgramAsync(Context context, JsonObject channel, ProgramCallback callback) {
        if (callback == null) return;
        if (context == null || channel == null) {
            callback.onResult(null);
            return;
        }
        final Context appCtx = context.getApplicationContext();
        QUERY_EXECUTOR.execute(() -> {
            Program p = getCurrentProgram(appCtx, channel);
            MAIN_HANDLER.post(() -> callback.onResult(p));
        });
    }

    /**
     * Same threading as getCurrentProgramAsync, returning an empty list instead of null when there
     * is nothing to show.
     */
    public static void getChannelTimelineAsync(Context context, JsonObject channel, TimelineCallback callback) {
        if (callback == null) return;
        if (context == null || channel == null) {
            callback.onResult(Collections.emptyList());
            return;
        }
        final Context appCtx = context.getApplicationContext();
        QUERY_EXECUTOR.execute(() -> {
            List<Program> programs = getAllTodayPrograms(appCtx, channel);
            MAIN_HANDLER.post(() -> callback.onResult(programs));
        });
    }

    /**
     * Blocking lookup; call it off the main thread unless the answer is already cached. Missing
     * JSON fields become "", so a channel with neither field gets the key "|".
     */
    public static String resolveEpgChannelId(Context context, JsonObject channel) {
        if (channel == null || context == null) return null;

        String srcId = PlugXApp.str(channel, "source_id", "");
        String dispName = PlugXApp.str(channel, "name", "");
        String cacheKey = srcId + "|" + dispName;
        
        String cached = ID_CACHE.get(cacheKey);
        if (cached != null) {
            // A cached sentinel means an earlier attempt found nothing, so null is returned
            // without querying.
            return NO_MATCH.equals(cached) ? null : cached;
        }

        init(context);
        String match = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // Check exact direct primary key lookup (channel_id column)
            if (!srcId.isEmpty()) {
                // First choice: the channel's source id is itself a guide channel id.
                try (Cursor cursor = db.rawQuery("SELECT channel_id FROM epg_channels WHERE channel_id = ? LIMIT 1", new String[]{srcId})) {
                    if (cursor.moveToFirst()) {
                        match = cursor.getString(0);
                    }
                }
            }

            // Check clean_name matches
            if (match == null) {
                // Cleaning must match how clean_name was stored during sync; changing
                // cleanChannelName needs a fresh sync to keep the two in step.
                String cleanedName = cleanChannelName(dispName);
                if (!cleanedName.isEmpty()) {
                    // Exact cleaned name match
                    try (Cursor cursor = db.rawQuery("SELECT channel_id FROM epg_channels WHERE clean_name = ? LIMIT 1", new String[]{cleanedName})) {
                        if (cursor.moveToFirst()) {
                            match = cursor.getString(0);
                        }
                    }

                    // Wildcard match
                    if (match == null && cleanedName.length() >= 3) {
                        try (Cursor cursor = db.rawQuery("SELECT channel_id FROM epg_channels WHERE clean_name LIKE ? LIMIT 1", new String[]{"%" + cleanedName + "%"})) {
                            if (cursor.moveToFirst()) {
                                match = cursor.getString(0);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // A query error also leaves match null, so the miss is cached until the next successful
        // sync clears the cache.
        ID_CACHE.put(cacheKey, match != null ? match : NO_MATCH);
        return match;
    }

    /**
     * A non-null epgId means resolveEpgChannelId already ran init, so dbHelper is set here.
     */
    public static Program getCurrentProgram(Context context, JsonObject channel) {
        String epgId = resolveEpgChannelId(context, channel);
        if (epgId == null) return null;

        long now = System.currentTimeMillis();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Returns the programme covering now; if overlapping rows exist, the one that started
            // latest wins through the descending order.
            String sql = "SELECT title, desc, category, icon, start_time, stop_time FROM epg_programs " +
                         "WHERE channel_id = ? AND start_time <= ? AND stop_time > ? " +
                         "ORDER BY start_time DESC LIMIT 1";

            try (Cursor cursor = db.rawQuery(sql, new String[]{epgId, String.valueOf(now), String.valueOf(now)})) {
                if (cursor.moveToFirst()) {
                    return new Program(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getLong(4),
                            cursor.getLong(5)
                    );
                }
            }
        } catch (Exception ignored) {}

        return null;
    }

    public static List<Program> getChannelTimeline(Context context, JsonObject channel) {
        return getAllTodayPrograms(context, channel);
    }

    /**
     * Returns up to 36 programmes overlapping the span from 12 hours ago to 18 hours ahead, oldest
     * first, despite the name not being tied to the calendar day. Errors yield whatever rows were
     * read, often an empty list.
     */
    public static List<Program> getAllTodayPrograms(Context context, JsonObject channel) {
        List<Program> timeline = new ArrayList<>();
        String epgId = resolveEpgChannelId(context, channel);
        if (epgId == null) return timeline;

        long now = System.currentTimeMillis();
        long windowStartMs = now - TimeUnit.HOURS.toMillis(12);
        long windowEndMs = now + TimeUnit.HOURS.toMillis(18);

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "SELECT title, desc, category, icon, start_time, stop_time FROM epg_programs " +
                         "WHERE channel_id = ? AND stop_time >= ? AND start_time <= ? " +
                         "ORDER BY start_time ASC LIMIT 36";

            try (Cursor cursor = db.rawQuery(sql, 
                    new String[]{epgId, String.valueOf(windowStartMs), String.valueOf(windowEndMs)})) {
                while (cursor.moveToNext()) {
                    timeline.add(new Program(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getLong(4),
                            cursor.getLong(5)
                    ));
                }
            }
        } catch (Exception ignored) {}

        return timeline;
    }

    /**
     * Returns 0 on any database error, which autoSync treats like an empty guide.
     */
    public static int getChannelsCount(Context context) {
        init(context);
        int count = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM epg_channels", null)) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } catch (Exception ignored) {}
        return count;
    }

    public static int getProgramsCount(Context context) {
        init(context);
        int count = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM epg_programs", null)) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } catch (Exception ignored) {}
        return count;
    }

    /**
     * Lower-cases, then deletes each listed token wherever it appears, even inside words, in list
     * order. Example: "US: ABC HD" becomes "us: abc " after "hd", " abc " after "us:", then "abc"
     * once spaces go. "dolby vision" is listed before "dolby" so the whole phrase is removed.
     */
    public static String cleanChannelName(String raw) {
        if (raw == null) return "";
        String lower = raw.toLowerCase(Locale.ROOT).trim();
        String[] stopWords = {"fhd", "hd", "4k", "sd", "in:", "us:", "uk:", "tataplay", "jio", "dolby vision", "dolby", "tv", "channel", "+", "-", "_", ":", ".", "|", "/", "!", "@", "#", " "};
        for (String w : stopWords) {
            lower = lower.replace(w, "");
        }
        return lower;
    }

    /**
     * Reads the fixed yyyyMMddHHmmss prefix, then an optional "+hhmm" or "-hhmm" offset after any
     * spaces, and returns UTC epoch milliseconds. A null, short or non-numeric value gives 0,
     * which the sync filter treats as out of range.
     */
    private static long parseXmlDateFast(String raw) {
        if (raw == null || raw.length() < 14) return 0L;
        try {
            int year = parseDigits(raw, 0, 4);
            int month = parseDigits(raw, 4, 6);
            int day = parseDigits(raw, 6, 8);
            int hour = parseDigits(raw, 8, 10);
            int minute = parseDigits(raw, 10, 12);
            int second = parseDigits(raw, 12, 14);

            long days = daysFromCivil(year, month, day);
            long seconds = days * 86400L + hour * 3600L + minute * 60L + second;

            int len = raw.length();
            int pos = 14;
            while (pos < len && raw.charAt(pos) == ' ') { pos++; }

            // The offset needs a sign plus four digits; anything shorter is ignored and the time
            // is taken as UTC.
            if (pos + 5 <= len) {
                char sign = raw.charAt(pos);
                if (sign == '+' || sign == '-') {
                    int oh = parseDigits(raw, pos + 1, pos + 3);
                    int om = parseDigits(raw, pos + 3, pos + 5);
                    long offsetSeconds = oh * 3600L + om * 60L;
                    // A positive offset means local time is ahead of UTC, so it is subtracted:
                    // "+0530" removes 5 * 3600 + 30 * 60 = 19,800 seconds.
                    seconds += (sign == '+') ? -offsetSeconds : offsetSeconds;
                }
            }

            return seconds * 1000L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Parses the characters in [start, end) as an unsigned decimal and throws
     * NumberFormatException on any non-digit, which parseXmlDateFast turns into 0.
     */
    private static int parseDigits(String s, int start, int end) {
        int val = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') throw new NumberFormatException();
            val = val * 10 + (c - '0');
        }
        return val;
    }

    /**
     * Counts days from the Unix epoch for a proleptic Gregorian date. Years are shifted to start
     * in March so the leap day falls last, making the day-of-year formula exact: March 1 gives doy
     * 0 and January 1 gives (153 * 10 + 2) / 5 = 306. Eras of 400 years are 146,097 days, and
     * 719,468 moves day 0 of year 0 to the epoch.
     */
    private static long daysFromCivil(int y, int m, int d) {
        y -= (m <= 2) ? 1 : 0;
        // Floor division for negative years, so era is correct before year 0.
        int era = (y >= 0 ? y : y - 399) / 400;
        int yoe = y - era * 400;
        int doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return (long) era * 146097 + doe - 719468;
    }
}
