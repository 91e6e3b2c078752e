/*
 * Builds the splash layout in code, sized in dp from the screen, then posts a delayed runnable on
 * the main looper that chooses where to go. With no stored token it opens login. Otherwise it
 * opens home, and when auto-resume is on and the last channel id is in the cached catalog it
 * stacks the player above home. The delay is longer when no catalog is cached yet, and onDestroy
 * removes the pending runnable so it cannot fire after the activity is gone.
 */
package app.velnedex.iptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** TV/mobile splash. After a short delay it routes to login, home or the last played channel. */
public final class SplashActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(Color.BLACK);
        // Pixel sizes are divided by density to get dp, e.g. 1920 px at density 2.0 gives 960 dp;
        // a height under 400 dp switches to compact sizes.
        int width = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        int height = (int) (getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean compact = height < 400;

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF070A10, 0xFF162238, 0xFF1E0C18, 0xFF05070B}));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(Ui.dp(this, 20f), Ui.dp(this, 8f), Ui.dp(this, 20f), Ui.dp(this, 8f));
        // The content width is capped at 560 dp in landscape or 430 dp otherwise, and never
        // exceeds the screen width.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                Math.min(getResources().getDisplayMetrics().widthPixels, Ui.dp(this, landscape ? 560f : 430f)), WRAP_CONTENT, Gravity.CENTER);
        root.addView(content, contentParams);

        // Compact is checked first, so a 380 dp-high screen gets an 82 dp logo in either
        // orientation; a 340 dp-wide portrait screen gets 110, and a wider portrait screen gets
        // 136.
        int logoSize = compact ? 82 : landscape ? 132 : width < 360 ? 110 : 136;
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.plugx_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(Ui.dp(this, logoSize), Ui.dp(this, logoSize));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(logo, logoParams);

        TextView title = new TextView(this);
        title.setText("PLUG X IPTV");
        title.setTextColor(Color.WHITE);
        title.setTextSize(compact ? 22 : 28);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setLetterSpacing(.08f);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.topMargin = Ui.dp(this, compact ? 8f : 16f);
        content.addView(title, titleParams);

        TextView subtitle = new TextView(this);
        subtitle.setText("ULTRA HD  •  INSTANT ZAPPING");
        subtitle.setTextColor(0xFFFFB703);
        subtitle.setTextSize(compact ? 10 : 12);
        subtitle.setLetterSpacing(.16f);
        subtitle.setGravity(Gravity.CENTER);
        content.addView(subtitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF00E59B));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(Ui.dp(this, 26f), Ui.dp(this, 26f));
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressParams.topMargin = Ui.dp(this, compact ? 12f : 24f);
        content.addView(progress, progressParams);

        setContentView(root);
        long delay = PlugXApp.catalog() == null ? 520L : 280L;
        handler.postDelayed(openApp, delay);
    }

    private final Runnable openApp = () -> {
        // The delay can outlast the activity, so a finishing or destroyed activity starts nothing.
        if (isFinishing() || isDestroyed()) return;
        if (PlugXApp.token(this).isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        Intent home = new Intent(this, HomeActivity.class);
        boolean auto = PlugXApp.prefs(this).getBoolean("auto_resume_last", false);
        int lastId = PlugXApp.prefs(this).getInt("last_channel_id", 0);
        if (auto && lastId > 0 && hasChannelInCatalog(lastId)) {
            Intent player = new Intent(this, PlayerActivity.class)
                    .putExtra("channel_id", lastId).putExtra("playlist_id", 0).putExtra("category_id", 0).putExtra("favorites", false);
            // startActivities places home beneath the player in the back stack, so leaving the
            // player lands on home.
            startActivities(new Intent[]{home, player});
        } else {
            startActivity(home);
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    };

    /**
     * Scans the cached catalog's channels linearly and returns false when no catalog is cached, so
     * auto-resume waits until a catalog exists. Each element must be a JSON object, or
     * getAsJsonObject throws.
     */
    private boolean hasChannelInCatalog(int id) {
        JsonObject root = PlugXApp.catalog();
        if (root == null) return false;
        JsonArray channels = PlugXApp.array(root, "channels");
        for (JsonElement e : channels) {
            if (PlugXApp.integer(e.getAsJsonObject(), "id", 0) == id) return true;
        }
        return false;
    }

    @Override protected void onDestroy() { handler.removeCallbacks(openApp); super.onDestroy(); }
}
