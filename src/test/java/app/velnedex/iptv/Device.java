package app.velnedex.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.velnedex.iptv.start.AppStart;
import stubs.PanelServer;

/**
 * Test helper: a phone or TV device (through the start's own device set-up) with the app's static
 * state as after a fresh process start, against the server stand-in, which runs once per JVM.
 */
final class Device {
    static PanelServer server;

    private Device() {}

    static void boot(boolean tv) throws Exception {
        if (server == null) server = PanelServer.start();
        started.clear();
        server.setDataFile(PanelServer.DEFAULT_DATA);
        server.resetLimits();
        // A process start: Robolectric keeps static fields between tests, a device doesn't.
        set(PlugXApp.class, "cachedIsTv", null);
        set(PlugXApp.class, "favLoaded", false);
        set(PlugXApp.class, "data", null);
        set(PlugXApp.class, "lastCatalogFingerprint", "");
        set(PlugXSecurity.class, "vaultEntries", Collections.emptyMap());
        set(PlugXSecurity.class, "clockOffsetSeconds", 0L);
        set(PlugXSecurity.class, "cachedMasterKey", null);
        set(EpgManager.class, "dbHelper", null);
        ImageLoader.clearMemoryCache();
        Field tickets = PlugXApp.class.getDeclaredField("RAM_TICKET_CACHE");
        tickets.setAccessible(true);
        ((android.util.LruCache<?, ?>) tickets.get(null)).evictAll();
        AppStart.device(tv);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Opens the launcher activity, as the device's launcher does. */
    static Activity launch(boolean tv) throws Exception {
        return AppStart.open(AppStart.launchIntent(tv));
    }

    private static final List<Intent> started = new ArrayList<>();

    /** Waits until an activity of the given type is started (others started meanwhile stay for later calls) and opens it. */
    static <T extends Activity> T next(Class<T> type) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            for (Intent i : started) {
                if (type.getName().equals(i.getComponent().getClassName())) {
                    started.remove(i);
                    return Robolectric.buildActivity(type, i).setup().get();
                }
            }
            Intent i = AppStart.nextStarted(Math.max(1, end - System.currentTimeMillis()));
            if (i == null) throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + started);
            if (i.getComponent() != null) started.add(i);
        }
    }

    /** Runs the main looper in real time until the condition holds (worker threads answer meanwhile). */
    static void until(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    static String texts(Activity a) {
        return AppStart.texts(a.getWindow().getDecorView());
    }

    /** The texts of the dialog on top, or "" when none is showing. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? AppStart.texts(d.getWindow().getDecorView()) : "";
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        for (View v : AppStart.views(root)) {
            if (type.isInstance(v) && (text == null || (v instanceof TextView && ((TextView) v).getText().toString().equals(text)))) {
                return type.cast(v);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\"");
    }

    static void click(Activity a, String label) {
        find(a.getWindow().getDecorView(), View.class, label).performClick();
    }

    /** Signs in through the sign-in screen, as a user does, and returns the home screen it opens. */
    static HomeActivity signIn(LoginActivity login, String user, String password) throws Exception {
        type(login, "Ann", user, password);
        click(login, "Sign In");
        return next(HomeActivity.class);
    }

    /** A device that has signed in before: launcher -> splash -> sign-in -> home. */
    static HomeActivity signedIn(boolean tv) throws Exception {
        boot(tv);
        launch(tv);
        return signIn(next(LoginActivity.class), "demo", "demo123");
    }

    /** Types the values into the screen's text fields, in order. */
    static void type(Activity a, String... values) {
        int i = 0;
        for (View v : AppStart.views(a.getWindow().getDecorView())) {
            if (v instanceof EditText && i < values.length) ((EditText) v).setText(values[i++]);
        }
    }

    /** Taps the shown view with this text, or the clickable view holding it (a card), as a finger does. */
    static void tap(View root, String label) {
        for (View v : AppStart.views(root)) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(label)) {
                while (!v.isClickable()) v = (View) v.getParent();
                v.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shown reads \"" + label + "\"");
    }

    static void tap(Activity a, String label) {
        tap(a.getWindow().getDecorView(), label);
    }

    /** The first shown view of this type. */
    static <T extends View> T shown(Activity a, Class<T> type) {
        for (View v : AppStart.views(a.getWindow().getDecorView())) if (type.isInstance(v) && v.isShown()) return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Taps a view of the dialog on top. */
    static void tapDialog(String label) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
    }

    /** Presses and releases a key, as a remote or keyboard does. */
    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static Button button(Activity a, String label) {
        return find(a.getWindow().getDecorView(), Button.class, label);
    }

    /** Lets device time pass at once (the main looper's clock: timers, heartbeats, refreshes). */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A private field's value: what a screen holds but does not print. */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A copy of the stand-in's data file with each (text, replacement) pair replaced; Device.boot restores the default. */
    static Path data(String... pairs) throws Exception {
        String d = new String(Files.readAllBytes(PanelServer.DEFAULT_DATA), StandardCharsets.UTF_8);
        for (int i = 0; i < pairs.length; i += 2) {
            if (!d.contains(pairs[i])) throw new AssertionError("data has no " + pairs[i]);
            d = d.replace(pairs[i], pairs[i + 1]);
        }
        Path f = Files.createTempFile("data", ".json");
        f.toFile().deleteOnExit();
        Files.write(f, d.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
