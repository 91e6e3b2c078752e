/*
 * Plays live TV channels from the app's catalog in a single activity that builds all its views in
 * code. It filters the catalog into the list `ch` and plays the chosen entry through an ExoPlayer
 * that it creates, reuses or rebuilds. A selection passes through play, then
 * debouncedStartPlayback, then startPlayback. startPlayback either uses the channel's own
 * stream_url or asks PlugXApp to resolve one, and playResolvedStream then sets up headers,
 * cookies, DRM and the media source. Each zap bumps a shared generation counter, and every async
 * callback and delayed runnable compares its snapshot so stale work drops out. Player errors, the
 * buffering watchdog and failed resolves all lead to retry, which moves from replaying the cached
 * reply to resolving again to reloading the catalog.
 */
package app.velnedex.iptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class PlayerActivity extends AppCompatActivity {

    /**
     * One selectable track as readAvailableTracks records it. groupIndex counts only groups of the
     * same type (the n-th video group or the n-th audio group), not the position in
     * Tracks.getGroups(). Callers must therefore rebuild a type-filtered group list to turn it
     * back into a TrackGroup. trackIndex is the index inside that group, and width and height are
     * zero for audio.
     */
    private static final class TrackInfo {
        final int groupIndex;
        final int trackIndex;
        final String label;
        final int width;
        final int height;
        final int bitrate;

        TrackInfo(int g, int t, String l, int w, int h, int b) {
            groupIndex = g;
            trackIndex = t;
            label = l;
            width = w;
            height = h;
            bitrate = b;
        }
    }

    // ─── Core state ───────────────────────────────────────────────────────────
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * The channels currently shown in the drawer, rebuilt by rebuildList from the catalog using
     * the active playlist, category, favorites, recent and search filters. index, prevPlayedIndex,
     * adapter positions and the channel-number fallbacks all refer to positions in this list, so
     * every rebuild must recompute them.
     */
    private final ArrayList<JsonObject> ch = new ArrayList<>();
    /**
     * playlistId and categoryId filter only when greater than 0. index is the playing channel's
     * position in ch, or -1 when that channel is not in the current filtered list.
     */
    private int playlistId, categoryId, index = -1;
    /**
     * Position in ch of the channel played before the current one, used by recallPreviousChannel.
     * rebuildList looks it up again by id after every refill.
     */
    private int prevPlayedIndex = -1;
    /**
     * generation is bumped on every zap, reload and restart. startPlayback, playResolvedStream,
     * retry and the prefetch take a snapshot and stop when it no longer matches, so late replies
     * for a channel the user has left are dropped. retries counts failed attempts for the current
     * stream, and playResolvedStream also uses it to pick the fallback user agent.
     */
    private int generation = 0, retries = 0;
    /**
     * listVisible says whether the list panel should show. drawerOpenedOverlay is true only while
     * the overlay drawer was opened on purpose, and handlePlayerBack uses it to choose between
     * closing the drawer and finishing. recentFilter lists recently watched channels instead of
     * filtering the catalog.
     */
    private boolean favorites, listVisible = true, drawerOpenedOverlay = false, isTvDevice = false, recentFilter = false;
    private RecyclerViewList list;
    private PlayerView view;
    private ImageView watermark;
    /**
     * favoriteButton keeps its ControlIcon in its tag so the star can be filled or outlined.
     * fullButton stays null on TV because it is never created there.
     */
    private Button favoriteButton, fullButton, qualityButton, langButton;

    // Live TV Category Tabs
    private static class CategoryTab {
        final String name;
        final int catId;
        final boolean isFav;
        final boolean isRecent;
        CategoryTab(String n, int id, boolean fav, boolean recent) {
            name = n; catId = id; isFav = fav; isRecent = recent;
        }
    }
    /**
     * Three fixed tabs (All, Favorites, Recent) followed by one tab per catalog category of the
     * current playlist. syncActiveTabFromState keeps activeTabIndex in line with the favorites,
     * recentFilter and categoryId flags.
     */
    private final ArrayList<CategoryTab> categoryTabs = new ArrayList<>();
    private int activeTabIndex = 0;
    private TextView drawerCatTitle;
    private Button catPrevBtn, catNextBtn;
    private Button listButton, recallButton, epgButton, hwBoostButton, formatButton;

    /**
     * The buffer mode (0 to 2) the current player was built with. -1 means no player has been
     * built yet, so the first ensurePlayerInstance always builds one. Any mismatch with the saved
     * preference forces a rebuild.
     */
    private int activeBufferMode = -1;

    // Header/video tap-area control rails
    private FrameLayout actionsWrapper;
    /**
     * The bottom button row sits inside actionsWrapper, and the key and touch handlers read that
     * wrapper's visibility as "controls shown". headerBar is shown and hidden together with it.
     */
    private LinearLayout playerActions;
    private LinearLayout headerBar;
    /**
     * control() adds buttons to these lists in creation order, and wireControlFocus uses them to
     * build a two-row D-pad grid. buildUi clears both lists before it recreates the views, so
     * stale buttons from an old tree never remain.
     */
    private final ArrayList<Button> headerControls = new ArrayList<>();
    private final ArrayList<Button> videoControls = new ArrayList<>();

    // Diagnostics / Labels
    private boolean maintenanceShown = false;
    /**
     * status is the centred text over the video for connecting, buffering, retry and error
     * messages. gesturePercent is the HUD for brightness and volume percentages, and live is the
     * static LIVE tag in the header.
     */
    private TextView status, title, gesturePercent, live, headerEpgProgram;

    // EPG Drawer System
    private LinearLayout epgDrawer;
    /**
     * epgScroll scrolls the horizontal strip of programme cards held in epgProgramsContainer.
     */
    private HorizontalScrollView epgScroll;
    private LinearLayout epgProgramsContainer;

    /**
     * lastResolvedStream is the JSON the last playResolvedStream used: the channel itself when it
     * has stream_url, otherwise the resolver's reply. retry replays it without resolving again,
     * and showChannelInfo reads the manifest and license types from it.
     */
    private JsonObject currentChannel, lastResolvedStream;
    private LinearLayout listPanel;
    /**
     * numberJumpOsd shows the digits typed on the remote together with a preview of the matching
     * channel name.
     */
    private FrameLayout videoBox, numberJumpOsd;
    private TextView numberJumpText;
    private ProgressBar loading;
    /**
     * currentId is the playing channel's string id and survives rebuildList, which uses it to find
     * the channel again. The EPG callbacks compare against it to drop replies for a channel that
     * is no longer playing. drawerSearchQuery is the raw text of the drawer search box.
     */
    private String currentId = "", drawerSearchQuery = "";
    private EditText drawerSearchInput;
    /**
     * Created once and reused across player rebuilds, so the bandwidth estimate carries over from
     * one player instance to the next.
     */
    private DefaultBandwidthMeter bandwidthMeter;
    /**
     * sharedHttp is cached together with sharedProxyConfig, the settings string it was built from.
     * http() builds a new client only when that string changes.
     */
    private OkHttpClient sharedHttp;
    private String sharedProxyConfig = "";
    /**
     * elapsedRealtime deadline used only to show the minutes left in the menu; 0 means no timer.
     * The actual stop is the posted sleepTimerRunnable.
     */
    private long sleepDeadlineMs = 0L;
    /**
     * finishAffinity closes this activity and the activities below it in the same task, not only
     * the player.
     */
    private final Runnable sleepTimerRunnable = () -> {
        Toast.makeText(PlayerActivity.this, "Sleep timer ended — stopping playback.", Toast.LENGTH_LONG).show();
        finishAffinity();
    };

    /**
     * readAvailableTracks fills these from the player's current tracks. The quality and language
     * dialogs map their rows onto these lists.
     */
    private final List<TrackInfo> videoTracks = new ArrayList<>();
    private final List<TrackInfo> audioTracks = new ArrayList<>();
    /**
     * Digits typed on the remote, at most four at a time; a fifth digit starts a new number.
     */
    private final StringBuilder numberBuffer = new StringBuilder();

    /**
     * Runs 1250 ms after the last digit, or at once when OK is pressed. Any exception from parsing
     * or jumping is swallowed. The buffer is cleared and the OSD hidden either way, so a failed
     * jump still resets the input.
     */
    private final Runnable commitNumberJump = () -> {
        if (numberBuffer.length() == 0) return;
        try {
            jumpToChannelNumber(Integer.parseInt(numberBuffer.toString()));
        } catch (Exception ignored) {}
        numberBuffer.setLength(0);
        if (numberJumpOsd != null) numberJumpOsd.setVisibility(View.GONE);
    };

    // Zap OSD Banner
    private LinearLayout zapBanner;
    private TextView zapChannelNumber, zapChannelName, zapEpgNow, zapFavStar, zapResolution;
    private ImageView zapLogo;
    private TextView zapMarker;
    /**
     * Posted 3600 ms after each showZapBanner and removed before each new post, so only the latest
     * banner times out.
     */
    private final Runnable hideZapBanner = () -> {
        if (zapBanner != null) zapBanner.setVisibility(View.GONE);
    };

    /**
     * null until ensurePlayerInstance builds it and again after resetPlayerInstance; most callers
     * check for null before using it.
     */
    private ExoPlayer player;
    private AudioBoostManager audioBoostManager;
    /**
     * Created together with the player and nulled with it, which is why the track dialogs check
     * both.
     */
    private DefaultTrackSelector trackSelector;

    // Normal system UI saved flags
    private int normalSystemUi;

    /**
     * Posted after brightness, volume and boost changes to hide the percentage HUD.
     */
    private final Runnable hideGestureHud = () -> {
        if (gesturePercent != null) gesturePercent.setVisibility(View.GONE);
    };

    private boolean fullScreen = false;
    /**
     * Set once a held OK press has toggled the favorite, so the matching key release does not also
     * open the controls.
     */
    private boolean okLongPressHandled = false;
    /**
     * Set by onStop after it stops the player, so onStart knows to restart playback under a new
     * generation.
     */
    private boolean stoppedForBackground = false;
    /**
     * Set before asking for picture-in-picture, so an onStop that arrives during the switch leaves
     * playback running.
     */
    private boolean enteringPip = false;

    /**
     * Indexes both aspectLabels and the resize modes in applyAspectMode; cycleAspect wraps it
     * modulo 4.
     */
    private int aspectMode = 0;
    private String[] aspectLabels = {"Fit (Original)", "Fill (Stretch Fullscreen)", "Zoom (Crop)", "Fixed Width"};
    /**
     * Whether the current player instance was last given DRM content. playResolvedStream rebuilds
     * the player when the old or the new stream needs DRM, and onPlayerError releases the player
     * on any error while this flag is set.
     */
    private boolean activeChannelHadDrm = false;

    /**
     * Cookies per host for the stream's HTTP client, filled by the cookie jar in http().
     * playResolvedStream clears the map before each new stream so cookies do not pass from one
     * stream to the next. It is a concurrent map because OkHttp may call the jar from its network
     * threads.
     */
    private final Map<String, List<Cookie>> streamCookies = new ConcurrentHashMap<>();

    /**
     * Starts the current channel at the current generation and records it as recent. play() posts
     * this 180 ms later when zapping with channel keys, so a burst of presses starts only the last
     * channel. Otherwise play() runs it at once.
     */
    private final Runnable debouncedStartPlayback = () -> {
        if (currentChannel != null && !isFinishing()) {
            startPlayback(currentChannel, generation);
            PlugXApp.recordRecentChannel(PlayerActivity.this, PlugXApp.integer(currentChannel, "id", 0));
        }
    };

    /**
     * Posted 14 s after entering BUFFERING and removed on every state change and error. If the
     * player is still buffering, it jumps to the live edge and prepares again. Only if that throws
     * does it invalidate the channel's ticket through PlugXApp and restart under a new generation.
     */
    private final Runnable bufferingWatchdog = () -> {
        if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING) {
            if (currentChannel != null && !isFinishing()) {
                try {
                    player.seekToDefaultPosition();
                    player.prepare();
                    player.play();
                } catch (Exception e) {
                    PlugXApp.invalidateChannelTicket(PlugXApp.integer(currentChannel, "id", 0));
                    startPlayback(currentChannel, ++generation);
                }
            }
        }
    };

    /**
     * Sends a heartbeat for the current channel, then reposts itself every 150 s. onStart starts
     * it 90 s out and onStop removes it, so heartbeats run only while the activity is started.
     */
    private final Runnable presence = new Runnable() {
        @Override
        public void run() {
            if (currentChannel != null) {
                sendHeartbeat(currentChannel);
            }

            h.postDelayed(this, 150000L);
        }
    };

    /**
     * Reloads bootstrap and reposts itself every 330 s; the first run is 240 s after onCreate.
     * Tabs and list are rebuilt only when PlugXApp.catalog accepts the reply. Player settings and
     * the maintenance check run again on every successful reply. The loop stops only when
     * onDestroy clears the handler.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            PlugXApp.request(PlayerActivity.this, "bootstrap", null,
                    (o, e) -> {
                        if (e == null && !isFinishing()) {
                            if (PlugXApp.catalog(PlayerActivity.this, o)) {
                                buildCategoryTabs();
                                rebuildList();
                            }
                            applyPlayerSettings();
                            if (maintenanceEnabled()) showMaintenance();
                        }
                    });

            h.postDelayed(this, 330000L);
        }
    };

    /**
     * Auto-closes the drawer 11 s after the last interaction, as scheduled by scheduleListHide.
     * When it fires it checks again that the list is visible and that the device is a TV or in
     * fullscreen.
     */
    private final Runnable hideChannelList = new Runnable() {
        @Override
        public void run() {
            if (listPanel != null && listVisible && (isTvDevice || fullScreen)) {
                closeChannelDrawer();
            }
        }
    };

    /**
     * Kept as one bound instance so removeCallbacks can match it each time.
     */
    private final Runnable hideControls = this::hideControlsNow;

    /**
     * Order matters here. The tabs must exist before buildUi reads activeTabIndex for the drawer
     * title, and buildUi must create the list before rebuildList fills it. The channel to play
     * comes from the saved state when there is one, otherwise from the intent.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        Ui.applyTheme(this);

        isTvDevice = PlugXApp.isTv(this);
        boolean startLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        // A TV always uses the overlay layout, so it counts as fullscreen from the start.
        if (isTvDevice) fullScreen = true;

        // The stacked list is visible only on a phone in portrait; every other layout starts with
        // the drawer closed.
        listVisible = !isTvDevice && !fullScreen && !startLandscape;
        drawerOpenedOverlay = false;
        // The keyboard stays hidden until the search box is used, and it pans the window rather
        // than resizing the video.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );

        // Base system UI flags with the light status and navigation bar bits removed, so icons
        // stay light on the black bars. applyFullscreenFlags always adds its bits on top of this
        // base, so restoring the base removes them again.
        normalSystemUi = getWindow().getDecorView().getSystemUiVisibility()
                & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            normalSystemUi &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        getWindow().getDecorView().setSystemUiVisibility(normalSystemUi);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        // The screen stays on for as long as the player window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        playlistId = getIntent().getIntExtra("playlist_id", 0);
        categoryId = getIntent().getIntExtra("category_id", 0);
        favorites = getIntent().getBooleanExtra("favorites", false);
        
        // Created before any player exists; ensurePlayerInstance and the player listener attach it
        // later.
        audioBoostManager = new AudioBoostManager(this);
        buildCategoryTabs();
        buildUi();
        rebuildList();

        // A restored instance prefers the channel id saved by onSaveInstanceState over the one in
        // the launch intent.
        int wanted = b != null
                ? b.getInt("channel_id", 0)
                : getIntent().getIntExtra("channel_id", 0);

        for (int i = 0; i < ch.size(); i++) {
            if (PlugXApp.integer(ch.get(i), "id", 0) == wanted) {
                index = i;
                break;
            }
        }

        // When the wanted channel is missing from the filtered list, the filters are widened to
        // All Channels and the search is repeated; the playlist filter still applies. Example: a
        // launch with category 5 for a channel in category 7 finds nothing, then categoryId 0
        // finds it.
        if (index < 0 && wanted > 0) {
            categoryId = 0;
            favorites = false;
            recentFilter = false;
            syncActiveTabFromState();
            rebuildList();

            for (int i = 0; i < ch.size(); i++) {
                if (PlugXApp.integer(ch.get(i), "id", 0) == wanted) {
                    index = i;
                    break;
                }
            }
        }

        // Falls back to the first channel; with an empty list nothing plays.
        if (index < 0 && !ch.isEmpty()) index = 0;
        // With keepOverlay false, playback starts at once rather than after the zap delay.
        if (index >= 0) play(index, false);

        if (fullScreen) {
            applyFullscreenFlags(true);
        }

        // The EPG sync starts 4.5 s after launch. Only a successful sync refreshes the now-playing
        // lines in the header and the banner.
        h.postDelayed(() -> {
            if (!isFinishing()) {
                EpgManager.autoSync(PlayerActivity.this, new EpgManager.SyncCallback() {
                    @Override
                    public void onComplete(boolean success, int matchedCount, int totalSchedules) {
                        if (success && !isFinishing()) {
                            updateEpgInfo();
                        }
                    }

                    @Override
                    public void onProgress(String statusMessage) {}
                });
            }
        }, 4500);

        // The first catalog refresh runs after 240 s, and refresh then reposts itself every 330 s.
        h.postDelayed(refresh, 240000L);
    }

    /**
     * Keeps the running player and views but replaces the filters from the new intent and clears
     * the recent filter. It then plays the wanted channel, or the first channel when that one is
     * absent. Unlike onCreate, it does not widen the filters when the channel is missing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        playlistId = intent.getIntExtra("playlist_id", 0);
        categoryId = intent.getIntExtra("category_id", 0);
        favorites = intent.getBooleanExtra("favorites", false);
        recentFilter = false;

        buildCategoryTabs();
        rebuildList();

        int wanted = intent.getIntExtra("channel_id", 0);

        for (int i = 0; i < ch.size(); i++) {
            if (PlugXApp.integer(ch.get(i), "id", 0) == wanted) {
                play(i, false);
                return;
            }
        }

        if (!ch.isEmpty()) play(0, false);
    }

    /**
     * Saves only the channel id; onCreate looks it up again in the rebuilt list.
     */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putInt("channel_id", PlugXApp.integer(currentChannel, "id", 0));
        super.onSaveInstanceState(out);
    }

    /**
     * The three fixed tabs always come first, so tab 0 is All Channels, and jumpToChannelNumber
     * uses that for the drawer title. When a playlist is set, categories from other playlists are
     * skipped.
     */
    private void buildCategoryTabs() {
        categoryTabs.clear();
        categoryTabs.add(new CategoryTab("All Channels", 0, false, false));
        categoryTabs.add(new CategoryTab("★ Favorites", 0, true, false));
        categoryTabs.add(new CategoryTab("🕒 Recent", 0, false, true));

        JsonObject catalog = PlugXApp.catalog();
        if (catalog != null) {
            for (JsonElement el : PlugXApp.array(catalog, "categories")) {
                JsonObject c = el.getAsJsonObject();
                int pid = PlugXApp.integer(c, "playlist_id", 0);
                if (playlistId > 0 && pid != playlistId) continue;
                int cid = PlugXApp.integer(c, "id", 0);
                String cname = PlugXApp.str(c, "name", "Category");
                categoryTabs.add(new CategoryTab(cname, cid, false, false));
            }
        }
        syncActiveTabFromState();
    }

    /**
     * Picks the first tab that matches the filter flags. Favorites sits before Recent, so it wins
     * when both flags are set. A categoryId of 0, or one with no matching tab, leaves tab 0.
     */
    private void syncActiveTabFromState() {
        activeTabIndex = 0;
        for (int i = 0; i < categoryTabs.size(); i++) {
            CategoryTab tab = categoryTabs.get(i);
            if (favorites && tab.isFav) { activeTabIndex = i; return; }
            if (recentFilter && tab.isRecent) { activeTabIndex = i; return; }
            if (!favorites && !recentFilter && categoryId > 0 && tab.catId == categoryId) { activeTabIndex = i; return; }
        }
    }

    /**
     * Steps the active tab with wrap-around; the double modulo keeps the result non-negative.
     * Example: 10 tabs at index 0 with dir -1 give (-1 % 10 + 10) % 10 = 9. Clearing a non-empty
     * search box fires the text watcher, which rebuilds the list once more.
     */
    private void switchDrawerCategory(int dir) {
        if (categoryTabs.isEmpty()) return;
        int size = categoryTabs.size();
        activeTabIndex = ((activeTabIndex + dir) % size + size) % size;
        CategoryTab tab = categoryTabs.get(activeTabIndex);
        favorites = tab.isFav;
        recentFilter = tab.isRecent;
        categoryId = tab.catId;
        
        // The query is reset before the box is cleared, so the watcher's rebuild and the explicit
        // rebuild below both use an empty query.
        drawerSearchQuery = "";
        if (drawerSearchInput != null && drawerSearchInput.getText() != null && drawerSearchInput.getText().length() > 0) {
            drawerSearchInput.setText("");
        }
        
        if (drawerCatTitle != null) {
            drawerCatTitle.setText(tab.name);
        }
        rebuildList();
        scheduleListHide();
    }

    /**
     * Builds the whole view tree from scratch and runs again on every fullscreen toggle and
     * configuration change, replacing every view field. Callers must detach the player from the
     * old PlayerView first and attach it to the new one afterwards. In the overlay layout (TV,
     * fullscreen or landscape) the list floats as a left drawer over the video; otherwise the
     * video and list are stacked.
     */
    private void buildUi() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean overlay = isTvDevice || fullScreen || landscape;

        headerControls.clear();
        videoControls.clear();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // setContentView replaces any earlier tree, together with its listeners and focus links.
        setContentView(root);

        videoBox = new FrameLayout(this);
        videoBox.setBackgroundColor(Color.BLACK);

        view = new PlayerView(this);
        // The built-in controller is off; all controls are the custom overlays added below.
        view.setUseController(false);
        view.setFocusable(true);
        // Focusable for the D-pad but not in touch mode, so taps do not move focus onto the video.
        view.setFocusableInTouchMode(false);
        view.setId(View.generateViewId());
        videoBox.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        watermark = new ImageView(this);
        watermark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        videoBox.addView(
                watermark,
                new FrameLayout.LayoutParams(Ui.dp(this, 90), Ui.dp(this, 60), Gravity.TOP | Gravity.RIGHT)
        );

        loading = new ProgressBar(this);
        loading.setIndeterminateTintList(ColorStateList.valueOf(Ui.GOLD));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Ui.dp(this, 36),
                Ui.dp(this, 36),
                Gravity.CENTER
        );

        lp.bottomMargin = Ui.dp(this, 24);
        videoBox.addView(loading, lp);

        status = Ui.text(this, "Connecting…", 13, true);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(Color.WHITE);
        status.setShadowLayer(Ui.dp(this, 4), 0, Ui.dp(this, 1), Color.BLACK);

        FrameLayout.LayoutParams statusLp =
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);

        statusLp.setMargins(
                Ui.dp(this, 20),
                Ui.dp(this, 32),
                Ui.dp(this, 20),
                0
        );

        videoBox.addView(status, statusLp);
        // Runs here because applyPlayerSettings returns early until both videoBox and watermark
        // exist.
        applyPlayerSettings();

        // Channel List Panel / Drawer
        listPanel = Ui.column(this);
        // Fill, stroke width and corner radius differ between the floating drawer and the stacked
        // list.
        listPanel.setBackground(
                Ui.shapeStroke(
                        overlay ? 0xEB0D131F : Ui.CARD,
                        Ui.GOLD,
                        Ui.dp(this, overlay ? 1.5f : 1),
                        Ui.dp(this, overlay ? 16 : 10)
                )
        );

        listPanel.setPadding(
                Ui.dp(this, 6),
                Ui.dp(this, 6),
                Ui.dp(this, 6),
                Ui.dp(this, 6)
        );

        // Floating Drawer Category Navigation Selector Row
        LinearLayout catRow = Ui.row(this);
        catRow.setPadding(
                Ui.dp(this, 2),
                Ui.dp(this, 2),
                Ui.dp(this, 2),
                Ui.dp(this, 4)
        );

        // The tab arrows link to each other here; below, they also link down to the search row, so
        // D-pad focus moves predictably inside the drawer header.
        catPrevBtn = smallPillButton("◀", () -> switchDrawerCategory(-1));
        catNextBtn = smallPillButton("▶", () -> switchDrawerCategory(1));
        
        catPrevBtn.setNextFocusRightId(catNextBtn.getId());
        catNextBtn.setNextFocusLeftId(catPrevBtn.getId());

        drawerCatTitle = Ui.text(
                this,
                categoryTabs.isEmpty() ? "CHANNELS" : categoryTabs.get(activeTabIndex).name,
                13,
                true
        );

        drawerCatTitle.setTextColor(Ui.GOLD);
        drawerCatTitle.setGravity(Gravity.CENTER);
        drawerCatTitle.setSingleLine(true);
        drawerCatTitle.setEllipsize(TextUtils.TruncateAt.END);
        drawerCatTitle.setPadding(
                Ui.dp(this, 6),
                0,
                Ui.dp(this, 6),
                0
        );

        catRow.addView(
                catPrevBtn,
                new LinearLayout.LayoutParams(
                        Ui.dp(this, 36),
                        Ui.dp(this, 34)
                )
        );

        catRow.addView(
                drawerCatTitle,
                new LinearLayout.LayoutParams(
                        0,
                        WRAP_CONTENT,
                        1
                )
        );

        catRow.addView(
                catNextBtn,
                new LinearLayout.LayoutParams(
                        Ui.dp(this, 36),
                        Ui.dp(this, 34)
                )
        );

        listPanel.addView(catRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Dynamic Search Row
        LinearLayout searchRow = Ui.row(this);
        searchRow.setPadding(
                Ui.dp(this, 2),
                0,
                Ui.dp(this, 2),
                Ui.dp(this, 4)
        );

        drawerSearchInput = Ui.edit(this, "🔍 Search channels…");
        drawerSearchInput.setId(View.generateViewId());
        drawerSearchInput.setTextSize(12f);
        drawerSearchInput.setPadding(
                Ui.dp(this, 10),
                Ui.dp(this, 4),
                Ui.dp(this, 10),
                Ui.dp(this, 4)
        );

        drawerSearchInput.setImeOptions(
                EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI
        );

        // Restores the query across rebuilds. No text watcher is attached yet at this point, so
        // this setText does not trigger a rebuild.
        if (!drawerSearchQuery.isEmpty()) {
            drawerSearchInput.setText(drawerSearchQuery);
        }

        // Both the field binding and the keyboard button receive focusDrawerFirstChannel as the
        // action to run after input.
        Ui.bindTvInput(
                this,
                drawerSearchInput,
                "Search Channels",
                false,
                this::focusDrawerFirstChannel
        );

        Button drawerSearchKeyboardButton = Ui.tvKeyboardButton(
                this,
                drawerSearchInput,
                "Search Channels",
                false,
                this::focusDrawerFirstChannel
        );

        drawerSearchKeyboardButton.setTextSize(13f);

        searchRow.addView(
                drawerSearchInput,
                new LinearLayout.LayoutParams(
                        0,
                        Ui.dp(this, 36),
                        1
                )
        );

        LinearLayout.LayoutParams searchButtonLp =
                new LinearLayout.LayoutParams(
                        Ui.dp(this, 38),
                        Ui.dp(this, 36)
                );

        searchButtonLp.leftMargin = Ui.dp(this, 4);

        searchRow.addView(drawerSearchKeyboardButton, searchButtonLp);
        listPanel.addView(searchRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        catPrevBtn.setNextFocusDownId(drawerSearchInput.getId());
        catNextBtn.setNextFocusDownId(drawerSearchKeyboardButton.getId());

        drawerSearchInput.setNextFocusUpId(catPrevBtn.getId());
        drawerSearchInput.setNextFocusRightId(
                drawerSearchKeyboardButton.getId()
        );

        drawerSearchKeyboardButton.setNextFocusUpId(catNextBtn.getId());
        drawerSearchKeyboardButton.setNextFocusLeftId(
                drawerSearchInput.getId()
        );

        // Every text change rebuilds the filtered list and restarts the drawer's auto-hide timer.
        drawerSearchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count
            ) {
                drawerSearchQuery = s == null ? "" : s.toString();
                rebuildList();
                scheduleListHide();
            }

            @Override public void afterTextChanged(Editable s) {}
        });

        // Any editor action hides the keyboard, moves focus to the first result and consumes the
        // event.
        drawerSearchInput.setOnEditorActionListener((v, actionId, event) -> {
            Ui.hideKeyboard(this, drawerSearchInput);
            focusDrawerFirstChannel();
            return true;
        });

        // Screen width in dp sets the grid columns: 2 in the overlay drawer, otherwise 4 at 600 dp
        // or wider and 3 below that. Example: 1080 px at density 2.75 is 392 dp, so a portrait
        // phone gets 3 columns.
        int screenWidthDp = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        int columns = overlay ? 2 : (screenWidthDp >= 600 ? 4 : 3);

        list = new RecyclerViewList(this, columns);
        list.setId(View.generateViewId());

        drawerSearchInput.setNextFocusDownId(list.getId());
        drawerSearchKeyboardButton.setNextFocusDownId(list.getId());

        // Touching or scrolling the grid postpones auto-hide. Returning false leaves scrolling and
        // clicks to the RecyclerView.
        list.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN
                    || e.getActionMasked() == MotionEvent.ACTION_MOVE) {

                scheduleListHide();
            }
            return false;
        });

        listPanel.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        if (overlay) {
            root.addView(videoBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            // The drawer is the narrower of a dp cap and half the screen width. Example: a 1920 px
            // TV at density 2 has an 860 px cap against 960 px for half the width, so the drawer
            // is 860 px wide.
            int panelCap = Ui.dp(
                    this,
                    isTvDevice ? 430 : 390
            );

            int drawerWidth = Math.min(
                    panelCap,
                    (int) (getResources().getDisplayMetrics().widthPixels * .50f)
            );

            FrameLayout.LayoutParams panelLp =
                    new FrameLayout.LayoutParams(
                            drawerWidth,
                            MATCH_PARENT,
                            Gravity.LEFT
                    );

            panelLp.setMargins(
                    Ui.dp(this, 10),
                    Ui.dp(this, 10),
                    0,
                    Ui.dp(this, 10)
            );

            root.addView(listPanel, panelLp);

            // The overlay drawer stays hidden unless it was opened on purpose when the tree was
            // rebuilt.
            listPanel.setVisibility(
                    drawerOpenedOverlay
                            ? View.VISIBLE
                            : View.GONE
            );

        } else {
            // Portrait phone: the video takes 41% of the height and the list the remaining 59%.
            LinearLayout stack = Ui.column(this);

            stack.addView(
                    videoBox,
                    new LinearLayout.LayoutParams(MATCH_PARENT, 0, .41f)
            );

            stack.addView(
                    listPanel,
                    new LinearLayout.LayoutParams(MATCH_PARENT, 0, .59f)
            );

            root.addView(stack, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            listPanel.setVisibility(
                    listVisible
                            ? View.VISIBLE
                            : View.GONE
            );
        }

        headerBar = Ui.row(this);
        headerBar.setGravity(Gravity.CENTER_VERTICAL);

        headerBar.setPadding(
                Ui.dp(this, 6),
                Ui.dp(this, 4),
                Ui.dp(this, 6),
                Ui.dp(this, 4)
        );

        // The header shade is darkest at the top and the bottom shade darkest at the bottom, so
        // both fade toward the middle of the picture.
        headerBar.setBackground(overlayShade(true));

        FrameLayout.LayoutParams headerLp =
                new FrameLayout.LayoutParams(
                        MATCH_PARENT,
                        Ui.dp(this, 58),
                        Gravity.TOP
                );

        // The header and the action bar are children of videoBox, so they overlay the video in
        // both layouts.
        videoBox.addView(headerBar, headerLp);

        control(headerBar, "‹", "Back", this::finish);

        LinearLayout titleBox = Ui.column(this);
        titleBox.setPadding(
                Ui.dp(this, 6),
                0,
                Ui.dp(this, 6),
                0
        );

        title = Ui.text(
                this,
                "Live TV",
                landscape ? 16 : 14,
                true
        );

        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(Color.WHITE);

        titleBox.addView(title);

        headerEpgProgram = Ui.text(this, "", 11, false);

        headerEpgProgram.setSingleLine(true);
        headerEpgProgram.setEllipsize(TextUtils.TruncateAt.END);
        headerEpgProgram.setTextColor(0xFF00E5FF);
        headerEpgProgram.setVisibility(View.GONE);

        titleBox.addView(headerEpgProgram);

        headerBar.addView(
                titleBox,
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)
        );

        live = Ui.text(this, "● LIVE", 11, true);
        live.setTextColor(0xFFFF3860);

        headerBar.addView(
                live,
                Ui.margins(this, 48, 34, 0)
        );

        // The picture-in-picture button exists only on API 26 and above and never on TV.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isTvDevice) {
            control(headerBar, "▣", "Floating player", this::floatPlayer);
        }

        control(headerBar, "⋮", "More controls", this::moreControls);

        // Actions Play Bar (bottom tap area)
        playerActions = Ui.row(this);
        playerActions.setGravity(Gravity.CENTER_VERTICAL);
        playerActions.setPadding(
                Ui.dp(this, 4),
                Ui.dp(this, 6),
                Ui.dp(this, 4),
                Ui.dp(this, 6)
        );

        actionsWrapper = new FrameLayout(this);
        actionsWrapper.setBackground(overlayShade(false));

        FrameLayout.LayoutParams actionsLp = new FrameLayout.LayoutParams(
                MATCH_PARENT,
                Ui.dp(this, 62),
                Gravity.BOTTOM
        );
        actionsWrapper.addView(playerActions, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        videoBox.addView(actionsWrapper, actionsLp);

        // Buttons are created in this order, which is also the left-to-right focus order that
        // wireControlFocus builds. Buttons with empty text draw a ControlIcon instead.
        control(playerActions, "", "Previous channel", () -> changeChannel(-1));
        control(playerActions, "", "Next channel", () -> changeChannel(1));

        recallButton = control(playerActions, "⇄", "Last channel", this::recallPreviousChannel);
        listButton = control(playerActions, "", "Channel list", this::toggleChannelDrawer);
        epgButton = control(playerActions, "📑", "Schedule / EPG", this::toggleEpgDrawer);
        hwBoostButton = control(playerActions, "🚀", "HW+ Audio Boost", this::cycleAudioBoost);
        formatButton = control(playerActions, "", "Picture fit", this::cycleAspect);
        favoriteButton = control(playerActions, "", "Favorite", () -> {
            if (currentChannel != null) {
                toggleFavorite(currentChannel);
                updateFavoriteButton();
            }
        });
        qualityButton = control(playerActions, "HQ", "Picture quality", this::chooseQuality);
        langButton = control(playerActions, "LANG", "Language", this::chooseAudio);

        // Created only when the device is not a TV, so fullButton stays null there.
        if (!isTvDevice) {
            fullButton = control(playerActions, "", fullScreen ? "Exit fullscreen" : "Fullscreen", () -> setFullscreen(!fullScreen));
        }

        // Must run after every control() call so both rows are complete when the focus grid is
        // built.
        wireControlFocus();

        // EPG Overlay Drawer
        epgDrawer = Ui.column(this);
        epgDrawer.setBackground(Ui.shapeStroke(0xF2090E18, 0xFF00E5FF, Ui.dp(this, 1.5f), Ui.dp(this, 16)));
        epgDrawer.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        FrameLayout.LayoutParams epgLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        // The EPG strip sits just above the 62 dp action bar and is indented from both sides.
        epgLp.bottomMargin = Ui.dp(this, 68);
        epgLp.leftMargin = Ui.dp(this, 14);
        epgLp.rightMargin = Ui.dp(this, 14);
        videoBox.addView(epgDrawer, epgLp);
        epgDrawer.setVisibility(View.GONE);

        LinearLayout epgHeader = Ui.row(this);
        TextView epgTitle = Ui.text(this, "📺 LIVE TV GUIDE (EPG TIMELINE)", 13, true);
        epgTitle.setTextColor(Ui.GOLD);
        epgHeader.addView(epgTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // Closing the EPG returns D-pad focus to the video, so keys zap channels again.
        Button closeEpg = smallPillButton("✕", () -> {
            epgDrawer.setVisibility(View.GONE);
            if (view != null) view.requestFocus();
        });
        epgHeader.addView(closeEpg, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 32)));
        epgDrawer.addView(epgHeader);

        epgScroll = new HorizontalScrollView(this);
        epgScroll.setHorizontalScrollBarEnabled(false);
        epgProgramsContainer = Ui.row(this);
        epgProgramsContainer.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 4));
        epgScroll.addView(epgProgramsContainer);
        epgDrawer.addView(epgScroll);

        // One HUD shared by gestures, boost cycling and the volume keys; hideGestureHud hides it.
        gesturePercent = Ui.text(this, "", 20, true);
        gesturePercent.setTextColor(Color.WHITE);
        gesturePercent.setGravity(Gravity.CENTER);
        gesturePercent.setBackground(Ui.shapeStroke(0xE60D131F, Ui.GOLD, Ui.dp(this, 2), Ui.dp(this, 18)));
        gesturePercent.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
        videoBox.addView(gesturePercent, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        gesturePercent.setVisibility(View.GONE);

        // Zap Info Banner
        zapBanner = Ui.column(this);
        zapBanner.setBackground(
                Ui.shapeStroke(
                        0xEE0B111D,
                        Ui.GOLD,
                        Ui.dp(this, 2f),
                        Ui.dp(this, 16)
                )
        );

        zapBanner.setPadding(
                Ui.dp(this, 16),
                Ui.dp(this, 10),
                Ui.dp(this, 16),
                Ui.dp(this, 9)
        );

        // Centred at the bottom; showZapBanner shows it and hides it again after 3.6 s.
        FrameLayout.LayoutParams zapLp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        zapLp.bottomMargin = Ui.dp(this, 22);
        videoBox.addView(zapBanner, zapLp);
        zapBanner.setVisibility(View.GONE);

        LinearLayout zapTopRow = Ui.row(this);
        zapChannelNumber = Ui.text(this, "CH 1", 19, true);
        zapChannelNumber.setTextColor(Ui.GOLD);

        zapTopRow.addView(
                zapChannelNumber,
                Ui.margins(this, WRAP_CONTENT, 36, 2)
        );

        // The ▶ marker sits under the logo image in the same box, and both are passed to
        // ImageLoader.into.
        FrameLayout zapLogoBox = new FrameLayout(this);
        zapLogoBox.setBackground(
                Ui.shape(
                        Ui.CARD2,
                        Ui.strokeColor(),
                        Ui.dp(this, 8)
                )
        );

        zapMarker = Ui.text(this, "▶", 15, true);
        zapMarker.setTextColor(Ui.RED);
        zapMarker.setGravity(Gravity.CENTER);
        zapLogoBox.addView(zapMarker, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        zapLogo = new ImageView(this);
        zapLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        zapLogoBox.addView(zapLogo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        zapTopRow.addView(
                zapLogoBox,
                Ui.margins(this, 44, 44, 3)
        );

        LinearLayout zapTextBox = Ui.column(this);
        zapTextBox.setPadding(Ui.dp(this, 6), 0, 0, 0);

        zapChannelName = Ui.text(this, "Channel", 16, true);
        zapChannelName.setSingleLine(true);
        zapChannelName.setEllipsize(TextUtils.TruncateAt.END);

        zapTextBox.addView(zapChannelName);

        zapEpgNow = Ui.text(this, "", 11, false);
        zapEpgNow.setSingleLine(true);
        zapEpgNow.setEllipsize(TextUtils.TruncateAt.END);
        zapEpgNow.setTextColor(0xFF00E5FF);
        zapEpgNow.setVisibility(View.GONE);

        zapTextBox.addView(zapEpgNow);

        LinearLayout zapInfoRow = Ui.row(this);

        TextView zapLiveTag = Ui.text(this, "● LIVE", 10, true);
        zapLiveTag.setTextColor(0xFFFF3860);

        zapInfoRow.addView(
                zapLiveTag,
                Ui.margins(this, WRAP_CONTENT, 20, 1)
        );

        zapFavStar = Ui.text(this, "  ★ FAV", 10, true);
        zapFavStar.setTextColor(Ui.GOLD);

        zapInfoRow.addView(
                zapFavStar,
                Ui.margins(this, WRAP_CONTENT, 20, 1)
        );

        zapResolution = Ui.text(this, "  HD", 10, true);
        zapResolution.setTextColor(Ui.MINT);

        zapInfoRow.addView(
                zapResolution,
                Ui.margins(this, WRAP_CONTENT, 20, 1)
        );

        zapTextBox.addView(zapInfoRow);

        zapTopRow.addView(
                zapTextBox,
                new LinearLayout.LayoutParams(
                        Ui.dp(
                                this,
                                isTvDevice ? 260 : 210
                        ),
                        WRAP_CONTENT
                )
        );

        zapBanner.addView(zapTopRow);

        // The key hint line appears only on TV and matches the bare-video D-pad handling in
        // dispatchKeyEvent.
        if (isTvDevice) {
            TextView hintTv = Ui.muted(
                    this,
                    "▲▼ Change CH   •   ◀ Channel List   •   ▶ Last CH   •   OK Controls   •   0-9 Jump",
                    10
            );

            hintTv.setPadding(
                    0,
                    Ui.dp(this, 4),
                    0,
                    0
            );

            zapBanner.addView(hintTv);
        }

        // Direct Dialer OSD
        numberJumpOsd = new FrameLayout(this);
        numberJumpOsd.setBackground(
                Ui.shapeStroke(
                        0xF20D131F,
                        Ui.GOLD,
                        Ui.dp(this, 2f),
                        Ui.dp(this, 14)
                )
        );

        numberJumpOsd.setPadding(
                Ui.dp(this, 18),
                Ui.dp(this, 10),
                Ui.dp(this, 18),
                Ui.dp(this, 10)
        );

        // The number-jump OSD sits in the top right, below the 58 dp header.
        FrameLayout.LayoutParams digitLp =
                new FrameLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT,
                        Gravity.TOP | Gravity.RIGHT
                );

        digitLp.topMargin = Ui.dp(this, 64);
        digitLp.rightMargin = Ui.dp(this, 24);

        numberJumpText = Ui.text(
                this,
                "CH: ",
                20,
                true
        );

        numberJumpText.setTextColor(Ui.GOLD);

        numberJumpOsd.addView(numberJumpText);

        videoBox.addView(numberJumpOsd, digitLp);
        numberJumpOsd.setVisibility(View.GONE);

        // This listener receives every tap and swipe on the video, including the ones that show
        // and hide the controls.
        view.setOnTouchListener(new PlayerGestures());

        // A TV starts with the controls hidden and focus on the video, so the first D-pad press
        // zaps. Other devices show the controls, which then hide themselves after the timeout.
        if (isTvDevice) {
            actionsWrapper.setVisibility(View.GONE);
            headerBar.setVisibility(View.GONE);
            view.requestFocus();
        } else {
            showControls(false);
        }
    }

    /**
     * Small focusable button used for the tab arrows and the EPG close button. It swaps background
     * and text colour on focus and postpones the drawer's auto-hide while focused. The generated
     * id lets other views name it in their focus links.
     */
    private Button smallPillButton(String text, Runnable action) {
        Button b = new Button(this);
        b.setId(View.generateViewId());
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(12f);
        b.setTextColor(Color.WHITE);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setFocusable(true);
        b.setStateListAnimator(null);

        GradientDrawable normal = Ui.shape(
                Ui.CARD2,
                Ui.strokeColor(),
                Ui.dp(this, 10)
        );

        GradientDrawable focused = Ui.shapeStroke(
                Ui.GOLD,
                0xFFFFE5A8,
                Ui.dp(this, 2f),
                Ui.dp(this, 10)
        );

        b.setBackground(normal);

        b.setOnFocusChangeListener((v, hasFocus) -> {
            b.setBackground(hasFocus ? focused : normal);
            b.setTextColor(hasFocus ? 0xFF1A0D12 : Color.WHITE);

            if (hasFocus) scheduleListHide();
        });

        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * The top shade runs from dark to clear going down and the bottom shade from clear to dark, so
     * each is darkest at its screen edge.
     */
    private GradientDrawable overlayShade(boolean top) {
        return new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                top
                        ? new int[]{
                        0xE5000000,
                        0x88000000,
                        0x00000000
                }
                        : new int[]{
                        0x00000000,
                        0x88000000,
                        0xE5000000
                }
        );
    }

    /**
     * In the stacked portrait layout only listVisible flips. In the overlay layouts the drawer
     * opens or closes through openChannelDrawer and closeChannelDrawer, which also handle focus
     * and auto-hide.
     */
    private void toggleChannelDrawer() {
        boolean overlay =
                isTvDevice
                        || fullScreen
                        || (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE);

        if (!overlay) {
            listVisible = !listVisible;
            listPanel.setVisibility(listVisible ? View.VISIBLE : View.GONE);
            return;
        }

        if (listPanel.getVisibility() == View.VISIBLE) {
            closeChannelDrawer();
        } else {
            openChannelDrawer();
        }
    }

    /**
     * Scrolls to the top, then focuses the first card on the next frame, once the scroll has laid
     * it out. If that card has not been bound yet, the list itself takes focus.
     */
    private void focusDrawerFirstChannel() {
        if (list == null) return;

        list.scrollToPosition(0);

        list.post(() -> {
            RecyclerView.ViewHolder firstHolder =
                    list.findViewHolderForAdapterPosition(0);

            if (firstHolder != null) {
                firstHolder.itemView.requestFocus();
            } else {
                list.requestFocus();
            }
        });
    }

    /**
     * Hides the controls, shows the drawer above the other children and, after layout, focuses the
     * playing channel's card. If that card is not bound yet, focus goes to the search box instead.
     * With index -1 it targets position 0.
     */
    private void openChannelDrawer() {
        if (listPanel == null) return;

        hideControlsNow();
        listVisible = true;
        drawerOpenedOverlay = true;

        listPanel.setVisibility(View.VISIBLE);
        listPanel.bringToFront();

        scheduleListHide();

        if (list != null) {
            int targetPosition = Math.max(0, index);

            list.scrollToPosition(targetPosition);

            list.post(() -> {
                RecyclerView.ViewHolder holder =
                        list.findViewHolderForAdapterPosition(targetPosition);

                if (holder != null) {
                    holder.itemView.requestFocus();
                } else if (drawerSearchInput != null) {
                    drawerSearchInput.requestFocus();
                } else {
                    list.requestFocus();
                }
            });
        }
    }

    /**
     * Cancels the auto-hide and hides the keyboard in every layout. Only the overlay layouts hide
     * the panel and return focus to the video; in portrait the stacked list stays where it is.
     */
    private void closeChannelDrawer() {
        h.removeCallbacks(hideChannelList);
        Ui.hideKeyboard(this, drawerSearchInput);

        drawerOpenedOverlay = false;

        boolean overlay =
                isTvDevice
                        || fullScreen
                        || (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE);

        if (overlay) {
            listVisible = false;

            if (listPanel != null) {
                listPanel.clearFocus();
                listPanel.setVisibility(View.GONE);
            }

            if (view != null) view.requestFocus();
        }
    }

    /**
     * Prefers the previous position kept in memory. Otherwise it tries the recall_channel_id
     * preference and skips a match that is the channel already playing. It shows a toast when
     * neither gives a different channel.
     */
    private void recallPreviousChannel() {
        if (prevPlayedIndex >= 0 && prevPlayedIndex < ch.size() && prevPlayedIndex != index) {
            play(prevPlayedIndex, false);
            return;
        }

        int recallId = PlugXApp.prefs(this).getInt("recall_channel_id", 0);
        if (recallId > 0) {
            for (int i = 0; i < ch.size(); i++) {
                if (PlugXApp.integer(ch.get(i), "id", 0) == recallId && i != index) {
                    play(i, false);
                    return;
                }
            }
        }

        Toast.makeText(this, "No previous channel yet", Toast.LENGTH_SHORT).show();
    }

    /**
     * System brightness uses a 0 to 255 scale, so dividing by 255 maps it to 0 to 1 with a floor
     * of 0.01. Example: 128 gives about 0.50. Any failure to read it gives 0.5.
     */
    private float readBrightness() {
        try {
            return Math.max(.01f, Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f);
        } catch (Exception e) {
            return .5f;
        }
    }

    /**
     * Shows the HUD but does not hide it; each caller posts hideGestureHud itself.
     */
    private void percent(String icon, int value) {
        if (gesturePercent == null) return;
        gesturePercent.setText(icon + "  " + value + "%");
        gesturePercent.setVisibility(View.VISIBLE);
    }

    /**
     * Restarts the 11 s auto-hide only while the list is visible in an overlay layout. In any
     * other case it just cancels a pending hide.
     */
    private void scheduleListHide() {
        h.removeCallbacks(hideChannelList);
        boolean overlay = isTvDevice || fullScreen || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (listVisible && overlay) {
            h.postDelayed(hideChannelList, 11000);
        }
    }

    /**
     * Refills ch from the catalog. Recent mode lists channels in the order of the recent id list
     * and ignores playlist and category. Otherwise channels keep catalog order and are filtered by
     * playlist, category and favorites. The search query applies in both modes, and without a
     * catalog ch is left as it was.
     */
    private void rebuildList() {
        JsonObject catalog = PlugXApp.catalog();
        if (catalog == null) return;

        // Both ids are captured before ch is cleared, because prevPlayedIndex points into the old
        // list.
        String keepId = currentId;
        String prevId = prevPlayedIndex >= 0 && prevPlayedIndex < ch.size()
                ? PlugXApp.str(ch.get(prevPlayedIndex), "id", "")
                : "";
        // The query is trimmed and lower-cased once and then reused for every channel.
        String q = drawerSearchQuery == null
                ? ""
                : drawerSearchQuery.trim().toLowerCase(Locale.ROOT);

        ch.clear();

        if (recentFilter) {
            List<Integer> recentIds = PlugXApp.getRecentChannelIds(this);
            // Id-to-channel map; when two channels share an id, the later one wins.
            Map<Integer, JsonObject> channelMap = new HashMap<>();

            for (JsonElement el : PlugXApp.array(catalog, "channels")) {
                JsonObject o = el.getAsJsonObject();
                channelMap.put(PlugXApp.integer(o, "id", 0), o);
            }

            for (Integer recentId : recentIds) {
                JsonObject o = channelMap.get(recentId);

                if (o != null && matchesDrawerQuery(o, q)) {
                    ch.add(o);
                }
            }
        } else {
            for (JsonElement el : PlugXApp.array(catalog, "channels")) {
                JsonObject o = el.getAsJsonObject();

                if (playlistId > 0
                        && PlugXApp.integer(o, "playlist_id", 0) != playlistId) {

                    continue;
                }

                if (categoryId > 0
                        && PlugXApp.integer(o, "category_id", 0) != categoryId) {

                    continue;
                }

                if (favorites
                        && !PlugXApp.isFavorite(
                        this,
                        PlugXApp.str(o, "id", "")
                )) {

                    continue;
                }

                if (matchesDrawerQuery(o, q)) {
                    ch.add(o);
                }
            }
        }

        // index is recomputed from currentId. If the channel is found, currentChannel switches to
        // the catalog's current object. If not, index stays -1 while currentChannel keeps playing.
        // prevPlayedIndex follows its channel the same way, or becomes -1.
        index = -1;
        prevPlayedIndex = -1;

        if (!keepId.isEmpty()) {
            for (int i = 0; i < ch.size(); i++) {
                if (PlugXApp.str(ch.get(i), "id", "").equals(keepId)) {
                    index = i;
                    currentChannel = ch.get(i);
                    break;
                }
            }
        }

        // The scan covers the whole list, so if prevId appears more than once the last match is
        // kept.
        for (int i = 0; i < ch.size() && !prevId.isEmpty(); i++) {
            if (PlugXApp.str(ch.get(i), "id", "").equals(prevId)) prevPlayedIndex = i;
        }

        // A full refresh, because any position may have shifted.
        if (list != null) {
            list.update();
        }
    }

    /**
     * Matches a lower-cased substring of the name, or a digit substring of a positive channel
     * number. Example: query "10" matches channel number 110 as well as any name containing "10".
     * When the number lookup gives 0, the channel can match only by name.
     */
    private boolean matchesDrawerQuery(
            JsonObject channel,
            String q
    ) {
        if (q == null || q.isEmpty()) return true;

        String name = PlugXApp
                .str(channel, "name", "")
                .toLowerCase(Locale.ROOT);

        if (name.contains(q)) return true;

        int chNum = PlugXApp.integer(channel, "channel_number", 0);

        return chNum > 0 && String.valueOf(chNum).contains(q);
    }

    /**
     * The central zap path. It updates index, prevPlayedIndex, currentChannel and currentId, and
     * bumps generation so callbacks from the old channel are ignored. It then refreshes the list
     * highlight, the favorite icon, the zap banner and the EPG lines. With keepOverlay (channel
     * keys, swipes, prev/next buttons) the start is delayed 180 ms and the next zap cancels it.
     * Positions outside ch are ignored.
     */
    private void play(int i, boolean keepOverlay) {
        if (i < 0 || i >= ch.size()) return;

        int oldIndex = index;

        // Playing the same position again does not overwrite the previous channel.
        if (oldIndex >= 0 && oldIndex != i) {
            prevPlayedIndex = oldIndex;
        }

        index = i;
        currentChannel = ch.get(i);
        currentId = PlugXApp.str(currentChannel, "id", "");
        generation++;
        retries = 0;

        if (title != null) {
            title.setText(PlugXApp.str(currentChannel, "name", "Live TV"));
        }

        if (list != null) {
            // The old position is passed so only the two affected rows redraw.
            list.select(oldIndex, index);
        }

        updateFavoriteButton();
        showZapBanner();
        updateEpgInfo();

        h.removeCallbacks(debouncedStartPlayback);

        if (keepOverlay) {
            if (status != null) {
                status.setText(
                        "Switching to "
                                + PlugXApp.str(
                                currentChannel,
                                "name",
                                "channel"
                        )
                                + "…"
                );

                status.setVisibility(View.VISIBLE);
            }

            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }

            // Shows "Switching to…" right away while the actual start waits; another zap within
            // 180 ms replaces it.
            h.postDelayed(debouncedStartPlayback, 180);
        } else {
            debouncedStartPlayback.run();
        }
    }

    /**
     * The same lookup as jumpToChannelNumber, without side effects, used for the typing preview. A
     * channel without channel_number counts as its position plus one. If no number matches, the
     * typed value is used as a 1-based position. Example: typing 3 with no number match returns
     * the third channel in the list.
     */
    private JsonObject findChannelByNumber(int number) {
        for (int i = 0; i < ch.size(); i++) {
            JsonObject item = ch.get(i);
            int chNo = PlugXApp.integer(
                    item,
                    "channel_number",
                    i + 1
            );

            if (chNo == number) return item;
        }

        if (number >= 1 && number <= ch.size()) {
            return ch.get(number - 1);
        }

        return null;
    }

    /**
     * Looks up in three steps. First a channel number in the current list (position plus one when
     * missing), then the typed value as a 1-based position, then the whole catalog, where only
     * explicit numbers count. A catalog hit resets the filters to All Channels and plays the
     * channel if the rebuilt list contains it. Otherwise it shows a "not found" toast.
     */
    private void jumpToChannelNumber(int number) {
        if (ch.isEmpty()) return;

        for (int i = 0; i < ch.size(); i++) {
            JsonObject item = ch.get(i);

            int chNo = PlugXApp.integer(
                    item,
                    "channel_number",
                    i + 1
            );

            if (chNo == number) {
                play(i, false);
                return;
            }
        }

        if (number >= 1 && number <= ch.size()) {
            play(number - 1, false);
            return;
        }

        JsonObject catalog = PlugXApp.catalog();

        if (catalog != null) {
            for (JsonElement el : PlugXApp.array(catalog, "channels")) {
                JsonObject channel = el.getAsJsonObject();

                if (PlugXApp.integer(
                        channel,
                        "channel_number",
                        -1
                ) == number) {

                    // Drops the category, favorites and recent filters so the rebuilt list can
                    // hold the found channel; the playlist filter still applies.
                    categoryId = 0;
                    favorites = false;
                    recentFilter = false;
                    syncActiveTabFromState();

                    if (drawerCatTitle != null
                            && !categoryTabs.isEmpty()) {

                        drawerCatTitle.setText(
                                categoryTabs.get(0).name
                        );
                    }

                    rebuildList();

                    int targetId = PlugXApp.integer(
                            channel,
                            "id",
                            0
                    );

                    for (int i = 0; i < ch.size(); i++) {
                        if (PlugXApp.integer(
                                ch.get(i),
                                "id",
                                0
                        ) == targetId) {

                            play(i, false);
                            return;
                        }
                    }
                }
            }
        }

        Toast.makeText(
                this,
                "Channel " + number + " not found",
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * The channel number falls back to position plus one. The resolution prefers the decoded video
     * size, then the video format's height, and marks 1080 and above as FHD and 720 and above as
     * HD. Example: height 720 shows "720p HD". With no player or no height it shows LIVE. Each
     * call restarts the 3.6 s hide timer.
     */
    private void showZapBanner() {
        if (zapBanner == null || currentChannel == null) return;

        int chNum = PlugXApp.integer(
                currentChannel,
                "channel_number",
                index + 1
        );

        zapChannelNumber.setText("CH " + chNum);

        zapChannelName.setText(
                PlugXApp.str(currentChannel, "name", "Live TV")
        );

        ImageLoader.into(
                this,
                PlugXApp.getLogo(currentChannel),
                zapLogo,
                zapMarker
        );

        boolean isFav = PlugXApp.isFavorite(
                this,
                PlugXApp.str(currentChannel, "id", "")
        );

        zapFavStar.setVisibility(
                isFav ? View.VISIBLE : View.GONE
        );

        String resStr = "  LIVE";

        if (player != null) {
            VideoSize vs = player.getVideoSize();
            Format vf = player.getVideoFormat();

            int height = 0;

            if (vs != null && vs.height > 0) {
                height = vs.height;
            } else if (vf != null && vf.height > 0) {
                height = vf.height;
            }

            if (height > 0) {
                resStr = "  " + height + "p" +
                        (height >= 1080
                                ? " FHD"
                                : height >= 720
                                ? " HD"
                                : "");
            }
        }

        zapResolution.setText(resStr);
        zapBanner.setVisibility(View.VISIBLE);

        h.removeCallbacks(hideZapBanner);
        h.postDelayed(hideZapBanner, 3600);
    }

    /**
     * Creates a button in the header or the bottom bar. Buttons whose description is in the listed
     * set show their text; the rest draw a ControlIcon chosen by description, and the icon is
     * stored as the tag. Focus sets controlsOpenedManually and restarts the 5.5 s auto-hide. A
     * click runs the action and restarts the timer as well.
     */
    private Button control(LinearLayout box, String text, String description, Runnable action) {
        ControlIcon icon = description.equals("Picture quality") || description.equals("HQ")
                || description.equals("Language") || description.equals("Schedule / EPG")
                || description.equals("HW+ Audio Boost") || description.equals("Last channel")
                ? null : new ControlIcon(description);

        // An anonymous subclass so the icon is painted on top of the normal button drawing.
        Button b = new Button(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                if (icon != null) {
                    int size = Ui.dp(PlayerActivity.this, 22f);
                    // Centres the icon. Example at density 1: a 46 px high button with a 22 px
                    // icon gives a top offset of (46 - 22) / 2 = 12.
                    int x = (getWidth() - size) / 2;
                    int y = (getHeight() - size) / 2;
                    icon.setBounds(x, y, x + size, y + size);
                    icon.draw(canvas);
                }
            }
        };

        b.setAllCaps(false);
        b.setText(icon != null ? "" : text);

        b.setTextSize(
                description.equals("Language")
                        ? 9f
                        : description.equals("Picture quality")
                        ? 11f
                        : 14f
        );

        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setTextColor(Color.WHITE);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setContentDescription(description);

        GradientDrawable normal = Ui.shape(
                0x44000000,
                0x22ffffff,
                Ui.dp(this, 28)
        );

        GradientDrawable focused = Ui.shapeStroke(
                Ui.GOLD,
                0xFFFFE5A8,
                Ui.dp(this, 3),
                Ui.dp(this, 28)
        );

        b.setBackground(normal);
        b.setFocusable(true);
        b.setId(View.generateViewId());
        b.setTag(icon);
        b.setStateListAnimator(null);

        b.setOnFocusChangeListener((v, hasFocus) -> {
            b.setTextColor(
                    hasFocus
                            ? 0xFF1F0B12
                            : Color.WHITE
            );

            if (icon != null) {
                icon.setColor(
                        hasFocus
                                ? 0xFF1F0B12
                                : Color.WHITE
                );
            }

            b.setBackground(
                    hasFocus
                            ? focused
                            : normal
            );

            b.invalidate();

            if (hasFocus) {
                controlsOpenedManually = true;
                resetControlsAutoHideTimer();
            }
        });

        LinearLayout.LayoutParams lp;

        // Header buttons are fixed 42 dp squares; bottom-bar buttons share the row width equally
        // by weight.
        if (box == headerBar) {
            lp = new LinearLayout.LayoutParams(
                    Ui.dp(this, 42),
                    Ui.dp(this, 42)
            );
        } else {
            lp = new LinearLayout.LayoutParams(
                    0,
                    Ui.dp(this, 46),
                    1
            );
        }

        lp.setMargins(
                Ui.dp(this, 2),
                0,
                Ui.dp(this, 2),
                0
        );

        box.addView(b, lp);

        if (box == headerBar) {
            headerControls.add(b);
        } else {
            videoControls.add(b);
        }

        b.setOnClickListener(v -> {
            action.run();
            resetControlsAutoHideTimer();
        });

        return b;
    }

    /**
     * Left and right stay within a row and stop at its ends. Down from header button i goes to
     * bottom button i, clamped to the last one, and up from bottom button i goes to header button
     * i, clamped the same way. Example: with 3 header buttons, bottom button 7 goes up to header
     * button 2. Either row being empty skips the wiring.
     */
    private void wireControlFocus() {
        if (headerControls.isEmpty() || videoControls.isEmpty()) {
            return;
        }

        for (int i = 0; i < headerControls.size(); i++) {
            Button current = headerControls.get(i);

            current.setNextFocusLeftId(headerControls.get(Math.max(0, i - 1)).getId());
            current.setNextFocusRightId(headerControls.get(Math.min(headerControls.size() - 1, i + 1)).getId());
            current.setNextFocusDownId(videoControls.get(Math.min(i, videoControls.size() - 1)).getId());
        }

        for (int i = 0; i < videoControls.size(); i++) {
            Button current = videoControls.get(i);

            current.setNextFocusLeftId(videoControls.get(Math.max(0, i - 1)).getId());
            current.setNextFocusRightId(videoControls.get(Math.min(videoControls.size() - 1, i + 1)).getId());
            current.setNextFocusUpId(headerControls.get(Math.min(i, headerControls.size() - 1)).getId());
        }
    }

    /**
     * Also closes the EPG strip. Focus returns to the video unless the drawer is visible on a TV
     * or in fullscreen, in which case the drawer keeps focus.
     */
    private void hideControlsNow() {
        h.removeCallbacks(hideControls);
        controlsOpenedManually = false;

        if (actionsWrapper != null) {
            actionsWrapper.clearFocus();
            actionsWrapper.setVisibility(View.GONE);
        }

        if (headerBar != null) {
            headerBar.clearFocus();
            headerBar.setVisibility(View.GONE);
        }

        if (epgDrawer != null) {
            epgDrawer.setVisibility(View.GONE);
        }

        if (view != null
                && (listPanel == null
                || listPanel.getVisibility() != View.VISIBLE
                || (!isTvDevice && !fullScreen))) {
            view.requestFocus();
        }
    }

    /**
     * Does nothing in picture-in-picture. With focus (the OK key path) the list button takes focus
     * so the D-pad lands in the bar. It always restarts the auto-hide timer.
     */
    private void showControls(boolean focus) {
        if (actionsWrapper == null
                || headerBar == null
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && isInPictureInPictureMode())) {
            return;
        }

        actionsWrapper.setVisibility(View.VISIBLE);
        headerBar.setVisibility(View.VISIBLE);

        if (focus) {
            controlsOpenedManually = true;

            if (listButton != null) {
                listButton.requestFocus();
            } else if (!videoControls.isEmpty()) {
                videoControls.get(0).requestFocus();
            }
        }

        resetControlsAutoHideTimer();
    }

    /**
     * Set when a control gains focus or OK opens the controls; cleared by hideControlsNow.
     */
    private boolean controlsOpenedManually = false;

    /**
     * The controls hide 5.5 s after the most recent restart.
     */
    private void resetControlsAutoHideTimer() {
        h.removeCallbacks(hideControls);
        h.postDelayed(hideControls, 5500);
    }

    /**
     * Steps 100 → 150 → 200 → 300 → 100 based on the current level, so any level at or below 100
     * goes to 150. Example: a gesture-set level of 120 goes to 200. The HUD shows the new level
     * for 1.1 s.
     */
    private void cycleAudioBoost() {
        if (audioBoostManager == null) return;
        
        int currentVol = audioBoostManager.getVolumeLevel();
        int nextVol;
        
        if (currentVol <= 100) {
            nextVol = 150;
        } else if (currentVol <= 150) {
            nextVol = 200;
        } else if (currentVol <= 200) {
            nextVol = 300;
        } else {
            nextVol = 100;
        }
        
        audioBoostManager.setVolume(nextVol);
        String icon = audioBoostManager.isBoosted() ? "🚀 HW+" : "♪";
        percent(icon, nextVol);
        
        h.removeCallbacks(hideGestureHud);
        h.postDelayed(hideGestureHud, 1100);
    }

    /**
     * Opening needs a current channel and reloads the timeline every time. Closing returns focus
     * to the video.
     */
    private void toggleEpgDrawer() {
        if (epgDrawer == null) return;
        if (epgDrawer.getVisibility() == View.VISIBLE) {
            epgDrawer.setVisibility(View.GONE);
            if (view != null) view.requestFocus();
        } else {
            if (currentChannel != null) {
                epgDrawer.setVisibility(View.VISIBLE);
                populateEpgTimelineAsync();
            }
        }
    }

    /**
     * Shows a loading line, then replaces it with one card per programme from EpgManager. The
     * callback is dropped if the activity is finishing or currentId has changed since the request.
     * The current programme gets a highlight and a NOW tag and is scrolled near the left edge; on
     * TV it also takes focus.
     */
    private void populateEpgTimelineAsync() {
        if (epgProgramsContainer == null || currentChannel == null) return;
        String expectedId = currentId;

        epgProgramsContainer.removeAllViews();

        TextView loadingText = Ui.muted(this, "Loading TV schedule…", 12);
        loadingText.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        epgProgramsContainer.addView(loadingText);

        EpgManager.getChannelTimelineAsync(this, currentChannel, upcoming -> {
            if (isFinishing() || epgProgramsContainer == null || !expectedId.equals(currentId)) return;
            epgProgramsContainer.removeAllViews();

            if (upcoming == null || upcoming.isEmpty()) {
                TextView empty = Ui.muted(this, "No TV schedule found for " + PlugXApp.str(currentChannel, "name", "this channel"), 13);
                empty.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
                epgProgramsContainer.addView(empty);
                return;
            }

            View currentCardView = null;
            // Stays 0 when no programme is current, so the strip starts at the beginning.
            int currentProgramIndex = 0;

            for (int i = 0; i < upcoming.size(); i++) {
                EpgManager.Program p = upcoming.get(i);
                boolean isCurrent = p.isCurrent();
                if (isCurrent) currentProgramIndex = i;

                LinearLayout card = Ui.column(this);
                card.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));

                GradientDrawable normal = Ui.shapeStroke(
                        isCurrent ? 0xFF1F2D46 : 0xFF151D2C,
                        isCurrent ? Ui.GOLD : 0xFF283A5A,
                        Ui.dp(this, isCurrent ? 2f : 1),
                        Ui.dp(this, 12)
                );

                GradientDrawable focused = Ui.shapeStroke(
                        0xFF283958,
                        0xFF00E5FF,
                        Ui.dp(this, 3f),
                        Ui.dp(this, 12)
                );

                card.setBackground(normal);
                card.setFocusable(true);
                card.setClickable(true);

                card.setOnFocusChangeListener((v, hasFocus) -> {
                    card.setBackground(hasFocus ? focused : normal);
                    resetControlsAutoHideTimer();
                });

                TextView time = Ui.text(this, p.getTimeSlot(), 10, true);
                time.setTextColor(isCurrent ? Ui.GOLD : 0xFF00E5FF);

                LinearLayout timeRow = Ui.row(this);
                timeRow.addView(time, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

                if (isCurrent) {
                    TextView nowTag = Ui.text(this, "● NOW", 10, true);
                    nowTag.setTextColor(Ui.RED);
                    timeRow.addView(nowTag);
                }
                card.addView(timeRow);

                TextView name = Ui.text(this, p.title, 12, true);
                name.setTextColor(Color.WHITE);
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 2));
                card.addView(name);

                if (!p.desc.isEmpty()) {
                    TextView desc = Ui.muted(this, p.desc, 10);
                    desc.setMaxLines(2);
                    desc.setEllipsize(TextUtils.TruncateAt.END);
                    card.addView(desc);
                }

                LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(Ui.dp(this, 195), Ui.dp(this, 84));
                cardLp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
                epgProgramsContainer.addView(card, cardLp);

                if (isCurrent) {
                    currentCardView = card;
                }
            }

            // Leaves the card before the current one in view. Each card is 195 dp wide plus 4 + 4
            // dp of margin, 203 dp in all. Example: current index 3 scrolls to 2 × 203 = 406 dp.
            int scrollX = Math.max(0, (currentProgramIndex - 1) * Ui.dp(this, 203));
            View targetFocus = currentCardView;

            // Posted so the scroll and focus happen after the new cards are measured.
            epgScroll.post(() -> {
                epgScroll.smoothScrollTo(scrollX, 0);
                if (isTvDevice && targetFocus != null) {
                    targetFocus.requestFocus();
                }
            });
        });
    }

    /**
     * Hides both EPG lines first so text from the previous channel is not shown. It then fills
     * them only if a current programme arrives while the same channel is still playing.
     */
    private void updateEpgInfo() {
        if (currentChannel == null) return;
        String expectedId = currentId;
        if (headerEpgProgram != null) headerEpgProgram.setVisibility(View.GONE);
        if (zapEpgNow != null) zapEpgNow.setVisibility(View.GONE);

        EpgManager.getCurrentProgramAsync(this, currentChannel, current -> {
            if (isFinishing() || !expectedId.equals(currentId)) return;
            if (current != null) {
                String nowStr = "● " + current.title + " (" + current.getTimeSlot() + ")";
                if (headerEpgProgram != null) {
                    headerEpgProgram.setText(nowStr);
                    headerEpgProgram.setVisibility(View.VISIBLE);
                }
                if (zapEpgNow != null) {
                    zapEpgNow.setText("📺 " + current.title);
                    zapEpgNow.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Always starts from the saved base flags, so turning fullscreen off drops exactly the bits
     * that were added. With immersive sticky, a swipe shows the bars only briefly.
     */
    private void applyFullscreenFlags(boolean enable) {
        int flags = normalSystemUi;

        if (enable) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * A layout switch needs a full buildUi, so the player is detached from the old PlayerView and
     * then attached to the new one. Aspect mode, status, list, title and button labels are
     * restored afterwards. A phone is also locked to landscape while in fullscreen.
     */
    private void setFullscreen(boolean enable) {
        fullScreen = enable;
        applyFullscreenFlags(enable);

        if (fullButton != null) {
            fullButton.setContentDescription(enable ? "Exit fullscreen" : "Fullscreen");
        }

        if (!isTvDevice) {
            try {
                setRequestedOrientation(
                        enable
                                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                );
            } catch (Exception ignored) {
            }
        }

        if (view != null) {
            view.setPlayer(null);
        }

        buildUi();

        if (player != null) {
            view.setPlayer(player);

            applyAspectMode();

            boolean ready = player.getPlaybackState() == Player.STATE_READY;

            status.setVisibility(ready ? View.GONE : View.VISIBLE);
            loading.setVisibility(ready ? View.GONE : View.VISIBLE);
        }

        rebuildList();

        if (currentChannel != null) {
            title.setText(PlugXApp.str(currentChannel, "name", "Live TV"));
        }

        updateFavoriteButton();
        updateQualityButtonLabel();
        updateLangButtonLabel();
        updateEpgInfo();
    }

    /**
     * enteringPip is set before the request so an onStop during the switch keeps playback going;
     * it is cleared again when the request fails or throws. The window uses a fixed 16:9 ratio.
     */
    private void floatPlayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                enteringPip = true;

                boolean ok = enterPictureInPictureMode(
                        new PictureInPictureParams.Builder()
                                .setAspectRatio(
                                        new Rational(16, 9)
                                )
                                .build()
                );

                if (!ok) {
                    enteringPip = false;

                    Ui.alert(
                            this,
                            "Floating player",
                            "Floating playback is unavailable on this device."
                    );
                }
            } catch (Exception e) {
                enteringPip = false;

                Ui.alert(
                        this,
                        "Floating player",
                        "This device does not support floating playback."
                );
            }
        }
    }

    /**
     * Fills or outlines the star held in the button's tag and updates the spoken description to
     * match.
     */
    private void updateFavoriteButton() {
        if (favoriteButton == null) return;

        boolean f = PlugXApp.isFavorite(
            this,
            PlugXApp.str(currentChannel, "id", "")
        );

        if (favoriteButton.getTag() instanceof ControlIcon) {
            ((ControlIcon) favoriteButton.getTag()).setFilled(f);
        }

        favoriteButton.invalidate();

        favoriteButton.setContentDescription(f ? "Remove favorite" : "Add favorite");
    }

    /**
     * Wraps through the four modes and names the new one in a toast.
     */
    private void cycleAspect() {
        aspectMode = (aspectMode + 1) % 4;
        applyAspectMode();
        Toast.makeText(this, "Aspect: " + aspectLabels[aspectMode], Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps aspectMode to the PlayerView resize mode; any other value falls back to fit.
     */
    private void applyAspectMode() {
        if (view == null) return;
        int mode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
        switch (aspectMode) {
            case 1: mode = AspectRatioFrameLayout.RESIZE_MODE_FILL; break;
            case 2: mode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM; break;
            case 3: mode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH; break;
            default: mode = AspectRatioFrameLayout.RESIZE_MODE_FIT; break;
        }
        view.setResizeMode(mode);
    }

    /**
     * Row 0 is Auto and row 1 forces the highest rendition. After those come either the real video
     * tracks, tallest first with ties broken by higher bitrate, or four fixed height caps when no
     * tracks are known. The checked row comes from an active video override or the saved quality
     * preference. Example: tracks 720p, 1080p and 480p become rows 2, 3 and 4 as 1080p, 720p,
     * 480p, and row 3 overrides to the 720p track.
     */
    private void chooseQuality() {
        if (player == null || trackSelector == null) {
            Toast.makeText(this, "Player is still loading", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reads the tracks again so the dialog matches the stream now playing.
        readAvailableTracks();

        // Sorted on a copy, so videoTracks keeps the player's order while dialog rows map onto
        // sortedVideoTracks as which - 2.
        List<TrackInfo> sortedVideoTracks = new ArrayList<>(videoTracks);
        List<String> dialogItems = new ArrayList<>();
        dialogItems.add("⚡ Auto (Adaptive - Smooth)");

        dialogItems.add("🌟 Force FHD 1080p / Highest Quality");

        int checkedItem = 0;
        DefaultTrackSelector.Parameters params = trackSelector.getParameters();
        boolean hasOverride = false;

        for (TrackSelectionOverride over : params.overrides.values()) {
            if (over.getType() == C.TRACK_TYPE_VIDEO) {
                hasOverride = true;
                break;
            }
        }

        SharedPreferences prefs = PlugXApp.prefs(this);
        int savedPref = prefs.getInt("quality", 0);

        if (!sortedVideoTracks.isEmpty()) {
            Collections.sort(sortedVideoTracks, (a, b) -> {
                if (b.height != a.height) return Integer.compare(b.height, a.height);
                return Integer.compare(b.bitrate, a.bitrate);
            });

            for (int i = 0; i < sortedVideoTracks.size(); i++) {
                TrackInfo t = sortedVideoTracks.get(i);
                dialogItems.add(t.label);

                // A row is checked when a video override includes its track index.
                if (hasOverride) {
                    for (TrackSelectionOverride over : params.overrides.values()) {
                        if (over.getType() == C.TRACK_TYPE_VIDEO) {
                            if (over.trackIndices.contains(t.trackIndex)) {
                                checkedItem = i + 2;
                            }
                        }
                    }
                }
            }
            // Without an override, a saved preference of 1080 checks the force-highest row.
            if (!hasOverride && savedPref == 1080) {
                checkedItem = 1;
            }
        } else {
            // Fallback rows: a saved 720 checks row 3, while a saved 1080 ends on row 1 rather
            // than row 2 because of the check below.
            String[] fallbackLabels = {"1080p Full HD", "720p HD", "480p SD", "360p Data Saver"};
            int[] fallbackHeights = {1080, 720, 480, 360};
            for (int i = 0; i < fallbackLabels.length; i++) {
                dialogItems.add(fallbackLabels[i]);
                if (savedPref == fallbackHeights[i]) {
                    checkedItem = i + 2; 
                }
            }
            if (savedPref == 1080) checkedItem = 1;
        }

        new AlertDialog.Builder(this)
                .setTitle("⚙️ Video Quality")
                .setSingleChoiceItems(dialogItems.toArray(new String[0]), checkedItem, (dialog, which) -> {
                    dialog.dismiss();
                    // Every choice starts from the current parameters with video overrides, size
                    // limits and the bitrate limit removed, so earlier choices do not stack.
                    DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
                    builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
                    builder.clearVideoSizeConstraints();
                    builder.setMaxVideoBitrate(Integer.MAX_VALUE);
                    builder.setExceedRendererCapabilitiesIfNecessary(true);
                    builder.setExceedVideoConstraintsIfNecessary(true);

                    if (which == 0) {
                        builder.setForceHighestSupportedBitrate(false);
                        trackSelector.setParameters(builder.build());
                        prefs.edit().putInt("quality", 0).apply();
                        Toast.makeText(this, "Quality: Auto (Adaptive)", Toast.LENGTH_SHORT).show();
                    }
                    else if (which == 1) {
                        builder.setForceHighestSupportedBitrate(true);

                        if (!sortedVideoTracks.isEmpty()) {
                            TrackInfo target = sortedVideoTracks.get(0);
                            Tracks tracks = player.getCurrentTracks();
                            // groupIndex counts only video groups, so the target group is looked
                            // up in a list of the video groups alone.
                            List<Tracks.Group> videoGroups = new ArrayList<>();
                            for (Tracks.Group g : tracks.getGroups()) {
                                if (g.getType() == C.TRACK_TYPE_VIDEO) videoGroups.add(g);
                            }
                            // If the stream's groups changed since the dialog opened and this
                            // group no longer exists, no override is added, but force-highest
                            // still applies.
                            if (target.groupIndex < videoGroups.size()) {
                                TrackGroup group = videoGroups.get(target.groupIndex).getMediaTrackGroup();
                                builder.addOverride(new TrackSelectionOverride(group, Collections.singletonList(target.trackIndex)));
                            }
                        }
                        trackSelector.setParameters(builder.build());
                        prefs.edit().putInt("quality", 1080).apply();
                        Toast.makeText(this, "Quality: FHD 1080p (Highest)", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if (!sortedVideoTracks.isEmpty()) {
                            TrackInfo target = sortedVideoTracks.get(which - 2);
                            Tracks tracks = player.getCurrentTracks();
                            List<Tracks.Group> videoGroups = new ArrayList<>();
                            for (Tracks.Group g : tracks.getGroups()) {
                                if (g.getType() == C.TRACK_TYPE_VIDEO) videoGroups.add(g);
                            }

                            if (target.groupIndex < videoGroups.size()) {
                                TrackGroup group = videoGroups.get(target.groupIndex).getMediaTrackGroup();
                                builder.addOverride(new TrackSelectionOverride(group, Collections.singletonList(target.trackIndex)));
                                trackSelector.setParameters(builder.build());
                                
                                // Stores the chosen height, which applyQuality turns into a height
                                // cap for later streams; a track with no height stores 0 (Auto).
                                prefs.edit().putInt("quality", target.height > 0 ? target.height : 0).apply();
                                Toast.makeText(this, "Quality: " + target.label, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            int[] fallbackHeights = {1080, 720, 480, 360};
                            // Rows 2 to 5 map to 1080, 720, 480 and 360. The cap limits height
                            // only, and the 1080 cap also forces the highest bitrate.
                            int cap = fallbackHeights[which - 2];
                            builder.setMaxVideoSize(Integer.MAX_VALUE, cap);
                            if (cap >= 1080) {
                                builder.setForceHighestSupportedBitrate(true);
                            }
                            trackSelector.setParameters(builder.build());
                            prefs.edit().putInt("quality", cap).apply();
                            Toast.makeText(this, "Quality capped to: " + cap + "p", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The label follows the format now playing; onVideoSizeChanged and
                    // onTracksChanged update it again once the switch takes effect.
                    updateQualityButtonLabel();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Lists the audio tracks under a Default row; choosing one clears the other audio overrides
     * and overrides that track's own group. The button label is refreshed 400 ms after the choice.
     */
    private void chooseAudio() {
        if (player == null || trackSelector == null) {
            Toast.makeText(this, "Player is not ready", Toast.LENGTH_SHORT).show();
            return;
        }

        readAvailableTracks();

        if (audioTracks.isEmpty()) {
            Toast.makeText(this, "Single audio track active", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> dialogItems = new ArrayList<>();
        dialogItems.add("⚡ Default / Auto Audio");

        int checkedItem = 0;
        DefaultTrackSelector.Parameters params = trackSelector.getParameters();
        // An override marks a row only for the row's own group, counted as readAvailableTracks does.
        List<TrackGroup> audioTrackGroups = new ArrayList<>();
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() == C.TRACK_TYPE_AUDIO) audioTrackGroups.add(g.getMediaTrackGroup());
        }

        for (int i = 0; i < audioTracks.size(); i++) {
            TrackInfo t = audioTracks.get(i);
            dialogItems.add(t.label);

            for (TrackSelectionOverride over : params.overrides.values()) {
                if (over.getType() == C.TRACK_TYPE_AUDIO) {
                    if (over.trackIndices.contains(t.trackIndex) && over.mediaTrackGroup.equals(audioTrackGroups.get(t.groupIndex))) {
                        checkedItem = i + 1;
                    }
                }
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("🔊 Language / Audio Track")
                .setSingleChoiceItems(dialogItems.toArray(new String[0]), checkedItem, (dialog, which) -> {
                    dialog.dismiss();
                    DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
                    // Only audio overrides are cleared, so a video quality choice stays in place.
                    builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);

                    if (which == 0) {
                        trackSelector.setParameters(builder.build());
                        Toast.makeText(this, "Audio: Auto", Toast.LENGTH_SHORT).show();
                    } else {
                        TrackInfo target = audioTracks.get(which - 1);
                        Tracks tracks = player.getCurrentTracks();
                        List<Tracks.Group> audioGroups = new ArrayList<>();
                        for (Tracks.Group g : tracks.getGroups()) {
                            if (g.getType() == C.TRACK_TYPE_AUDIO) audioGroups.add(g);
                        }

                        if (target.groupIndex < audioGroups.size()) {
                            TrackGroup group = audioGroups.get(target.groupIndex).getMediaTrackGroup();
                            builder.addOverride(new TrackSelectionOverride(group, Collections.singletonList(target.trackIndex)));
                            trackSelector.setParameters(builder.build());
                            Toast.makeText(this, "Audio: " + target.label, Toast.LENGTH_SHORT).show();
                        }
                    }
                    h.postDelayed(this::updateLangButtonLabel, 400);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Shows a dimmed LANG when no audio tracks are known. Otherwise it shows the active audio
     * language as the first four letters of its English name, or the code itself upper-cased (up
     * to four characters) when no name is known. Example: "fr" becomes "French", shown as "FREN".
     * With no language and several tracks it shows a count such as "2AUD".
     */
    private void updateLangButtonLabel() {
        if (langButton == null) return;

        if (audioTracks.isEmpty()) {
            langButton.setText("LANG");
            langButton.setAlpha(0.55f);
            return;
        }

        langButton.setAlpha(1.0f);
        String shortLabel = "LANG";

        if (player != null) {
            Format af = player.getAudioFormat();
            if (af != null && af.language != null && !af.language.isEmpty()) {
                String lang = af.language;
                String locDisplay = new Locale(lang).getDisplayLanguage(Locale.ENGLISH);

                if (!locDisplay.isEmpty() && !locDisplay.equals(lang)) {
                    shortLabel = locDisplay.length() > 4 ? locDisplay.substring(0, 4).toUpperCase(Locale.ROOT) : locDisplay.toUpperCase(Locale.ROOT);
                } else {
                    shortLabel = lang.toUpperCase(Locale.ROOT).substring(0, Math.min(4, lang.length()));
                }
            } else if (audioTracks.size() > 1) {
                shortLabel = audioTracks.size() + "AUD";
            }
        }

        langButton.setText(shortLabel);
    }

    /**
     * Uses the playing format's height when one exists, otherwise the saved preference. Example:
     * height 1080 shows FHD, 576 shows "576p", and a preference of 0 leaves HQ.
     */
    private void updateQualityButtonLabel() {
        if (qualityButton == null) return;
        String label = "HQ";

        if (player != null && player.getVideoFormat() != null) {
            Format vf = player.getVideoFormat();
            if (vf.height > 0) {
                if (vf.height >= 2160) label = "4K";
                else if (vf.height >= 1440) label = "QHD";
                else if (vf.height >= 1080) label = "FHD";
                else if (vf.height >= 720) label = "HD";
                else label = vf.height + "p";
            }
        } else {
            int pref = PlugXApp.prefs(this).getInt("quality", 0);
            if (pref > 0) {
                if (pref >= 2160) label = "4K";
                else if (pref >= 1440) label = "QHD";
                else if (pref >= 1080) label = "FHD";
                else if (pref >= 720) label = "HD";
                else label = pref + "p";
            }
        }
        qualityButton.setText(label);
    }

    /**
     * Lists the playable tracks of every video and audio group: those handled, those beyond the
     * device's capabilities, and those the group reports as supported. The group counters are per
     * type and advance for every group of that type, even one with no listed tracks, so groupIndex
     * matches the position among type-filtered groups.
     */
    private void readAvailableTracks() {
        videoTracks.clear();
        audioTracks.clear();
        if (player == null) return;

        Tracks tracks = player.getCurrentTracks();
        int videoGroupIndex = 0;
        int audioGroupIndex = 0;

        for (Tracks.Group group : tracks.getGroups()) {
            int type = group.getType();
            if (type == C.TRACK_TYPE_VIDEO) {
                for (int i = 0; i < group.length; i++) {
                    int support = group.getTrackSupport(i);
                    if (support == C.FORMAT_HANDLED || support == C.FORMAT_EXCEEDS_CAPABILITIES || group.isTrackSupported(i)) {
                        Format f = group.getTrackFormat(i);
                        String lbl = buildVideoLabel(f);
                        videoTracks.add(new TrackInfo(videoGroupIndex, i, lbl, f.width, f.height, f.bitrate));
                    }
                }
                // Incremented outside the track loop so a group with no playable tracks still
                // takes up its number.
                videoGroupIndex++;
            } else if (type == C.TRACK_TYPE_AUDIO) {
                for (int i = 0; i < group.length; i++) {
                    int support = group.getTrackSupport(i);
                    if (support == C.FORMAT_HANDLED || support == C.FORMAT_EXCEEDS_CAPABILITIES || group.isTrackSupported(i)) {
                        Format f = group.getTrackFormat(i);
                        String lbl = buildAudioLabel(f);
                        audioTracks.add(new TrackInfo(audioGroupIndex, i, lbl, 0, 0, f.bitrate));
                    }
                }
                audioGroupIndex++;
            }
        }
    }

    /**
     * Example: 1920×1080 at 4,500,000 bps gives "1080p Full HD (1920×1080)  4500 kbps"; a format
     * with no height gives "Stream".
     */
    private String buildVideoLabel(Format f) {
        StringBuilder sb = new StringBuilder();
        if (f.height > 0) {
            if (f.height >= 2160) sb.append("4K / 2160p");
            else if (f.height >= 1440) sb.append("1440p QHD");
            else if (f.height >= 1080) sb.append("1080p Full HD");
            else if (f.height >= 720) sb.append("720p HD");
            else sb.append(f.height).append("p");
            if (f.width > 0) sb.append(" (").append(f.width).append("×").append(f.height).append(")");
        } else {
            sb.append("Stream");
        }
        if (f.bitrate > 0) {
            sb.append("  ").append(f.bitrate / 1000).append(" kbps");
        }
        return sb.toString();
    }

    /**
     * Example: language "de", 6 channels, 384,000 bps and label "Main" give "German (5.1)  384
     * kbps  [Main]".
     */
    private String buildAudioLabel(Format f) {
        StringBuilder sb = new StringBuilder();
        if (f.language != null && !f.language.isEmpty()) {
            String disp = new Locale(f.language).getDisplayLanguage(Locale.ENGLISH);
            if (disp.isEmpty() || disp.equals(f.language)) disp = f.language.toUpperCase(Locale.ROOT);
            sb.append(disp);
        } else {
            sb.append("Audio");
        }
        if (f.channelCount > 0) {
            if (f.channelCount == 1) sb.append(" (Mono)");
            else if (f.channelCount == 2) sb.append(" (Stereo)");
            else if (f.channelCount == 6) sb.append(" (5.1)");
            else sb.append(" (").append(f.channelCount).append("ch)");
        }
        if (f.bitrate > 0) {
            sb.append("  ").append(f.bitrate / 1000).append(" kbps");
        }
        if (f.label != null && !f.label.isEmpty()) {
            sb.append("  [").append(f.label).append("]");
        }
        return sb.toString();
    }

    /**
     * Runs before every new media source. It clears video and audio overrides, because they are
     * tied to the previous stream's track groups, then applies the saved preference. 1080 or more
     * forces the highest bitrate with no limits, any other positive value caps the height, and 0
     * is fully adaptive.
     */
    private void applyQuality() {
        if (player == null || trackSelector == null) return;

        SharedPreferences prefs = PlugXApp.prefs(this);
        int savedQuality = prefs.getInt("quality", 0);
        
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setExceedVideoConstraintsIfNecessary(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true);

        if (savedQuality >= 1080) {
            builder.clearVideoSizeConstraints();
            builder.setMaxVideoBitrate(Integer.MAX_VALUE);
            builder.setForceHighestSupportedBitrate(true);
        } else if (savedQuality > 0) {
            builder.setMaxVideoSize(Integer.MAX_VALUE, savedQuality);
            builder.setForceHighestSupportedBitrate(false);
        } else {
            builder.clearVideoSizeConstraints();
            builder.setMaxVideoBitrate(Integer.MAX_VALUE);
            builder.setForceHighestSupportedBitrate(false);
        }

        trackSelector.setParameters(builder.build());
    }

    /**
     * Reload invalidates the channel's ticket through PlugXApp, bumps generation, resets retries
     * and rebuilds the player before starting again. That drops the player instance as well as any
     * pending callbacks from the previous attempt. The sleep entry shows the minutes left when a
     * timer is running.
     */
    private void moreControls() {
        String sleepItemDesc = "⏰ Set Sleep Timer";
        if (sleepDeadlineMs > SystemClock.elapsedRealtime()) {
            // Integer division rounds down and the display keeps at least 1. Example: 30 s left
            // gives 0, shown as 1; 150 s left gives 2.
            long minsLeft = (sleepDeadlineMs - SystemClock.elapsedRealtime()) / 60000L;
            sleepItemDesc = "⏰ Sleep Timer (" + Math.max(1, minsLeft) + "m left)";
        }

        String[] items = {
                "🔄 Reload / Reconnect Stream",
                "⇄ Jump to Previous Channel",
                "🔊 Language / Audio Track",
                "🚀 HW+ Audio Boost (" + (audioBoostManager != null ? audioBoostManager.getVolumeLevel() + "%" : "100%") + ")",
                "⛶ Aspect Ratio (Fit / Fill / Zoom)",
                sleepItemDesc,
                "📊 Stream & Codec Diagnostics",
                "⚙️ Playback Buffer Mode"
        };

        new AlertDialog.Builder(this)
                .setTitle("Live TV Pro Controls")
                .setItems(items, (dialog, which) -> {
                    if (which == 0 && currentChannel != null) {
                        PlugXApp.invalidateChannelTicket(PlugXApp.integer(currentChannel, "id", 0));
                        generation++;
                        retries = 0;
                        resetPlayerInstance();
                        startPlayback(currentChannel, generation);
                    } else if (which == 1) {
                        recallPreviousChannel();
                    } else if (which == 2) {
                        chooseAudio();
                    } else if (which == 3) {
                        cycleAudioBoost();
                    } else if (which == 4) {
                        cycleAspect();
                    } else if (which == 5) {
                        showSleepTimerDialog();
                    } else if (which == 6) {
                        showChannelInfo();
                    } else if (which == 7) {
                        showBufferModeDialog();
                    }
                })
                .show();
    }

    /**
     * Any choice first cancels the pending timer, so a new duration replaces the old one and "Off"
     * just clears it. Example: 30 minutes posts the stop 1,800,000 ms later.
     */
    private void showSleepTimerDialog() {
        String[] durations = {"Off (Cancel Timer)", "15 Minutes", "30 Minutes", "60 Minutes (1 Hour)", "90 Minutes", "120 Minutes (2 Hours)"};
        new AlertDialog.Builder(this)
                .setTitle("⏰ Sleep Timer")
                .setItems(durations, (dialog, which) -> {
                    h.removeCallbacks(sleepTimerRunnable);
                    int mins = 0;
                    switch (which) {
                        case 1: mins = 15; break;
                        case 2: mins = 30; break;
                        case 3: mins = 60; break;
                        case 4: mins = 90; break;
                        case 5: mins = 120; break;
                        default: mins = 0; break;
                    }

                    if (mins == 0) {
                        sleepDeadlineMs = 0L;
                        Toast.makeText(this, "Sleep timer turned off", Toast.LENGTH_SHORT).show();
                    } else {
                        long millis = mins * 60L * 1000L;
                        sleepDeadlineMs = SystemClock.elapsedRealtime() + millis;
                        h.postDelayed(sleepTimerRunnable, millis);
                        Toast.makeText(this, "Sleep timer set for " + mins + " minutes", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * The mode is stored, then the player is released and playback restarts under a new
     * generation, so ensurePlayerInstance builds a load control for the new mode. A stored value
     * outside 0 to 2 is clamped when read.
     */
    private void showBufferModeDialog() {
        String[] items = {
                "⚡ Instant Zap (0.5s Low Latency)",
                "⚖️ Balanced Smooth (Recommended)",
                "🛡️ Ultra Stable TV Buffer (Slow Wi-Fi / Anti-Freeze)"
        };
        int current = PlugXApp.prefs(this).getInt("buffer_mode", 1);
        current = Math.max(0, Math.min(2, current));

        new AlertDialog.Builder(this)
                .setTitle("🚀 Playback Buffer Mode")
                .setSingleChoiceItems(items, current, (dialog, which) -> {
                    dialog.dismiss();
                    PlugXApp.prefs(this).edit().putInt("buffer_mode", which).apply();
                    resetPlayerInstance();
                    if (currentChannel != null) startPlayback(currentChannel, ++generation);
                    Toast.makeText(this, "Buffer mode updated!", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * Protocol and DRM come from the resolved stream JSON when present, otherwise from the
     * channel. Buffer seconds are the total buffered duration: 6500 ms shows "6.5 sec". The audio
     * track count shows at least 1.
     */
    private void showChannelInfo() {
        if (currentChannel == null) return;
        JsonObject infoSource = lastResolvedStream != null ? lastResolvedStream : currentChannel;

        String name = PlugXApp.str(currentChannel, "name", "Channel");
        String type = PlugXApp.str(infoSource, "manifest_type", PlugXApp.str(currentChannel, "manifest_type", "Auto"));
        String lic = PlugXApp.str(infoSource, "license_type", "None");

        String resolution = "Detecting…";
        String vCodec = "Auto";
        String vFps = "";
        String aCodec = "Auto";
        String br = "";
        double bufSec = 0.0;

        if (player != null) {
            bufSec = Math.max(0, player.getTotalBufferedDuration()) / 1000.0;
            Format vf = player.getVideoFormat();
            if (vf != null) {
                if (vf.width > 0 && vf.height > 0) resolution = vf.width + " × " + vf.height;
                if (vf.sampleMimeType != null) vCodec = vf.sampleMimeType;
                if (vf.frameRate > 0) vFps = " @ " + Math.round(vf.frameRate) + " fps";
                if (vf.bitrate > 0) br = " (" + (vf.bitrate / 1000) + " kbps)";
            }
            Format af = player.getAudioFormat();
            if (af != null) {
                if (af.sampleMimeType != null) aCodec = af.sampleMimeType;
            }
        }

        String volStr = audioBoostManager != null ? audioBoostManager.getVolumeLevel() + "%" : "100%";

        String info = "Channel: #" + PlugXApp.integer(currentChannel, "channel_number", index + 1) + " " + name + "\n"
                + "Protocol: " + (type.isEmpty() ? "Auto HLS/DASH" : type.toUpperCase(Locale.ROOT)) + "\n"
                + "DRM: " + (lic.isEmpty() ? "Clear / Unencrypted" : lic.toUpperCase(Locale.ROOT)) + "\n"
                + "Resolution: " + resolution + vFps + "\n"
                + "Video Codec: " + vCodec + br + "\n"
                + "Audio Codec: " + aCodec + " (" + Math.max(1, audioTracks.size()) + " track)\n"
                + "Live Buffer: " + String.format(Locale.ROOT, "%.1f sec", bufSec) + "\n"
                + "HW+ Volume: " + volStr;

        new AlertDialog.Builder(this)
                .setTitle("📊 Stream Diagnostics")
                .setMessage(info)
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Read from the current catalog on every call, so a refresh takes effect at the next read.
     */
    private JsonObject playerSettings() { return PlugXApp.object(PlugXApp.catalog(), "player_settings"); }
    private boolean maintenanceEnabled() { return PlugXApp.bool(playerSettings(), "maintenance_mode"); }
    /**
     * Shown at most once per activity. It bumps generation to void pending playback, releases the
     * player and shows a dialog that cannot be cancelled and whose only button finishes. The text
     * is rendered as HTML.
     */
    private void showMaintenance() {
        if (maintenanceShown) return;
        maintenanceShown = true;
        generation++;
        resetPlayerInstance();
        String msg = PlugXApp.str(playerSettings(), "maintenance_text", "Server under maintenance. Please check back shortly.");
        new AlertDialog.Builder(this).setTitle("Server Maintenance").setMessage(Html.fromHtml(msg)).setCancelable(false).setPositiveButton("Home", (dialog, which) -> finish()).show();
    }

    /**
     * Size is a percentage of the video width clamped to 5 to 100 (default 15), and opacity is
     * clamped to 10 to 100 (default 80). Layout waits for videoBox to be measured. Example: a 1280
     * px wide video at size 15 gives a 192 px by 128 px watermark.
     */
    private void applyPlayerSettings() {
        if (watermark == null || videoBox == null) return;
        JsonObject s = playerSettings();
        String wm = PlugXApp.str(s, "watermark_url", "");
        if (wm.isEmpty()) {
            watermark.setVisibility(View.GONE);
            return;
        }
        watermark.setVisibility(View.VISIBLE);
        ImageLoader.into(this, wm, watermark);

        int size = Math.max(5, Math.min(100, PlugXApp.integer(s, "watermark_size", 15)));
        int opacity = Math.max(10, Math.min(100, PlugXApp.integer(s, "watermark_opacity", 80)));

        watermark.setAlpha(opacity / 100f);

        videoBox.post(() -> {
            if (watermark == null || isFinishing()) return;

            String pos = PlugXApp.str(playerSettings(), "watermark_position", "TOP_RIGHT");
            // Only the prefix and suffix are checked: anything not starting with BOTTOM is placed
            // at the top, and anything not ending with LEFT is placed at the right.
            int gravity = (pos.startsWith("BOTTOM") ? Gravity.BOTTOM : Gravity.TOP)
                    | (pos.endsWith("LEFT") ? Gravity.LEFT : Gravity.RIGHT);

            int width = Math.max(Ui.dp(this, 24), videoBox.getWidth() * size / 100);
            int height = Math.max(Ui.dp(this, 20), width * 2 / 3);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    width,
                    height,
                    gravity
            );

            lp.setMargins(
                    Ui.dp(this, 12),
                    Ui.dp(this, 12),
                    Ui.dp(this, 12),
                    Ui.dp(this, 12)
            );

            watermark.setLayoutParams(lp);
        });
    }

    /**
     * Wraps around the list in both directions. Example: 10 channels at index 0 with delta -1 give
     * ((0 - 1) % 10 + 10) % 10 = 9. With no current index, forward starts at the first channel and
     * backward at the last. It uses the delayed zap path.
     */
    private void changeChannel(int delta) {
        if (ch.isEmpty()) return;
        int next = index < 0 ? (delta > 0 ? 0 : ch.size() - 1) : ((index + delta) % ch.size() + ch.size()) % ch.size();
        play(next, true);
    }

    /**
     * Sent without a callback, so its result is not used; it also reports whether the proxy
     * preference is on.
     */
    private void sendHeartbeat(JsonObject c) {
        if (c == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("channel_id", PlugXApp.integer(c, "id", 0));
        body.addProperty("playlist_id", PlugXApp.integer(c, "playlist_id", 0));
        body.addProperty("version_code", 21);
        body.addProperty("proxy_active", PlugXApp.prefs(this).getBoolean("proxy_enabled", false));
        PlugXApp.request(this, "heartbeat", body, null);
    }

    /**
     * Restarts only if onStop had stopped the player, and the new generation discards callbacks
     * from before the stop. Heartbeats resume after 90 s.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (stoppedForBackground && currentChannel != null) {
            stoppedForBackground = false;
            int gen = ++generation;
            retries = 0;
            startPlayback(currentChannel, gen);
        }
        h.removeCallbacks(presence);
        h.postDelayed(presence, 90000L);
    }

    /**
     * Stops playback when the activity leaves the screen, except while entering or in
     * picture-in-picture, and marks it for onStart. Below API 26 it always stops. The heartbeat
     * and the watchdog are cancelled in every case.
     */
    @Override
    protected void onStop() {
        h.removeCallbacks(presence);
        h.removeCallbacks(bufferingWatchdog);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || (!enteringPip && !isInPictureInPictureMode())) {
            if (player != null) {
                player.stop();
                stoppedForBackground = true;
            }
        }
        super.onStop();
    }

    /**
     * Leaving picture-in-picture also clears enteringPip. The list panel shows again only in the
     * stacked layout with listVisible set; the bars keep whatever visibility they had.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPictureMode, newConfig);
        enteringPip = inPictureInPictureMode;
        if (listPanel != null) listPanel.setVisibility(inPictureInPictureMode || fullScreen || isTvDevice || !listVisible ? View.GONE : View.VISIBLE);
        if (headerBar != null) headerBar.setVisibility(inPictureInPictureMode ? View.GONE : headerBar.getVisibility());
        if (actionsWrapper != null) actionsWrapper.setVisibility(inPictureInPictureMode ? View.GONE : actionsWrapper.getVisibility());
        if (zapBanner != null && inPictureInPictureMode) zapBanner.setVisibility(View.GONE);
    }

    /**
     * Follows the same rebuild sequence as setFullscreen, reattaches the audio boost to the
     * player, and hides every overlay while in picture-in-picture.
     */
    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);

        if (view != null) {
            view.setPlayer(null);
        }

        buildUi();

        if (player != null) {
            view.setPlayer(player);

            if (audioBoostManager != null) {
                audioBoostManager.attachPlayer(player);
            }

            applyAspectMode();

            boolean show = player.getPlaybackState() != Player.STATE_READY;
            status.setVisibility(show ? View.VISIBLE : View.GONE);
            loading.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        rebuildList();

        if (currentChannel != null) {
            title.setText(PlugXApp.str(currentChannel, "name", "Live TV"));
        }

        updateFavoriteButton();
        updateQualityButtonLabel();
        updateLangButtonLabel();
        updateEpgInfo();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode()) {
            headerBar.setVisibility(View.GONE);
            listPanel.setVisibility(View.GONE);

            if (actionsWrapper != null) {
                actionsWrapper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One OkHttpClient per combination of proxy settings, reused until the combined settings
     * string changes. Media, license and cookie handling for streams all go through this client.
     */
    private OkHttpClient http() {
        SharedPreferences prefs = PlugXApp.prefs(this);
        boolean proxyEnabled = prefs.getBoolean("proxy_enabled", false);
        String proxyHost = prefs.getString("proxy_host", "");
        int proxyPort = prefs.getInt("proxy_port", 0);
        String proxyType = prefs.getString("proxy_type", "socks5");
        
        String configKey = proxyEnabled + "|" + proxyHost + "|" + proxyPort + "|" + proxyType;
        
        if (sharedHttp != null && configKey.equals(sharedProxyConfig)) {
            return sharedHttp;
        }

        CookieJar dynamicCookieJar = new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // New cookies replace stored ones of the same name on that host, and the others
                // are kept. Example: stored a=1 and b=2 with a response setting b=3 leave b=3 and
                // a=1. Storage and lookup use the host only; cookie path and domain attributes
                // play no part.
                if (url != null && cookies != null && !cookies.isEmpty()) {
                    List<Cookie> newCookies = new ArrayList<>(cookies);
                    List<Cookie> existing = streamCookies.get(url.host());
                    if (existing != null) {
                        for (Cookie c : existing) {
                            boolean overridden = false;
                            for (Cookie nc : cookies) {
                                if (nc.name().equals(c.name())) {
                                    overridden = true;
                                    break;
                                }
                            }
                            if (!overridden) {
                                newCookies.add(c);
                            }
                        }
                    }
                    streamCookies.put(url.host(), newCookies);
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                if (url == null) return Collections.emptyList();
                List<Cookie> stored = streamCookies.get(url.host());
                if (stored != null) return stored;
                return Collections.emptyList();
            }
        };

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(dynamicCookieJar)
                .connectTimeout(9, TimeUnit.SECONDS)
                .readTimeout(22, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true);

        LegacyTls.addTrustedRoot(this, builder);

        // The proxy is used only when it is enabled and has a non-empty host and a positive port.
        // The type "socks5" selects SOCKS, and any other value selects HTTP.
        if (proxyEnabled && !proxyHost.isEmpty() && proxyPort > 0) {
            Proxy.Type type = proxyType.equals("socks5") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
            builder.proxy(new Proxy(type, new InetSocketAddress(proxyHost, proxyPort)));
        }

        sharedHttp = builder.build();
        sharedProxyConfig = configKey;
        return sharedHttp;
    }

    /**
     * Once a stream becomes ready, prefetches the next channel in the list after 1.4 s, unless the
     * user has zapped since then. After the last channel it wraps to the first.
     */
    private void scheduleNextChannelPrefetch() {
        if (ch.size() <= 1 || index < 0) return;
        int gen = generation;
        int nextIndex = (index + 1) % ch.size();
        int nextChannelId = PlugXApp.integer(ch.get(nextIndex), "id", 0);
        boolean proxyEnabled = PlugXApp.prefs(this).getBoolean("proxy_enabled", false);
        h.postDelayed(() -> {
            if (isFinishing() || gen != generation) return;
            if (nextChannelId > 0) PlugXApp.prefetchPlayStream(this, nextChannelId, proxyEnabled);
        }, 1400);
    }

    /**
     * Reuses the player while the buffer mode is unchanged, only attaching it to the current
     * PlayerView because buildUi may have replaced the view. Otherwise it releases the old player
     * and builds a new one with the mode's load control, a fresh track selector and the shared
     * bandwidth meter. It also adds a listener that drives status, tracks, retries and the
     * buffering watchdog.
     */
    private void ensurePlayerInstance() {
        SharedPreferences prefs = PlugXApp.prefs(this);
        int bufferMode = prefs.getInt("buffer_mode", 1);
        bufferMode = Math.max(0, Math.min(2, bufferMode));

        ExoPlayer current = player;
        // A null player (after a reset) always rebuilds, whatever activeBufferMode holds.
        if (current != null && activeBufferMode == bufferMode) {
            if (view != null && view.getPlayer() != current) {
                view.setPlayer(current);
            }
            return;
        }

        resetPlayerInstance();
        activeBufferMode = bufferMode;

        int minBufferMs;
        int maxBufferMs;
        int bufferForPlayback;
        int rebuffer;
        int targetBufferBytes;

        // The values are the minimum buffer, maximum buffer, media needed to start, and media
        // needed after a rebuffer, all in ms. Playback starts after 450 ms in mode 0, 650 ms in
        // mode 1 and 1200 ms in mode 2, and the byte targets grow with the buffer lengths.
        if (bufferMode == 0) {
            minBufferMs = 1000;
            maxBufferMs = 4500;
            bufferForPlayback = 450;
            rebuffer = 900;
            targetBufferBytes = 5 * 1024 * 1024;
        } else if (bufferMode == 2) {
            minBufferMs = 4000;
            maxBufferMs = 16000;
            bufferForPlayback = 1200;
            rebuffer = 2500;
            targetBufferBytes = 14 * 1024 * 1024;
        } else {
            minBufferMs = 2000;
            maxBufferMs = 8000;
            bufferForPlayback = 650;
            rebuffer = 1400;
            targetBufferBytes = 8 * 1024 * 1024;
        }

        // The duration thresholds take priority over the byte target.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlayback, rebuffer)
                .setTargetBufferBytes(targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        if (bandwidthMeter == null) {
            // An initial estimate of 12 Mbit/s shapes the first adaptive choice before any
            // measurement exists.
            bandwidthMeter = new DefaultBandwidthMeter.Builder(this)
                    .setInitialBitrateEstimate(12_000_000L)
                    .build();
        }

        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setExceedRendererCapabilitiesIfNecessary(true)
                        .setExceedVideoConstraintsIfNecessary(true)
                        .setAllowVideoMixedMimeTypeAdaptiveness(true)
                        .setAllowVideoNonSeamlessAdaptiveness(true)
        );

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        // Extension decoders are preferred when present, and decoder fallback tries another
        // decoder when one fails to initialise.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        renderersFactory.setEnableDecoderFallback(true);

        player = new ExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector)
                .setBandwidthMeter(bandwidthMeter)
                .setLoadControl(loadControl)
                .build();

        player.addListener(new Player.Listener() {
            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
                if (audioBoostManager != null && player != null) {
                    audioBoostManager.attachPlayer(player);
                }
            }

            // Every state change cancels the watchdog. READY resets retries, hides the status,
            // reads tracks and labels, reattaches the boost and schedules the prefetch. BUFFERING
            // shows the status and arms the 14 s watchdog. ENDED with a current channel jumps to
            // the default position and plays again.
            @Override
            public void onPlaybackStateChanged(int state) {
                h.removeCallbacks(bufferingWatchdog);

                if (state == Player.STATE_READY) {
                    retries = 0;

                    if (status != null) {
                        status.setVisibility(View.GONE);
                    }

                    if (loading != null) {
                        loading.setVisibility(View.GONE);
                    }

                    readAvailableTracks();
                    updateQualityButtonLabel();
                    updateLangButtonLabel();

                    if (audioBoostManager != null) {
                        audioBoostManager.attachPlayer(player);
                    }

                    scheduleNextChannelPrefetch();

                } else if (state == Player.STATE_BUFFERING) {
                    if (status != null) {
                        status.setText("Buffering…");
                        status.setVisibility(View.VISIBLE);
                    }

                    if (loading != null) {
                        loading.setVisibility(View.VISIBLE);
                    }

                    h.postDelayed(bufferingWatchdog, 14000);

                } else if (state == Player.STATE_ENDED) {
                    if (currentChannel != null) {
                        player.seekToDefaultPosition();
                        player.prepare();
                        player.play();
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                h.removeCallbacks(bufferingWatchdog);

                // Falling behind the live window is handled in place by jumping to the live edge,
                // without counting a retry.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                        && player != null) {
                    player.seekToDefaultPosition();
                    player.prepare();
                    player.play();
                    return;
                }

                // Parsing, decoding, audio-track and DRM failures need a fresh player.
                if (error.errorCode >= 3000
                        && error.errorCode < 7000
                        || activeChannelHadDrm) {

                    resetPlayerInstance();
                }

                // Every other error goes through retry with the current generation. When the
                // player was released above, playResolvedStream builds a new one through
                // ensurePlayerInstance.
                retry(generation);
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                readAvailableTracks();
                updateQualityButtonLabel();
                updateLangButtonLabel();
            }

            // Updates the banner's resolution text in place, using the same thresholds as
            // showZapBanner.
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                updateQualityButtonLabel();

                if (zapResolution != null && videoSize.height > 0) {
                    zapResolution.setText(
                            "  " + videoSize.height + "p"
                                    + (videoSize.height >= 1080
                                    ? " FHD"
                                    : videoSize.height >= 720
                                    ? " HD"
                                    : "")
                    );
                }
            }
        });

        // Attaches the new player to the current view and to the audio boost.
        if (view != null) {
            view.setPlayer(player);
        }

        if (audioBoostManager != null) {
            audioBoostManager.attachPlayer(player);
        }
    }

    /**
     * Detaches the boost and the view even when there is no player. Each teardown call is wrapped
     * on its own so a failure in one does not skip the others. Nulling player and trackSelector
     * makes the next ensurePlayerInstance build a new instance.
     */
    private void resetPlayerInstance() {
        h.removeCallbacks(bufferingWatchdog);

        if (audioBoostManager != null) {
            audioBoostManager.detachPlayer();
        }

        if (view != null) {
            view.setPlayer(null);
        }

        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }

            try {
                player.clearMediaItems();
            } catch (Exception ignored) {
            }

            try {
                player.release();
            } catch (Exception ignored) {
            }

            player = null;
            trackSelector = null;
        }
    }

    /**
     * Splits a "url|Key=Value&Key2=Value2" address: the part before the first pipe is returned as
     * the URL and the rest becomes headers. Further pipes start more groups. Values containing %
     * are URL-decoded, common aliases map to User-Agent, Referer, Origin and Cookie, and other
     * keys are copied as they are. Example: "a.m3u8|referer=y%2Fz" returns "a.m3u8" and adds
     * Referer "y/z".
     */
    private static String extractUrlAndPipeHeaders(String raw, Map<String, String> destHeaders) {
        if (raw == null) return "";
        String url = raw.trim();
        int pipeIdx = url.indexOf('|');
        if (pipeIdx < 0) return url;

        String base = url.substring(0, pipeIdx).trim();
        String pipePart = url.substring(pipeIdx + 1).trim();
        // With no header map, the pipe part is simply dropped.
        if (pipePart.isEmpty() || destHeaders == null) return base;

        String[] segments = pipePart.split("\\|");
        for (String seg : segments) {
            // An & splits only when a name and = follow it. Example: "Referer=a&b=c" gives two
            // pairs, while "Cookie=a=1&b" keeps "&b" in the cookie value because no = follows b.
            String[] pairs = seg.split("&(?=[A-Za-z0-9_-]+=)");
            for (String pair : pairs) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String key = pair.substring(0, eq).trim();
                    String val = pair.substring(eq + 1).trim();
                    if (val.contains("%")) {
                        try {
                            val = URLDecoder.decode(val, "UTF-8");
                        } catch (Exception ignored) {}
                    }
                    if (!key.isEmpty() && !val.isEmpty()) {
                        String lowerKey = key.toLowerCase(Locale.ROOT);
                        if (lowerKey.equals("user-agent") || lowerKey.equals("user_agent") || lowerKey.equals("http-user-agent")) {
                            destHeaders.put("User-Agent", val);
                        } else if (lowerKey.equals("referer") || lowerKey.equals("referrer") || lowerKey.equals("http-referer")) {
                            destHeaders.put("Referer", val);
                        } else if (lowerKey.equals("origin") || lowerKey.equals("http-origin")) {
                            destHeaders.put("Origin", val);
                        } else if (lowerKey.equals("cookie") || lowerKey.equals("http-cookie")) {
                            destHeaders.put("Cookie", val);
                        } else {
                            destHeaders.put(key, val);
                        }
                    }
                }
            }
        }
        return base;
    }

    /**
     * Removes every key equal to name ignoring case and returns the value of the last match, or
     * null. Keys are collected first so the map is not changed while it is being iterated.
     */
    private static String removeHeaderIgnoreCase(Map<String, String> headers, String name) {
        List<String> keysToRemove = new ArrayList<>();
        String removedValue = null;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                removedValue = entry.getValue();
                keysToRemove.add(entry.getKey());
            }
        }
        for (String key : keysToRemove) {
            headers.remove(key);
        }
        return removedValue;
    }

    /**
     * Ignores calls from an old generation or while finishing, and maintenance blocks playback. A
     * channel with its own stream_url plays directly. Otherwise the stream is resolved and errors
     * are sorted: session errors clear tokens and open login, refusals such as rate limits, viewer
     * limits, maintenance or blocks are shown without retrying, and anything else goes through
     * retry.
     */
    private void startPlayback(JsonObject c, int gen) {
        if (gen != generation || isFinishing()) return;
        if (maintenanceEnabled()) {
            showMaintenance();
            return;
        }
        // Track lists and labels are reset so the dialogs do not offer the previous channel's
        // tracks.
        videoTracks.clear();
        audioTracks.clear();
        lastResolvedStream = null;

        if (title != null) title.setText(PlugXApp.str(c, "name", "Live TV"));
        if (status != null) {
            status.setText("Loading stream…");
            status.setVisibility(View.VISIBLE);
        }
        if (loading != null) loading.setVisibility(View.VISIBLE);
        if (qualityButton != null) qualityButton.setText("HQ");
        if (langButton != null) {
            langButton.setText("LANG");
            langButton.setAlpha(0.55f);
        }

        // A direct URL also becomes lastResolvedStream, so retry can replay it.
        String directUrl = PlugXApp.str(c, "stream_url", "").trim();
        if (!directUrl.isEmpty()) {
            lastResolvedStream = c;
            playResolvedStream(c, c, gen);
            return;
        }

        PlugXApp.resolvePlayStream(this, PlugXApp.integer(c, "id", 0), PlugXApp.prefs(this).getBoolean("proxy_enabled", false), (resp, err) -> {
            if (gen != generation || isFinishing()) return;
            if (err != null || resp == null) {
                String msg = err != null && err.getMessage() != null ? err.getMessage() : "";
                String msgLower = msg.toLowerCase(Locale.ROOT);
                // Errors are matched by lower-cased substrings of the message; an error without a
                // message falls through to retry.
                if (msgLower.contains("session expired") || msgLower.contains("session bound") || msgLower.contains("login required")) {
                    PlugXApp.clearSessionTickets();
                    PlugXApp.prefs(this).edit().remove("token").remove("session_secret").apply();
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                    return;
                }
                if (msgLower.contains("switching too fast") || msgLower.contains("slow down") || msgLower.contains("viewer limit") || msgLower.contains("maintenance") || msgLower.contains("update") || msgLower.contains("disabled") || msgLower.contains("blocked") || msgLower.contains("terminated") || msgLower.contains("unauthorized")) {
                    if (loading != null) loading.setVisibility(View.GONE);
                    if (status != null) {
                        status.setText(msg);
                        status.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                retry(gen);
                return;
            }
            lastResolvedStream = resp;
            playResolvedStream(c, resp, gen);
        });
    }

    /**
     * Builds and starts the media source for a resolved stream. Headers come from the reply's
     * headers object plus any pipe part of stream_url. A custom User-Agent is taken out and set on
     * the OkHttp factory, and the remaining headers become default properties for media requests.
     * Any exception shows an error without retrying.
     */
    private void playResolvedStream(JsonObject c, JsonObject r, int gen) {
        if (gen != generation || isFinishing()) return;
        try {
            // Cookies from the previous stream are dropped before any request for this one.
            streamCookies.clear();

            Map<String, String> sessionHeaders = new HashMap<>();
            JsonObject hobj = PlugXApp.object(r, "headers");
            for (Map.Entry<String, JsonElement> entry : hobj.entrySet()) {
                if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                    String headerVal = entry.getValue().getAsString().trim();
                    if (!headerVal.isEmpty()) {
                        sessionHeaders.put(entry.getKey(), headerVal);
                    }
                }
            }

            String streamUrl = PlugXApp.str(r, "stream_url", "").trim();
            streamUrl = extractUrlAndPipeHeaders(streamUrl, sessionHeaders);
            if (streamUrl.isEmpty()) throw new IllegalArgumentException("Stream URL missing.");

            String type = PlugXApp.str(r, "license_type", "").trim().toLowerCase(Locale.ROOT);
            String key = PlugXApp.str(r, "license_key", "").trim();
            String licenseUrlExplicit = PlugXApp.str(r, "license_url", "").trim();

            // When license_type is empty but a real key is present, the key implies the scheme: an
            // http or https key is treated as a Widevine license server URL, anything else as
            // ClearKey data. ClearKeySet.isPlaceholder decides which keys count as real.
            if (type.isEmpty() && !key.isEmpty() && !ClearKeySet.isPlaceholder(key)) {
                type = key.startsWith("http://") || key.startsWith("https://")
                        ? "widevine"
                        : "clearkey";
            }

            // DRM is required for any named type except ClearKey with a placeholder key.
            boolean drmRequired = !type.isEmpty()
                    && (!type.contains("clearkey") || !ClearKeySet.isPlaceholder(key));

            // A player that last played DRM content, or one about to play it, is replaced, so DRM
            // sessions are not reused across channels.
            if (player != null && (activeChannelHadDrm || drmRequired)) {
                resetPlayerInstance();
            }

            // A reused player is still stopped and cleared before the new source is set.
            ensurePlayerInstance();
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception ignored) {
                }
                try {
                    player.clearMediaItems();
                } catch (Exception ignored) {
                }
            }
            // Set after the reset decision, so it describes the stream now loading.
            activeChannelHadDrm = drmRequired;

            sessionHeaders.put("Accept", "*/*");
            // Taken out of the map so the user agent is set once through the factory and not again
            // as a plain header.
            String customUa = removeHeaderIgnoreCase(sessionHeaders, "User-Agent");

            OkHttpDataSource.Factory httpFactory = new OkHttpDataSource.Factory(http());
            if (customUa != null && !customUa.trim().isEmpty()) {
                httpFactory.setUserAgent(customUa.trim());
            } else {
                // Without a custom user agent, each retry changes it: the first attempt uses a
                // browser-style string, the first retry a media-player string and later retries a
                // third string.
                if (retries == 1) {
                    httpFactory.setUserAgent("plaYtv/7.1.5 (Linux;Android 13) ExoPlayerLib/2.19.1");
                } else if (retries >= 2) {
                    httpFactory.setUserAgent("VLC/3.0.20 LibVLC/3.0.20");
                } else {
                    httpFactory.setUserAgent("Mozilla/5.0 (Linux; Android 13; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                }
            }
            httpFactory.setDefaultRequestProperties(sessionHeaders);

            // Transport-stream parsing accepts keyframes that are not IDR frames and detects
            // access units itself.
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                    .setTsExtractorFlags(
                            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                                    | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                    );

            // DefaultDataSource wraps the OkHttp factory, so non-HTTP URIs can still be opened.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(
                    new DefaultDataSource.Factory(this, httpFactory), extractorsFactory);

            // License requests use the same OkHttp factory and so share its proxy, cookies, user
            // agent and default headers.
            DefaultDrmSessionManagerProvider drmProvider = new DefaultDrmSessionManagerProvider();
            drmProvider.setDrmHttpDataSourceFactory(httpFactory);
            mediaSourceFactory.setDrmSessionManagerProvider(drmProvider);

            MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(streamUrl);

            String mType = PlugXApp.str(r, "manifest_type", PlugXApp.str(c, "manifest_type", "")).toLowerCase(Locale.ROOT);
            // The query string is cut off before the extension check, so "a.m3u8?t=1" counts as
            // HLS. The reply's manifest_type wins over the channel's. With no match, the MIME type
            // is left for the media source factory to infer.
            String urlLower = streamUrl.split("\\?", 2)[0].toLowerCase(Locale.ROOT);
            if (mType.contains("hls") || mType.contains("m3u8") || urlLower.endsWith(".m3u8") || urlLower.contains(".m3u8/")) {
                itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
            } else if (mType.contains("dash") || mType.contains("mpd") || urlLower.endsWith(".mpd") || urlLower.contains(".mpd/")) {
                itemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
            } else if (mType.contains("ism") || urlLower.endsWith(".ism/manifest")) {
                itemBuilder.setMimeType(MimeTypes.APPLICATION_SS);
            }

            if (drmRequired) {
                // ClearKey when named, PlayReady when named, otherwise Widevine.
                boolean isClearKey = type.contains("clearkey") || type.contains("org.w3.clearkey");
                UUID drmScheme = isClearKey
                        ? C.CLEARKEY_UUID
                        : type.contains("playready")
                        ? C.PLAYREADY_UUID
                        : C.WIDEVINE_UUID;

                // License headers start as a copy of the stream headers (User-Agent already
                // removed) and may gain more from a pipe part of the license URL.
                Map<String, String> lHeaders = new HashMap<>(sessionHeaders);

                String licenseUrl = "";
                if (!licenseUrlExplicit.isEmpty()) {
                    licenseUrl = licenseUrlExplicit;
                } else if (key.startsWith("http://") || key.startsWith("https://")) {
                    licenseUrl = key;
                }

                // ClearKey key data with no license URL uses a session manager built from the key
                // for every item; if building it throws, the stream is treated as clear. With a
                // license URL, a standard DRM configuration is attached instead, using multiple
                // sessions and playing clear content before keys arrive.
                if (isClearKey && licenseUrl.isEmpty() && !key.isEmpty()) {
                    try {
                        DrmSessionManager ckManager = ClearKeyDrmSessionManager.create(key);
                        mediaSourceFactory.setDrmSessionManagerProvider(item -> ckManager);
                    } catch (Exception ckEx) {
                        activeChannelHadDrm = false;
                    }
                } else if (!licenseUrl.isEmpty()) {
                    MediaItem.DrmConfiguration.Builder dBuilder = new MediaItem.DrmConfiguration.Builder(drmScheme);
                    // The license URL may carry its own pipe headers; they are added to lHeaders
                    // and the clean URL is used.
                    dBuilder.setLicenseUri(extractUrlAndPipeHeaders(licenseUrl, lHeaders));
                    dBuilder.setMultiSession(true);
                    dBuilder.setPlayClearContentWithoutKey(true);
                    dBuilder.setLicenseRequestHeaders(lHeaders);
                    itemBuilder.setDrmConfiguration(dBuilder.build());
                }
            }

            // Quality preferences are applied before the source is set, so the first track
            // selection follows them.
            applyQuality();

            // setMediaSource replaces anything queued; prepare and play then start loading.
            player.setMediaSource(mediaSourceFactory.createMediaSource(itemBuilder.build()));
            player.prepare();
            player.play();
        } catch (Exception e) {
            if (loading != null) loading.setVisibility(View.GONE);
            if (status != null) {
                status.setText("Unable to open stream. Press CH+ / CH- or try Refresh.");
                status.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each failure increments retries, and a fifth failure stops with an offline message. Attempts
     * 1 to 3 replay the cached reply after 450, 900 and 1500 ms. Later attempts, or earlier ones
     * when nothing is cached, restart through startPlayback after 1.6 s if
     * PlugXSecurity.hasVaultLoaded() is true. Otherwise the channel's ticket is invalidated, the
     * catalog reloaded and playback restarted after 900 ms. All delayed work checks the
     * generation, so a zap cancels it.
     */
    private void retry(int gen) {
        if (gen != generation || isFinishing()) return;
        retries++;
        if (retries > 4) {
            resetPlayerInstance();
            if (loading != null) loading.setVisibility(View.GONE);
            if (status != null) {
                status.setText("Stream offline or busy. Press ▲/▼ for another channel or OK → Reload.");
                status.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (status != null) {
            status.setText("Reconnecting stream (" + retries + "/4)…");
            status.setVisibility(View.VISIBLE);
        }
        if (loading != null) loading.setVisibility(View.VISIBLE);

        if (retries <= 3 && currentChannel != null && lastResolvedStream != null) {
            JsonObject savedChannel = currentChannel;
            JsonObject savedResponse = lastResolvedStream;
            h.postDelayed(() -> {
                if (gen != generation || isFinishing()) return;
                // Passes the live generation, which equals gen after the check above.
                playResolvedStream(savedChannel, savedResponse, generation);
            }, retries == 1 ? 450L : retries == 2 ? 900L : 1500L);
            return;
        }

        if (PlugXSecurity.hasVaultLoaded() && currentChannel != null) {
            JsonObject savedChannel = currentChannel;
            h.postDelayed(() -> {
                if (gen != generation || isFinishing()) return;
                startPlayback(savedChannel, generation);
            }, 1600);
            return;
        }

        if (currentChannel != null) {
            PlugXApp.invalidateChannelTicket(PlugXApp.integer(currentChannel, "id", 0));
        }
        PlugXApp.request(this, "bootstrap", null,
                (o, e) -> {
                    if (gen != generation || isFinishing()) return;
                    if (e == null) {
                        PlugXApp.catalog(this, o);
                        rebuildList();
                    }
                    JsonObject refreshedChannel = currentChannel;
                    if (refreshedChannel != null) {
                        h.postDelayed(() -> {
                            if (gen != generation || isFinishing()) return;
                            startPlayback(refreshedChannel, generation);
                        }, 900);
                    }
                });
    }

    /**
     * Only the playing row is redrawn here; the star and long-press handlers redraw their own
     * rows.
     */
    private void toggleFavorite(JsonObject c) {
        boolean fav = PlugXApp.toggleFavorite(this, PlugXApp.str(c, "id", ""));
        Toast.makeText(this, fav ? "★ Added to Favorites" : "Removed from Favorites", Toast.LENGTH_SHORT).show();
        if (list != null) {
            if (index >= 0) list.refreshRow(index);
        }
    }

    /**
     * The order of checks decides what a key means. Back comes first, then typing in the search
     * box, the search key, OK on the bare video, digits, colour, media and volume keys. After
     * those come drawer and controls navigation, and finally D-pad zapping on the bare video.
     * Returning true consumes the key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();

        // Back is consumed on both press and release but acts only on a release that was not
        // cancelled, so one press runs handlePlayerBack once.
        if (Ui.isEscapeOrBackKey(code)) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                handlePlayerBack();
            }
            return true;
        }

        // While the search box has focus, keys go to it normally (digits type rather than jump),
        // and each key postpones the auto-hide.
        if (drawerSearchInput != null && drawerSearchInput.hasFocus()) {
            scheduleListHide();

            if (code == KeyEvent.KEYCODE_SEARCH
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                Ui.openTvInput(
                        this,
                        drawerSearchInput,
                        "Search Channels",
                        false,
                        this::focusDrawerFirstChannel
                );

                return true;
            }

            return super.dispatchKeyEvent(event);
        }

        // Opens the drawer if needed, then posts the TV input so it opens after the drawer is
        // shown.
        if (code == KeyEvent.KEYCODE_SEARCH
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (listPanel != null
                    && listPanel.getVisibility() != View.VISIBLE) {
                openChannelDrawer();
            }

            if (drawerSearchInput != null) {
                drawerSearchInput.post(() ->
                        Ui.openTvInput(
                                this,
                                drawerSearchInput,
                                "Search Channels",
                                false,
                                this::focusDrawerFirstChannel
                        )
                );
            }

            return true;
        }

        boolean centerOrOk = code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER;

        // OK on the bare video: a short press shows the controls and the banner on release.
        // Holding it past 480 ms with key repeats toggles the favorite once, and the release then
        // does nothing. With any overlay showing or digits being typed, OK falls through to normal
        // handling.
        if (centerOrOk) {
            boolean drawerNow = listPanel != null
                    && listPanel.getVisibility() == View.VISIBLE
                    && (isTvDevice
                    || fullScreen
                    || getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE);

            boolean controlsNow = actionsWrapper != null
                    && actionsWrapper.getVisibility() == View.VISIBLE;

            boolean epgNow = epgDrawer != null && epgDrawer.getVisibility() == View.VISIBLE;
            boolean typingNow = numberBuffer.length() > 0;

            if (!drawerNow && !controlsNow && !epgNow && !typingNow) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getRepeatCount() == 0) {
                        okLongPressHandled = false;
                    } else if (event.getRepeatCount() >= 1
                            && !okLongPressHandled
                            && event.getEventTime()
                            - event.getDownTime()
                            > 480) {

                        okLongPressHandled = true;

                        if (currentChannel != null) {
                            toggleFavorite(currentChannel);
                            updateFavoriteButton();
                            showZapBanner();
                        }
                    }

                    return true;
                }

                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (!okLongPressHandled) {
                        showControls(true);
                        showZapBanner();
                    }
                    okLongPressHandled = false;
                    return true;
                }
            }
        }

        // Everything below acts on key-down only; releases go to the framework.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        if ((code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9)
                || (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9)) {

            // The numpad key codes are above the digit codes, so any code in the numpad range uses
            // the numpad offset. Example: NUMPAD_7 minus NUMPAD_0 gives 7.
            int numVal = code >= KeyEvent.KEYCODE_NUMPAD_0
                    ? code - KeyEvent.KEYCODE_NUMPAD_0
                    : code - KeyEvent.KEYCODE_0;

            h.removeCallbacks(commitNumberJump);

            // A fifth digit starts over: typing 1, 2, 3, 4, 5 leaves "5".
            if (numberBuffer.length() >= 4) {
                numberBuffer.setLength(0);
            }

            numberBuffer.append(numVal);

            if (numberJumpOsd != null) {
                JsonObject exact = findChannelByNumber(
                        Integer.parseInt(numberBuffer.toString())
                );

                String preview = exact == null
                        ? ""
                        : "  •  " + PlugXApp.str(exact, "name", "");

                numberJumpText.setText(
                        "CH " + numberBuffer + preview
                );

                numberJumpOsd.setVisibility(View.VISIBLE);
            }

            // Each digit restarts the 1.25 s commit timer.
            h.postDelayed(commitNumberJump, 1250);
            return true;
        }

        if (numberBuffer.length() > 0
                && (code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER)) {

            // OK commits the typed number at once instead of waiting for the timer.
            h.removeCallbacks(commitNumberJump);
            commitNumberJump.run();
            // The release of this OK then opens no controls.
            okLongPressHandled = true;
            return true;
        }

        if (code == KeyEvent.KEYCODE_PROG_RED) {
            if (currentChannel != null) {
                toggleFavorite(currentChannel);
                updateFavoriteButton();
                showZapBanner();
            }

            return true;
        }

        if (code == KeyEvent.KEYCODE_PROG_GREEN
                || code == KeyEvent.KEYCODE_CAPTIONS) {

            cycleAspect();
            showZapBanner();
            return true;
        }

        if (code == KeyEvent.KEYCODE_PROG_YELLOW) {
            chooseQuality();
            return true;
        }

        if (code == KeyEvent.KEYCODE_PROG_BLUE) {
            chooseAudio();
            return true;
        }

        if (code == KeyEvent.KEYCODE_INFO) {
            showZapBanner();
            toggleEpgDrawer();
            return true;
        }

        if (code == KeyEvent.KEYCODE_GUIDE
                || code == KeyEvent.KEYCODE_MENU
                || code == KeyEvent.KEYCODE_BOOKMARK) {

            toggleChannelDrawer();
            return true;
        }

        if (code == KeyEvent.KEYCODE_LAST_CHANNEL) {
            recallPreviousChannel();
            return true;
        }

        // Requires focus inside the panel, so page keys move through the grid only while it is
        // being navigated.
        boolean drawerOpen = listPanel != null
                && listPanel.getVisibility() == View.VISIBLE
                && listPanel.hasFocus();

        if (code == KeyEvent.KEYCODE_CHANNEL_UP
                || code == KeyEvent.KEYCODE_PAGE_UP
                || code == KeyEvent.KEYCODE_MEDIA_NEXT) {

            if (drawerOpen && list != null) {
                // Channel up moves focus three rows up (6 cards with 2 columns) while navigating
                // the grid; otherwise it plays the next channel.
                list.stepFocus(-list.spanCount * 3);
                return true;
            }

            changeChannel(1);
            return true;
        }

        if (code == KeyEvent.KEYCODE_CHANNEL_DOWN
                || code == KeyEvent.KEYCODE_PAGE_DOWN
                || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {

            if (drawerOpen && list != null) {
                list.stepFocus(list.spanCount * 3);
                return true;
            }

            changeChannel(-1);
            return true;
        }

        // Resuming jumps to the live edge rather than continuing from where playback paused.
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || code == KeyEvent.KEYCODE_MEDIA_PLAY
                || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {

            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.seekToDefaultPosition();
                    player.play();
                }
                showZapBanner();
            }

            return true;
        }

        // Mute goes through the boost manager, and the HUD shows its returned level, with a mute
        // icon at 0.
        if (code == KeyEvent.KEYCODE_VOLUME_MUTE) {

            if (audioBoostManager != null) {
                int level = audioBoostManager.toggleMute();
                String icon = level == 0
                        ? "🔇"
                        : audioBoostManager.isBoosted() ? "🚀 HW+" : "♪";

                percent(icon, level);
            }

            h.removeCallbacks(hideGestureHud);
            h.postDelayed(hideGestureHud, 1050);
            return true;
        }

        // Volume keys step the boost manager's level rather than the system stream, and the HUD
        // shows the result for 1.05 s.
        if (code == KeyEvent.KEYCODE_VOLUME_UP
                || code == KeyEvent.KEYCODE_VOLUME_DOWN) {

            if (audioBoostManager != null) {
                audioBoostManager.stepKeyVolume(code == KeyEvent.KEYCODE_VOLUME_UP);

                int vl = audioBoostManager.getVolumeLevel();
                String icon = vl == 0
                        ? "🔇"
                        : audioBoostManager.isBoosted() ? "🚀 HW+" : "♪";

                percent(icon, vl);
            }

            h.removeCallbacks(hideGestureHud);
            h.postDelayed(hideGestureHud, 1050);
            return true;
        }

        // With the drawer visible in an overlay layout, keys navigate the grid and postpone
        // auto-hide. D-pad right on a card in the rightmost column, or on the last card, closes
        // the drawer.
        boolean drawerVisible = listPanel != null
                && listPanel.getVisibility() == View.VISIBLE
                && (isTvDevice
                || fullScreen
                || getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE);

        boolean controlsVisible = actionsWrapper != null
                && actionsWrapper.getVisibility() == View.VISIBLE;

        boolean epgVisible = epgDrawer != null && epgDrawer.getVisibility() == View.VISIBLE;

        if (drawerVisible) {
            scheduleListHide();

            if (code == KeyEvent.KEYCODE_DPAD_RIGHT
                    && list != null
                    && list.hasFocus()
                    && list.isAtRightEdge()) {

                closeChannelDrawer();
                return true;
            }

            return super.dispatchKeyEvent(event);
        }

        // While the controls or the EPG strip show, keys move focus between them and keep them
        // from hiding.
        if (controlsVisible || epgVisible) {
            resetControlsAutoHideTimer();
            return super.dispatchKeyEvent(event);
        }

        // Bare video: up and down zap (swapped when invert_ch_keys is set), left opens the drawer
        // and right recalls the last channel.
        boolean reverseKeys = PlugXApp.prefs(this).getBoolean("invert_ch_keys", false);

        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            changeChannel(reverseKeys ? -1 : 1);
            return true;
        }

        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            changeChannel(reverseKeys ? 1 : -1);
            return true;
        }

        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            openChannelDrawer();
            return true;
        }

        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            recallPreviousChannel();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Closes the innermost overlay first: pending number input, then the EPG strip, then an
     * overlay drawer that was opened on purpose. Otherwise the activity finishes; visible controls
     * do not stop Back.
     */
    private void handlePlayerBack() {
        if (numberJumpOsd != null && numberJumpOsd.getVisibility() == View.VISIBLE) {
            numberBuffer.setLength(0);
            numberJumpOsd.setVisibility(View.GONE);
            h.removeCallbacks(commitNumberJump);
            return;
        }

        if (epgDrawer != null && epgDrawer.getVisibility() == View.VISIBLE) {
            epgDrawer.setVisibility(View.GONE);
            if (view != null) view.requestFocus();
            return;
        }

        boolean drawerVisible = listPanel != null && listPanel.getVisibility() == View.VISIBLE;

        if ((isTvDevice || fullScreen
                || getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE)
                && drawerOpenedOverlay
                && drawerVisible) {

            closeChannelDrawer();
            return;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        handlePlayerBack();
    }

    /**
     * Clears every pending runnable, including presence, refresh, sleep and retry timers, before
     * releasing the player.
     */
    @Override
    protected void onDestroy() {
        h.removeCallbacksAndMessages(null);
        resetPlayerInstance();
        super.onDestroy();
    }

    /**
     * Clears only ImageLoader's memory cache.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ImageLoader.clearMemoryCache();
    }

    /**
     * Vector icon drawn on a 24×24 grid scaled to its bounds, with the shape chosen by the button
     * description; unknown descriptions get a circle. The colour follows focus, and filled affects
     * only the favorite star.
     */
    private static final class ControlIcon extends Drawable {
        private final String name;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int color = Color.WHITE;
        private boolean filled;

        ControlIcon(String name) {
            this.name = name;
        }

        void setColor(int value) {
            color = value;
            invalidateSelf();
        }

        void setFilled(boolean value) {
            filled = value;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas c) {
            Rect r = getBounds();
            c.save();
            c.translate(r.left, r.top);
            // Example: 22 dp bounds at density 2 are 44 px, so the canvas scale is 44 / 24 ≈ 1.83.
            c.scale(r.width() / 24f, r.height() / 24f);

            p.setColor(color);
            p.setStrokeWidth(2.2f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStyle(Paint.Style.STROKE);

            switch (name) {
                case "Back":
                    c.drawLine(20, 12, 5, 12, p);
                    c.drawLine(5, 12, 12, 5, p);
                    c.drawLine(5, 12, 12, 19, p);
                    break;

                case "Previous channel":
                case "Next channel":
                    boolean next = name.startsWith("Next");
                    Path tri = new Path();

                    if (next) {
                        tri.moveTo(5, 4);
                        tri.lineTo(17, 12);
                        tri.lineTo(5, 20);
                        tri.close();
                        c.drawLine(19, 4, 19, 20, p);
                    } else {
                        tri.moveTo(19, 4);
                        tri.lineTo(7, 12);
                        tri.lineTo(19, 20);
                        tri.close();
                        c.drawLine(5, 4, 5, 20, p);
                    }

                    // The triangle is filled, while the bar beside it is stroked because it is
                    // drawn before the style changes.
                    p.setStyle(Paint.Style.FILL);
                    c.drawPath(tri, p);
                    break;

                case "Favorite":
                    Path star = new Path();

                    // Ten points every 36°, starting straight up and alternating radius 10 and
                    // 4.7, form a five-pointed star.
                    for (int i = 0; i < 10; i++) {
                        double a = Math.PI * i / 5.0 - Math.PI / 2.0;
                        float rad = i % 2 == 0 ? 10 : 4.7f;
                        float px = 12 + (float) Math.cos(a) * rad;
                        float py = 12 + (float) Math.sin(a) * rad;

                        if (i == 0) {
                            star.moveTo(px, py);
                        } else {
                            star.lineTo(px, py);
                        }
                    }

                    star.close();
                    p.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
                    c.drawPath(star, p);
                    break;

                case "Picture fit":
                    c.drawRect(3, 5, 21, 19, p);
                    c.drawLine(7, 9, 10, 9, p);
                    c.drawLine(7, 9, 7, 12, p);
                    c.drawLine(17, 15, 14, 15, p);
                    c.drawLine(17, 15, 17, 12, p);
                    break;

                case "Exit fullscreen":
                case "Fullscreen":
                    c.drawLine(3, 9, 3, 3, p);
                    c.drawLine(3, 3, 9, 3, p);
                    c.drawLine(15, 3, 21, 3, p);
                    c.drawLine(21, 3, 21, 9, p);
                    c.drawLine(3, 15, 3, 21, p);
                    c.drawLine(3, 21, 9, 21, p);
                    c.drawLine(15, 21, 21, 21, p);
                    c.drawLine(21, 21, 21, 15, p);
                    break;

                case "Floating player":
                    c.drawRect(2, 4, 22, 20, p);
                    c.drawRect(11, 11, 20, 18, p);
                    break;

                case "More controls":
                    p.setStyle(Paint.Style.FILL);
                    c.drawCircle(12, 5, 2, p);
                    c.drawCircle(12, 12, 2, p);
                    c.drawCircle(12, 19, 2, p);
                    break;

                case "Channel list":
                    for (int y = 6; y <= 18; y += 6) {
                        c.drawCircle(4, y, 1, p);
                        c.drawLine(9, y, 21, y, p);
                    }
                    break;

                default:
                    c.drawCircle(12, 12, 9, p);
                    break;
            }

            c.restore();
        }

        @Override
        public void setAlpha(int a) {
            p.setAlpha(a);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter f) {
            p.setColorFilter(f);
            invalidateSelf();
        }

        /**
         * Reports translucent because the icon paints only part of its bounds.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Vertical drags change brightness on the left half and volume on the right half. Horizontal
     * swipes over 65 dp zap, a hold over 520 ms toggles the favorite, and a short tap closes the
     * overlay drawer, hides visible controls or shows them. Starting values are captured on
     * touch-down so each drag is relative to them.
     */
    private class PlayerGestures implements View.OnTouchListener {
        float x, y, brightness;
        int volume;
        boolean vertical;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    x = e.getX();
                    y = e.getY();
                    vertical = false;

                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    // A negative window brightness means the system value is in use, so that value
                    // is read instead.
                    brightness = layoutParams.screenBrightness >= 0
                            ? layoutParams.screenBrightness
                            : readBrightness();

                    volume = audioBoostManager != null ? audioBoostManager.getVolumeLevel() : audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - x;
                    float dy = e.getY() - y;

                    // A drag becomes vertical once it moves more than 12 dp and more up or down
                    // than sideways, and it stays vertical until the finger lifts.
                    if (!vertical && Math.abs(dy) > Ui.dp(PlayerActivity.this, 12) && Math.abs(dy) > Math.abs(dx)) {
                        vertical = true;
                    }

                    if (vertical) {
                        // A drag over 72% of the view height covers the full range, and upward is
                        // positive. Example: 400 px up in a 1000 px view gives 400 / 720 ≈ 0.56,
                        // so brightness 0.30 becomes 0.86.
                        float fraction = -dy / Math.max(1, view.getHeight() * .72f);
                        if (x < view.getWidth() / 2f) {
                            float f = Math.max(.01f, Math.min(1f, brightness + fraction));
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.screenBrightness = f;
                            getWindow().setAttributes(lp);
                            percent("☀", Math.round(f * 100));
                        } else {
                            if (audioBoostManager != null) {
                                // Boost volume spans 0 to 300, and a full-range drag adds 240.
                                // Example: volume 100 with fraction 0.5 gives 220.
                                int nextVol = Math.max(0, Math.min(300, volume + Math.round(fraction * 240f)));
                                audioBoostManager.setVolume(nextVol);

                                percent(
                                        audioBoostManager.isBoosted()
                                                ? "🚀 HW+"
                                                : "♪",

                                        audioBoostManager.getVolumeLevel()
                                );
                            } else {
                                // Without the boost manager, the system music stream changes in
                                // its own steps, and the HUD shows it as a percentage of the
                                // maximum. Example: 7 of 15 shows 47%.
                                int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                int n = Math.max(0, Math.min(max, volume + Math.round(fraction * max)));

                                audio.setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        n,
                                        0
                                );

                                percent(
                                        "♪",
                                        Math.round(n * 100f / Math.max(1, max))
                                );
                            }
                        }
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    // Only horizontal distance decides a swipe: swiping left (negative) plays the
                    // next channel and swiping right the previous one.
                    float delta = e.getX() - x;

                    if (vertical) {
                        h.removeCallbacks(hideGestureHud);
                        h.postDelayed(hideGestureHud, 850);
                    } else if (Math.abs(delta) > Ui.dp(PlayerActivity.this, 65)) {
                        changeChannel(delta < 0 ? 1 : -1);
                    } else if (e.getEventTime() - e.getDownTime() > 520 && index >= 0) {
                        toggleFavorite(ch.get(index));
                        updateFavoriteButton();
                    } else if (listPanel != null && listPanel.getVisibility() == View.VISIBLE && (isTvDevice || fullScreen || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                        closeChannelDrawer();
                    } else if (actionsWrapper != null && actionsWrapper.getVisibility() == View.VISIBLE) {
                        hideControlsNow();
                    } else {
                        showControls(false);
                    }
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    if (gesturePercent != null) gesturePercent.setVisibility(View.GONE);
                    return true;
            }

            return true;
        }
    }

    /**
     * Binds positions in ch to cards. Each bind rebuilds the card's backgrounds and listeners for
     * the current selection state, because a recycled holder may carry another channel's handlers.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {
        final int spanCount;

        ChannelAdapter(int cols) {
            spanCount = Math.max(1, cols);
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int p) {
            // Stable ids come from the channel id, with the position as fallback, so recycling
            // follows the channel across full refreshes.
            return PlugXApp.integer(ch.get(p), "id", p);
        }

        @androidx.annotation.NonNull
        @Override
        public Holder onCreateViewHolder(
                @androidx.annotation.NonNull ViewGroup parent,
                int viewType
        ) {
            // A fixed 108 dp card: a row with number and star at the top, the logo in the centre
            // and the name at the bottom.
            FrameLayout card = new FrameLayout(PlayerActivity.this);
            card.setFocusable(true);
            card.setClickable(true);
            card.setStateListAnimator(null);
            card.setClipToOutline(true);

            GridLayoutManager.LayoutParams clp =
                    new GridLayoutManager.LayoutParams(
                            MATCH_PARENT,
                            Ui.dp(PlayerActivity.this, 108)
                    );

            clp.setMargins(
                    Ui.dp(PlayerActivity.this, 3),
                    Ui.dp(PlayerActivity.this, 3),
                    Ui.dp(PlayerActivity.this, 3),
                    Ui.dp(PlayerActivity.this, 3)
            );

            card.setLayoutParams(clp);

            LinearLayout top = Ui.row(PlayerActivity.this);

            top.setPadding(
                    Ui.dp(PlayerActivity.this, 7),
                    Ui.dp(PlayerActivity.this, 4),
                    Ui.dp(PlayerActivity.this, 5),
                    0
            );

            TextView number = Ui.text(PlayerActivity.this, "", 10, true);

            top.addView(number, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

            TextView star = Ui.text(PlayerActivity.this, "☆", 15, true);

            star.setGravity(Gravity.CENTER);
            // The star is not focusable, so D-pad focus stays on the card; tapping the star
            // toggles the favorite.
            star.setFocusable(false);
            star.setPadding(
                    Ui.dp(PlayerActivity.this, 3),
                    0,
                    Ui.dp(PlayerActivity.this, 2),
                    0
            );

            top.addView(star, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

            card.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

            FrameLayout logoBox = new FrameLayout(PlayerActivity.this);
            logoBox.setBackground(Ui.shape(Ui.CARD2, Ui.strokeColor(), Ui.dp(PlayerActivity.this, 9)));

            TextView marker = Ui.text(PlayerActivity.this, "▶", 15, true);

            marker.setTextColor(Ui.RED);
            marker.setGravity(Gravity.CENTER);
            logoBox.addView(marker, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            ImageView logo = new ImageView(PlayerActivity.this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            int p = Ui.dp(PlayerActivity.this, 3);
            logo.setPadding(p, p, p, p);

            logoBox.addView(logo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(
                            Ui.dp(PlayerActivity.this, 48),
                            Ui.dp(PlayerActivity.this, 44),
                            Gravity.CENTER
                    );

            lp.topMargin = -Ui.dp(PlayerActivity.this, 4);
            card.addView(logoBox, lp);

            TextView name = Ui.text(PlayerActivity.this, "", 11, true);

            name.setGravity(Gravity.CENTER);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);

            FrameLayout.LayoutParams namePosition =
                    new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);

            namePosition.setMargins(
                    Ui.dp(PlayerActivity.this, 6),
                    0,
                    Ui.dp(PlayerActivity.this, 6),
                    Ui.dp(PlayerActivity.this, 6)
            );

            card.addView(name, namePosition);

            return new Holder(
                    card,
                    logo,
                    number,
                    name,
                    marker,
                    star
            );
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull Holder holder, int p) {
            JsonObject c = ch.get(p);
            // The playing channel gets a dot before its number, mint colours and a thicker border.
            boolean sel = p == index;

            int channelNo = PlugXApp.integer(
                    c,
                    "channel_number",
                    p + 1
            );

            holder.number.setText((sel ? "● #" : "#") + channelNo);

            holder.number.setTextColor(
                    sel
                            ? Ui.MINT
                            : Ui.GOLD
            );

            holder.name.setText(PlugXApp.str(c, "name", "Channel"));

            ImageLoader.into(
                    PlayerActivity.this,
                    PlugXApp.getLogo(c),
                    holder.logo,
                    holder.mark
            );

            String id = PlugXApp.str(c, "id", "");
            boolean fav = PlugXApp.isFavorite(PlayerActivity.this, id);

            holder.star.setText(fav ? "★" : "☆");
            holder.star.setTextColor(fav ? Ui.GOLD : 0x44ffffff);

            holder.star.setOnClickListener(v -> {
                toggleFavorite(c);
                updateFavoriteButton();

                int adapterPos = holder.getBindingAdapterPosition();
                if (adapterPos != RecyclerView.NO_POSITION)
                    notifyItemChanged(adapterPos);
            });

            GradientDrawable normal = Ui.shapeStroke(
                    sel ? 0xFF1C3631 : Ui.CARD,
                    sel ? Ui.MINT : Ui.strokeColor(),
                    Ui.dp(PlayerActivity.this, sel ? 2 : 1),
                    Ui.dp(PlayerActivity.this, 13)
            );

            GradientDrawable focused = Ui.shapeStroke(
                    Ui.focusFill(),
                    Ui.GOLD,
                    Ui.dp(PlayerActivity.this, 3),
                    Ui.dp(PlayerActivity.this, 13)
            );

            // Applies the current focus state at bind time, because the listener below reacts only
            // to later changes.
            holder.card.setBackground(
                    holder.card.hasFocus()
                            ? focused
                            : normal
            );

            holder.name.setTextColor(
                    holder.card.hasFocus()
                            ? Ui.GOLD
                            : sel
                            ? Color.WHITE
                            : Ui.TEXT
            );

            // Cards in the first row link up to the search box (or the tab arrow), so D-pad up
            // leaves the grid. Other rows clear any link left by a recycled holder.
            if (p < spanCount && drawerSearchInput != null) {
                holder.card.setNextFocusUpId(drawerSearchInput.getId());
            } else if (p < spanCount && catPrevBtn != null) {
                holder.card.setNextFocusUpId(catPrevBtn.getId());
            } else {
                holder.card.setNextFocusUpId(View.NO_ID);
            }


            holder.card.setOnFocusChangeListener((v, hasFocus) -> {
                holder.card.setBackground(
                        hasFocus
                                ? focused
                                : normal
                );

                holder.name.setTextColor(
                        hasFocus
                                ? Ui.GOLD
                                : sel
                                ? Color.WHITE
                                : Ui.TEXT
                );

                if (hasFocus) scheduleListHide();
            });

            // Uses the live adapter position, since p may be out of date after later changes.
            // Clicking the playing channel in an overlay layout only closes the drawer. Otherwise
            // the channel plays, and on TV or in fullscreen the drawer closes 250 ms later.
            holder.card.setOnClickListener(v -> {
                int adapterPos = holder.getBindingAdapterPosition();
                if (adapterPos == RecyclerView.NO_POSITION) return;

                if (adapterPos == index
                        && (isTvDevice
                        || fullScreen
                        || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {

                    closeChannelDrawer();
                    return;
                }

                play(adapterPos, false);

                if (isTvDevice || fullScreen) {
                    h.postDelayed(() -> closeChannelDrawer(), 250);
                }

            });

            // A long press toggles the favorite and consumes the event, so no click follows.
            holder.card.setOnLongClickListener(v -> {
                toggleFavorite(c);
                updateFavoriteButton();

                int adapterPos = holder.getBindingAdapterPosition();

                if (adapterPos != RecyclerView.NO_POSITION)
                    notifyItemChanged(adapterPos);

                return true;
            });
        }

        @Override
        public int getItemCount() {
            return ch.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            FrameLayout card;
            ImageView logo;
            TextView number, name, mark, star;

            Holder(
                    FrameLayout c,
                    ImageView l,
                    TextView n,
                    TextView t,
                    TextView m,
                    TextView s
            ) {
                super(c);
                card = c;
                logo = l;
                number = n;
                name = t;
                mark = m;
                star = s;
            }
        }
    }

    /**
     * Grid of channel cards with helpers the activity calls: update for a full refresh, refreshRow
     * and select for single rows, stepFocus for paging, and isAtRightEdge for closing the drawer
     * with D-pad right.
     */
    private class RecyclerViewList extends RecyclerView {
        final int spanCount;

        private final GridLayoutManager lm;
        private final ChannelAdapter adapter;

        RecyclerViewList(Context context, int cols) {
            super(context);
            spanCount = Math.max(1, cols);
            lm = new GridLayoutManager(context, spanCount);

            setLayoutManager(lm);
            setHasFixedSize(true);
            setClipToPadding(false);
            setItemViewCacheSize(20);
            setItemAnimator(null);

            adapter = new ChannelAdapter(spanCount);
            setAdapter(adapter);
        }

        /**
         * True when nothing is focused, when the focused card's position is unknown, in the last
         * column, or on the last card. Example with 2 columns: positions 1, 3 and 5 are at the
         * edge, and with 5 cards position 4 is too.
         */
        boolean isAtRightEdge() {
            View focused = getFocusedChild();

            if (focused == null) return true;

            int pos = getChildAdapterPosition(focused);
            if (pos == NO_POSITION) return true;

            return ((pos + 1) % spanCount == 0)
                    || (pos == adapter.getItemCount() - 1);
        }

        void update() {
            adapter.notifyDataSetChanged();
        }

        void refreshRow(int position) {
            if (position >= 0
                    && position < adapter.getItemCount()) {
                adapter.notifyItemChanged(position);
            }
        }

        /**
         * Redraws the old and new playing rows and scrolls to the new one; out-of-range values
         * such as -1 are skipped.
         */
        void select(int previous, int current) {
            if (previous >= 0
                    && previous < adapter.getItemCount()) {
                adapter.notifyItemChanged(previous);
            }

            if (current >= 0
                    && current < adapter.getItemCount()) {
                adapter.notifyItemChanged(current);
                scrollToPosition(current);
            }
        }

        /**
         * Starts from the focused card, or the first visible one when nothing in the grid has
         * focus. It clamps the target to the list, scrolls, then focuses the target after layout.
         * Example: from 10, a step of -6 gives 4, and +6 with 12 cards gives 11.
         */
        void stepFocus(int step) {
            if (adapter.getItemCount() == 0) return;

            int current = lm.findFirstVisibleItemPosition();
            View focusedChild = getFocusedChild();

            if (focusedChild != null) {
                int adapterPos = getChildAdapterPosition(focusedChild);
                if (adapterPos != NO_POSITION) {
                    current = adapterPos;
                }
            }

            int target = Math.max(
                    0,
                    Math.min(
                            adapter.getItemCount() - 1,
                            current + step
                    )
            );

            scrollToPosition(target);

            post(() -> {
                ViewHolder holder =
                        findViewHolderForAdapterPosition(target);

                if (holder != null) {
                    holder.itemView.requestFocus();
                }
            });
        }
    }
}
