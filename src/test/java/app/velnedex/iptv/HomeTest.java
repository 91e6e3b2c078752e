/*
 * Exercises HomeActivity on a signed-in device: the header, recents, favourites, playlists,
 * notices and manual refresh, and how resuming picks up changes made elsewhere. A TV test lets
 * four minutes of looper time pass so that a timed refresh sees maintenance mode in the server
 * data. It then checks that the notice closes only when a check finds maintenance over. The last
 * two tests cover the ways back to sign-in: a session ended on the server, and the Logout
 * confirmation.
 */
package app.velnedex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.velnedex.iptv.start.AppStart;

import stubs.PanelServer;

/** Job 3: the home screen, its refreshes, the maintenance notice and the ways out to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The screen's texts without the initials a card shows until its picture has loaded. */
    private static String texts(HomeActivity home) {
        // The regex removes " | X", where X is one capital letter followed by another " | ". For
        // example, "#101 | N | News 24" becomes "#101 | News 24", so the expectations hold whether
        // or not the pictures have loaded.
        return Device.texts(home).replaceAll(" \\| [A-Z](?= \\|)", "");
    }

    @Test
    public void phoneHomeShowsHeaderRecentFavouritesPlaylistsCardsAndNotices() throws Exception {
        HomeActivity home = Device.signedIn(false);
        String t = texts(home);
        assertTrue(t, t.contains("Welcome, Ann | Synced just now"));
        assertTrue(t, t.contains("Playlists | Main Line-up | Family Pack | Explore Live TV (4 Categories)"));
        assertTrue(t, t.contains("Your Channels | Your Favorites | Live Sports | Family Pack | Everything"));
        assertFalse(t, t.contains("Continue Watching"));

        // channels watched and starred meanwhile (as the player does) show when home comes back
        PlugXApp.recordRecentChannel(home, 103);
        // Recording 103 and then 101 makes 101 the newest recent channel.
        PlugXApp.recordRecentChannel(home, 101);
        PlugXApp.toggleFavorite(home, "105");
        // 150 000 ms is two and a half minutes, and the header shows "Synced 2 min ago", so the
        // minutes are rounded down.
        PlugXApp.prefs(home).edit().putLong("last_sync_at", System.currentTimeMillis() - 150_000L).commit();
        // Pausing and resuming by hand makes home reread the recents, favourites and sync time, as
        // when it comes back from the player.
        home.onPause();
        home.onResume();
        t = texts(home);
        assertTrue(t, t.contains("Welcome, Ann | Synced 2 min ago"));
        // The recents show newest first, 101 then 103; the favourite with id 105 is shown as #202.
        assertTrue(t, t.contains("▶ Continue Watching (2) | All Channels → | #101 | News 24 | #103 | Movie Max"));
        assertTrue(t, t.contains("★ Favorite Channels (1) | See all → | #202 | ★ | Music Hits"));

        // Opening a playlist limits the categories to that playlist, so Family & Music is not
        // listed under Main Line-up.
        Device.tap(home, "Main Line-up");
        t = texts(home);
        assertTrue(t, t.contains("← All Playlists | Main Line-up"));
        assertTrue(t, t.contains("Categories | News | Sports | Movies & Series"));
        assertFalse(t, t.contains("Family & Music"));
        Device.key(home, KeyEvent.KEYCODE_BACK);
        assertTrue(Device.texts(home).contains("Explore Live TV"));

        Device.tap(home, "Notices");
        assertTrue(Device.dialog().contains("• Welcome Ten channels are ready to watch."));
        Device.tapDialog("OK");

        // The status text changes at once; the toast marks the end of the refresh, after which the
        // header reads "just now".
        Device.tap(home, "Refresh");
        assertTrue(Device.texts(home).contains("Updating…"));
        Device.until("refreshed", () -> "Channels updated!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Device.texts(home).contains("Synced just now"));
    }

    @Test
    public void tvMaintenanceComesWithTheTimedRefreshAndGoesOnCheckAgain() throws Exception {
        HomeActivity home = Device.signedIn(true);
        // The changed data only matters on the next request, which here is the timed refresh
        // reached by advancing the looper four minutes.
        Device.server.setDataFile(Device.data("\"maintenance_mode\": false", "\"maintenance_mode\": true"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        Device.until("maintenance notice", () -> Device.dialog().contains("Server Notice"));
        assertTrue(Device.dialog().contains("Scheduled maintenance We are upgrading our servers."));
        Dialog notice = ShadowDialog.getLatestDialog();
        // Back does not dismiss the notice; it stays open while maintenance lasts.
        notice.onBackPressed();
        assertTrue(notice.isShowing());

        // Check Update opens an update offer while the notice stays behind it.
        Device.tapDialog("Check Update");
        Device.until("update offer", () -> Device.dialog().contains("Update available: v1.0.22"));
        assertTrue(notice.isShowing());

        View notes = notice.getWindow().getDecorView();
        Device.server.log.clear();
        Device.tap(notes, "Check again");
        // With maintenance still on, a recheck calls bootstrap again, the button returns to "Check
        // again", and the notice stays open.
        Device.until("checked again", () -> Device.server.log.contains("api bootstrap ok") && AppStart.texts(notes).contains("Check again"));
        assertTrue(notice.isShowing());
        // With the default data restored, maintenance is off, so the next check closes the notice
        // and home stays open.
        Device.server.setDataFile(PanelServer.DEFAULT_DATA);
        Device.tap(notes, "Check again");
        Device.until("notice gone", () -> !notice.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void anExpiredSessionOnRefreshGoesToSignIn() throws Exception {
        HomeActivity home = Device.signedIn(false);
        Device.server.log.clear();
        // the server ends the session (here: the same token signed out elsewhere)
        PlugXApp.request(home, "logout", null, null);
        // The logout request completes off the main thread, so the test waits for it in the server
        // log.
        Device.until("revoked", () -> Device.server.log.contains("api logout ok"));
        // The refresh meets the ended session, finishes home, clears the token and session secret,
        // and opens sign-in without leaving a dialog.
        Device.tap(home, "Refresh");
        Device.next(LoginActivity.class);
        assertTrue(home.isFinishing());
        assertEquals("", PlugXApp.token(home));
        assertEquals("", PlugXApp.sessionSecret(home));
        assertEquals("", Device.dialog());
    }

    @Test
    public void logoutAsksThenSignsOut() throws Exception {
        HomeActivity home = Device.signedIn(false);
        Device.server.log.clear();
        // Logout asks for confirmation first; tapping "Sign out" then tells the server and opens
        // sign-in.
        Device.tap(home, "Logout");
        assertTrue(Device.dialog().contains("Sign out?"));
        Device.tapDialog("Sign out");
        Device.next(LoginActivity.class);
        assertTrue(home.isFinishing());
        assertEquals("", PlugXApp.token(home));
        assertTrue(Device.server.log.contains("api logout ok"));
    }
}
