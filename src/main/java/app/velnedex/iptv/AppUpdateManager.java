/*
 * Asks the panel for the newest published APK and offers it in a dialog. The reply is read at its
 * top level: version_code, version_name, apk_url, notes and required.
 */
package app.velnedex.iptv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

final class AppUpdateManager {
    /** Installed version code, as sent to the panel everywhere else. */
    private static final int VERSION_CODE = 21;

    private AppUpdateManager() {}

    interface Callback {
        void done(boolean available, int code, String version, String url, String notes, boolean required);
    }

    /**
     * The callback runs on the main thread and only after a successful reply; available is true
     * when the published code is above VERSION_CODE. A failed request never reaches the callback
     * and is shown in an alert when showErrors is set.
     */
    static void check(Activity activity, boolean showErrors, Callback callback) {
        JsonObject params = new JsonObject();
        params.addProperty("version_code", VERSION_CODE);
        PlugXApp.request(activity, "app_update", params, (data, error) -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (error != null || data == null) {
                if (showErrors) {
                    String m = error != null && error.getMessage() != null ? error.getMessage() : "Update check failed.";
                    Ui.alert(activity, "Update", m);
                }
                return;
            }
            int code = PlugXApp.integer(data, "version_code", 0);
            if (callback != null) callback.done(code > VERSION_CODE, code,
                    PlugXApp.str(data, "version_name", ""), PlugXApp.str(data, "apk_url", ""),
                    PlugXApp.str(data, "notes", ""), PlugXApp.bool(data, "required"));
        });
    }

    /**
     * A required update has no "Later" and can't be cancelled; its "Download" opens the URL
     * without closing the dialog, so the app stays blocked behind it.
     */
    static void showUpdateDialog(Activity activity, String version, String url, String notes, boolean required) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String title = version == null || version.isEmpty() ? "Update available" : "Update available: v" + version;
        String message = notes == null || notes.trim().isEmpty() ? "A new version is ready to install." : notes.trim();
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!required)
                .setPositiveButton("Download", null);
        if (!required) b.setNegativeButton("Later", null);
        AlertDialog dialog = b.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (open(activity, url) && !required) dialog.dismiss();
        });
    }

    private static boolean open(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            // Empty or malformed URL, or no app to open it.
            Toast.makeText(activity, "Can't open the download link.", Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
