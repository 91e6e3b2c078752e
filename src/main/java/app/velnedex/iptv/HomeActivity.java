/*
 * Builds the whole home screen in code as one FrameLayout holding two pages, a scrolling home page
 * and a channel browser, with only one visible at a time. Home shows recently watched channels,
 * favorites, playlists, categories and cards taken from the catalog JSON held by PlugXApp.
 * Choosing a playlist sets chosen and shows a playlist sub-page; other taps call showChannels,
 * which fills a RecyclerView through the inner ChannelAdapter and filters it live from a search
 * field. loadCatalog fetches "bootstrap" on create, on each four-minute timer tick while resumed,
 * and on Refresh, then redraws whichever page is visible and shows or hides a blocking maintenance
 * dialog. The flags inChannels and chosen, the saved channel filter and the active view references
 * tie navigation, key handling and refresh together.
 */
package app.velnedex.iptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HomeActivity extends AppCompatActivity {
    /**
     * Main-thread handler that runs the periodic refresh Runnable and the delayed reset of the
     * maintenance retry button; onDestroy clears everything queued on it.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    private ScrollView homeScroll;
    private LinearLayout channelsPage;
    private FrameLayout masterFrame;
    /**
     * chosen is the playlist id whose sub-page the home page shows, with 0 meaning the main home;
     * shownPlaylist and shownCategory keep the open channel view's filter so refresh, resume and
     * favorite toggles can rebuild its list; activeSpanCount is that view's column count, used for
     * paging keys and for linking the first row's focus up to the search field.
     */
    private int chosen = 0, shownPlaylist = 0, shownCategory = 0, activeSpanCount = 3;
    /**
     * favorites is the favorites-only flag of the open channel view; inChannels chooses which page
     * is visible; manualRefresh marks that the next bootstrap reply answers a Refresh tap, which
     * forces a redraw and a toast.
     */
    private boolean favorites = false, inChannels = false, manualRefresh = false;
    /**
     * Signature of the last full home build; clearing it to "" marks home as stale, because
     * computeHomeSignature always returns text containing "|pl=" and so can never match it.
     */
    private String lastRenderedSignature = "";
    private String activeSectionLabel = "Channels";
    /**
     * Id of the playlist card last tapped, so that card gets focus again when the user returns to
     * the main home; renderHome sets it back to null once it has been used.
     */
    private Integer lastOpenedPlaylistId = null;
    private Dialog maintenanceDialog = null;
    private TextView maintenanceMessage = null;
    /**
     * The active* fields and the channel sync label and refresh button point into channelsPage;
     * resetHomeRoot and closeChannelsView set them to null when that page is torn down, so every
     * use first checks for null.
     */
    private RecyclerView activeChannelRecycler = null;
    private ChannelAdapter activeChannelAdapter = null;
    private EditText activeSearchInput = null;
    /**
     * Home and channel headers each keep their own sync label and refresh button, because the home
     * view tree stays built while the channel page is shown over it.
     */
    private TextView homeSyncTextView = null;
    private TextView channelSyncTextView = null;
    private Button homeRefreshButton = null;
    private Button channelRefreshButton = null;
    /**
     * View that had focus on the home page before the channel page opened; closeChannelsView gives
     * it focus again if it is still attached.
     */
    private View lastHomeFocusedView = null;

    /**
     * Shorthand for the shared catalog; it can be null before the first successful load, and the
     * PlugXApp helpers receive it either way.
     */
    private static JsonObject catalog() { return PlugXApp.catalog(); }

    /**
     * Builds the layout and draws home at once from whatever catalog is already held, which gives
     * a loading heading when there is none, and only then decides whether to fetch.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Ui.applyTheme(this);
        ensureMasterLayout();
        renderHome(true);
        long lastSyncAt = PlugXApp.prefs(this).getLong("last_sync_at", 0);
        long sinceSync = System.currentTimeMillis() - lastSyncAt;
        // Fetches when there is no catalog, the vault is not loaded, or the last sync is more than
        // 30 seconds old; for example a missing last_sync_at reads as 0, so sinceSync is the whole
        // current epoch time and a fetch always follows.
        if (catalog() == null || !PlugXSecurity.hasVaultLoaded() || sinceSync > 30_000L) {
            loadCatalog(false);
        }
    }

    /**
     * Idempotent, building the view tree only the first time. Both pages live in masterFrame and
     * are switched by visibility, not by replacing the content view, so the home views survive
     * while channels are shown.
     */
    private void ensureMasterLayout() {
        if (masterFrame != null) return;
        masterFrame = new FrameLayout(this);
        masterFrame.setBackgroundColor(Ui.BG);

        homeScroll = new ScrollView(this);
        homeScroll.setFillViewport(true);
        homeScroll.setBackgroundColor(Ui.BG);
        // Lets D-pad focus move into the cards rather than stopping on the ScrollView itself.
        homeScroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        root = Ui.column(this);
        // Clipping is turned off so anything a child draws outside its bounds, such as a scaled or
        // stroked card, is not cut off at the edge of its row.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 20));
        homeScroll.addView(root);

        channelsPage = Ui.column(this);
        channelsPage.setClipChildren(false);
        channelsPage.setClipToPadding(false);
        channelsPage.setBackgroundColor(Ui.BG);
        channelsPage.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        // The channel page starts hidden; showChannels shows it and resetHomeRoot or
        // closeChannelsView hide it again.
        channelsPage.setVisibility(View.GONE);

        masterFrame.addView(homeScroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        masterFrame.addView(channelsPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(masterFrame);
    }

    /**
     * Re-applies Ui's theme and repaints the three backgrounds with Ui.BG. When a catalog exists
     * it also refreshes the visible page: the channel list is rebuilt with the current search
     * text, or renderHome(false) runs, which rebuilds only when the signature changed.
     */
    @Override protected void onResume() {
        super.onResume();
        Ui.applyTheme(this);
        if (masterFrame != null) masterFrame.setBackgroundColor(Ui.BG);
        if (homeScroll != null) homeScroll.setBackgroundColor(Ui.BG);
        if (channelsPage != null) channelsPage.setBackgroundColor(Ui.BG);
        if (catalog() != null) {
            updateSyncLabels();
            if (inChannels) {
                if (activeChannelAdapter != null) {
                    String q = activeSearchInput != null ? activeSearchInput.getText().toString() : "";
                    activeChannelAdapter.replace(channels(shownPlaylist, shownCategory, favorites, q));
                }
            } else {
                renderHome(false);
            }
            syncMaintenanceState();
        }
        // Removing the callback before posting keeps repeated resumes from stacking several
        // refresh loops; 4 * 60 * 1000 is 240000 ms.
        timer.removeCallbacks(refresh);
        timer.postDelayed(refresh, 4 * 60 * 1000L);
    }

    @Override protected void onPause() {
        // Stops the refresh loop, so no bootstrap is fetched by the timer while the activity is
        // paused.
        timer.removeCallbacks(refresh);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // A null token removes every callback and message, including a pending retry-button reset
        // that refers to the dialog.
        timer.removeCallbacksAndMessages(null);
        if (maintenanceDialog != null) {
            maintenanceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Reposts itself after each run, so once onResume starts it a silent refresh (showAlerts
     * false) runs every four minutes until onPause or onDestroy removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            loadCatalog(false);
            timer.postDelayed(this, 4 * 60 * 1000L);
        }
    };

    /**
     * Writes the same Ui.lastSync text to whichever header labels exist at the moment.
     */
    private void updateSyncLabels() {
        String lastSync = Ui.lastSync(this);
        if (homeSyncTextView != null) homeSyncTextView.setText(lastSync);
        if (channelSyncTextView != null) channelSyncTextView.setText(lastSync);
    }

    /**
     * Runs on every bootstrap reply, success or error, putting any "Updating…" button back to an
     * enabled "Refresh".
     */
    private void resetRefreshButtons() {
        Button[] buttons = new Button[]{homeRefreshButton, channelRefreshButton};
        for (Button button : buttons) {
            if (button == null) continue;
            button.setEnabled(true);
            button.setText("Refresh");
        }
    }

    /**
     * Joins catalog revision, chosen playlist, theme, recent channel ids and a hash of the
     * favorites snapshot; a change in any part, such as toggling one favorite, makes renderHome
     * rebuild instead of keeping the old views.
     */
    private String computeHomeSignature() {
        SharedPreferences prefs = PlugXApp.prefs(this);
        String recent = prefs.getString("recent_channel_ids", "");
        return PlugXApp.catalogRevision()
            + "|pl=" + chosen
            + "|th=" + Ui.THEME
                + "|rec=" + recent
                + "|fav=" + PlugXApp.favoritesSnapshot(this).hashCode();
    }

    /**
     * Converts the screen width to dp (pixels / density) and maps it to a column count; for
     * example 1920 px at density 2.0 gives 960 dp and 5 columns, and 400 dp gives 3.
     */
    private int computeChannelGridColumns() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        int sw = (int)(m.widthPixels / m.density);
        if (sw >= 1200) return 6;
        if (sw >= 900) return 5;
        if (sw >= 560) return 4;
        return 3;
    }

    /**
     * Sends a "heartbeat" request with channel and playlist id 0, the fixed version code and the
     * proxy preference, and passes no callback, so its result is ignored.
     */
    private void sendHomePresence() {
        JsonObject body = new JsonObject();
        body.addProperty("channel_id", 0); body.addProperty("playlist_id", 0);
        body.addProperty("version_code", 21);
        body.addProperty("proxy_active", PlugXApp.prefs(this).getBoolean("proxy_enabled", false));
        PlugXApp.request(this, "heartbeat", body, null);
    }

    /**
     * Fetches "bootstrap" and handles the reply on the callback. Session errors send the user to
     * login, other errors are shown only when showAlerts is set, and on success the new data is
     * stored and the visible page is redrawn when it changed or when the user asked.
     */
    private void loadCatalog(boolean showAlerts) {
        PlugXApp.request(this, "bootstrap", null, (data, err) -> {
            if (isFinishing()) return;
            // manualRefresh is read and cleared before any return, so one Refresh tap affects only
            // the reply that follows it, even when that reply is an error.
            boolean doManual = manualRefresh;
            manualRefresh = false;
            resetRefreshButtons();
            if (err != null) {
                String m = err.getMessage() != null ? err.getMessage() : "";
                // Session failure is recognised only by these substrings in the error message; on
                // a match the tickets, token and session secret are dropped and LoginActivity
                // replaces this screen.
                if (m.contains("Session expired") || m.contains("Session bound") || m.contains("Login required")) {
                    PlugXApp.clearSessionTickets();
                    PlugXApp.prefs(this).edit().remove("token").remove("session_secret").apply();
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                    return;
                }
                if (showAlerts) {
                    Ui.alert(this, "Refresh", m);
                }
                return;
            }
            // PlugXApp.catalog(this, data) stores the new data and reports whether it differs from
            // what was held, and that result decides whether anything is redrawn.
            boolean changed = PlugXApp.catalog(this, data);
            updateSyncLabels();
            if (changed || doManual) {
                if (inChannels) {
                    if (activeChannelAdapter != null) {
                        String q = activeSearchInput != null ? activeSearchInput.getText().toString() : "";
                        activeChannelAdapter.replace(channels(shownPlaylist, shownCategory, favorites, q));
                    } else {
                        // If the channel page is flagged open but has no adapter, it is rebuilt
                        // from the saved filter instead of being updated in place.
                        showChannels(shownPlaylist, shownCategory, favorites, false);
                    }
                    // Home stays hidden and is not rebuilt now; clearing the signature makes
                    // closeChannelsView rebuild it with the new data later.
                    if (changed) lastRenderedSignature = "";
                } else {
                    // A manual refresh forces a full rebuild; otherwise renderHome compares
                    // signatures, whose revision part differs after a catalog change.
                    renderHome(doManual);
                }
            }
            // Runs only after a successful reply, because the error branches returned earlier.
            syncMaintenanceState();
            if (doManual) {
                Toast.makeText(this, "Channels updated!",
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads player_settings.maintenance_mode from the catalog. When it is off, any dialog is
     * dismissed and its references cleared. When it is on, the channel page is closed and a
     * non-cancelable notice dialog is shown, or only its text is updated if one is already
     * showing.
     */
    private void syncMaintenanceState() {
        JsonObject ps = PlugXApp.object(catalog(), "player_settings");
        boolean on = PlugXApp.bool(ps, "maintenance_mode");
        if (!on) {
            if (maintenanceDialog != null) {
                maintenanceDialog.dismiss();
                maintenanceDialog = null;
                maintenanceMessage = null;
            }
            return;
        }
        // Closes the channel page so the notice sits over the home page and the channel page's
        // references are released.
        if (inChannels) closeChannelsView();
        String note = PlugXApp.str(ps, "maintenance_text",
            "Server under maintenance. Please check back shortly.");
        // Updating only the message keeps a second dialog from stacking on the first on each
        // four-minute refresh.
        if (maintenanceDialog != null && maintenanceDialog.isShowing()) {
            // maintenance_text is rendered as HTML, and the fixed default text is used when the
            // field is absent.
            if (maintenanceMessage != null) maintenanceMessage.setText(Html.fromHtml(note));
            return;
        }
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 24), Ui.dp(this, 24),
                        Ui.dp(this, 24), Ui.dp(this, 22));
        card.setBackground(Ui.shapeStroke(
            Ui.CARD, Ui.RED, Ui.dp(this, 2), Ui.dp(this, 22)));

        TextView tagIcon = Ui.text(this, "🛠️", 34, true);
        tagIcon.setGravity(Gravity.CENTER);
        card.addView(tagIcon, Ui.margins(this, MATCH_PARENT, 52, 3));

        TextView tagTitle = Ui.text(this, "Server Notice", 22, true);
        tagTitle.setGravity(Gravity.CENTER);
        card.addView(tagTitle, Ui.margins(this, MATCH_PARENT, 44, 3));

        TextView tagSub = Ui.muted(this, "Live TV status update", 14);
        tagSub.setGravity(Gravity.CENTER);
        card.addView(tagSub, Ui.margins(this, MATCH_PARENT, 30, 2));

        maintenanceMessage = Ui.text(this, "", 15, false);
        maintenanceMessage.setGravity(Gravity.CENTER);
        maintenanceMessage.setText(Html.fromHtml(note));
        maintenanceMessage.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        ScrollView sv = new ScrollView(this);
        sv.addView(maintenanceMessage);
        // The message sits in a ScrollView fixed at 150 dp, so a long notice scrolls inside the
        // card rather than growing the dialog.
        card.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 150)));

        LinearLayout row = Ui.row(this);
        Button retry = Ui.button(this, "Check again");
        Button checkUpdate = Ui.button(this, "Check Update");
        row.addView(retry, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        LinearLayout.LayoutParams updLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        updLp.leftMargin = Ui.dp(this, 8);
        row.addView(checkUpdate, updLp);
        card.addView(row, Ui.margins(this, MATCH_PARENT, 52, 4));

        // Retry disables itself and fetches with alerts on. After 1200 ms it is re-enabled only if
        // the dialog is still showing, that is, maintenance is still on; when maintenance has
        // ended the dialog is already gone.
        retry.setOnClickListener(v -> {
            retry.setEnabled(false);
            retry.setText("Checking…");
            loadCatalog(true);
            timer.postDelayed(() -> {
                if (maintenanceDialog != null && maintenanceDialog.isShowing()) {
                    retry.setEnabled(true);
                    retry.setText("Check again");
                }
            }, 1200);
        });

        // Asks AppUpdateManager for a newer build; the reply shows the update dialog or a "No
        // newer APK" alert, and nothing if the activity is finishing.
        checkUpdate.setOnClickListener(v ->
            AppUpdateManager.check(this, true, (available, code, version, url, notes, required) -> {
                if (isFinishing()) return;
                if (available) AppUpdateManager.showUpdateDialog(this, version, url, notes, required);
                else Ui.alert(this, "Update", "No newer APK published yet.");
            }));

        maintenanceDialog = new Dialog(this);
        maintenanceDialog.setContentView(card);
        // Back cannot dismiss the dialog; it goes away only when a catalog reply shows maintenance
        // off, or when the activity is destroyed.
        maintenanceDialog.setCancelable(false);
        Window w = maintenanceDialog.getWindow();
        if (w != null) {
            // A transparent window background leaves the card's rounded red-stroked shape as the
            // visible frame.
            w.setBackgroundDrawableResource(android.R.color.transparent);
        }
        maintenanceDialog.show();
        // The width is set after show() and is 88% of the screen width; for example 1080 px gives
        // (int) 950.4 = 950 px, with the height wrapping the card.
        Window dw = maintenanceDialog.getWindow();
        if (dw != null) {
            int dialogWidth = (int)(getResources().getDisplayMetrics().widthPixels * 0.88f);
            dw.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Gives D-pad users a focused control at once, since the dialog cannot be cancelled.
        retry.requestFocus();
    }

    /**
     * Called before every home or playlist build: it drops the channel page's views and
     * references, makes home visible and empties root so the caller can refill it.
     */
    private void resetHomeRoot() {
        ensureMasterLayout();
        activeChannelRecycler = null;
        activeChannelAdapter = null;
        activeSearchInput = null;
        channelSyncTextView = null;
        channelRefreshButton = null;
        channelsPage.removeAllViews();
        channelsPage.setVisibility(View.GONE);
        homeScroll.setVisibility(View.VISIBLE);
        root.removeAllViews();
    }

    /**
     * Adds a bold section title to root; sections are built in order, so this places the title
     * above the grid added next.
     */
    private void heading(String title) {
        TextView h = Ui.text(this, title, 20, true);
        h.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), 0, Ui.dp(this, 6));
        root.addView(h);
    }

    /**
     * Builds the brand row and six action buttons into container, stores the sync label and
     * refresh button in the home or channel fields according to forChannels, and returns the
     * Search button as a fallback focus target. At 640 dp or wider the buttons share the brand row
     * at fixed widths; narrower screens give them their own row with equal weights.
     */
    private View addHomeHeader(LinearLayout container, boolean forChannels) {
        JsonObject data = catalog();
        DisplayMetrics m = getResources().getDisplayMetrics();
        int sw = (int)(m.widthPixels / m.density);
        boolean wide = sw >= 640;

        LinearLayout brandRow = Ui.row(this);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.plugx_logo);
        int logoSz = wide ? 52 : 58;
        brandRow.addView(logo, Ui.margins(this, logoSz, logoSz, 3));

        LinearLayout textCol = Ui.column(this);
        String userName = PlugXApp.str(PlugXApp.object(data, "user"), "display_name", "");
        // An empty display_name, including a missing user object, falls back to the plain brand
        // title.
        String titleStr = userName.isEmpty() ? "PLUG X IPTV" : "Welcome, " + userName;
        TextView welcome = Ui.text(this, titleStr, wide ? 18 : 20, true);
        welcome.setSingleLine(true);
        welcome.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(welcome);

        TextView sub = Ui.muted(this, Ui.lastSync(this), wide ? 11 : 12);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(sub);
        if (forChannels) channelSyncTextView = sub;
        else homeSyncTextView = sub;

        TextView premiumBadge = Ui.text(this, "✦  PLUG X PREMIUM", 10, true);
        premiumBadge.setTextColor(0xFF8B1C35);
        premiumBadge.setLetterSpacing(0.09f);
        premiumBadge.setPadding(Ui.dp(this, 9), 0, Ui.dp(this, 9), 0);
        premiumBadge.setBackground(Ui.shape(0xFFFFE8B7, 0xFFBD8A35, Ui.dp(this, 10)));
        textCol.addView(premiumBadge, Ui.margins(this, WRAP_CONTENT, 24, 2));

        brandRow.addView(textCol, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        LinearLayout actions = Ui.row(this);
        Button search = Ui.button(this, "🔍 Search");
        Button fav = Ui.button(this, "★ Fav");
        Button notices = Ui.button(this, "Notices");
        Button settings = Ui.button(this, "Settings");
        Button refresh = Ui.button(this, "Refresh");
        Button logout = Ui.button(this, "Logout");

        if (forChannels) channelRefreshButton = refresh;
        else homeRefreshButton = refresh;

        search.setTextColor(Ui.MINT);
        fav.setTextColor(Ui.GOLD);

        Button[] headerButtons = {search, fav, notices, settings, refresh, logout};
        for (Button b : headerButtons) {
            // Generated ids are needed so the loop below can chain left and right focus between
            // the buttons.
            b.setId(View.generateViewId());
            // Text size by width: 700 dp gives 11, 500 dp gives 10.5 and 380 dp gives 9.5.
            b.setTextSize(wide ? 11f : sw < 400 ? 9.5f : 10.5f);
            b.setPadding(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
            b.setMinWidth(0);
            b.setMinimumWidth(0);
            LinearLayout.LayoutParams blp = wide
                ? new LinearLayout.LayoutParams(Ui.dp(this, sw < 820 ? 68 : 78), Ui.dp(this, 42))
                : new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1);
            blp.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
            actions.addView(b, blp);
        }
        // Links each button to its neighbours for D-pad left and right; the first has no left link
        // and the last no right link.
        for (int i = 0; i < headerButtons.length; i++) {
            if (i > 0) headerButtons[i].setNextFocusLeftId(headerButtons[i - 1].getId());
            if (i < headerButtons.length - 1) headerButtons[i].setNextFocusRightId(headerButtons[i + 1].getId());
        }
        if (wide) {
            brandRow.addView(actions);
            container.addView(brandRow, Ui.margins(this, MATCH_PARENT, 66, 2));
        } else {
            container.addView(brandRow);
            container.addView(actions, Ui.margins(this, MATCH_PARENT, 48, 2));
        }

        search.setOnClickListener(v -> triggerContextualSearch());
        // Inside the channel page this shows favorites within the playlist being viewed; on home
        // it uses chosen, where 0 means favorites from every playlist.
        fav.setOnClickListener(v -> showChannels(inChannels ? shownPlaylist : chosen, 0, true, false));
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        // The flag is set before the request, and the reply clears it and resets this button
        // through resetRefreshButtons.
        refresh.setOnClickListener(v -> {
            manualRefresh = true;
            refresh.setEnabled(false);
            refresh.setText("Updating…");
            loadCatalog(true);
        });
        notices.setOnClickListener(v -> showNotices());
        // After confirmation the logout callback ignores its error argument, so the local session
        // is cleared and login opens whether or not the server call succeeded; finishAffinity
        // closes this task's activities.
        logout.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Sign out?").setMessage("You can sign in again with your User ID and Password.")
                .setNegativeButton("Stay", null).setPositiveButton("Sign out", (d,i) ->
                    PlugXApp.request(this, "logout", null, (x,e) -> {
                        PlugXApp.clearSessionTickets();
                        PlugXApp.prefs(this).edit().remove("token").remove("session_secret").apply();
                        startActivity(new Intent(this, LoginActivity.class)); finishAffinity();
                })).show());
        return search;
    }

    /**
     * On the channel page this opens the existing search field; elsewhere it opens the channel
     * page for the chosen playlist, or all channels when chosen is 0, with the keyboard requested.
     */
    private void triggerContextualSearch() {
        if (inChannels && activeSearchInput != null) {
            Ui.openTvInput(this, activeSearchInput, "Search " + activeSectionLabel, false, this::focusFirstChannelRow);
        } else {
            if (chosen > 0) showChannels(chosen, 0, false, true);
            else showChannels(0, 0, false, true);
        }
    }

    /**
     * Scrolls to the top first and finds the holder in a posted task, because the first row's
     * views may not exist until after layout; if it is still missing, the RecyclerView itself
     * takes focus.
     */
    private void focusFirstChannelRow() {
        if (activeChannelRecycler != null && activeChannelAdapter != null && activeChannelAdapter.getItemCount() > 0) {
            activeChannelRecycler.scrollToPosition(0);
            activeChannelRecycler.post(() -> {
                RecyclerView.ViewHolder vh = activeChannelRecycler.findViewHolderForAdapterPosition(0);
                if (vh != null) vh.itemView.requestFocus();
                else activeChannelRecycler.requestFocus();
            });
        }
    }

    /**
     * Skips a rebuild when not forced, home is showing, the signature is unchanged and root
     * already has content, updating only the sync labels. Otherwise it either hands off to
     * renderPlaylist for a chosen playlist or rebuilds the main home: header, continue watching,
     * favorites, playlists, categories, cards, then initial focus.
     */
    private void renderHome(boolean force) {
        String signature = computeHomeSignature();
        if (!force && !inChannels && signature.equals(lastRenderedSignature) && root != null && root.getChildCount() > 0) {
            updateSyncLabels();
            return;
        }
        // Marks home as the visible page and records the signature before building, so a later
        // call with the same state takes the skip path.
        inChannels = false;
        lastRenderedSignature = signature;
        if (chosen > 0) {
            renderPlaylist();
            return;
        }
        resetHomeRoot();
        JsonObject data = catalog();
        View initialFocus = addHomeHeader(root, false);
        // Without a catalog only the header and a loading heading appear; the first successful
        // loadCatalog reply later reports a change and redraws.
        if (data == null) {
            heading("Loading live channels…");
            return;
        }

        // Maps channel id to channel so recent ids can be resolved without rescanning the list;
        // the capacity is twice the count to limit rehashing, and for a duplicate id the later
        // channel wins.
        JsonArray channelNodes = PlugXApp.array(data, "channels");
        Map<Integer, JsonObject> channelById = new HashMap<>(channelNodes.size() * 2);
        for (JsonElement e : channelNodes) {
            JsonObject ch = e.getAsJsonObject();
            channelById.put(PlugXApp.integer(ch, "id", 0), ch);
        }

        // Holds the card of the playlist the user came back from, so it can regain focus.
        View[] playlistFocus = {null};
        // First card of the content grids; preferred over the header for initial TV focus.
        View gridFocus = null;
        final int GRID_SIZE = 12;

        // Keeps the stored order of recent ids, skips ids no longer in the catalog and stops at 12
        // resolved channels.
        List<Integer> recentIds = PlugXApp.getRecentChannelIds(this);
        ArrayList<JsonObject> recentChannels = new ArrayList<>();
        for (Integer reId : recentIds) {
            JsonObject rch = channelById.get(reId);
            if (rch != null) recentChannels.add(rch);
            if (recentChannels.size() >= GRID_SIZE) break;
        }
        if (!recentChannels.isEmpty()) {
            LinearLayout recentHeader = Ui.row(this);
            TextView recentTitle = Ui.text(this, "▶ Continue Watching (" + recentChannels.size() + ")", 18, true);
            recentTitle.setTextColor(Ui.MINT);
            recentHeader.addView(recentTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Button recentGo = Ui.button(this, "All Channels →");
            recentGo.setTextSize(11);
            recentGo.setOnClickListener(v -> showChannels(0, 0, false, false));
            recentHeader.addView(recentGo, new LinearLayout.LayoutParams(Ui.dp(this, 114), Ui.dp(this, 36)));
            root.addView(recentHeader, Ui.margins(this, MATCH_PARENT, 44, 2));
            gridFocus = addChannelCardGrid(recentChannels, false, GRID_SIZE);
        }

        // Collects favorites from every playlist; the title shows the full count, while
        // addChannelCardGrid shows only whole rows up to 12 cards.
        ArrayList<JsonObject> favPreview = channels(0, 0, true, "");
        if (!favPreview.isEmpty()) {
            LinearLayout favHeader = Ui.row(this);
            TextView favTitle = Ui.text(this, "★ Favorite Channels (" + favPreview.size() + ")", 18, true);
            favTitle.setTextColor(Ui.GOLD);
            favHeader.addView(favTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Button favAll = Ui.button(this, "See all →");
            favAll.setTextSize(11);
            favAll.setOnClickListener(v -> showChannels(0, 0, true, false));
            favHeader.addView(favAll, new LinearLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 36)));
            root.addView(favHeader, Ui.margins(this, MATCH_PARENT, 44, 2));
            View favFocus = addChannelCardGrid(favPreview, true, GRID_SIZE);
            if (gridFocus == null) gridFocus = favFocus;
        }

        heading("Playlists");
        JsonArray playlists = PlugXApp.array(data, "playlists");
        if (playlists.size() == 0) root.addView(Ui.muted(this, "No playlist has been added yet.", 15));
        // A playlist tap records its id for focus restore, scrolls home to the top and sets
        // chosen, so the forced renderHome routes to renderPlaylist.
        View firstPlaylist = addGrid(playlists, playlist -> {
                int id = PlugXApp.integer(playlist, "id", 0);
                FrameLayout view = Ui.imageCard(this, PlugXApp.str(playlist, "name", "Playlist"), PlugXApp.str(playlist, "image", ""));
                view.setContentDescription("Playlist " + PlugXApp.str(playlist, "name", ""));
                // Marks the card of the playlist the user came back from; the block at the end of
                // this method focuses it and clears lastOpenedPlaylistId.
                if (lastOpenedPlaylistId != null && lastOpenedPlaylistId == id) playlistFocus[0] = view;
                view.setOnClickListener(v -> {
                    lastOpenedPlaylistId = id;
                    chosen = id;
                    homeScroll.scrollTo(0, 0);
                    renderHome(true);
                });
                return view;
            }, 0);
        if (gridFocus == null) gridFocus = firstPlaylist;

        // The main home lists categories from every playlist; a tap opens channels filtered by
        // that category's own playlist and id.
        heading("Explore Live TV (" + PlugXApp.array(data, "categories").size() + " Categories)");
        View firstCategory = addGrid(PlugXApp.array(data, "categories"), category -> {
                int categoryId = PlugXApp.integer(category, "id", 0), playlistId = PlugXApp.integer(category, "playlist_id", 0);
                FrameLayout view = Ui.imageCard(this, PlugXApp.str(category, "name", "Category"), PlugXApp.str(category, "image", ""));
                view.setContentDescription("Category " + PlugXApp.str(category, "name", ""));
                view.setOnClickListener(v -> { lastHomeFocusedView = view; showChannels(playlistId, categoryId, false, false); });
                return view;
            }, 0);
        if (gridFocus == null) gridFocus = firstCategory;
        JsonArray cards = PlugXApp.array(data, "cards");
        if (cards.size() > 0) {
            heading("Your Channels");
            // target_type "favorites", "category" or "playlist" picks the filter, and any other
            // value opens all channels; a category card passes playlist 0, so its channels come
            // from any playlist.
            addGrid(cards, item -> {
                    String type = PlugXApp.str(item, "target_type", "all");
                    int targetId = PlugXApp.integer(item, "target_id", 0);
                    FrameLayout view = Ui.imageCard(this, PlugXApp.str(item, "label", type), PlugXApp.str(item, "image", ""));
                    view.setOnClickListener(v -> {
                        lastHomeFocusedView = view;
                        if (type.equals("favorites")) showChannels(0, 0, true, false);
                        else if (type.equals("category")) showChannels(0, targetId, false, false);
                        else if (type.equals("playlist")) showChannels(targetId, 0, false, false);
                        else showChannels(0, 0, false, false);
                    });
                    return view;
                }, 0);
        }
        // Focus order: the playlist card the user returned from; otherwise on TV the first card of
        // the first grid shown, falling back to the header Search button. Posting waits until the
        // view is attached and laid out.
        if (playlistFocus[0] != null) {
            lastOpenedPlaylistId = null;
            View target = playlistFocus[0];
            target.post(target::requestFocus);
        } else if (PlugXApp.isTv(this)) {
            View target = gridFocus != null ? gridFocus : initialFocus;
            if (target != null) target.post(target::requestFocus);
        }
    }

    /**
     * Builds one card for a JSON item; addGrid decides its size and position in the rows.
     */
    private interface CardMaker { View make(JsonObject item); }

    /**
     * Shows only whole rows up to maxItems: limit = min(count, max(span, (maxItems / span) *
     * span)). With 12 and span 5 that is min(count, 10); with span 3 or 6 it is min(count, 12).
     * Rows are padded with empty weighted views so the cards in a short last row keep the width of
     * a full row's cards.
     */
    private View addChannelCardGrid(ArrayList<JsonObject> channels, boolean favCard, int maxItems) {
        int span = computeChannelGridColumns();
        int limit = Math.min(channels.size(), Math.max(span, (maxItems / span) * span));
        View firstFocus = null;
        for (int i = 0; i < limit; i += span) {
            LinearLayout line = Ui.row(this);
            line.setClipChildren(false); line.setClipToPadding(false);
            for (int j = i; j < Math.min(i + span, limit); j++) {
                JsonObject ch = channels.get(j);
                int chId = PlugXApp.integer(ch, "id", 0);
                boolean isFav = favCard || PlugXApp.isFavorite(this, chId);
                // The favorites grid always shows the star as set, while the recent grid checks
                // each channel. A tap opens the player with playlist and category 0, and a long
                // press toggles the favorite and rebuilds home.
                FrameLayout card = Ui.quickChannelCard(this, ch, isFav,
                    view -> { Intent intent = new Intent(this, PlayerActivity.class); intent.putExtra("channel_id", chId); intent.putExtra("playlist_id", 0); intent.putExtra("category_id", 0); intent.putExtra("favorites", favCard); startActivity(intent); },
                    view -> { toggleFavorite(chId); renderHome(true); return true; });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 114), 1);
                lp.setMargins(Ui.dp(this, 4),Ui.dp(this, 4),Ui.dp(this, 4),Ui.dp(this, 4));
                line.addView(card, lp);
                if (firstFocus == null) firstFocus = card;
            }
            // For a short last row limit - i is below span; for example limit 7, span 5 and i 5
            // give 2 cards, and the loop adds 3 spacers. Full rows add none.
            for (int empty = limit - i; empty < span; empty++) line.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            root.addView(line);
        }
        return firstFocus;
    }


    /**
     * Draws the sub-page for the chosen playlist: back button, name, an all-channels button, a
     * search button and that playlist's categories, chosen by playlist_id == chosen. Back sets
     * chosen to 0 and forces a home rebuild.
     */
    private void renderPlaylist() {
        inChannels = false;
        resetHomeRoot();
        JsonObject data = catalog();
        // The header's returned Search button is not used here; on TV, focus goes to the first
        // category, or to the All Channels button when there are none.
        addHomeHeader(root, false);

        Button back = Ui.button(this, "← All Playlists");
        root.addView(back, Ui.margins(this, MATCH_PARENT, 48, 2));
        back.setOnClickListener(v -> { chosen = 0; renderHome(true); });

        String playlistName = playlistName(chosen);
        heading(playlistName);
        TextView hint = Ui.muted(this, "Select a category, search, or watch every channel in " + playlistName + ".", 14);
        root.addView(hint, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 3));

        LinearLayout actionRow = Ui.row(this);
        Button allChannels = Ui.button(this, "▶  All Channels in " + playlistName);
        Button playlistSearch = Ui.button(this, "🔍  Search in " + playlistName);
        playlistSearch.setTextColor(Ui.MINT);

        allChannels.setId(View.generateViewId());
        playlistSearch.setId(View.generateViewId());
        allChannels.setNextFocusRightId(playlistSearch.getId());
        playlistSearch.setNextFocusLeftId(allChannels.getId());

        // Weights of 1.15 and 0.85 give the All Channels button slightly more of the row than the
        // search button.
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1.15f);
        alp.rightMargin = Ui.dp(this, 4);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 0.85f);
        slp.leftMargin = Ui.dp(this, 4);
        actionRow.addView(allChannels, alp);
        actionRow.addView(playlistSearch, slp);
        root.addView(actionRow, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 4));

        allChannels.setOnClickListener(v -> { lastHomeFocusedView = allChannels; showChannels(chosen, 0, false, false); });
        playlistSearch.setOnClickListener(v -> { lastHomeFocusedView = playlistSearch; showChannels(chosen, 0, false, true); });

        heading("Categories");
        JsonArray categories = new JsonArray();
        for (JsonElement e : PlugXApp.array(data, "categories")) {
            JsonObject category = e.getAsJsonObject();
            if (PlugXApp.integer(category, "playlist_id", 0) == chosen) categories.add(category);
        }
        if (categories.size() == 0) root.addView(Ui.muted(this, "No categories available for this playlist.", 15));

        View firstCategory = addGrid(categories, category -> {
            int categoryId = PlugXApp.integer(category, "id", 0);
            FrameLayout view = Ui.imageCard(this, PlugXApp.str(category, "name", "Category"), PlugXApp.str(category, "image", ""));
            view.setContentDescription("Category " + PlugXApp.str(category, "name", ""));
            view.setOnClickListener(v -> { lastHomeFocusedView = view; showChannels(chosen, categoryId, false, false); });
            return view;
        }, 0);

        if (PlugXApp.isTv(this)) {
            View focusTarget = firstCategory != null ? firstCategory : allChannels;
            focusTarget.post(focusTarget::requestFocus);
        }
    }

    /**
     * Generic card grid appended to root. An empty array adds nothing and returns null, leaving
     * callers to show their own empty text; limitItems 0 means no limit. Returns the first card
     * for focus.
     */
    private View addGrid(JsonArray array, CardMaker maker, int limitItems) {
        if (array.size() == 0) return null;
        int limit = limitItems > 0 ? Math.min(array.size(), limitItems) : array.size();
        DisplayMetrics m = getResources().getDisplayMetrics();
        int sw = (int)(m.widthPixels / m.density);
        // Unlike the channel grid, narrow screens get 2 columns; for example 600 dp gives 4
        // columns with 128 dp cards, and 599 dp gives 2 with 114 dp cards.
        int columns = sw >= 1200 ? 6 : sw >= 900 ? 5 : sw >= 600 ? 4 : 2;
        int cardHeightDp = sw >= 600 ? 128 : 114;
        View firstFocus = null;
        for (int i = 0; i < limit; i += columns) {
            LinearLayout line = Ui.row(this);
            line.setClipChildren(false); line.setClipToPadding(false);
            for (int j = i; j < Math.min(i + columns, limit); j++) {
                View card = maker.make(array.get(j).getAsJsonObject());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, cardHeightDp), 1);
                lp.setMargins(Ui.dp(this, 4),Ui.dp(this, 4),Ui.dp(this, 4),Ui.dp(this, 4));
                line.addView(card, lp);
                if (firstFocus == null) firstFocus = card;
            }
            for (int empty = limit - i; empty < columns; empty++) line.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            root.addView(line);
        }
        return firstFocus;
    }

    /**
     * Joins every notice as a bullet, its title and its body, with blank lines between notices;
     * with none, the alert reads "No notices yet.".
     */
    private void showNotices() {
        JsonArray notices = PlugXApp.array(catalog(), "notices");
        StringBuilder text = new StringBuilder();
        for (JsonElement e : notices) { JsonObject n = e.getAsJsonObject(); text.append("• ").append(PlugXApp.str(n,"title","")).append("\n").append(PlugXApp.str(n,"body","")).append("\n\n"); }
        Ui.alert(this, "Notices", text.length() == 0 ? "No notices yet." : text.toString());
    }

    /**
     * Filters the catalog channels in their catalog order; pid or cid of 0 skips that filter, and
     * a null catalog gives an empty list. The query is trimmed and lower-cased with Locale.ROOT
     * and matches a name substring or the digits of a positive channel_number; for example "10"
     * matches channel 110.
     */
    private ArrayList<JsonObject> channels(int pid, int cid, boolean onlyFav, String query) {
        ArrayList<JsonObject> result = new ArrayList<>(); JsonObject data = catalog();
        if (data == null) return result; String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (JsonElement e : PlugXApp.array(data, "channels")) {
            JsonObject c = e.getAsJsonObject(); int id = PlugXApp.integer(c, "id", 0);
            if (pid > 0 && PlugXApp.integer(c, "playlist_id", 0) != pid) continue;
            if (cid > 0 && PlugXApp.integer(c, "category_id", 0) != cid) continue;
            if (onlyFav && !PlugXApp.isFavorite(this, id)) continue;
            if (!q.isEmpty()) {String name = PlugXApp.str(c,"name","").toLowerCase(Locale.ROOT); int number = PlugXApp.integer(c,"channel_number",0); if (!(name.contains(q) || (number > 0 && String.valueOf(number).contains(q)))) continue; }
            result.add(c);
        }
        return result;
    }

    /**
     * Saves home focus only when arriving from home, not when switching filters inside the page.
     * It then stores the filter, hides home and rebuilds the whole channel page: header, title
     * row, filter chips, search row and grid. Each chip tap calls this again, so the page is
     * rebuilt from scratch each time.
     */
    private void showChannels(int pid, int cid, boolean onlyFav, boolean autoOpenKeyboard) {
        ensureMasterLayout();
        if (!inChannels) {
            View current = getCurrentFocus();
            if (current != null) lastHomeFocusedView = current;
        }
        inChannels = true;
        shownPlaylist = pid;
        shownCategory = cid;
        favorites = onlyFav;
        boolean tv = PlugXApp.isTv(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        homeScroll.setVisibility(View.GONE);
        channelsPage.removeAllViews();
        channelsPage.setVisibility(View.VISIBLE);
        addHomeHeader(channelsPage, true);

        JsonObject data = catalog();
        JsonObject brand = PlugXApp.object(data, "brand");
        String title = PlugXApp.str(brand, "all_channels_label", "All Channels");
        // Title priority: favorites, then category name, then playlist name, otherwise the brand's
        // all_channels_label.
        if (onlyFav) title = pid > 0 ? "★ Favorites in " + playlistName(pid) : "★ Favorites";
        else if (cid > 0) title = categoryName(cid);
        else if (pid > 0) title = playlistName(pid);
        activeSectionLabel = title;

        ArrayList<JsonObject> all = channels(pid, cid, onlyFav, "");
        LinearLayout head = Ui.row(this);
        // The back label reflects what closing returns to: a playlist sub-page when chosen is set,
        // otherwise the main home.
        Button back = Ui.button(this, chosen > 0 ? "← Back" : "← Home");
        back.setId(View.generateViewId());
        back.setTextSize(13);
        head.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 102), Ui.dp(this, 42)));
        back.setOnClickListener(v -> closeChannelsView());

        TextView titleView = Ui.text(this, title + " (" + all.size() + ")", 18, true);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 6), 0);
        head.addView(titleView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // The "All TV" shortcut appears only while a filter is active and opens every channel with
        // the keyboard requested.
        if (pid > 0 || cid > 0 || onlyFav) {
            Button allTv = Ui.button(this, "🔍 All TV");
            allTv.setTextSize(11);
            allTv.setTextColor(Ui.GOLD);
            allTv.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
            allTv.setOnClickListener(v -> showChannels(0, 0, false, true));
            head.addView(allTv, new LinearLayout.LayoutParams(Ui.dp(this, 88), Ui.dp(this, 38)));
        }
        channelsPage.addView(head, Ui.margins(this, MATCH_PARENT, 46, 2));

        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = Ui.row(this);
        chipRow.setPadding(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));

        View selectedChip = null;
        // The "All" chip is selected when neither favorites nor a category is active; when pid is
        // set, only that playlist's categories get chips.
        Button allChip = addFilterChip(chipRow, pid > 0 ? "All " + playlistName(pid) : "All", !onlyFav && cid == 0, () -> showChannels(pid, 0, false, false));
        if (!onlyFav && cid == 0) selectedChip = allChip;
        Button favChip = addFilterChip(chipRow, "★ Favorites", onlyFav, () -> showChannels(pid, 0, true, false));
        if (onlyFav) selectedChip = favChip;
        for (JsonElement e : PlugXApp.array(data, "categories")) {
            JsonObject category = e.getAsJsonObject();
            int owner = PlugXApp.integer(category, "playlist_id", 0);
            if (pid > 0 && owner != pid) continue;
            int id = PlugXApp.integer(category, "id", 0);
            String cn = PlugXApp.str(category, "name", "Category");
            // A category chip counts as selected only outside favorites mode; the favorites chip
            // always passes category 0.
            boolean selected = !onlyFav && cid == id;
            Button chip = addFilterChip(chipRow, cn, selected, () -> showChannels(pid, id, false, false));
            if (selected) selectedChip = chip;
        }
        chipScroll.addView(chipRow);
        channelsPage.addView(chipScroll, Ui.margins(this, MATCH_PARENT, 42, 2));
        // After layout, scrolls the chip row so the selected chip shows with 48 dp of space before
        // it.
        if (selectedChip != null) { final View sc = selectedChip; chipScroll.post(() -> chipScroll.scrollTo(Math.max(0, sc.getLeft() - Ui.dp(this, 48)), 0)); }

        LinearLayout searchRow = Ui.row(this);
        EditText search = Ui.edit(this, (tv ? "🔍 Press OK to search in " : "🔍 Search in ") + title + "…");
        search.setId(View.generateViewId());
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        Ui.bindTvInput(this, search, "Search " + title, false, this::focusFirstChannelRow);
        Button clearBtn = Ui.button(this, "✕");
        clearBtn.setId(View.generateViewId());
        clearBtn.setTextSize(13);
        clearBtn.setPadding(0, 0, 0, 0);
        clearBtn.setMinWidth(0);
        clearBtn.setMinimumWidth(0);
        // The clear button stays hidden until the field has text; the text watcher below toggles
        // it.
        clearBtn.setVisibility(View.GONE);
        clearBtn.setContentDescription("Clear search");
        Button keyboard = Ui.tvKeyboardButton(this, search, "Search " + title, false, this::focusFirstChannelRow);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(Ui.dp(this, 42), MATCH_PARENT);
        clp.leftMargin = Ui.dp(this, 6);
        searchRow.addView(clearBtn, clp);
        LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(Ui.dp(this, 46), MATCH_PARENT);
        klp.leftMargin = Ui.dp(this, 6);
        searchRow.addView(keyboard, klp);
        activeSearchInput = search;
        channelsPage.addView(searchRow, Ui.margins(this, MATCH_PARENT, 46, 2));

        // Columns are recomputed on every open from the current screen width.
        activeSpanCount = computeChannelGridColumns();
        RecyclerView recycler = new RecyclerView(this);
        recycler.setId(View.generateViewId());
        recycler.setClipToPadding(false);
        recycler.setPadding(Ui.dp(this, 2), Ui.dp(this, 4), Ui.dp(this, 2), Ui.dp(this, 12));
        recycler.setLayoutManager(new GridLayoutManager(this, activeSpanCount));
        recycler.setHasFixedSize(true);
        recycler.setItemViewCacheSize(24);
        // With no item animator, the full list swaps done by replace() and single-item refreshes
        // appear at once without animation.
        recycler.setItemAnimator(null);
        channelsPage.addView(recycler, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // The adapter starts with the unfiltered list (empty query); the text watcher swaps in
        // filtered lists.
        ChannelAdapter adapter = new ChannelAdapter(all, pid, cid, onlyFav, activeSpanCount);
        recycler.setAdapter(adapter);
        activeChannelRecycler = recycler;
        activeChannelAdapter = adapter;

        // Down from the search row goes to the grid; the text watcher re-points left and right so
        // the D-pad never lands on the hidden clear button.
        search.setNextFocusRightId(keyboard.getId());
        search.setNextFocusDownId(recycler.getId());
        keyboard.setNextFocusLeftId(search.getId());
        keyboard.setNextFocusDownId(recycler.getId());
        clearBtn.setNextFocusLeftId(search.getId());
        clearBtn.setNextFocusRightId(keyboard.getId());
        clearBtn.setNextFocusDownId(recycler.getId());

        clearBtn.setOnClickListener(v -> { search.setText(""); search.requestFocus(); });

        String sectionTitle = title;
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each change re-filters the whole catalog, replaces the adapter list and updates the
            // count in the title.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String q = s == null ? "" : s.toString();
                boolean hasText = !q.isEmpty();
                clearBtn.setVisibility(hasText ? View.VISIBLE : View.GONE);
                search.setNextFocusRightId(hasText ? clearBtn.getId() : keyboard.getId());
                keyboard.setNextFocusLeftId(hasText ? clearBtn.getId() : search.getId());
                ArrayList<JsonObject> filtered = channels(pid, cid, onlyFav, q);
                adapter.replace(filtered);
                titleView.setText(sectionTitle + " (" + filtered.size() + ")");
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // The search action hides the keyboard and moves focus to the first result when there is
        // one; returning true consumes the action.
        search.setOnEditorActionListener((v,actionId,event) -> {
            Ui.hideKeyboard(this, search);
            if (adapter.getItemCount() > 0) focusFirstChannelRow();
            return true;
        });

        // Initial focus: open the search input when asked; on TV with channels, the first card
        // after layout, or the search field if it is not yet bound; on TV with no channels, the
        // search field; on touch devices, the back button.
        if (autoOpenKeyboard) search.post(() -> Ui.openTvInput(this, search, "Search " + sectionTitle, false, this::focusFirstChannelRow));
        else if (tv && !all.isEmpty()) recycler.post(() -> {
            RecyclerView.ViewHolder firstChannel = recycler.findViewHolderForAdapterPosition(0);
            if (firstChannel != null) firstChannel.itemView.requestFocus();
            else search.requestFocus();
        });
        else if (tv) search.post(search::requestFocus);
        else back.requestFocus();
    }

    /**
     * Does nothing when the channel page is not open. The keyboard is hidden before
     * activeSearchInput is set to null, then home is shown again.
     */
    private void closeChannelsView() {
        if (!inChannels) return;
        Ui.hideKeyboard(this, activeSearchInput);
        inChannels = false;
        activeChannelRecycler = null;
        activeChannelAdapter = null;
        activeSearchInput = null;
        channelSyncTextView = null;
        channelRefreshButton = null;
        channelsPage.removeAllViews();
        channelsPage.setVisibility(View.GONE);
        homeScroll.setVisibility(View.VISIBLE);
        updateSyncLabels();
        // Home is rebuilt only if it is empty or out of date: marked stale by a catalog change, or
        // its signature changed (favorites toggled in the channel view). Otherwise the old views
        // are kept and the saved focus is restored if that view is still attached.
        if (root == null || root.getChildCount() == 0 || !lastRenderedSignature.equals(computeHomeSignature())) renderHome(true);
        else if (lastHomeFocusedView != null && lastHomeFocusedView.isAttachedToWindow()) lastHomeFocusedView.post(lastHomeFocusedView::requestFocus);
    }

    /**
     * Builds a pill-shaped filter chip that swaps between two drawables on focus: an accent fill
     * when selected, and a gold stroke when focused. Clicking runs action, which here always calls
     * showChannels and rebuilds the page.
     */
    private Button addFilterChip(LinearLayout parent, String text, boolean selected, Runnable action) {
        Button chip = new Button(this);
        chip.setText(text);
        chip.setAllCaps(false);
        chip.setTextSize(12);
        chip.setSingleLine(true);
        chip.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        chip.setMinWidth(0);
        chip.setMinimumWidth(0);
        chip.setFocusable(true);
        chip.setStateListAnimator(null);
        int radius = Ui.dp(this, 18);
        GradientDrawable normal = Ui.shapeStroke(selected ? Ui.ACCENT : Ui.CARD, selected ? Ui.ACCENT : Ui.strokeColor(), Ui.dp(this, 1.5f), radius);
        GradientDrawable highlighted = Ui.shapeStroke(selected ? Ui.ACCENT : Ui.focusFill(), Ui.GOLD, Ui.dp(this, 3), radius);
        // Selected chips keep their dark text on the accent fill, focused or not; unselected chips
        // turn white while focused.
        chip.setTextColor(selected ? 0xFF06130E : Ui.TEXT);
        chip.setBackground(normal);
        chip.setOnFocusChangeListener((view,hasFocus) -> {
            view.setBackground(hasFocus ? highlighted : normal);
            chip.setTextColor(hasFocus ? (selected ? 0xFF06130E : 0xFFFFFFFF) : (selected ? 0xFF06130E : Ui.TEXT));
        });
        chip.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(this, 36));
        params.setMargins(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
        parent.addView(chip, params);
        return chip;
    }

    /**
     * Linear search by id; a missing id or catalog gives "Playlist", and a missing name also gives
     * "Playlist".
     */
    private String playlistName(int id) { for (JsonElement e : PlugXApp.array(catalog(), "playlists")) { JsonObject playlist = e.getAsJsonObject(); if (PlugXApp.integer(playlist, "id", 0) == id) return PlugXApp.str(playlist, "name", "Playlist"); } return "Playlist"; }
    /**
     * Same lookup for categories, with "Category" as the fallback.
     */
    private String categoryName(int id) { for (JsonElement e : PlugXApp.array(catalog(), "categories")) { JsonObject category = e.getAsJsonObject(); if (PlugXApp.integer(category, "id", 0) == id) return PlugXApp.str(category, "name", "Category"); } return "Category"; }

    /**
     * Toggles through PlugXApp and reports the new state in a toast. In favorites view it reloads
     * the list with the current query, so a removed channel disappears at once; other views
     * refresh only the tapped card.
     */
    private void toggleFavorite(int channelId) { boolean nowFav = PlugXApp.toggleFavorite(this, String.valueOf(channelId)); Toast.makeText(this, nowFav ? "★ Added to Favorites" : "Removed from Favorites", Toast.LENGTH_SHORT).show(); if (inChannels && favorites && activeChannelAdapter != null) { String q = activeSearchInput != null ? activeSearchInput.getText().toString() : ""; activeChannelAdapter.replace(channels(shownPlaylist, shownCategory, true, q)); } }

    /**
     * Back and escape are consumed on both down and up, and navigation runs once, on an
     * uncancelled up. On down, the search key opens contextual search, and channel or page up and
     * down on the channel page move by three rows.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (Ui.isEscapeOrBackKey(key)) { if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) handleBackNavigation(); return true; }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (key == KeyEvent.KEYCODE_SEARCH) { triggerContextualSearch(); return true; }
            if (inChannels && activeChannelRecycler != null && activeChannelAdapter != null) {
                // Three rows of the current span; for example with 4 columns each press moves 12
                // positions.
                if (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_PAGE_UP) { scrollChannelPage(-activeSpanCount * 3); return true; }
                if (key == KeyEvent.KEYCODE_CHANNEL_DOWN || key == KeyEvent.KEYCODE_PAGE_DOWN) { scrollChannelPage(activeSpanCount * 3); return true; }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Starts from the focused card's position, or else the first visible one, and clamps the
     * target; for example 50 items, focus at 45 and delta +12 give 57, clamped to 49.
     * GridLayoutManager is a LinearLayoutManager, so the cast holds.
     */
    private void scrollChannelPage(int delta) {
        if (activeChannelRecycler == null || activeChannelAdapter == null || activeChannelAdapter.getItemCount() == 0) return;
        LinearLayoutManager lm = (LinearLayoutManager) activeChannelRecycler.getLayoutManager();
        if (lm == null) return;
        int first = lm.findFirstVisibleItemPosition();
        View focused = activeChannelRecycler.getFocusedChild();
        if (focused != null) { int p = activeChannelRecycler.getChildAdapterPosition(focused); if (p != RecyclerView.NO_POSITION) first = p; }
        int target = Math.max(0, Math.min(activeChannelAdapter.getItemCount() - 1, first + delta));
        activeChannelRecycler.scrollToPosition(target);
        // The holder for the target exists only after the scroll is laid out, so focus is
        // requested in a posted task and skipped if it is still missing.
        activeChannelRecycler.post(() -> { RecyclerView.ViewHolder vh = activeChannelRecycler.findViewHolderForAdapterPosition(target); if (vh != null) vh.itemView.requestFocus(); });
    }

    /**
     * Back steps out one level: channel page to home, playlist sub-page to main home, then the
     * activity finishes.
     */
    private void handleBackNavigation() {
        if (inChannels) { closeChannelsView(); return; }
        if (chosen > 0) { chosen = 0; renderHome(true); return; }
        finish();
    }

    /**
     * Holds the filtered channel list; replace() swaps the whole list and rebinds every item.
     * Stable ids come from each channel's "id", falling back to its position when the field is
     * absent.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {
        ArrayList<JsonObject> rows; final int pid, cid; final boolean fav; final int spanCount;
        ChannelAdapter(ArrayList<JsonObject> rows, int pid, int cid, boolean fav, int spanCount){this.rows=rows;this.pid=pid;this.cid=cid;this.fav=fav;this.spanCount=Math.max(1,spanCount);setHasStableIds(true);}
        void replace(ArrayList<JsonObject> items) { rows = items; notifyDataSetChanged(); }
        @Override public long getItemId(int position) { return PlugXApp.integer(rows.get(position), "id", position); }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout card = new FrameLayout(HomeActivity.this);
            card.setFocusable(true); card.setClickable(true); card.setStateListAnimator(null); card.setClipToOutline(true);
            // Cards are 124 dp tall with 5 or more columns and 118 dp otherwise.
            int heightDp = spanCount >= 5 ? 124 : 118;
            GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(MATCH_PARENT, Ui.dp(HomeActivity.this, heightDp));
            lp.setMargins(Ui.dp(HomeActivity.this, 4),Ui.dp(HomeActivity.this, 4),Ui.dp(HomeActivity.this, 4),Ui.dp(HomeActivity.this, 4));
            card.setLayoutParams(lp);
            int radius = Ui.dp(HomeActivity.this, 15);
            GradientDrawable normal = Ui.shapeStroke(Ui.CARD, Ui.strokeColor(), Ui.dp(HomeActivity.this, 1.5f), radius);
            GradientDrawable highlighted = Ui.shapeStroke(Ui.focusFill(), Ui.GOLD, Ui.dp(HomeActivity.this, 3), radius);
            card.setBackground(normal);
            LinearLayout top = Ui.row(HomeActivity.this); top.setPadding(Ui.dp(HomeActivity.this, 8),Ui.dp(HomeActivity.this, 5),Ui.dp(HomeActivity.this, 6),0);
            TextView num = Ui.text(HomeActivity.this, "", 11, true); num.setTextColor(Ui.GOLD); top.addView(num, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView star = Ui.text(HomeActivity.this, "☆", 16, true); star.setGravity(Gravity.CENTER); star.setFocusable(false); star.setPadding(Ui.dp(HomeActivity.this, 4),0,Ui.dp(HomeActivity.this, 2),0); top.addView(star, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            card.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
            FrameLayout logoWrap = new FrameLayout(HomeActivity.this); logoWrap.setBackground(Ui.shape(Ui.CARD2, Ui.strokeColor(), Ui.dp(HomeActivity.this, 11)));
            TextView marker = Ui.text(HomeActivity.this, "▶", 18, true); marker.setTextColor(Ui.RED); marker.setGravity(Gravity.CENTER); logoWrap.addView(marker, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            ImageView logo = new ImageView(HomeActivity.this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); int inset = Ui.dp(HomeActivity.this, 4); logo.setPadding(inset,inset,inset,inset); logoWrap.addView(logo, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            FrameLayout.LayoutParams logoLp = new FrameLayout.LayoutParams(Ui.dp(HomeActivity.this, 54), Ui.dp(HomeActivity.this, 50), Gravity.CENTER); logoLp.topMargin = -Ui.dp(HomeActivity.this, 5); card.addView(logoWrap, logoLp);
            TextView name = Ui.text(HomeActivity.this, "", 12, true); name.setGravity(Gravity.CENTER); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); FrameLayout.LayoutParams nLp = new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT, Gravity.BOTTOM); nLp.setMargins(Ui.dp(HomeActivity.this, 7),0,Ui.dp(HomeActivity.this, 7),Ui.dp(HomeActivity.this, 7)); card.addView(name, nLp);
            // On focus, swaps to the gold-stroked drawable and scales the card to 1.035; the
            // running animation is cancelled first so fast D-pad moves do not leave a card scaled
            // up.
            card.setOnFocusChangeListener((view,hasFocus) -> {
                view.setBackground(hasFocus ? highlighted : normal); name.setTextColor(hasFocus ? Ui.GOLD : Ui.TEXT);
                view.animate().cancel(); view.animate().scaleX(hasFocus ? 1.035f : 1f).scaleY(hasFocus ? 1.035f : 1f).setDuration(85).start();
            });
            return new Holder(card, logo, name, num, marker, star);
        }
        /**
         * channel_number defaults to position + 1, so item 0 shows "#1". The name colour follows
         * the card's current focus, because a recycled card may be focused when it is bound.
         */
        @Override public void onBindViewHolder(Holder h, int i){JsonObject c=rows.get(i); int id=PlugXApp.integer(c,"id",0); int channelNumber=PlugXApp.integer(c,"channel_number",i+1); h.number.setText("#"+channelNumber); h.name.setText(PlugXApp.str(c,"name","Channel")); h.name.setTextColor(h.card.hasFocus() ? Ui.GOLD : Ui.TEXT);
                ImageLoader.into(HomeActivity.this, PlugXApp.getLogo(c), h.logo, h.marker);
                // Only cards in the first row link up to the search field; other positions clear
                // the link, because holders move between rows as they are recycled.
                if (i < spanCount && activeSearchInput != null) h.card.setNextFocusUpId(activeSearchInput.getId());
                else h.card.setNextFocusUpId(View.NO_ID);
                boolean isFavorite=PlugXApp.isFavorite(HomeActivity.this,id); h.star.setText(isFavorite?"★":"☆"); h.star.setTextColor(isFavorite?Ui.GOLD:0x55FFFFFF);
                // In favorites view, toggleFavorite() has already replaced the whole list, so a
                // single-item update is done only in other views.
                h.star.setOnClickListener(v->{toggleFavorite(id);int position=h.getBindingAdapterPosition();if(position!=RecyclerView.NO_POSITION&&!favorites)notifyItemChanged(position);});
                // Opens the player with this adapter's playlist, category and favorites filter
                // along with the channel id.
                h.card.setOnClickListener(v->{Intent intent=new Intent(HomeActivity.this, PlayerActivity.class);intent.putExtra("channel_id",id);intent.putExtra("playlist_id",pid);intent.putExtra("category_id",cid);intent.putExtra("favorites",fav);startActivity(intent);});
                // A long press toggles the favorite the same way as the star, and is consumed by
                // returning true.
                h.card.setOnLongClickListener(v->{toggleFavorite(id);int position=h.getBindingAdapterPosition();if(position!=RecyclerView.NO_POSITION&&!favorites)notifyItemChanged(position);return true;});
        }
        @Override public int getItemCount(){return rows.size();}
        class Holder extends RecyclerView.ViewHolder{FrameLayout card;ImageView logo;TextView name,number,marker,star;Holder(FrameLayout c,ImageView l,TextView n,TextView num,TextView m,TextView s){super(c);card=c;logo=l;name=n;number=num;marker=m;star=s;}}
    }

    /**
     * Sends system back through the same step-out logic as the key handler.
     */
    @Override public void onBackPressed() { handleBackNavigation(); }
    /**
     * Frees ImageLoader's in-memory cache when the system reports low memory.
     */
    @Override public void onLowMemory() { super.onLowMemory(); ImageLoader.clearMemoryCache(); }
}
