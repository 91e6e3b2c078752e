/*
 * Runs the signed-session path on a signed-in device. After sign-in, the session secret and stream
 * vault are expected in memory and in files/vault.seal, and a simulated restart is expected to
 * reload the vault with no API call. A clock two hours behind gets one CLOCK_SKEW error and then a
 * successful resend. A reply over the rate limit is resent after a wait. A package with no signing
 * certificate is refused at login. Each step clears the server's shared log first and reads it
 * back through apiLog.
 */
package app.velnedex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Job 14: signed requests, clock-skew and busy retries, sealed session secret and vault. */
@RunWith(RobolectricTestRunner.class)
public class SealedDataJobTest {

    @Test
    public void signInUnsealsSecretAndVaultAndTheNextStartLoadsTheVaultFromDisk() throws Exception {
        HomeActivity home = Device.signedIn(false);
        String dev = PlugXApp.deviceId(home);
        // The secret must be exactly 64 lowercase hex characters, which is 256 bits at 4 bits per
        // character.
        assertTrue(PlugXApp.sessionSecret(home).matches("[0-9a-f]{64}"));
        // Streams 102 and 109 are read straight after sign-in, so the vault must already hold
        // per-stream request headers and license data before any stream is opened.
        assertEquals("sa-7731", PlugXApp.str(PlugXApp.object(PlugXSecurity.getVaultStream(102), "headers"), "X-Stream-Key", ""));
        assertEquals("clearkey", PlugXApp.str(PlugXSecurity.getVaultStream(109), "license_type", ""));
        // Stream 103 has no vault entry, so the lookup is expected to give null, not an empty
        // object.
        assertNull(PlugXSecurity.getVaultStream(103));
        File sealed = new File(home.getFilesDir(), "vault.seal");
        // The restart below reads vault.seal, so the test waits for the file to exist before it
        // wipes the in-memory entries.
        Device.until("vault saved", sealed::isFile);

        // the next process start: nothing in memory, the application loads files/vault.seal
        Device.set(PlugXSecurity.class, "vaultEntries", Collections.emptyMap());
        // Clearing the log after vaultEntries is emptied means the empty apiLog at the end proves
        // the restart restored the vault and device id without sending any API request.
        Device.server.log.clear();
        home.getApplication().onCreate();
        Device.until("vault loaded from disk", PlugXSecurity::hasVaultLoaded);
        assertEquals(dev, PlugXApp.deviceId(home));
        // Stream 101 was never read before the restart, so its URL can only have come from the
        // reloaded vault.
        assertEquals("https://streams.example/live/streams/news.wav", PlugXApp.str(PlugXSecurity.getVaultStream(101), "stream_url", ""));
        assertEquals(List.of(), apiLog());
    }

    @Test
    public void aSkewedClockIsResignedOnceAndABusyReplyIsRetriedOnce() throws Exception {
        HomeActivity home = Device.signedIn(false);
        // An offset of -7200 seconds puts the signed time two hours behind the real clock, which
        // the server answers with CLOCK_SKEW.
        Device.set(PlugXSecurity.class, "clockOffsetSeconds", -7200L);
        Device.server.log.clear();
        // call returns null even though the log shows a CLOCK_SKEW error first, so the re-signed
        // resend happens within this one request.
        assertNull(call(home, "bootstrap"));
        assertEquals(List.of("api bootstrap error CLOCK_SKEW", "api bootstrap ok"), apiLog());
        // The synced timestamp must land within 5 seconds of the system clock, so the offset
        // itself was corrected, not just this one request resent.
        assertTrue(Math.abs(PlugXSecurity.currentSyncedTimestamp() - System.currentTimeMillis() / 1000) < 5);

        // With max_requests set to 1 and window_seconds to 3, the second bootstrap right after the
        // first is over the limit.
        Device.server.setDataFile(Device.data("\"max_requests\": 25", "\"max_requests\": 1", "\"window_seconds\": 5", "\"window_seconds\": 3"));
        Device.server.resetLimits();
        Device.server.log.clear();
        assertNull(call(home, "bootstrap"));
        long start = System.currentTimeMillis();
        assertNull(call(home, "bootstrap"));
        // The 4,200 ms floor is longer than the 3-second window, so a resend made before the
        // window had passed would fail here. The log then shows one 429 between two successes.
        assertTrue(System.currentTimeMillis() - start >= 4_200);
        assertEquals(List.of("api bootstrap ok", "api 429 for " + PlugXApp.deviceId(home), "api bootstrap ok"), apiLog());
    }

    @Test
    public void withoutTheSigningCertificateTheStandInRefusesTheSignature() throws Exception {
        Device.boot(false);
        Context app = RuntimeEnvironment.getApplication();
        // Nulling the package's signatures before launch leaves the installed app with no signing
        // certificate, so the login request cannot carry a valid signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = null;
        Device.launch(false);
        LoginActivity login = Device.next(LoginActivity.class);
        Device.type(login, "Ann", "demo", "demo123");
        Device.click(login, "Sign In");
        Device.until("refusal", () -> Device.dialog().contains("Could not sign in | Bad signature"));
        assertEquals(List.of("api login error Bad signature"), apiLog());
        // After the refusal no token may be stored.
        assertEquals("", PlugXApp.token(login));
    }

    private static List<String> apiLog() {
        // Holding the log's monitor while streaming keeps writers that lock the same list from
        // changing it mid-copy. Only lines starting with "api " are kept.
        synchronized (Device.server.log) {
            return Device.server.log.stream().filter(l -> l.startsWith("api ")).collect(Collectors.toList());
        }
    }

    /** Runs one signed call as the app does and returns its error, or null. */
    private static Exception call(Context c, String action) throws Exception {
        // Atomic holders let the callback hand back the error and the done flag, whichever thread
        // it runs on.
        AtomicReference<Exception> error = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        PlugXApp.request(c, action, null, (r, e) -> { error.set(e); done.set(true); });
        // The wait is on done, not on error, because a successful call leaves error null.
        Device.until(action, done::get);
        return error.get();
    }
}
