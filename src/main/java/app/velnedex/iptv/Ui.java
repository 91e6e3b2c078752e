/*
 * Holds the palette in force in static fields and builds every styled widget from whatever those
 * fields hold when it is called. applyTheme picks a palette row from preferences and copies it
 * into the fields; the widget, card and spinner builders read them, and focus is shown either
 * through a state-list background or through a focus listener that swaps backgrounds and animates
 * scale. On TV, bindTvInput sends OK and clicks to openTvInput, which edits a copy of the field's
 * text in a dialog, writes it back and then posts the caller's next step.
 */
package app.velnedex.iptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Code-built UI toolkit shared by every screen: the theme palette, sizing helpers, themed
 * widgets, TV-remote focus styling and the text-entry dialog that replaces the soft keyboard on
 * TV. The palette fields are rewritten by applyTheme, so views built afterwards pick up the theme
 * in force; views built earlier keep their colours until the screen is rebuilt.
 */
final class Ui {
    /**
     * Order matches the rows of PALETTES, so a stored theme_id is an index into both arrays.
     */
    static final String[] THEME_NAMES = {
            "Midnight Gold (Dark)", "Ocean Blue", "Emerald Night", "Royal Purple", "Daylight (Light)"};

    // Per theme: BG, CARD, CARD2, TEXT, MUTED, ACCENT, GOLD, MINT, RED, stroke, focus fill.
    // ACCENT stays bright in every theme because callers draw near-black text on it, and the focus
    // fill stays dark because callers draw white or GOLD text on it.
    private static final int[][] PALETTES = {
            {0xFF070B14, 0xFF111A2B, 0xFF18233A, 0xFFF2F5FA, 0xFF9AA7BD, 0xFF00E59B, 0xFFFFB703, 0xFF00E59B, 0xFFFF3B5C, 0xFF26344F, 0xFF22324F},
            {0xFF06121F, 0xFF0D2136, 0xFF133052, 0xFFEAF4FF, 0xFF8FB0CF, 0xFF38BDF8, 0xFFFFC857, 0xFF34E0B0, 0xFFFF5A6E, 0xFF1F4468, 0xFF1B4A78},
            {0xFF05140F, 0xFF0C231B, 0xFF123327, 0xFFEAFBF3, 0xFF8DB5A4, 0xFF2EE59D, 0xFFF5C542, 0xFF5EF2B8, 0xFFFF5C5C, 0xFF1E4536, 0xFF1A4A3A},
            {0xFF0E0818, 0xFF1B1230, 0xFF261A42, 0xFFF5F0FF, 0xFFAFA0CC, 0xFFC084FC, 0xFFFFC94D, 0xFF4EE6B4, 0xFFFF4F7B, 0xFF3A2A5C, 0xFF3A2566},
            {0xFFF3F5FA, 0xFFFFFFFF, 0xFFE8EDF5, 0xFF111827, 0xFF4B5563, 0xFF2BD49A, 0xFFA86A00, 0xFF047857, 0xFFD92D20, 0xFFC9D2E0, 0xFF1F3B63},
    };
    /**
     * Index of the last palette row; used both as the fallback for the older light flag and to
     * choose dark system-bar icons.
     */
    static final int LIGHT_THEME = 4;

    /**
     * Left non-final on purpose: setPalette overwrites them, and each builder reads them at the
     * moment it creates a view.
     */
    static int BG, CARD, CARD2, TEXT, MUTED, ACCENT, GOLD, MINT, RED;
    /** Index into THEME_NAMES of the palette in force. */
    static int THEME;
    /**
     * Private, and reached through strokeColor() and focusFill().
     */
    private static int stroke, focusFill;

    static {
        // Ensures the fields hold palette 0 before any applyTheme, so views built without a themed
        // activity still get real colours.
        setPalette(0);
    }

    private Ui() {
    }

    private static void setPalette(int id) {
        // The id must already be in 0..PALETTES.length-1; applyTheme clamps before calling.
        int[] p = PALETTES[id];
        THEME = id;
        // Indices follow the column order listed above PALETTES.
        BG = p[0]; CARD = p[1]; CARD2 = p[2]; TEXT = p[3]; MUTED = p[4];
        ACCENT = p[5]; GOLD = p[6]; MINT = p[7]; RED = p[8]; stroke = p[9]; focusFill = p[10];
    }

    /**
     * Reads theme_id (default 4 when the older "light" flag is set, else 0), clamps it to a known
     * theme, and paints the window background and system bars with it.
     */
    static void applyTheme(Activity a) {
        SharedPreferences prefs = PlugXApp.prefs(a);
        // A stored theme_id always wins; the light flag only chooses the default when theme_id was
        // never written.
        int id = prefs.getInt("theme_id", prefs.getBoolean("light", false) ? LIGHT_THEME : 0);
        // Clamps out-of-range ids, e.g. a stored 9 becomes 4 and -1 becomes 0.
        setPalette(Math.max(0, Math.min(PALETTES.length - 1, id)));
        android.view.Window w = a.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(BG));
        // Without this flag the window ignores setStatusBarColor and setNavigationBarColor.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(BG);
        w.setNavigationBarColor(BG);
        // Dark system-bar icons only on the light theme; other flags on the decor are kept.
        View decor = w.getDecorView();
        int flags = 0;
        // Light status icons exist from API 23 and light navigation icons from API 26; on older
        // releases the missing bit stays 0 and is neither set nor cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        int vis = decor.getSystemUiVisibility();
        // OR adds the light-icon bits and AND-NOT removes them, so switching from the light theme
        // back to a dark one clears the dark icons again.
        decor.setSystemUiVisibility(THEME == LIGHT_THEME ? vis | flags : vis & ~flags);
    }

    static int strokeColor() {
        return stroke;
    }

    static int focusFill() {
        return focusFill;
    }

    static int dp(Context c, float value) {
        // Rounds to the nearest pixel, e.g. 14 dp at density 2.625 is 36.75 and becomes 37 px.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /** -1 and -2 pass through as MATCH_PARENT and WRAP_CONTENT; other sizes are dp. */
    static LinearLayout.LayoutParams margins(Context c, int widthDp, int heightDp, int marginDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size(c, widthDp), size(c, heightDp));
        int m = dp(c, marginDp);
        lp.setMargins(m, m, m, m);
        return lp;
    }

    private static int size(Context c, int value) {
        // MATCH_PARENT is -1 and WRAP_CONTENT is -2, so those two values can't be asked for as dp;
        // other negatives are scaled like any size.
        return value == MATCH_PARENT || value == WRAP_CONTENT
                ? value : dp(c, value);
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static TextView text(Context c, String s, float sp, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(TEXT);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    static TextView muted(Context c, String s, float sp) {
        TextView t = text(c, s, sp, false);
        t.setTextColor(MUTED);
        return t;
    }

    static Button button(Context c, String s) {
        Button b = new Button(c);
        b.setText(s);
        // Keeps the label as given, and zero minimum heights let the layout params alone decide
        // the height.
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTextColor(TEXT);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(c, 10), 0, dp(c, 10), 0);
        // Drops the default press-elevation animation so the state-list background is the only
        // focus feedback.
        b.setStateListAnimator(null);
        b.setFocusable(true);
        // Each call builds a new drawable, so buttons never share one background instance.
        b.setBackground(focusStates(c));
        return b;
    }

    static EditText edit(Context c, String hint) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(MUTED);
        e.setTextColor(TEXT);
        e.setTextSize(15);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        e.setFocusable(true);
        e.setFocusableInTouchMode(true);
        e.setBackground(focusStates(c));
        e.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        return e;
    }

    static GradientDrawable shape(int fill, int stroke, int radiusPx) {
        // The stroke is about 1 dp: screen density rounded, never below 1 px, read from system
        // resources, so no Context is needed.
        return shapeStroke(fill, stroke,
                Math.max(1, Math.round(Resources.getSystem().getDisplayMetrics().density)), radiusPx);
    }

    static GradientDrawable shapeStroke(int fill, int stroke, int strokeWidthPx, int radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setStroke(strokeWidthPx, stroke);
        g.setCornerRadius(radiusPx);
        return g;
    }

    /** Gives any view the themed card background with a gold outline while focused or pressed. */
    static void focus(View v, Context c) {
        v.setFocusable(true);
        v.setBackground(focusStates(c));
    }

    private static StateListDrawable focusStates(Context c) {
        // Focused: CARD2 fill with a 2.5 dp GOLD stroke; otherwise CARD fill with a 1 dp stroke
        // colour; both use 12 dp corners.
        return states(shapeStroke(CARD2, GOLD, dp(c, 2.5f), dp(c, 12)),
                shapeStroke(CARD, stroke, dp(c, 1), dp(c, 12)));
    }

    private static StateListDrawable states(Drawable on, Drawable off) {
        StateListDrawable s = new StateListDrawable();
        // StateListDrawable uses the first set that matches, so focused, pressed and selected each
        // show the same drawable.
        s.addState(new int[]{android.R.attr.state_focused}, on);
        s.addState(new int[]{android.R.attr.state_pressed}, on);
        s.addState(new int[]{android.R.attr.state_selected}, on);
        // The empty set matches any state and must come last, or it would hide the three above.
        s.addState(new int[0], off);
        return s;
    }

    /** An OK-only dialog; skipped once the activity is finishing, since it could not be shown. */
    static void alert(Activity a, String title, String message) {
        // isDestroyed is checked as well because a destroyed activity is not always finishing.
        if (a == null || a.isFinishing() || a.isDestroyed()) return;
        new AlertDialog.Builder(a).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    static void hideKeyboard(Activity a, View v) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // Falls back to the focused view and then to the decor view, so a window token is looked
        // up even when no view is given.
        View target = v != null ? v : a.getCurrentFocus();
        if (target == null) target = a.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    static boolean isEscapeOrBackKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;
    }

    private static boolean isOkKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * On a TV the field never raises the soft keyboard: OK/Enter (acted on at key-up, both edges
     * consumed) or a click opens the text-entry dialog instead. Other devices are left alone.
     */
    static void bindTvInput(Activity a, EditText field, String title, boolean password, Runnable next) {
        if (!PlugXApp.isTv(a)) return;
        // The field can still take focus and show the cursor, but focus alone no longer raises the
        // keyboard.
        field.setShowSoftInputOnFocus(false);
        field.setOnKeyListener((v, keyCode, event) -> {
            // Only the OK keys are taken; arrows and other keys keep their normal behaviour.
            if (!isOkKey(keyCode)) return false;
            // Opening on key-up, and returning true for both edges, keeps the field from acting on
            // the key-down itself; a cancelled key-up opens nothing.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                openTvInput(a, field, title, password, next);
            return true;
        });
        // Covers touch and any click that does not come from the key listener.
        field.setOnClickListener(v -> openTvInput(a, field, title, password, next));
    }

    /** The keyboard button placed beside a field; it opens the text-entry dialog on any device. */
    static Button tvKeyboardButton(Activity a, EditText field, String title, boolean password, Runnable next) {
        // Built through button() so it keeps the focus background, then made compact for a single
        // glyph.
        Button b = button(a, "⌨");
        // Gives the button its own id, which focus navigation between views can refer to.
        b.setId(View.generateViewId());
        b.setTextSize(16);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        // The glyph means nothing when spoken, so the field's title is used as its label.
        b.setContentDescription(title);
        b.setOnClickListener(v -> openTvInput(a, field, title, password, next));
        return b;
    }

    /**
     * Edits the field's text in a dialog. OK (or the IME action) writes it back with setText, so
     * the field's TextWatchers run, then posts next when it is not null.
     */
    static void openTvInput(Activity a, EditText field, String title, boolean password, Runnable next) {
        if (a == null || field == null || a.isFinishing() || a.isDestroyed()) return;
        CharSequence hint = field.getHint();
        EditText input = edit(a, hint == null ? "" : hint.toString());
        int type = field.getInputType();
        // A password forces a hidden text type; otherwise the field's own type is copied, except
        // TYPE_NULL (0), which would give an input that can't be typed into, so plain text is
        // used.
        input.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : (type == InputType.TYPE_NULL ? InputType.TYPE_CLASS_TEXT : type));
        // NO_EXTRACT_UI stops the full-screen landscape editor from covering the dialog.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setText(field.getText());
        // Puts the cursor after the copied text, ready to append.
        input.setSelection(input.length());
        FrameLayout box = new FrameLayout(a);
        box.setPadding(dp(a, 20), dp(a, 12), dp(a, 20), 0);
        box.addView(input, new FrameLayout.LayoutParams(MATCH_PARENT, dp(a, 52)));
        // Shared by the OK button and the editor action, so both paths write back the same way.
        Runnable apply = () -> {
            field.setText(input.getText().toString());
            field.setSelection(field.length());
            // Posting runs next after the current event is handled, that is after the dialog has
            // begun to close.
            if (next != null) field.post(next);
        };
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(title).setView(box)
                .setPositiveButton("OK", (d, w) -> apply.run())
                .setNegativeButton("Cancel", null).create();
        // A hardware Enter is consumed on its down edge and applied on its up edge, so no stray
        // key-up reaches the field behind the dialog and opens it again.
        input.setOnEditorActionListener((v, actionId, event) -> {
            // For an IME Done the event is usually null, giving key false and actionId DONE, so
            // the text is applied at once.
            boolean key = event != null && isOkKey(event.getKeyCode());
            if (actionId != EditorInfo.IME_ACTION_DONE && !key) return false;
            // A hardware Enter arrives with key true: its ACTION_DOWN returns true without
            // applying, and only its ACTION_UP applies and dismisses.
            if (!key || event.getAction() == KeyEvent.ACTION_UP) {
                apply.run();
                dialog.dismiss();
            }
            return true;
        });
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        // Requested after show so focus lands in the input once the dialog window exists.
        input.requestFocus();
    }

    /** A focusable picture card: the image fills it, a placeholder initial shows until it loads. */
    static FrameLayout imageCard(Context c, String label, String imageUrl) {
        FrameLayout card = card(c);
        TextView placeholder = text(c, initial(label), 30, true);
        placeholder.setTextColor(MUTED);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(0, 0, 0, dp(c, 24));
        // Children added later draw on top, so the image covers the placeholder letter once it has
        // content.
        card.addView(placeholder, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageView image = new ImageView(c);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageLoader.into(c, imageUrl, image, placeholder, 280);
        TextView name = text(c, label, 13, true);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(dp(c, 6), dp(c, 4), dp(c, 6), dp(c, 5));
        // Keeps CARD's RGB and replaces its alpha with 0xD9, about 85 % opaque, so the label stays
        // readable over the picture.
        name.setBackgroundColor((CARD & 0x00FFFFFF) | 0xD9000000);
        card.addView(name, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        cardFocus(c, card, null);
        return card;
    }

    /** A focusable channel card: number, favorite star, logo (initial until it loads) and name. */
    static FrameLayout quickChannelCard(Context c, JsonObject channel, boolean favorite,
                                        View.OnClickListener click, View.OnLongClickListener longClick) {
        FrameLayout card = card(c);
        String name = PlugXApp.str(channel, "name", "Channel");
        int number = PlugXApp.integer(channel, "channel_number", 0);
        LinearLayout top = row(c);
        top.setPadding(dp(c, 8), dp(c, 5), dp(c, 6), 0);
        // A missing or zero channel_number leaves the number slot blank rather than showing #0.
        TextView num = text(c, number > 0 ? "#" + number : "", 11, true);
        num.setTextColor(GOLD);
        // Weight 1 on the number pushes the star to the right edge.
        top.addView(num, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView star = text(c, favorite ? "★" : "", 15, true);
        star.setTextColor(GOLD);
        top.addView(star, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        card.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        FrameLayout logoBox = new FrameLayout(c);
        logoBox.setBackground(shape(CARD2, stroke, dp(c, 11)));
        TextView marker = text(c, initial(name), 18, true);
        marker.setGravity(Gravity.CENTER);
        logoBox.addView(marker, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageView logo = new ImageView(c);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int inset = dp(c, 4);
        logo.setPadding(inset, inset, inset, inset);
        logoBox.addView(logo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout.LayoutParams logoLp = new FrameLayout.LayoutParams(dp(c, 54), dp(c, 46), Gravity.CENTER);
        // The negative margin lifts the centred logo 6 dp so it clears the title at the bottom.
        logoLp.topMargin = -dp(c, 6);
        card.addView(logoBox, logoLp);
        ImageLoader.into(c, PlugXApp.getLogo(channel), logo, marker);
        TextView title = text(c, name, 12, true);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        titleLp.setMargins(dp(c, 6), 0, dp(c, 6), dp(c, 6));
        card.addView(title, titleLp);
        card.setContentDescription(name);
        card.setOnClickListener(click);
        card.setOnLongClickListener(longClick);
        cardFocus(c, card, title);
        return card;
    }

    private static FrameLayout card(Context c) {
        FrameLayout card = new FrameLayout(c);
        card.setFocusable(true);
        card.setClickable(true);
        // Clips children to the background outline, so the image follows the rounded corners.
        card.setClipToOutline(true);
        return card;
    }

    /** Focused cards get the dark focus fill, a gold outline, a slight zoom and a gold title. */
    private static void cardFocus(Context c, FrameLayout card, TextView title) {
        int radius = dp(c, 14);
        // Both backgrounds are built once per card and swapped on focus, not rebuilt on each
        // change.
        GradientDrawable normal = shapeStroke(CARD, stroke, dp(c, 1.5f), radius);
        GradientDrawable focused = shapeStroke(focusFill, GOLD, dp(c, 3), radius);
        card.setBackground(normal);
        card.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackground(hasFocus ? focused : normal);
            if (title != null) title.setTextColor(hasFocus ? GOLD : TEXT);
            float s = hasFocus ? 1.04f : 1f;
            // Cancelling the running animation lets a quick focus change start from the current
            // scale instead of finishing the old one first.
            v.animate().cancel();
            v.animate().scaleX(s).scaleY(s).setDuration(85).start();
        });
    }

    private static String initial(String s) {
        String t = s == null ? "" : s.trim();
        // offsetByCodePoints keeps a surrogate pair whole, and Locale.ROOT avoids
        // language-specific case mapping; null or blank labels give ▶.
        return t.isEmpty() ? "▶" : t.substring(0, t.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    }

    /** How long ago the catalog last synced, from the last_sync_at preference (ms). */
    static String lastSync(Context c) {
        long at = PlugXApp.prefs(c).getLong("last_sync_at", 0L);
        if (at <= 0) return "Not synced yet";
        // A future timestamp clamps to 0 and reads as just now; e.g. 125 minutes gives "2 h ago"
        // and 3000 minutes gives "2 d ago".
        long min = Math.max(0L, System.currentTimeMillis() - at) / 60_000L;
        if (min < 1) return "Synced just now";
        if (min < 60) return "Synced " + min + " min ago";
        if (min < 24 * 60) return "Synced " + (min / 60) + " h ago";
        return "Synced " + (min / (24 * 60)) + " d ago";
    }

    /** A themed dropdown spinner that the remote's OK key opens. */
    public static class RemoteSpinner extends Spinner {
        public RemoteSpinner(Context context, String[] labels) {
            super(context, Spinner.MODE_DROPDOWN);
            focus(this, context);
            setPopupBackgroundDrawable(new ColorDrawable(CARD));
            // Resource 0 is never inflated, because getView and getDropDownView both build their
            // own TextView.
            setAdapter(new ArrayAdapter<String>(context, 0, labels) {
                @Override public View getView(int position, View old, ViewGroup parent) {
                    return label(position, old, false);
                }

                @Override public View getDropDownView(int position, View old, ViewGroup parent) {
                    return label(position, old, true);
                }

                private TextView label(int position, View old, boolean dropDown) {
                    Context c = getContext();
                    // Reuses the recycled row when it is a TextView, so its colours and padding
                    // are set again below.
                    TextView t = old instanceof TextView ? (TextView) old : text(c, "", 15, false);
                    t.setText(getItem(position));
                    t.setTextColor(TEXT);
                    t.setGravity(Gravity.CENTER_VERTICAL);
                    // The closed spinner shows one ellipsized line, while dropdown rows can wrap.
                    t.setSingleLine(!dropDown);
                    t.setEllipsize(dropDown ? null : TextUtils.TruncateAt.END);
                    if (dropDown) {
                        t.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
                        // Dropdown rows light up as CARD2 when focused, pressed or selected, using
                        // the same states helper as buttons.
                        t.setBackground(states(new ColorDrawable(CARD2), new ColorDrawable(CARD)));
                    }
                    return t;
                }
            });
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Consumes the OK down edge so the popup opens only on release.
            return isOkKey(keyCode) || super.onKeyDown(keyCode, event);
        }

        @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (!isOkKey(keyCode)) return super.onKeyUp(keyCode, event);
            // A cancelled key-up opens nothing but is still consumed, so the key does not fall
            // through to other handlers.
            if (!event.isCanceled()) performClick();
            return true;
        }
    }
}
