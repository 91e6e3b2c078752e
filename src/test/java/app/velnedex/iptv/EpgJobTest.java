/*
 * Checks EpgManager's guide handling against the test server. A sync downloads the guide and
 * indexes it, catalog channels from PlugXApp are matched to guide ids, and the current-show and
 * timeline lookups answer through callbacks. Syncing repeats only once the stored timestamp is
 * more than six hours old, and a broken download keeps the old guide. The autoSync helper turns
 * the callback into a string and blocks on Device.until, and channel picks a catalog object by its
 * id. The second test covers name cleaning and the private date parser, reached by reflection.
 */
package app.velnedex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the TV guide from the stand-in, indexed, matched to catalog channels, kept fresh. */
@RunWith(RobolectricTestRunner.class)
public class EpgJobTest {
    /**
     * This is the server log entry for a successful guide download; whether it appears shows if a
     * sync really fetched the guide.
     */
    private static final String GUIDE = "GET epg.example/guide/epg.xml.gz -> 200";

    @Test
    public void guideDownloadsIndexesMatchesChannelsAndSyncsAgainOnlyAfterSixHours() throws Exception {
        HomeActivity home = Device.signedIn(false);
        // The result reads "ok channels programmes". The programme count varies, so it is
        // stripped, leaving success and 7 matched channels.
        assertEquals("true 7", autoSync(home).replaceAll(" \\d+$", ""));
        assertTrue(Device.server.log.contains(GUIDE));
        assertTrue(EpgManager.getProgramsCount(home) > 20);

        assertEquals("st.news", EpgManager.resolveEpgChannelId(home, channel(101)));      // by source_id
        assertEquals("arena.main", EpgManager.resolveEpgChannelId(home, channel(102)));   // "Sports Arena HD" = "Sports Arena"
        assertEquals("hits.music", EpgManager.resolveEpgChannelId(home, channel(105)));   // no source_id, same name
        assertEquals("cinema.plus", EpgManager.resolveEpgChannelId(home, channel(107)));  // inside "Cinema One Plus"
        // Channel 106 matches no guide channel, so the lookup gives null rather than a loose
        // match.
        assertNull(EpgManager.resolveEpgChannelId(home, channel(106)));

        AtomicReference<EpgManager.Program> now = new AtomicReference<>();
        // The answer arrives on a callback and is polled. Any of three titles is accepted, because
        // which show is on depends on when the test runs.
        EpgManager.getCurrentProgramAsync(home, channel(104), now::set);
        Device.until("current show", () -> now.get() != null);
        assertTrue(now.get().isCurrent());
        assertTrue(List.of("Cartoon Time", "Science Club", "Story Hour").contains(now.get().title));
        AtomicReference<List<EpgManager.Program>> timeline = new AtomicReference<>();
        EpgManager.getChannelTimelineAsync(home, channel(101), timeline::set);
        Device.until("timeline", () -> timeline.get() != null);
        List<EpgManager.Program> shows = timeline.get();
        assertTrue(shows.size() > 10 && shows.stream().anyMatch(EpgManager.Program::isCurrent));
        // Each stop time must equal the next start time, so the timeline is sorted and has no gaps
        // or overlaps.
        for (int i = 1; i < shows.size(); i++) assertEquals(shows.get(i - 1).stopTime, shows.get(i).startTime);

        Device.server.log.clear();
        // A second sync straight after the first must not download again, because the last sync is
        // less than six hours old.
        autoSync(home);
        assertTrue(!Device.server.log.contains(GUIDE));
        // Moving the timestamp back six hours and one minute puts it just past the limit, so the
        // next sync fetches.
        PlugXApp.prefs(home).edit().putLong("epg_last_sync_timestamp",
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(6) - 60_000).commit();
        autoSync(home);
        assertTrue(Device.server.log.contains(GUIDE));

        // a download that breaks off keeps the guide of the last good sync
        int programmes = EpgManager.getProgramsCount(home);
        // The edited data adds "guide_cut": true, which makes the server break off the guide
        // download.
        Device.server.setDataFile(Device.data("\"min_play_interval_ms\"", "\"guide_cut\": true, \"min_play_interval_ms\""));
        // A timestamp of 0 forces a sync despite the recent one.
        PlugXApp.prefs(home).edit().putLong("epg_last_sync_timestamp", 0).commit();
        assertTrue(autoSync(home).startsWith("false"));
        // The failed sync reports false but keeps the earlier programme count and channel matches.
        assertEquals(programmes, EpgManager.getProgramsCount(home));
        assertEquals("st.news", EpgManager.resolveEpgChannelId(home, channel(101)));
    }

    @Test
    public void channelNamesAreCleanedAndXmltvTimesApplyTheirOffsets() throws Exception {
        // Prefixes and suffixes such as "US:", "| IN:", HD, FHD, 4K and the word Channel are
        // dropped, spaces and punctuation are removed, and the rest is lowercased.
        assertEquals("cnn", EpgManager.cleanChannelName("US: CNN HD"));
        assertEquals("starsports1", EpgManager.cleanChannelName(" Star Sports 1 FHD | IN:"));
        assertEquals("discovery", EpgManager.cleanChannelName("Discovery Channel 4K"));
        assertEquals("moviemax", EpgManager.cleanChannelName("Movie.Max+"));
        // null gives an empty string, not an exception.
        assertEquals("", EpgManager.cleanChannelName(null));

        // parseXmlDateFast is private, so it is reached by reflection; invoke boxes the long
        // result, and assertEquals compares it as an object.
        Method parse = EpgManager.class.getDeclaredMethod("parseXmlDateFast", String.class);
        parse.setAccessible(true);
        long newYear = 1_704_067_200_000L; // 2024-01-01T00:00:00Z
        assertEquals(newYear, parse.invoke(null, "20240101000000 +0000"));
        // The offset is subtracted to reach UTC: 05:30 at +0530, and 19:00 the day before at
        // -0500, both come to midnight UTC.
        assertEquals(newYear, parse.invoke(null, "20240101053000 +0530"));
        assertEquals(newYear, parse.invoke(null, "20231231190000 -0500"));
        // A time with no offset is read as UTC.
        assertEquals(newYear, parse.invoke(null, "20240101000000"));
        // On the leap day, 12:00 UTC is 59 days and 12 hours after newYear: 1_704_067_200_000 +
        // 5_097_600_000 + 43_200_000.
        assertEquals(1_709_208_000_000L, parse.invoke(null, "20240229120000 +0000"));
        // A string that is too short, or one with a non-digit, gives 0 instead of throwing.
        assertEquals(0L, parse.invoke(null, "2024010100"));
        assertEquals(0L, parse.invoke(null, "2024x101000000 +0000"));
    }

    /**
     * Finds the channel by id in the catalog PlugXApp holds; a missing id fails the test.
     */
    private static JsonObject channel(int id) {
        for (JsonElement e : PlugXApp.array(PlugXApp.catalog(), "channels")) {
            if (PlugXApp.integer(e.getAsJsonObject(), "id", 0) == id) return e.getAsJsonObject();
        }
        throw new AssertionError("no channel " + id);
    }

    /** Runs EpgManager.autoSync and returns "ok channels programmes". */
    private static String autoSync(HomeActivity home) throws Exception {
        AtomicReference<String> done = new AtomicReference<>();
        EpgManager.autoSync(home, new EpgManager.SyncCallback() {
            @Override public void onProgress(String message) {}
            @Override public void onComplete(boolean ok, int channels, int programmes) {
                done.set(ok + " " + channels + " " + programmes);
            }
        });
        // Only onComplete ends the wait, so a sync that never completes fails after Device.until's
        // 20 seconds.
        Device.until("guide sync", () -> done.get() != null);
        return done.get();
    }
}
