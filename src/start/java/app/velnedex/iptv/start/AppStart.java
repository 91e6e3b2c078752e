package app.velnedex.iptv.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.PanelServer;

/**
 * The app's start: runs the app under Robolectric from its manifest, as a device would. Robolectric
 * creates the manifest's application class; this start asks the package manager for the launch
 * intent, opens that activity, lets the screens it opens come up, saves a PNG of each screen to
 * target/screens/ and prints its visible texts. It supplies only what a device has: the package's
 * signing certificate (stubs/app-cert.pem) and phone or TV features (-Ddevice=phone|tv). It starts
 * the server stand-in (stubs/) unless one already listens. Optional user input: -Dtype="a|b|c" types
 * into the first screen's text fields in order, then -Dclick="Label" presses that button.
 *
 * mvn -B -q test -Dtest=AppStart [-Ddevice=tv] [-Dtype="Ann|demo|demo123" -Dclick="Sign In"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        PanelServer server = null;
        try {
            server = PanelServer.start();
        } catch (java.net.BindException alreadyRunning) {
            System.out.println("[start] a server stand-in already listens on 443");
        }
        try {
            run();
        } finally {
            if (server != null) server.stop();
        }
    }

    private void run() throws Exception {
        boolean tv = "tv".equals(System.getProperty("device", "phone"));
        device(tv);
        List<Activity> opened = new ArrayList<>();
        opened.add(open(launchIntent(tv)));
        String type = System.getProperty("type", "");
        for (int screen = 0; screen < opened.size() && screen < 8; screen++) {
            settle(opened, 3000);
            Activity a = opened.get(screen);
            show(a, screen);
            if (screen == opened.size() - 1 && !type.isEmpty() && !a.isFinishing()) {
                List<View> views = views(a.getWindow().getDecorView());
                String[] values = type.split("\\|", -1);
                int i = 0;
                for (View v : views) if (v instanceof EditText && i < values.length) ((EditText) v).setText(values[i++]);
                for (View v : views) {
                    if (v instanceof Button && ((Button) v).getText().toString().equals(System.getProperty("click", ""))) v.performClick();
                }
                type = "";
                settle(opened, 6000);
                show(a, screen);
            }
        }
    }

    /** What a device supplies: touchscreen or TV features, and the package's signing certificate. */
    public static Application device(boolean tv) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        if (tv) RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
        String pem = new String(Files.readAllBytes(Paths.get("stubs/app-cert.pem")), "US-ASCII");
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")))};
        return app;
    }

    /** The launcher's intent for the package, as the home screen of a phone or a TV asks for it. */
    public static Intent launchIntent(boolean tv) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        return tv ? pm.getLeanbackLaunchIntentForPackage(app.getPackageName()) : pm.getLaunchIntentForPackage(app.getPackageName());
    }

    public static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("[start] opened " + type.getSimpleName());
        return a;
    }

    /** Runs the main looper in real time (network replies arrive from worker threads) until an activity is started, or ms pass. */
    public static Intent nextStarted(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static void settle(List<Activity> opened, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        for (Intent next; (next = nextStarted(end - System.currentTimeMillis())) != null; ) {
            if (next.getComponent() != null) opened.add(open(next));
        }
    }

    private static void show(Activity a, int screen) throws Exception {
        View decor = a.getWindow().getDecorView();
        File out = new File("target/screens/" + screen + "-" + a.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        }
        System.out.println("[start] screen " + out + (a.isFinishing() ? " (finished)" : "") + "\n   " + texts(decor));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView()));
    }

    /** The visible texts of a view tree, joined by " | ". */
    public static String texts(View root) {
        StringBuilder texts = new StringBuilder();
        for (View v : views(root)) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                texts.append(" | ").append(((TextView) v).getText().toString().replace('\n', ' '));
            }
        }
        return texts.toString();
    }

    public static List<View> views(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return all;
    }
}
