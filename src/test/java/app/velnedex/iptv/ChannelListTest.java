/*
 * Drives the home screen's channel list through the Device helpers on a signed-in phone or TV,
 * checking the texts the views show after each tap, key or search, then reads PlugXApp's favourite
 * and recent-channel state directly. Searches, list updates and focus moves finish after the call
 * that starts them, so Device.until polls the main looper until the expected text or focus
 * appears. The last test calls Device.boot, which clears PlugXApp's static fields, so favourites
 * must be reloaded from preferences.
 */
package app.velnedex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the channel list on home (chips, search, favourites, opening the player, keys) and the favourite and recent rules. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    @Test
    public void phoneChipsSearchStarsAndCardsOpenThePlayer() throws Exception {
        // The phone test is one long sequence, and each step relies on the chip, filter and
        // favourites the step before it left.
        HomeActivity home = Device.signedIn(false);
        Device.tap(home, "Everything");
        // The expected string lists the chip labels in display order, separated by " | "; 10 is
        // the size of the server's default catalog.
        assertTrue(Device.texts(home).contains("← Home | All Channels (10) | All | ★ Favorites | News | Sports | Movies & Series | Family & Music"));
        Device.tap(home, "Movies & Series");
        assertTrue(Device.texts(home).contains("Movies & Series (4)"));
        // This goes back to the All chip, so the header that the searches below check reads "All
        // Channels".
        Device.tap(home, "All");

        EditText search = Device.shown(home, EditText.class);
        search.setText("sports");
        // The name "sports" matches only Sports Arena HD (#102), and its ☆ shows it is not a
        // favourite yet.
        Device.until("found by name", () -> Device.texts(home).contains("All Channels (1)") && Device.texts(home).contains("#102 | ☆ | Sports Arena HD"));
        search.setText("20"); // by number: 201-204
        // Four cards match "20" and News 24 drops out, so the new query replaces the earlier name
        // filter instead of adding to it.
        Device.until("found by number", () -> Device.texts(home).contains("All Channels (4)") && Device.texts(home).contains("Local Radio"));
        assertFalse(Device.texts(home).contains("News 24"));

        // the star toggles a favourite, and so does a long press on the card
        Device.tap(home, "☆");
        // The first ☆ shown belongs to the first result, #201 Kids Corner, whose catalog id is
        // 104, as the isFavorite check shows: the number on a card is not its id.
        Device.until("starred", () -> Device.texts(home).contains("#201 | ★ | Kids Corner"));
        assertTrue(PlugXApp.isFavorite(home, 104));
        RecyclerView list = Device.shown(home, RecyclerView.class);
        // Child 1 is the second card, #202 Music Hits, which is id 105 according to the snapshot
        // below.
        list.getChildAt(1).performLongClick();
        Device.until("starred by long press", () -> Device.texts(home).contains("#202 | ★ | Music Hits"));
        Device.tap(home, "★ Favorites");
        Device.until("favourites", () -> Device.texts(home).contains("★ Favorites (2)"));
        RecyclerView favs = Device.shown(home, RecyclerView.class);
        // Child views exist only after layout, so the test waits for two cards before pressing
        // child 0.
        Device.until("favourite cards", () -> favs.getChildCount() == 2);
        favs.getChildAt(0).performLongClick(); // unstarred in the favourites view: it leaves the list
        // Once Kids Corner (104) is removed, one card and one stored id remain; the snapshot holds
        // ids as strings, here "105".
        assertEquals(1, favs.getAdapter().getItemCount());
        assertEquals(Arrays.asList("105"), Arrays.asList(PlugXApp.favoritesSnapshot(home).toArray()));

        // The tap climbs from the title to the clickable card, so this opens the player for Music
        // Hits.
        Device.tap(home, "Music Hits");
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The intent carries catalog id 105, not the shown number 202, and the favorites flag says
        // the player was opened from the favourites view.
        assertEquals(105, play.getIntExtra("channel_id", 0));
        assertTrue(play.getBooleanExtra("favorites", false));

        // The first Back leaves the list for the home page, which now counts the one remaining
        // favourite. The second Back finishes the activity.
        Device.key(home, KeyEvent.KEYCODE_BACK);
        assertTrue(Device.texts(home).contains("Explore Live TV"));
        assertTrue(Device.texts(home).contains("★ Favorite Channels (1)"));   // home caught up with the stars
        Device.key(home, KeyEvent.KEYCODE_BACK);
        assertTrue(home.isFinishing());
    }

    @Test
    public void tvSearchKeyOpensTheTextEntryAndPageKeysMoveTheFocus() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a remote, no touch
        HomeActivity home = Device.signedIn(true);
        // On TV the SEARCH key opens a dialog with a text field, because there is no touch to
        // focus the inline field.
        Device.key(home, KeyEvent.KEYCODE_SEARCH);
        Device.until("text entry", () -> Device.dialog().contains("Search All Channels"));
        Device.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).setText("movie");
        Device.tapDialog("OK");
        Device.until("filtered", () -> Device.texts(home).contains("All Channels (1)"));
        Device.key(home, KeyEvent.KEYCODE_SEARCH); // in the list it opens the search's own text entry
        Device.until("text entry again", () -> Device.dialog().contains("movie"));
        // Clearing the text and confirming removes the filter, which brings back all ten channels.
        Device.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).setText("");
        Device.tapDialog("OK");
        Device.until("all again", () -> Device.texts(home).contains("All Channels (10)"));

        RecyclerView list = Device.shown(home, RecyclerView.class);
        // On TV the list focuses its first card by itself; the test waits for that before moving
        // the focus.
        Device.until("first card focused", () -> list.getFocusedChild() != null);
        assertEquals(0, list.getChildAdapterPosition(list.getFocusedChild()));
        Device.key(home, KeyEvent.KEYCODE_PAGE_DOWN); // three rows of five, clamped to the last card
        Device.until("last card focused", () -> list.getChildAdapterPosition(list.getFocusedChild()) == 9);
        // CHANNEL_UP pages back the other way, from position 9 to 0.
        Device.key(home, KeyEvent.KEYCODE_CHANNEL_UP);
        Device.until("first card focused", () -> list.getChildAdapterPosition(list.getFocusedChild()) == 0);

        // On TV, Back from the list returns to the home page and does not finish the activity.
        Device.key(home, KeyEvent.KEYCODE_BACK);
        assertFalse(Device.texts(home).contains("All Channels (10)"));
        assertTrue(Device.texts(home).contains("Explore Live TV"));
        assertFalse(home.isFinishing());
    }

    @Test
    public void favouritesToggleAndRecentChannelsComeNewestFirst() throws Exception {
        HomeActivity home = Device.signedIn(false);
        // Channel 108 is starred first, so the end of the test can check that it survives a
        // restart.
        PlugXApp.toggleFavorite(home, "108");

        // Recording 102 a second time moves it to the front without adding a duplicate, giving
        // 102, 103, 101, newest first.
        for (int id : new int[]{101, 102, 103, 102}) PlugXApp.recordRecentChannel(home, id);
        assertEquals(Arrays.asList(102, 103, 101), PlugXApp.getRecentChannelIds(home));
        assertEquals(102, PlugXApp.prefs(home).getInt("last_channel_id", 0));
        // recall_channel_id holds the channel watched before the last one, here 103.
        assertEquals(103, PlugXApp.prefs(home).getInt("recall_channel_id", 0));
        // Twenty more ids go past the cap: 15 are kept, with 20, the newest, first.
        for (int id = 1; id <= 20; id++) PlugXApp.recordRecentChannel(home, id);
        assertEquals(15, PlugXApp.getRecentChannelIds(home).size());
        assertEquals(20, (int) PlugXApp.getRecentChannelIds(home).get(0));

        // after a process start the favourites come back from the preferences
        Device.boot(false);
        // boot sets favLoaded to false, so isFavorite has to reload the favourites from
        // preferences to find 108.
        assertTrue(PlugXApp.isFavorite(home, 108));
    }
}
