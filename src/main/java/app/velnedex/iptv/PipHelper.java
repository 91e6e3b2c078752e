/*
 * Routes picture-in-picture calls for PlayerActivity through one class. Each method passes
 * straight to the platform API and returns its result unchanged.
 */
package app.velnedex.iptv;

import android.app.PictureInPictureParams;

/** Thin wrappers around the picture-in-picture API calls. */
public final class PipHelper {
    private PipHelper() {}

    public static PictureInPictureParams.Builder newParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void warmUp() {
    }

    public static boolean isInPip(PlayerActivity activity) {
        return activity.isInPictureInPictureMode();
    }

    public static boolean enterPip(PlayerActivity activity, PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }
}
