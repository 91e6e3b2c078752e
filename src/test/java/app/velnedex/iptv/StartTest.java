/*
 * Covers where a launch lands. With no saved sign-in, the splash screen hands over to sign-in and
 * finishes itself. On a TV with a saved sign-in, a stored catalog and auto-resume on, the launch
 * opens home and then the player for the last channel. The restart calls onCreate again in the
 * same process.
 */
package app.velnedex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start routes to sign-in, home, or home with the player on top. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutSavedSignInTheLauncherOpensSignIn() throws Exception {
        Device.boot(false);
        Activity splash = Device.launch(false);
        assertTrue(splash instanceof SplashActivity);
        LoginActivity login = Device.next(LoginActivity.class);
        assertTrue(Device.texts(login).contains("Sign In"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withSavedSignInTheTvLauncherOpensHomeAndResumesTheLastChannel() throws Exception {
        HomeActivity first = Device.signedIn(true);
        java.io.File saved = new java.io.File(first.getFilesDir(), "catalog.json");
        Device.until("catalog saved", saved::isFile);
        // Both values are written with commit() before the restart, so the new start can read
        // them.
        PlugXApp.prefs(first).edit().putBoolean("auto_resume_last", true).putInt("last_channel_id", 101).commit();
        // the next process start: token from preferences, catalog from disk
        Device.boot(true);
        first.getApplication().onCreate();
        Device.launch(true);
        Device.next(HomeActivity.class);
        PlayerActivity player = Device.next(PlayerActivity.class);
        assertEquals(101, player.getIntent().getIntExtra("channel_id", 0));
    }
}
