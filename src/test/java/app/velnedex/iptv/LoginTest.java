/*
 * Drives LoginActivity under Robolectric in two flows. On a phone it checks the alert for empty
 * fields, the password eye toggle and a refused password, then signs in, which stores a token and
 * a session secret and saves the catalog. On a TV it fills each field through the text-entry
 * dialog, opened by the remote's OK key or the keyboard button, and ends on the disabled-account
 * alert. Both tests index the fields helper's result as 0 name, 1 user ID, 2 password.
 */
package app.velnedex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.velnedex.iptv.start.AppStart;

/** Job 2: the sign-in screen on a phone and on a TV. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Walks every view under the decor view through AppStart.views and keeps the EditTexts in the
     * order of that walk, so a reordered layout shifts every index the tests use.
     */
    private static List<EditText> fields(LoginActivity login) {
        List<EditText> out = new ArrayList<>();
        for (View v : AppStart.views(login.getWindow().getDecorView())) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    /**
     * Device.boot(false) and launch(false) start the app in phone mode, and the first screen taken
     * must be LoginActivity.
     */
    @Test
    public void phoneSignInChecksFieldsTogglesThePasswordAndStoresTheSession() throws Exception {
        Device.boot(false);
        Device.launch(false);
        LoginActivity login = Device.next(LoginActivity.class);
        List<EditText> f = fields(login);
        f.get(0).setText("Ann");
        f.get(1).setText("demo");
        // Only the name and user ID are filled, so sign-in must refuse before any request and show
        // the all-fields alert.
        Device.tap(login, "Sign In");
        assertTrue(Device.dialog().contains("Please enter your Name, User ID, and Password."));

        // the eye unmasks the password and masks it again, with its icon and label
        ImageButton eye = Device.find(login.getWindow().getDecorView(), ImageButton.class, null);
        // A non-null transformation method means the password is masked; the first click clears it
        // and swaps icon and description, and the second click restores both.
        assertNotNull(f.get(2).getTransformationMethod());
        eye.performClick();
        assertNull(f.get(2).getTransformationMethod());
        assertEquals(R.drawable.ic_visibility_off, shadowOf(eye.getDrawable()).getCreatedFromResId());
        assertEquals("Hide password", eye.getContentDescription());
        eye.performClick();
        assertNotNull(f.get(2).getTransformationMethod());
        assertEquals(R.drawable.ic_visibility, shadowOf(eye.getDrawable()).getCreatedFromResId());
        assertEquals("Show password", eye.getContentDescription());

        // demo124 differs from the accepted demo123 only in its last digit, so this sign-in is
        // refused, and the empty token proves a refused sign-in stores nothing.
        f.get(2).setText("demo124");
        Device.tap(login, "Sign In");
        Device.until("wrong-password alert", () -> Device.dialog().contains("Please check your User ID and Password, then try again."));
        assertTrue(PlugXApp.token(login).isEmpty());

        // With the right pair the login screen finishes, the token starts with v1. and the secret
        // is 64 lowercase hex characters, that is 32 bytes.
        HomeActivity home = Device.signIn(login, "demo", "demo123");
        assertTrue(login.isFinishing());
        assertTrue(PlugXApp.token(home).startsWith("v1."));
        assertTrue(PlugXApp.sessionSecret(home).matches("[0-9a-f]{64}"));
        // The catalog from sign-in holds 10 channels; catalog.json may appear after sign-in
        // returns, so the test polls for it.
        assertEquals(10, PlugXApp.array(PlugXApp.catalog(), "channels").size());
        Device.until("catalog saved", () -> new java.io.File(home.getFilesDir(), "catalog.json").isFile());
    }

    /**
     * On a TV the fields take text through a dialog rather than in place, and both the OK key and
     * the ⌨ button must open it.
     */
    @Test
    public void tvFieldsAndKeyboardButtonsEnterTextThroughADialogAndADisabledAccountIsToldAsIs() throws Exception {
        Device.boot(true);
        Device.launch(true);
        LoginActivity login = Device.next(LoginActivity.class);
        List<EditText> f = fields(login);
        // Each entry pairs the dialog title expected for field i with the text typed there; the
        // blocked user ID leads to the disabled-account answer.
        String[][] entries = {{"Enter Your Name", "Tom"}, {"Enter User ID", "blocked"}, {"Enter Password", "blocked123"}};
        for (int i = 0; i < 3; i++) {
            EditText field = f.get(i);
            String title = entries[i][0], text = entries[i][1];
            // the row of the field and its keyboard button (the password sits in a frame with the eye)
            View row = (View) (field.getParent() instanceof android.widget.LinearLayout ? field.getParent() : field.getParent().getParent());
            // the remote's OK on the field, then the keyboard button beside it, open the text-entry dialog
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            // The dialog opened by OK is only checked for its title and dismissed unchanged, so
            // the text reaches the field through the one opened by the row's keyboard button.
            assertTrue(Device.dialog().contains(title));
            ShadowDialog.getLatestDialog().dismiss();
            Device.tap(row, "⌨");
            assertTrue(Device.dialog().contains(title));
            // Types into the dialog's own EditText and confirms with OK; the text is copied back
            // to the field, which is awaited before the next field.
            Device.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).setText(text);
            Device.tapDialog("OK");
            Device.until("text written back", () -> field.getText().toString().equals(text));
        }
        // The alert titled Could not sign in carries the account's reason as the server gave it.
        Device.tap(login, "Sign In");
        Device.until("disabled alert", () -> Device.dialog().contains("Could not sign in"));
        assertTrue(Device.dialog().contains("Account disabled"));
    }
}
