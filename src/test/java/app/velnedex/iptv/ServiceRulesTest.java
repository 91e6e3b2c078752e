/*
 * Checks two rule sets without a signed-in session. First, ClearKeySet should turn hex kid:key
 * text, JWK JSON and a JSON kid-to-key map into one normalized JWK, and reject malformed input
 * with a single message. Second, the theme number and last-sync text should follow values written
 * to the app's preferences. Preferences are written with commit(), so each value is stored before
 * the next read.
 */
package app.velnedex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules under jobs 6 and 9: ClearKey key sets, the theme choice and the last-sync text. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    /**
     * Every expected JWK below uses these two strings. The hex pair 0123…:fedc… is expected to map
     * to them.
     */
    private static final String KID = "ASNFZ4mrze8BI0VniavN7w", KEY = "_ty6mHZUMhD-3LqYdlQyEA";

    @Test
    public void clearKeySetReadsKidKeyTextAndJwkJsonAndRejectsBadInput() {
        String jwk = "{\"keys\":[{\"kty\":\"oct\",\"kid\":\"" + KID + "\",\"k\":\"" + KEY + "\"}],\"type\":\"temporary\"}";
        assertEquals(jwk, ClearKeySet.toJwk("0123456789abcdef0123456789abcdef:fedcba9876543210fedcba9876543210"));
        // This input has no "type" field, yet the expected output carries "type":"temporary", so
        // normalization must add it.
        assertEquals(jwk, ClearKeySet.toJwk("{\"keys\":[{\"kty\":\"oct\",\"kid\":\"" + KID + "\",\"k\":\"" + KEY + "\"}]}"));
        // A dashed kid and a 0x-prefixed key are expected to give the same JWK as the plain hex
        // form.
        assertEquals(jwk, ClearKeySet.toJwk("{\"01234567-89ab-cdef-0123-456789abcdef\":\"0xfedcba9876543210fedcba9876543210\"}"));

        // Two pairs separated by a semicolon and a newline. Both must be kept, as the size check
        // of 2 shows.
        ClearKeySet two = ClearKeySet.parse("0123456789abcdef0123456789abcdef:fedcba9876543210fedcba9876543210;\n"
                + "00112233445566778899aabbccddeeff:00112233445566778899aabbccddeeff");
        assertEquals(2, two.getRawKids().size());
        // The request names its kid with "==" padding while KID has none. The answer must match
        // KID, and it holds only that one key, not both keys in the set.
        String answer = new String(two.buildJwkResponse("{\"kids\":[\"ASNFZ4mrze8BI0VniavN7w==\"]}".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        assertEquals(jwk, answer);

        // Each input must raise IllegalArgumentException with the same message, including an RSA
        // key type, a non-array keys, empty JSON, empty text and null. Any parse that returns
        // normally fails the test.
        for (String bad : new String[]{"", "0000", "0123456789abcdef0123456789abcdef", "a:b:c", "0123:4567",
                "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"" + KID + "\",\"k\":\"" + KEY + "\"}]}", "{\"keys\":{}}", "{}", null}) {
            try {
                ClearKeySet.parse(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("Invalid ClearKey configuration", expected.getMessage());
            }
        }
    }

    @Test
    public void themeComesFromThemeIdThenTheLightFlagAndLastSyncCountsMinutesAndHours() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences p = PlugXApp.prefs(a);
        Ui.applyTheme(a);
        assertEquals(0, Ui.THEME);
        p.edit().putBoolean("light", true).commit();
        Ui.applyTheme(a);
        assertEquals(4, Ui.THEME);
        assertEquals(0xFFF3F5FA, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        p.edit().putInt("theme_id", 2).commit();
        Ui.applyTheme(a);
        assertEquals(2, Ui.THEME);
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // With light still true, a theme_id of 9 is expected to give 4, the same value the light
        // flag alone gave.
        p.edit().putInt("theme_id", 9).commit();
        Ui.applyTheme(a);
        assertEquals(4, Ui.THEME);

        assertEquals("Not synced yet", Ui.lastSync(a));
        long now = System.currentTimeMillis();
        // The stored time is 3 hours and 1 minute before now, 10,860,000 ms, and the expected text
        // names 3 hours.
        p.edit().putLong("last_sync_at", now - 3 * 3_600_000 - 60_000).commit();
        assertEquals("Synced 3 h ago", Ui.lastSync(a));
    }
}
