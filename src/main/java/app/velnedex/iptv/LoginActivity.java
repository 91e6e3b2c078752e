/*
 * Shows the sign-in form, or goes straight to the home screen when the stored token is already
 * non-empty. The layout is built in code and shrinks in two steps, for landscape and for short
 * landscape screens. Each text field is paired with a keyboard button and wired into an explicit
 * focus map for remote-control navigation. Submitting checks the three fields and sends a login
 * request. On success it stores the token and user name, seeds the theme choice, hands the
 * returned data to the catalog and opens the home screen; on failure it turns the error text into
 * an alert.
 */
package app.velnedex.iptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import java.util.Locale;

public class LoginActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.applyTheme(this);
        // A non-empty stored token skips the form entirely, and this activity closes behind the
        // home screen.
        if (!PlugXApp.token(this).isEmpty()) {
            startActivity(new Intent(this, HomeActivity.class)); finish(); return;
        }

        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        // Height in dp selects the compact layout: a 1280x720 landscape screen at density 2.0
        // gives 360 dp, which is under 430, so every size below takes its smallest value.
        int heightDp = (int) (getResources().getDisplayMetrics().heightPixels
                / getResources().getDisplayMetrics().density);
        boolean tinyLandscape = landscape && heightDp < 430;

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout page = Ui.column(this);
        page.setClipChildren(false); page.setClipToPadding(false);
        page.setPadding(Ui.dp(this, 22), Ui.dp(this, tinyLandscape ? 6 : landscape ? 12 : 24),
                Ui.dp(this, 22), Ui.dp(this, tinyLandscape ? 6 : landscape ? 12 : 24));
        page.setGravity(Gravity.CENTER);
        scroll.addView(page);

        int widthDp = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        // Card width is the screen width minus the 22 dp page padding on both sides, clamped to
        // 280..540 dp; for example, 400 dp gives 356, 1280 gives 540 and 300 gives 280.
        int cardW = Math.min(540, Math.max(280, widthDp - 44));
        LinearLayout card = Ui.column(this);
        card.setClipChildren(false); card.setClipToPadding(false);
        card.setPadding(Ui.dp(this, 24), Ui.dp(this, tinyLandscape ? 8 : landscape ? 14 : 22),
                Ui.dp(this, 24), Ui.dp(this, tinyLandscape ? 8 : landscape ? 14 : 22));
        card.setBackground(Ui.shapeStroke(Ui.CARD, Ui.ACCENT,
                Ui.dp(this, 1.5f), Ui.dp(this, 24)));
        page.addView(card, new LinearLayout.LayoutParams(Ui.dp(this, cardW), WRAP_CONTENT));

        // This size and those below come in three tiers: short landscape, other landscape, then
        // portrait.
        int logoSize = tinyLandscape ? 52 : landscape ? 72 : 108;
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.plugx_logo);
        LinearLayout.LayoutParams logoLp = Ui.margins(this, logoSize, logoSize,
                tinyLandscape ? 1 : 3); logoLp.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(logo, logoLp);

        TextView title = Ui.text(this, "PLUG X IPTV", tinyLandscape ? 22 : landscape ? 25 : 28, true);
        title.setGravity(Gravity.CENTER); card.addView(title, Ui.margins(this, MATCH_PARENT, tinyLandscape ? 32 : landscape ? 40 : 50, 2));
        TextView subtitle = Ui.muted(this, "Sign in with your User ID & Password", tinyLandscape ? 12 : 14);
        subtitle.setGravity(Gravity.CENTER); card.addView(subtitle, Ui.margins(this, MATCH_PARENT, tinyLandscape ? 20 : 28, 2));

        EditText name = Ui.edit(this, "Your Name"), user = Ui.edit(this, "User ID"),
                pass = Ui.edit(this, "Password");
        Button login = Ui.button(this, "Sign In");
        // Generated IDs are needed because the focus map below links views by ID, and views built
        // in code have none by default.
        name.setId(View.generateViewId());
        user.setId(View.generateViewId());
        pass.setId(View.generateViewId());
        login.setId(View.generateViewId());
        name.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        user.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        name.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI | android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        user.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI | android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        pass.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI | android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // Each field gets a completion action that moves focus to the next control, ending on the
        // sign-in button after the password.
        Ui.bindTvInput(this, name, "Enter Your Name", false, user::requestFocus);
        Ui.bindTvInput(this, user, "Enter User ID", false, pass::requestFocus);
        Ui.bindTvInput(this, pass, "Enter Password", true, login::requestFocus);
        Button nameKeyboard = Ui.tvKeyboardButton(this, name, "Enter Your Name", false, user::requestFocus);
        Button userKeyboard = Ui.tvKeyboardButton(this, user, "Enter User ID", false, pass::requestFocus);
        Button passwordKeyboard = Ui.tvKeyboardButton(this, pass, "Enter Password", true, login::requestFocus);

        int fieldHeight = tinyLandscape ? 40 : landscape ? 46 : 52;
        int fieldTopMargin = tinyLandscape ? 3 : landscape ? 4 : 6;
        LinearLayout nameLine = Ui.row(this);
        nameLine.addView(name, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        LinearLayout.LayoutParams nameKeyboardLp = new LinearLayout.LayoutParams(Ui.dp(this, 44), MATCH_PARENT);
        nameKeyboardLp.leftMargin = Ui.dp(this, 6);
        nameLine.addView(nameKeyboard, nameKeyboardLp);
        card.addView(nameLine, Ui.margins(this, MATCH_PARENT, fieldHeight, fieldTopMargin));

        LinearLayout userLine = Ui.row(this);
        userLine.addView(user, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        LinearLayout.LayoutParams userKeyboardLp = new LinearLayout.LayoutParams(Ui.dp(this, 44), MATCH_PARENT);
        userKeyboardLp.leftMargin = Ui.dp(this, 6);
        userLine.addView(userKeyboard, userKeyboardLp);
        card.addView(userLine, Ui.margins(this, MATCH_PARENT, fieldHeight, fieldTopMargin));
        LinearLayout passwordLine = Ui.row(this);
        FrameLayout passwordFrame = new FrameLayout(this);
        passwordFrame.setClipChildren(false); passwordFrame.setClipToPadding(false);
        // The 50 dp right padding keeps typed text clear of the eye button, which is 38 dp wide
        // with a 5 dp right margin.
        pass.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
                Ui.dp(this, 50), Ui.dp(this, 10));
        passwordFrame.addView(pass, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        ImageButton eye = new ImageButton(this);
        eye.setId(View.generateViewId());
        eye.setImageResource(R.drawable.ic_visibility);
        eye.setColorFilter(Ui.MUTED);
        eye.setContentDescription("Show password");
        eye.setFocusable(true);

        // Height is capped at the field height minus 6 dp, so in the short landscape tier the 40
        // dp field gets a 34 dp button instead of a 38 dp one.
        FrameLayout.LayoutParams eyeLp = new FrameLayout.LayoutParams(
                Ui.dp(this, 38), Ui.dp(this, Math.min(38, fieldHeight - 6)),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        eyeLp.rightMargin = Ui.dp(this, 5);
        passwordFrame.addView(eye, eyeLp);
        Ui.focus(eye, this);

        eye.setOnClickListener(v -> {
            // A null transformation means the password is currently shown as plain text; the
            // password input type set above makes the field start masked.
            boolean wasPlain = pass.getTransformationMethod() == null;
            int pos = pass.getSelectionStart();
            if (wasPlain) {
                pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                eye.setImageResource(R.drawable.ic_visibility);
                eye.setContentDescription("Show password");
            } else {
                pass.setTransformationMethod(null);
                eye.setImageResource(R.drawable.ic_visibility_off);
                eye.setContentDescription("Hide password");
            }
            // Swapping the transformation can move the caret, so the earlier position is restored,
            // clamped to 0..length; a selection start of -1 becomes 0.
            pass.setSelection(Math.max(0, Math.min(pos, pass.length())));
        });
        passwordLine.addView(passwordFrame, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        LinearLayout.LayoutParams passwordKeyboardLp = new LinearLayout.LayoutParams(Ui.dp(this, 44), MATCH_PARENT);
        passwordKeyboardLp.leftMargin = Ui.dp(this, 6);
        passwordLine.addView(passwordKeyboard, passwordKeyboardLp);
        card.addView(passwordLine, Ui.margins(this, MATCH_PARENT, fieldHeight, fieldTopMargin));
        card.addView(login, Ui.margins(this, MATCH_PARENT, tinyLandscape ? 42 : landscape ? 48 : 52,
                tinyLandscape ? 3 : 6));

        // Keep TV remote focus inside pairs (EditText -> its dedicated keyboard button),
        // then move predictably between the three form rows.
        name.setNextFocusRightId(nameKeyboard.getId());
        name.setNextFocusDownId(user.getId());
        nameKeyboard.setNextFocusLeftId(name.getId());
        nameKeyboard.setNextFocusDownId(userKeyboard.getId());
        user.setNextFocusUpId(name.getId());
        user.setNextFocusRightId(userKeyboard.getId());
        user.setNextFocusDownId(pass.getId());
        userKeyboard.setNextFocusLeftId(user.getId());
        userKeyboard.setNextFocusUpId(nameKeyboard.getId());
        userKeyboard.setNextFocusDownId(passwordKeyboard.getId());
        pass.setNextFocusUpId(user.getId());
        pass.setNextFocusRightId(eye.getId());
        pass.setNextFocusDownId(login.getId());
        // The eye button sits between the password field and its keyboard button, so left and
        // right step through field, eye and keyboard, and up from the eye goes to the user field.
        eye.setNextFocusLeftId(pass.getId());
        eye.setNextFocusRightId(passwordKeyboard.getId());
        eye.setNextFocusUpId(user.getId());
        eye.setNextFocusDownId(login.getId());
        passwordKeyboard.setNextFocusLeftId(eye.getId());
        passwordKeyboard.setNextFocusUpId(userKeyboard.getId());
        passwordKeyboard.setNextFocusDownId(login.getId());
        login.setNextFocusUpId(pass.getId());

        // Shared by the button and the keyboard action, so both paths apply the same checks.
        Runnable submit = () -> {
            // Enter or Done while a request is in flight sends no second login.
            if (!login.isEnabled()) return;
            // Name and user ID are trimmed, but the password is taken exactly as typed, so its
            // spaces are kept and a password of only spaces counts as filled.
            String n = name.getText().toString().trim(), u = user.getText().toString().trim(),
                    p = pass.getText().toString();
            if (n.isEmpty() || u.isEmpty() || p.isEmpty()) {
                Ui.alert(this, "Sign in", "Please enter your Name, User ID, and Password."); return;
            }
            Ui.hideKeyboard(this, pass);
            // The guard at the top of this block checks this disabled state until the response
            // re-enables the button.
            login.setEnabled(false); login.setText("Signing in…");
            JsonObject b = new JsonObject();
            b.addProperty("name", n); b.addProperty("username", u); b.addProperty("password", p);
            b.addProperty("device_id", PlugXApp.deviceId(this));
            b.addProperty("device_name", Build.MANUFACTURER + " " + Build.MODEL);
            b.addProperty("version_code", 21);
            PlugXApp.request(this, "login", b, (r, e) -> {
                // The callback can arrive after the activity has begun closing; it then touches no
                // views and stores nothing.
                if (isFinishing()) return;
                login.setEnabled(true); login.setText("Sign In");
                if (e != null) {
                    String ml = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
                    String alertMsg = e.getMessage();
                    // The substring checks run in order, so a message such as "Invalid
                    // credentials" gets the credentials prompt even if it also mentions a
                    // certificate. Only a null or blank message falls through to the connection
                    // prompt; any other text is shown as received.
                    if (ml.contains("password") || ml.contains("credential")) {
                        alertMsg = "Please check your User ID and Password, then try again.";
                    } else if (ml.contains("cert") || ml.contains("trust anchor")) {
                        alertMsg = "Could not verify secure connection. Please check your TV/device date & time.";
                    } else if (alertMsg == null || alertMsg.trim().isEmpty()) {
                        alertMsg = "Unable to sign in. Please check your internet connection.";
                    }
                    Ui.alert(this, "Could not sign in", alertMsg);
                    return;
                }
                JsonObject d = PlugXApp.object(r, "data");
                // The token falls back to an empty string when the response has none.
                SharedPreferences.Editor editor = PlugXApp.prefs(this).edit()
                        .putString("token", PlugXApp.str(r, "token", ""))
                        .putString("username", u);
                SharedPreferences prefs = PlugXApp.prefs(this);
                // The theme flag is written only when no value is stored yet, so an existing
                // choice is kept. It becomes true only when the brand theme is exactly "light",
                // and "dark" is assumed when the theme is missing.
                if (!prefs.contains("light")) {
                    editor.putBoolean("light", "light".equals(PlugXApp.str(PlugXApp.object(d, "brand"), "theme", "dark")));
                }
                // Preferences are applied before the catalog data is handed over and the home
                // screen starts.
                editor.apply();
                PlugXApp.catalog(this, d);
                startActivity(new Intent(this, HomeActivity.class)); finish();
            });
        };
        login.setOnClickListener(v -> submit.run());
        pass.setOnEditorActionListener((v, id, e) -> {
            // Accepts either the Done action or a hardware Enter press, reacting only to key down
            // so that one press submits once.
            if (id == android.view.inputmethod.EditorInfo.IME_ACTION_DONE || (e != null &&
                    e.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                    e.getAction() == KeyEvent.ACTION_DOWN)) {
                submit.run(); return true;
            }
            return false;
        });

        // The soft keyboard stays hidden at start, and the window pans rather than resizes when
        // the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(scroll);
        // Focus starts on the name field, so remote navigation begins at the top of the form.
        name.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys the helper reports as escape or back close the screen only on an uncancelled key
        // up. The matching down event is consumed too, so the default back handling never also
        // runs.
        if (Ui.isEscapeOrBackKey(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                finish();
            }
            return true; // consumed on both down and up
        }
        return super.dispatchKeyEvent(event);
    }

}
