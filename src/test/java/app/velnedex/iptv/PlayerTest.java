/*
 * Exercises PlayerActivity end to end against a local panel server whose request log is the main
 * evidence: stream resolution, ClearKey DRM, zapping by keys, touch and the drawer, the player
 * tools, a proxy, and error paths. Each test opens the player from HomeActivity through open,
 * which records it in players so releasePlayers can release its ExoPlayer afterwards. Waiting
 * loops combine Device.idle, which moves device time, with short Thread.sleep calls for work that
 * does not advance with it. The PlayingAudioTrack shadow paces audio output so the player can
 * reach and keep STATE_READY.
 */
package app.velnedex.iptv;

import static android.view.KeyEvent.KEYCODE_CHANNEL_DOWN;
import static android.view.KeyEvent.KEYCODE_CHANNEL_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.velnedex.iptv.start.AppStart;

import stubs.PanelServer;

/** Jobs 5 (play a channel), 6 (DRM), 7 (zapping), 8 (player tools) and 13 (proxy) in PlayerActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.PlayingAudioTrack.class)
public class PlayerTest {
    /** Players opened by a test; Robolectric keeps them playing after it, so they are released. */
    private static final List<PlayerActivity> players = new ArrayList<>();

    /**
     * Clears the server log before each test so counts such as assertCount(1, ...) see only this
     * test's requests; the null check skips the clear when no server exists yet.
     */
    @Before
    public void freshLog() {
        if (Device.server != null) Device.server.log.clear();
    }

    /**
     * Releases the ExoPlayer of each recorded activity that still holds one, then empties the list
     * so the next test starts without leftover playback.
     */
    @After
    public void releasePlayers() {
        for (PlayerActivity p : players) if (player(p) != null) player(p).release();
        players.clear();
    }

    @Test
    public void job5_phonePlaysChannelsHoweverTheirStreamIsResolved() throws Exception {
        // Channels 101 to 105 each resolve their stream a different way; playing compares the
        // media item's URI with lastResolvedStream, so each step proves which source was used.
        PlayerActivity p = open(Device.signedIn(false), "Everything", "News 24");
        playing(p, 101);                                   // from the vault
        Device.key(p, KEYCODE_CHANNEL_UP);
        playing(p, 102);                                   // vault stream with its X-Stream-Key header
        // served waits until this stream's response was logged as sent in full, so the next zap
        // starts only after it.
        served("streams.example/live/streams/sports.wav");
        Device.key(p, KEYCODE_CHANNEL_UP);
        Device.key(p, KEYCODE_CHANNEL_UP);                 // a hasty double press starts only the second
        playing(p, 104);                                   // sealed play ticket, cdn.example, its User-Agent
        // One api play line means channel 103 never asked for a ticket during the double press.
        assertCount(1, "api play ok");
        served("cdn.example/live/streams/kids.wav");
        Device.key(p, KEYCODE_CHANNEL_UP);
        playing(p, 105);                                   // catalog stream_url with pipe headers
        served("streams.example/live/streams/music.wav");
        Device.key(p, KEYCODE_CHANNEL_DOWN);
        playing(p, 104);                                   // the ticket cache answers
        // The count is still 1: going back to 104 reuses its cached ticket instead of calling play
        // again.
        assertCount(1, "api play ok");
        // boots is read before the tickets are cleared, so the later check sees exactly one new
        // bootstrap.
        int boots = count("api bootstrap ok");
        PlugXApp.clearSessionTickets();                    // no vault, no tickets (as a proxy change does)
        Thread.sleep(1000);                                // the stand-in refuses plays under 1 s apart
        Device.key(p, KEYCODE_CHANNEL_DOWN);
        playing(p, 103);                                   // bootstrap brings the vault back, then a ticket
        assertCount(boots + 1, "api bootstrap ok");
        // Two play calls in all, 104's first ticket and 103's after the bootstrap.
        assertCount(2, "api play ok");
        // No request in the whole run was refused with 403.
        assertTrue(Device.server.log.stream().noneMatch(l -> l.endsWith("-> 403")));
    }

    /**
     * Simulates a restart: the first home is paused, auto_resume_last and last_channel_id 108 are
     * saved, and the application is created again before a TV launch, which must open HomeActivity
     * and then PlayerActivity on 108.
     */
    @Test
    public void job5_tvResumesTheLastChannelWithHeartbeatsCatalogRefreshAndMaintenanceStop() throws Exception {
        HomeActivity first = Device.signedIn(true);
        Device.until("catalog saved", new java.io.File(first.getFilesDir(), "catalog.json")::isFile);
        new Instrumentation().callActivityOnPause(first);  // the process ends
        PlugXApp.prefs(first).edit().putBoolean("auto_resume_last", true).putInt("last_channel_id", 108).commit();
        Device.boot(true);
        first.getApplication().onCreate();
        Device.launch(true);
        HomeActivity home = Device.next(HomeActivity.class);
        PlayerActivity p = Device.next(PlayerActivity.class);
        long start = SystemClock.uptimeMillis();           // the first refresh comes at 240 s
        players.add(p);
        new Instrumentation().callActivityOnPause(home);   // home lies under the player
        playing(p, 108);
        // A heartbeat line names user, channel and whether a proxy is used, so its count is the
        // number of heartbeats sent.
        String beat = "heartbeat demo channel 108 proxy false";
        Device.idle(90_000);
        Device.until("the first heartbeat", () -> count(beat) == 1);
        // After the first heartbeat, the server's catalog renames Weather Now, so the later
        // refresh can be seen in the drawer.
        Device.server.setDataFile(Device.data("\"name\": \"Weather Now\"", "\"name\": \"Weather Today\""));
        // The target is measured from start, not from now, since the waits before it used device
        // time of their own; at 230 s there is still only one heartbeat.
        Device.idle(start + 230_000 - SystemClock.uptimeMillis());
        assertCount(1, beat);
        Device.idle(20_000);                               // the catalog refresh at 240 s
        Device.until("the refreshed list", () -> openDrawer(p).contains("Weather Today"));
        // By 400 s after start a second heartbeat must have gone out.
        Device.idle(start + 400_000 - SystemClock.uptimeMillis());
        Device.until("the next heartbeat", () -> count(beat) >= 2);
        Device.key(p, KEYCODE_CHANNEL_DOWN);
        Device.key(p, KEYCODE_CHANNEL_DOWN);               // Docu World: its stream fails, retries follow
        showing(p, "Reconnecting stream (1/4)…");          // the replay is due 450 ms later
        // Maintenance is switched on while a replay is pending, and running the refresh Runnable
        // at once lets its answer arrive within the 450 ms before that replay.
        Device.server.setDataFile(Device.data("\"maintenance_mode\": false", "\"maintenance_mode\": true"));
        ((Runnable) Device.field(p, "refresh")).run();     // the catalog refresh comes due just now
        // Up to 500 rounds of 10 ms real time; idle(0) lets the main looper handle the reply
        // without moving the clock on to the replay.
        for (int i = 0; i < 500 && !Device.dialog().contains("Server Maintenance"); i++) {
            Device.idle(0);                                // its answer, with no device time passing
            Thread.sleep(10);
        }
        assertTrue(Device.dialog().contains("We are upgrading our servers."));
        // Twenty more seconds would run any pending retry, so a null player proves the maintenance
        // stop cancelled it.
        Device.idle(20_000);
        assertNull(player(p));                             // playback stopped, no retry went on
        // The dialog's Home button finishes the player.
        Device.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class, "Home").performClick();
        Device.idle(100);
        assertTrue(p.isFinishing());
    }

    @Test
    public void job6_clearKeyFromTheLicenseKeyOrALicenseUrl() throws Exception {
        PlayerActivity p = open(Device.signedIn(false), "Movies & Series", "Premium Drama");
        playing(p, 109);
        assertTrue((Boolean) Device.field(p, "activeChannelHadDrm"));   // ClearKey keys answered locally
        assertNull(player(p).getCurrentMediaItem().localConfiguration.drmConfiguration);
        String key = "\"license_key\": \"0123456789abcdef0123456789abcdef:fedcba9876543210fedcba9876543210\"";
        // The data now gives a license_url with a pipe suffix; the part before | becomes the
        // ClearKey license URI and X-Lic=7 becomes a request header.
        Device.server.setDataFile(Device.data(key, "\"license_url\": \"https://streams.example/live/license|X-Lic=7\""));
        reloadWithNewVault(p);
        playing(p, 109);
        MediaItem.DrmConfiguration drm = player(p).getCurrentMediaItem().localConfiguration.drmConfiguration;
        assertEquals(C.CLEARKEY_UUID, drm.scheme);
        assertEquals("https://streams.example/live/license", drm.licenseUri.toString());
        assertEquals("7", drm.licenseRequestHeaders.get("X-Lic"));
        // A key whose second half is not hex is dropped, and the channel plays without DRM instead
        // of failing.
        Device.server.setDataFile(Device.data(key, "\"license_key\": \"0123:zz\""));
        reloadWithNewVault(p);
        playing(p, 109);                                   // a malformed key: played without DRM
        assertFalse((Boolean) Device.field(p, "activeChannelHadDrm"));
    }

    @Test
    public void job7_tvZapsWithRemoteKeysNumbersAndTheDrawer() throws Exception {
        PlayerActivity p = open(Device.signedIn(true), "Everything", "News 24");
        playing(p, 101);
        Device.key(p, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(102, channel(p));                     // standard remote: up is the next channel
        // invert_ch_keys is set while the player is open and applies to the next key press without
        // reopening it.
        PlugXApp.prefs(p).edit().putBoolean("invert_ch_keys", true).commit();
        Device.key(p, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(101, channel(p));                     // list style: up is the previous channel
        Device.key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(102, channel(p));
        Device.key(p, KEYCODE_CHANNEL_UP);                 // channel keys are never swapped
        assertEquals(103, channel(p));
        // Dialling 2, 0, 2 shows channel 202 (id 105) as a preview, and 1.3 s without another
        // digit commits the zap.
        Device.key(p, KeyEvent.KEYCODE_2);
        Device.key(p, KeyEvent.KEYCODE_0);
        Device.key(p, KeyEvent.KEYCODE_2);
        assertTrue(Device.texts(p).contains("CH 202  •  Music Hits"));   // preview while dialling
        Device.idle(1300);
        assertEquals(105, channel(p));
        // 999 matches no channel, so the dial ends in a toast and 105 keeps playing.
        Device.key(p, KeyEvent.KEYCODE_9);
        Device.key(p, KeyEvent.KEYCODE_9);
        Device.key(p, KeyEvent.KEYCODE_9);
        Device.idle(1300);
        assertEquals("Channel 999 not found", toast());
        // DPAD_RIGHT and LAST_CHANNEL both recall the previous channel, swapping between 105 and
        // 103.
        Device.key(p, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(103, channel(p));                     // last-channel recall
        Device.key(p, KeyEvent.KEYCODE_LAST_CHANNEL);
        assertEquals(105, channel(p));
        long t = SystemClock.uptimeMillis();               // OK held: favourite
        p.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        // The repeat event 600 ms after the down, with repeat count 1, makes this a long press,
        // and the favourites then hold "105" as a string id.
        p.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1));
        p.dispatchKeyEvent(new KeyEvent(t, t + 650, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        assertEquals(Collections.singleton("105"), PlugXApp.favoritesSnapshot(p));
        // The header shows the list name between ◀ and ▶; ▶ steps from All Channels to Favorites,
        // Recent and then categories, and ● marks the playing channel.
        assertTrue(openDrawer(p).startsWith(" | ◀ | All Channels | ▶ | ⌨ | "));
        Device.button(p, "▶").performClick();
        assertEquals(" | ◀ | ★ Favorites | ▶ | ⌨ | ● #202 | ★ | Music Hits", drawer(p));
        Device.button(p, "▶").performClick();
        assertEquals(" | ◀ | 🕒 Recent | ▶ | ⌨ | ● #202 | ★ | Music Hits | #103 | ☆ | Movie Max | #101 | ☆ | News 24", drawer(p));
        Device.button(p, "▶").performClick();
        assertEquals(" | ◀ | News | ▶ | ⌨ | #101 | ☆ | News 24", drawer(p));
        // Three ◀ presses go back from News to All Channels before searching.
        Device.button(p, "◀").performClick();
        Device.button(p, "◀").performClick();
        Device.button(p, "◀").performClick();
        ((TextView) Device.field(p, "drawerSearchInput")).setText("sport");
        assertEquals(" | ◀ | All Channels | ▶ | sport | ⌨ | #102 | ☆ | Sports Arena HD", drawer(p));
        Device.tap(p, "Sports Arena HD");
        playing(p, 102);
        Device.idle(300);                                  // the drawer closes 250 ms after the pick
        assertEquals(View.GONE, ((View) Device.field(p, "listPanel")).getVisibility());
        // The red key adds 102, so two favourites are stored.
        Device.key(p, KeyEvent.KEYCODE_PROG_RED);          // red key: favourite
        assertEquals(2, PlugXApp.favoritesSnapshot(p).size());
    }

    @Test
    public void job7_phoneZapsBySwipeAndButtonsAndLongTouchMakesAFavourite() throws Exception {
        PlayerActivity p = open(Device.signedIn(false), "Everything", "News 24");
        playing(p, 101);
        View video = (View) Device.field(p, "view");
        touch(video, .8f, .1f, 100);                       // swipe left: next
        assertEquals(102, channel(p));
        touch(video, .1f, .8f, 100);                       // swipe right: previous
        assertEquals(101, channel(p));
        // 700 ms without moving is a long touch, which adds the playing channel to favourites.
        touch(video, .5f, .5f, 700);                       // long touch
        assertEquals("★ Added to Favorites", toast());
        Device.idle(100);
        assertTrue(Device.texts(p).contains("● #101 | ★ | News 24"));
        // Two Next presses go 101 → 102 → 103, and Last channel then returns to 102.
        desc(p, "Next channel").performClick();
        desc(p, "Next channel").performClick();
        assertEquals(103, channel(p));
        desc(p, "Last channel").performClick();
        assertEquals(102, channel(p));                     // the channel before this one
        Device.tap(p, "Movie Max");                        // the list below the video
        playing(p, 103);
        TextView search = (TextView) Device.field(p, "drawerSearchInput");
        // After the filter, Weather Now (id 108) is picked from the rebuilt list.
        search.setText("weather");                         // a search rebuilds the list
        Device.idle(100);
        Device.tap(p, "Weather Now");
        playing(p, 108);
        search.setText("");
        // With the search cleared, Last channel goes to 103, the channel played before 108, taken
        // from the play history.
        desc(p, "Last channel").performClick();
        assertEquals(103, channel(p));                     // not the channel at an old list position
        // Channel list hides the list panel that is shown under the video.
        desc(p, "Channel list").performClick();
        assertEquals(View.GONE, ((View) Device.field(p, "listPanel")).getVisibility());
    }

    @Test
    public void job8_playerToolsOnAPhone() throws Exception {
        PlayerActivity p = open(Device.signedIn(false), "Everything", "News 24");
        playing(p, 101);
        ImageView watermark = (ImageView) Device.field(p, "watermark");
        Device.until("watermark", () -> watermark.getDrawable() != null);
        // Once its image loads, the watermark is drawn at 70% opacity.
        assertEquals(.7f, watermark.getAlpha(), .001f);
        TextView now = (TextView) Device.field(p, "headerEpgProgram");
        Device.until("the EPG now line", () -> now.getVisibility() == View.VISIBLE);
        // Strips the leading ● and a trailing part in brackets, leaving the title: "● Morning News
        // (08:00 - 09:00)" gives "Morning News".
        String show = now.getText().toString().replaceAll("^● (.*) \\(.*\\)$", "$1");
        Device.key(p, KeyEvent.KEYCODE_INFO);              // zap banner and timeline
        Device.until("the timeline", () -> texts(p, "epgDrawer").contains("● NOW | " + show));
        assertTrue(texts(p, "zapBanner").contains("CH 101"));
        assertTrue(texts(p, "zapBanner").contains("News 24 | 📺 " + show));
        // This press of Picture fit lands on Fill.
        desc(p, "Picture fit").performClick();
        assertEquals("Aspect: Fill (Stretch Fullscreen)", toast());
        desc(p, "Picture quality").performClick();
        // Picking 720p HD stores quality 720 and labels the button HD.
        pick("720p HD");
        assertEquals(720, PlugXApp.prefs(p).getInt("quality", 0));
        assertEquals("HD", ((TextView) Device.field(p, "qualityButton")).getText().toString());
        desc(p, "Language").performClick();
        pick("Audio (Mono)");
        assertEquals("Audio: Audio (Mono)  256 kbps", toast());
        // The boost starts at 150%; VOLUME_UP and mute then show 0% and set the player to volume
        // 0, and the second mute brings the level back.
        desc(p, "HW+ Audio Boost").performClick();
        assertTrue(Device.texts(p).contains("🚀 HW+  150%"));
        Device.key(p, KeyEvent.KEYCODE_VOLUME_UP);
        Device.key(p, KeyEvent.KEYCODE_VOLUME_MUTE);
        assertTrue(Device.texts(p).contains("🔇  0%"));
        assertEquals(0f, player(p).getVolume(), 0f);
        Device.key(p, KeyEvent.KEYCODE_VOLUME_MUTE);
        View video = (View) Device.field(p, "view");
        // Dragging from 75% to 39% of the height on the right half adds 120, from 160 to 280,
        // where 160 is 150 plus the one VOLUME_UP step.
        touch(video, .75f, .75f, .75f, .39f, 100);         // drag up on the right half: +120
        assertTrue(Device.texts(p).contains("🚀 HW+  280%"));
        desc(p, "More controls").performClick();
        // The 📊 item opens a stats dialog listing the channel and the HW+ level.
        pick("📊");
        assertTrue(Device.dialog().contains("Channel: #101 News 24"));
        assertTrue(Device.dialog().contains("HW+ Volume: 280%"));
        // The old ExoPlayer is kept so the test can show that Instant Zap builds a new one.
        ExoPlayer before = player(p);
        desc(p, "More controls").performClick();
        pick("⚙️");
        pick("⚡ Instant Zap");
        desc(p, "Picture quality").performClick();         // too soon: the new player is not there yet
        assertEquals("Player is still loading", toast());
        // Instant Zap is stored as buffer_mode 0; the getInt fallback of 1 would show that nothing
        // was saved.
        assertEquals(0, PlugXApp.prefs(p).getInt("buffer_mode", 1));
        playing(p, 101);
        assertFalse(before == player(p));                  // a new player with the new buffers
        // Fullscreen requests sensor landscape; leaving it brings the list back under the video,
        // with 101 marked as playing.
        desc(p, "Fullscreen").performClick();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.getRequestedOrientation());
        desc(p, "Exit fullscreen").performClick();
        Device.idle(100);
        assertTrue(Device.texts(p).contains("● #101 | ☆ | News 24"));
        desc(p, "Floating player").performClick();
        assertTrue(p.isInPictureInPictureMode());
        desc(p, "More controls").performClick();
        pick("⏰");
        pick("15 Minutes");
        // Fourteen minutes of device time leave the player open, and 61 more seconds pass the
        // 15-minute timer, so it finishes.
        Device.idle(14 * 60_000);
        assertFalse(p.isFinishing());
        Device.idle(61_000);
        assertTrue(p.isFinishing());                       // the sleep timer closed the player
    }

    @Test
    public void job13_playsThroughTheSavedProxy() throws Exception {
        HomeActivity home = Device.signedIn(false);
        PlugXApp.prefs(home).edit().putBoolean("proxy_enabled", true).putString("proxy_host", "localhost")
                .putInt("proxy_port", 0).putString("proxy_type", "http").commit();   // no port yet
        // tunnels is read before playing, so the comparisons count only proxy connections this
        // test causes.
        int tunnels = Device.server.proxy().opened.get();
        PlayerActivity p = open(home, "Everything", "News 24");
        playing(p, 101);
        assertEquals(tunnels, Device.server.proxy().opened.get());   // a proxy without a port is not used
        // Port 3128 takes effect on the next zap without reopening the player, and the tunnel
        // count then rises.
        PlugXApp.prefs(p).edit().putInt("proxy_port", 3128).commit();
        Device.key(p, KEYCODE_CHANNEL_UP);
        playing(p, 102);
        assertTrue(Device.server.proxy().opened.get() > tunnels);
        Device.idle(90_000);
        // The heartbeat for 102 reports proxy true.
        Device.until("a heartbeat", () -> count("heartbeat demo channel 102 proxy true") == 1);
    }

    // ---- rules and error paths

    @Test
    public void playErrorsRetryChainMessagesNotRetriedAndSessionExpiry() throws Exception {
        // Docu World's stream fails, so the player runs four reconnect attempts and ends on the
        // offline message.
        PlayerActivity p = open(Device.signedIn(false), "Movies & Series", "Docu World");
        List<String> seen = new ArrayList<>();             // every status line, in order
        // The watcher records every status text change, so the order of messages can be checked
        // afterwards.
        status(p).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { seen.add(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        showing(p, "Stream offline or busy. Press ▲/▼ for another channel or OK → Reload.");
        int first = seen.indexOf("Reconnecting stream (1/4)…"), fourth = seen.indexOf("Reconnecting stream (4/4)…");
        assertTrue(first < seen.indexOf("Reconnecting stream (2/4)…"));
        assertTrue(seen.indexOf("Reconnecting stream (2/4)…") < seen.indexOf("Reconnecting stream (3/4)…"));
        assertTrue(seen.indexOf("Reconnecting stream (3/4)…") < fourth);
        // Attempts 1–3 follow each other with no Loading line between them, and Loading stream…
        // directly after the 4th marks a fresh resolve.
        assertFalse(seen.subList(first, fourth).contains("Loading stream…"));   // 1-3 replay the stream
        assertEquals("Loading stream…", seen.get(fourth + 1));   // 4 resolves it again
        assertNull(player(p));
        // The next channel is refused with the viewer-limit message.
        Device.key(p, KEYCODE_CHANNEL_UP);
        showing(p, "Viewer limit reached (2 of 2 screens in use)");
        Device.server.setDataFile(Device.data("\"maintenance_mode\": false", "\"maintenance_mode\": true"));
        // The sleep keeps the next play call at least 1 s after the last; the double press leads
        // to one play call, which gets the maintenance message.
        Thread.sleep(1000);
        Device.key(p, KEYCODE_CHANNEL_UP);
        Device.key(p, KEYCODE_CHANNEL_UP);
        showing(p, "Service under maintenance. Please try again later.");
        // Ten seconds later each error was requested once and retries is 0, so neither answer was
        // retried.
        Device.idle(10_000);
        assertCount(1, "api play error Viewer limit reached (2 of 2 screens in use)");
        assertCount(1, "api play error Service under maintenance. Please try again later.");
        assertEquals(0, (int) (Integer) Device.field(p, "retries"));
        // The default data is restored and a logout ends the session, so the next Reload finds it
        // expired, opens LoginActivity with an empty token and shows a toast.
        Device.server.setDataFile(PanelServer.DEFAULT_DATA);
        PlugXApp.request(p, "logout", null, null);         // the session ends elsewhere
        Device.until("logout", () -> count("api logout ok") == 1);
        desc(p, "More controls").performClick();
        pick("🔄 Reload");
        LoginActivity login = Device.next(LoginActivity.class);
        assertTrue(p.isFinishing());
        assertEquals("", PlugXApp.token(login));
        assertEquals("Session expired. Please sign in again.", toast());
    }

    @Test
    public void clearKeySessionManagerAnswersKeyRequestsThroughItsCallback() throws Exception {
        // create takes KID:KEY in hex; its callback answers a ClearKey JSON request with one keys
        // entry holding kty oct, the requested kid and a key in base64url, and keeps the request's
        // type.
        DefaultDrmSessionManager m = ClearKeyDrmSessionManager.create("0123456789abcdef0123456789abcdef:fedcba9876543210fedcba9876543210");
        MediaDrmCallback callback = (MediaDrmCallback) Device.field(m, "callback");
        byte[] request = "{\"kids\":[\"ASNFZ4mrze8BI0VniavN7w\"],\"type\":\"temporary\"}".getBytes(StandardCharsets.UTF_8);
        byte[] answer = callback.executeKeyRequest(C.CLEARKEY_UUID, new ExoMediaDrm.KeyRequest(request, "")).data;   // kid 0123..ef
        assertEquals("{\"keys\":[{\"kty\":\"oct\",\"kid\":\"ASNFZ4mrze8BI0VniavN7w\",\"k\":\"_ty6mHZUMhD-3LqYdlQyEA\"}],\"type\":\"temporary\"}",
                new String(answer, StandardCharsets.UTF_8));
    }

    @Test
    public void audioBoostKeepsItsLevelBetween0And300AndMutes() {
        // A bare Activity is enough to build an ExoPlayer and an AudioBoostManager outside the
        // player screen.
        Activity a = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        ExoPlayer player = new ExoPlayer.Builder(a).build();
        AudioBoostManager boost = new AudioBoostManager(a);
        boost.attachPlayer(player);
        // Level 60 maps to player volume 0.6 (level / 100) and does not count as boosted.
        boost.setVolume(60);
        assertEquals(.6f, player.getVolume(), .001f);
        assertFalse(boost.isBoosted());
        // Thirty up steps from 60 end at the 300 cap.
        for (int i = 0; i < 30; i++) boost.stepKeyVolume(true);
        assertEquals(300, boost.getVolumeLevel());         // clamped at 300
        assertTrue(boost.isBoosted());
        assertEquals(1f, player.getVolume(), 0f);          // above 100 the player stays at full volume
        // toggleMute returns the new level: 0 when muting, the saved 300 when unmuting.
        assertEquals(0, boost.toggleMute());
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(300, boost.toggleMute());             // unmute restores the level
        // -40 clamps to 0, and a toggle from 0 unmutes to 300, the level saved at the last mute.
        boost.setVolume(-40);
        assertEquals(0, boost.getVolumeLevel());           // clamped at 0
        assertEquals(300, boost.toggleMute());             // 0 unmutes to the level of the last mute
        boost.detachPlayer();
        ExoPlayer next = new ExoPlayer.Builder(a).build();
        // A level set while no player is attached applies when the next one attaches: 50 gives
        // 0.5.
        boost.setVolume(50);
        boost.attachPlayer(next);                          // the level carries to the next player
        assertEquals(.5f, next.getVolume(), .001f);
        player.release();
        next.release();
    }

    // ---- helpers

    /** From home, opens a group's (a card or category) channel list and the player from a channel card. */
    private static PlayerActivity open(HomeActivity home, String group, String channel) throws Exception {
        Device.tap(home, group);
        Device.until("the channel cards", () -> Device.texts(home).contains(channel));
        Device.tap(home, channel);
        PlayerActivity p = Device.next(PlayerActivity.class);
        // Recording the activity lets releasePlayers release its ExoPlayer after the test.
        players.add(p);
        return p;
    }

    /**
     * Reads the activity's private player field, which is null while no player exists, as after a
     * stop.
     */
    private static ExoPlayer player(PlayerActivity p) {
        return (ExoPlayer) Device.field(p, "player");
    }

    private static TextView status(PlayerActivity p) {
        return (TextView) Device.field(p, "status");
    }

    private static int channel(PlayerActivity p) {
        // The id of currentChannel, with 0 as the default.
        return PlugXApp.integer((JsonObject) Device.field(p, "currentChannel"), "id", 0);
    }

    /** Waits until the channel plays: the player is ready on its resolved stream and the status line is gone. */
    private static void playing(PlayerActivity p, int id) throws Exception {
        Device.idle(200);                                  // a zap starts the channel 180 ms later
        try {
            // The expected URI is lastResolvedStream's stream_url up to the first |, since text
            // after | carries headers, as with 105's catalog URL.
            Device.until("channel " + id + " playing", () -> channel(p) == id && player(p) != null
                    && player(p).getPlaybackState() == Player.STATE_READY && status(p).getVisibility() != View.VISIBLE
                    && player(p).getCurrentMediaItem().localConfiguration.uri.toString().equals(PlugXApp.str(
                            (JsonObject) Device.field(p, "lastResolvedStream"), "stream_url", "").split("\\|")[0]));
        } catch (AssertionError e) {
            // On timeout the error is thrown again with channel, status text, player state and
            // error, and the server log, to show where playback stopped.
            throw new AssertionError(e.getMessage() + "; on channel " + channel(p) + ": " + status(p).getText() + ", player "
                    + (player(p) == null ? null : player(p).getPlaybackState() + " " + player(p).getPlayerError()) + ", " + Device.server.log);
        }
    }

    /** Waits for the stand-in's log of a stream or file it served whole (its line comes after the last byte). */
    private static void served(String path) throws Exception {
        Device.until(path + " served", () -> count("GET " + path + " -> 200") >= 1);
    }

    /** Waits, up to 100 s of device time in steps of 250 ms, until the status line shows the text. */
    private static void showing(PlayerActivity p, String text) throws Exception {
        // isShown also needs the line's parents to be visible, so text in a hidden panel does not
        // count; the 25 ms real sleep lets work not driven by the looper go on.
        for (int i = 0; i < 400 && !(status(p).isShown() && status(p).getText().toString().equals(text)); i++) {
            Device.idle(250);
            Thread.sleep(25);
        }
        // Fails with the last status text if it never matched.
        assertEquals(text, status(p).getText().toString());
    }

    private static void assertCount(int n, String line) {
        assertEquals(line + " in " + Device.server.log, n, count(line));
    }

    private static int count(String line) {
        // Counts exact whole-line matches while holding the log's lock, so the count is not taken
        // mid-update.
        synchronized (Device.server.log) {
            return Collections.frequency(Device.server.log, line);
        }
    }

    private static String toast() {
        // String.valueOf turns a missing toast into the text "null".
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static String texts(PlayerActivity p, String view) {
        return AppStart.texts((View) Device.field(p, view));
    }

    private static String drawer(PlayerActivity p) {
        // Idles 100 ms first so drawer changes are laid out before its texts are read.
        Device.idle(100);
        return texts(p, "listPanel");
    }

    private static String openDrawer(PlayerActivity p) {
        // Presses DPAD_LEFT only when the panel is hidden.
        if (((View) Device.field(p, "listPanel")).getVisibility() != View.VISIBLE) Device.key(p, KeyEvent.KEYCODE_DPAD_LEFT);
        return drawer(p);
    }

    private static View desc(Activity a, String description) {
        // Searches the whole view tree for the first view whose content description equals the
        // text, failing with its name if there is none.
        for (View v : AppStart.views(a.getWindow().getDecorView())) {
            if (description.equals(String.valueOf(v.getContentDescription()))) return v;
        }
        throw new AssertionError("no control \"" + description + "\"");
    }

    /** Chooses the item starting with the text in the list of the dialog on top. */
    private static void pick(String item) {
        // Expects the latest dialog to be an AlertDialog with a list; items match by prefix, so a
        // short label such as 📊 picks its full entry.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(item)) {
                org.robolectric.Shadows.shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no item \"" + item + "\" in " + Device.dialog());
    }

    /** A finger on the view from one point to another (fractions of its size); held ms when it doesn't move. */
    private static void touch(View v, float fromX, float toX, long ms) {
        touch(v, fromX, .5f, toX, .5f, ms);
    }

    private static void touch(View v, float fromX, float fromY, float toX, float toY, long ms) {
        // Sends a down now, one move at half of ms and an up at ms, all in event time, so the view
        // sees a drag, or a press of that length when both points are equal.
        long t = SystemClock.uptimeMillis();
        int w = v.getWidth(), h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX * w, fromY * h, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, toX * w, toY * h, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, toX * w, toY * h, 0));
    }

    private static void reloadWithNewVault(PlayerActivity p) {
        // Clearing the tickets makes Reload bootstrap again and pick up the changed data file.
        PlugXApp.clearSessionTickets();                    // the next bootstrap brings the new vault
        desc(p, "More controls").performClick();
        pick("🔄 Reload");
    }

    /**
     * The device's audio output. Robolectric's AudioTrack takes any amount of data and counts it as
     * played at once, so media3 writes the whole stream into it and then finds nothing left to play:
     * the player stalls in BUFFERING now and then. This one plays like a device: a buffer of its
     * size, drained at the sample rate in device time (the main looper's clock) while playing.
     */
    @Implements(AudioTrack.class)
    public static class PlayingAudioTrack extends ShadowAudioTrack {
        /**
         * The real AudioTrack, read for its sample rate and channel count.
         */
        @RealObject private AudioTrack track;
        /**
         * played is the head position in frames at the last pause; since is the uptime when play
         * began or was last flushed, and -1 while paused.
         */
        private long played, since = -1;

        private long head() {
            // The head is played plus the frames run at the sample rate since play, capped by the
            // frames written (super's position): at 48000 Hz, 100 ms after a pause at 1000 gives
            // 1000 + 4800 = 5800, or less if fewer were written.
            long run = since < 0 ? 0 : (SystemClock.uptimeMillis() - since) * track.getSampleRate() / 1000;
            return Math.min(super.getPlaybackHeadPosition(), played + run);
        }

        private int free(int size) {
            // Room is the buffer in frames minus frames written but not yet played, with a quarter
            // second when no buffer size is known; 44100 Hz stereo with nothing queued gives 11025
            // frames, or 44100 bytes.
            int frames = native_get_buffer_size_frames() > 0 ? native_get_buffer_size_frames() : track.getSampleRate() / 4;
            long room = frames - (super.getPlaybackHeadPosition() - head());
            return (int) Math.min(size, Math.max(0, room) * track.getChannelCount() * 2);   // 16-bit PCM
        }

        @Override
        @Implementation
        protected void play() {
            super.play();
            // Keeps since when already playing, so a second play does not restart the clock.
            if (since < 0) since = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void native_pause() {
            // Freezes the head where it is and stops the clock until the next play.
            played = head();
            since = -1;
        }

        @Override
        @Implementation
        protected void flush() {
            super.flush();
            // The played count restarts at 0 and, when playing, time is counted from now.
            played = 0;
            if (since >= 0) since = SystemClock.uptimeMillis();
        }

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            return (int) head();
        }

        @Override
        @Implementation
        protected int native_write_native_bytes(java.nio.ByteBuffer data, int position, int size, int format, boolean blocking) {
            // Both write paths are cut to the free room, so a full buffer takes 0 bytes until
            // device time drains it.
            return super.native_write_native_bytes(data, position, free(size), format, blocking);
        }

        @Override
        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            return super.native_write_byte(data, offset, free(size), format, blocking);
        }
    }
}
