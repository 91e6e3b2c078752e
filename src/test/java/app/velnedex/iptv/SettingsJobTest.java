/*
 * Drives the Settings screen through its widgets. On a phone it changes spinners and a switch,
 * then runs guide sync, notices, refresh and cache clearing. On a TV it switches theme, fills the
 * proxy fields through the text-entry dialog, tests and saves the proxy, then signs out. A third
 * test checks the update dialog for a newer version and for the same version. The helpers walk
 * every view under the window's decor view and fail with AssertionError when nothing matches.
 */
package app.velnedex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.velnedex.iptv.start.AppStart;

/** Job 9 (Settings) on a phone and a TV, with job 13's Test connection and job 11's update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Test
    public void phoneSettingsStoreEachChoiceAndRunGuideSyncNoticesRefreshAndClearCache() throws Exception {
        SettingsActivity s = openSettings(false);
        SharedPreferences p = PlugXApp.prefs(s);
        // Waiting for the guide status first means the screen has finished loading before any
        // choice is changed.
        Device.until("guide status", () -> Device.texts(s).contains("TV Guide not synced yet"));

        // Indexes 4, 2 and 1 on the quality, buffer and remote spinners are expected to store
        // quality 1080, buffer_mode 2 and invert_ch_keys true.
        spinner(s, "⚡ Auto").setSelection(4);
        spinner(s, "⚡ Instant Zap").setSelection(2);
        spinner(s, "Standard TV Remote").setSelection(1);
        Device.find(s.getWindow().getDecorView(), Switch.class, "Auto-play last watched channel when app starts (Set-Top Box mode)").performClick();
        // Each default passed to the reads differs from its expected value (0 against 1080, 1
        // against 2, false against true), so a key that was never written cannot satisfy the
        // check.
        Device.until("choices saved", () -> p.getInt("quality", 0) == 1080 && p.getInt("buffer_mode", 1) == 2
                && p.getBoolean("invert_ch_keys", false) && p.getBoolean("auto_resume_last", false));

        Device.click(s, "🔄 Sync TV Guide (EPG) Now");
        Device.until("guide synced", () -> Device.texts(s).contains("Synced: 7 channels"));

        Device.click(s, "Notices");
        assertTrue(Device.dialog().contains("• Welcome Ten channels are ready to watch."));
        ShadowDialog.getLatestDialog().dismiss();
        Device.click(s, "Refresh");
        Device.until("catalog refreshed", () -> "Channels are up to date".equals(ShadowToast.getTextOfLatestToast()));

        // Clearing is only meaningful once something is cached, so the test waits for a nonzero
        // size and for the size label.
        Device.until("logos cached", () -> PlugXApp.getAppCacheSizeBytes(s) > 0 && Device.texts(s).contains("Cached logos & thumbnails: "));
        Device.click(s, "🗑️ Clear Cache & Free RAM");
        // The label must read 0.0 MB right after the click. The files themselves are awaited
        // below.
        assertTrue(Device.texts(s).contains("Cached logos & thumbnails: 0.0 MB"));
        Device.until("cache emptied", () -> PlugXApp.getAppCacheSizeBytes(s) == 0);
    }

    @Test
    public void tvThemeRecreatesTheScreenThenProxyPortCheckConnectProxyTestSaveAndSignOut() throws Exception {
        SettingsActivity first = openSettings(true);
        spinner(first, "Midnight Gold").setSelection(4);
        // Changing the theme destroys this screen, and its replacement is found among the resumed
        // activities.
        Device.until("screen recreated", first::isDestroyed);
        Activity s = null;
        // If several SettingsActivity instances were resumed, the last one listed would be kept.
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (a instanceof SettingsActivity) s = a;
        }
        SharedPreferences p = PlugXApp.prefs(s);
        assertTrue(s != null && s != first);
        // Theme index 4 must store theme_id 4 and also turn the light flag on.
        assertEquals(4, p.getInt("theme_id", 0));
        assertTrue(p.getBoolean("light", false));
        assertTrue(Device.texts(s).contains("Daylight (Light)"));

        EditText host = field(s, "Proxy host or IP"), port = field(s, "Port");
        host.performClick(); // on a TV the field opens the text-entry dialog
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Device.dialog().contains("Proxy Host or IP"));
        // A null label makes the search match the dialog's only text field.
        Device.find(input.getWindow().getDecorView(), EditText.class, null).setText("localhost");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the host is expected to move focus on to the port field.
        Device.until("focus moved on to the port", port::hasFocus);
        assertEquals("localhost", host.getText().toString());

        // The spinner's first item is SOCKS5. Index 1 is later saved as proxy_type "http".
        spinner(s, "SOCKS5").setSelection(1);
        // 70000 is above 65535, the largest TCP port, so the test must be refused before any
        // connection is made.
        port.setText("70000");
        Device.click(s, "Test connection & latency");
        assertTrue(Device.dialog().contains("Enter a valid host and port."));

        port.setText("3128");
        // Reading the tunnel count first lets the check below prove that exactly one new tunnel
        // was opened for the test.
        int tunnels = Device.server.proxy().opened.get();
        Device.click(s, "Test connection & latency");
        Device.until("proxy test result", () -> Device.dialog().contains("Proxy test"));
        assertTrue(Device.dialog().contains("Connected — "));
        assertEquals(tunnels + 1, Device.server.proxy().opened.get());

        // The switch is turned on before saving, so proxy_enabled must be stored as true.
        Device.find(s.getWindow().getDecorView(), Switch.class, "Use proxy for Live TV").performClick();
        Device.click(s, "Save proxy");
        // Joining the four saved values lets one assertion check host, port, type and flag
        // together.
        assertEquals("localhost|3128|http|true", p.getString("proxy_host", "") + "|" + p.getInt("proxy_port", 0)
                + "|" + p.getString("proxy_type", "") + "|" + p.getBoolean("proxy_enabled", false));

        Device.click(s, "Sign Out");
        assertTrue(Device.dialog().contains("Sign out?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginActivity login = Device.next(LoginActivity.class);
        assertEquals("", PlugXApp.token(login));
        assertTrue(Device.server.log.contains("api logout ok"));
    }

    @Test
    public void checkForUpdateOffersTheNewerApkAndCallsTheSameVersionUpToDate() throws Exception {
        SettingsActivity s = openSettings(false);
        Device.click(s, "Check for Update");
        Device.until("update dialog", () -> Device.dialog().contains("Update available: v1.0.22"));
        // The dialog text lists the release notes, then the negative and positive button labels,
        // in that order.
        assertTrue(Device.dialog().contains("Faster channel switching and a clearer TV guide. | Later | Download"));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Download must start an ACTION_VIEW intent for the APK URL and close the dialog.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent view = shadowOf(s.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://cdn.example/live/apk/app-1.0.22.apk", view.getDataString());
        assertFalse(d.isShowing());

        // Lowering version_code from 22 to 21 matches the running v1.0.21, so the same check must
        // now report up to date.
        Device.server.setDataFile(Device.data("\"version_code\": 22", "\"version_code\": 21"));
        Device.click(s, "Check for Update");
        Device.until("up-to-date alert", () -> Device.dialog().contains("Up to date | You are running the latest version (v1.0.21)."));
    }

    private static SettingsActivity openSettings(boolean tv) throws Exception {
        HomeActivity home = Device.signedIn(tv);
        Device.click(home, "Settings");
        return Device.next(SettingsActivity.class);
    }

    private static Spinner spinner(Activity a, String firstItem) {
        for (View v : AppStart.views(a.getWindow().getDecorView())) {
            // A prefix match lets callers give only the start of the first item, such as the label
            // without its trailing text.
            if (v instanceof Spinner && ((Spinner) v).getAdapter().getItem(0).toString().startsWith(firstItem)) return (Spinner) v;
        }
        throw new AssertionError("no spinner " + firstItem);
    }

    private static EditText field(Activity a, String hint) {
        for (View v : AppStart.views(a.getWindow().getDecorView())) {
            // contentEquals is used because getHint returns a CharSequence, which need not be a
            // String that equals would match.
            if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        }
        throw new AssertionError("no field " + hint);
    }
}
