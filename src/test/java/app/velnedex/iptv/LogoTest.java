/*
 * Checks ImageLoader along two paths. On HomeActivity's channel cards, relative logo paths are
 * fetched from under the CDN base, and a logo whose host resolves nowhere hides the card's image.
 * Direct ImageLoader.into calls use the app's logos cache directory: a second load after clearing
 * the memory cache comes from disk, and pruneDiskCache removes temp files and files older than a
 * week. Device.server.log holds one line per request, so fetch counts are read from it.
 */
package app.velnedex.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: channel logos through ImageLoader, its relative URLs, disk cache, pruning and clear. */
@RunWith(RobolectricTestRunner.class)
public class LogoTest {

    @Test
    public void channelCardsShowTheirLogosFromTheCdn() throws Exception {
        ImageLoader.clearMemoryCache(); // a process start
        HomeActivity home = Device.signedIn(false);
        // Clearing the log after sign-in leaves only the requests caused by opening the Everything
        // group.
        Device.server.log.clear();
        Device.tap(home, "Everything");
        // relative logos ("logos/...", "/logos/...") come from under the CDN base
        Device.until("logos fetched", () -> Device.server.log.contains("GET cdn.example/live/logos/sports.png -> 200")
                && Device.server.log.contains("GET cdn.example/live/logos/movies.png -> 200")
                && Device.server.log.contains("GET cdn.example/live/logos/news.png -> 200"));
        RecyclerView list = Device.shown(home, RecyclerView.class);
        // The first card's ImageView turns visible only once a fetched drawable is set on it.
        ImageView news = Device.find(list.getChildAt(0), ImageView.class, null);
        Device.until("logo shown", () -> news.getVisibility() == View.VISIBLE && news.getDrawable() != null);
        // a logo on a host that resolves nowhere leaves the card's marker
        Device.shown(home, EditText.class).setText("radio");
        Device.until("one card", () -> list.getChildCount() == 1);
        ImageView logo = Device.find(list.getChildAt(0), ImageView.class, null);
        Device.until("logo failed", () -> logo.getVisibility() == View.GONE);
        // After the logo is hidden, the card still shows number, favourite star, play mark and
        // name.
        assertTrue(Device.texts(home).contains("#204 | ☆ | ▶ | Local Radio"));
    }

    @Test
    public void aLogoFetchedOnceComesFromDiskAndPruningDropsStaleFiles() throws Exception {
        Device.boot(false);
        ImageLoader.clearMemoryCache();
        Context c = RuntimeEnvironment.getApplication();
        File dir = new File(c.getCacheDir(), "logos");
        Device.server.log.clear();
        ImageView first = new ImageView(c);
        // This path has a leading space and no slash, and the second call has a slash and no
        // space; a single fetch in the log proves both map to one URL and one cache file.
        ImageLoader.into(c, " logos/docu.png", first);
        Device.until("logo shown", () -> first.getVisibility() == View.VISIBLE);
        // One file sits in logos by the time the image is visible, so the disk copy is written
        // with the load.
        assertEquals(1, dir.list().length);

        ImageLoader.clearMemoryCache();
        ImageView second = new ImageView(c);
        ImageLoader.into(c, "/logos/docu.png", second);
        Device.until("logo shown again", () -> second.getVisibility() == View.VISIBLE);
        assertEquals(1, Device.server.log.stream().filter(l -> l.contains("logos/docu.png")).count());

        // pruning drops leftovers and files older than a week
        File fresh = dir.listFiles()[0], old = new File(dir, "old.img"), tmp = new File(dir, "x.img.tmp");
        Files.write(old.toPath(), new byte[]{1});
        Files.write(tmp.toPath(), new byte[]{1});
        // Eight days back is past the one-week limit, so pruning must delete old.img; the .tmp
        // file goes for its suffix alone, and the file fetched just now stays.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600_000L));
        ImageLoader.pruneDiskCache(c);
        assertArrayEquals(new String[]{fresh.getName()}, dir.list());
        assertFalse(old.exists());
    }
}
