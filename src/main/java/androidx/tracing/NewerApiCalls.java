/*
 * Static helpers that each forward one call to an Android framework or view API, or construct one
 * framework object, so callers reach these APIs through a single method. None checks the running
 * platform level, so any such guard lies with the caller.
 */
package androidx.tracing;

import android.content.res.loader.ResourcesLoader;
import android.graphics.drawable.Drawable;
import android.view.inspector.InspectionCompanion;

import androidx.media3.ui.DefaultTimeBar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.navigation.NavigationBarItemView;

import java.util.List;

public final class NewerApiCalls {
    public static ResourcesLoader createResourcesLoader() {
        return new ResourcesLoader();
    }

    public static void doNothing() {
    }

    /**
     * The framework method takes a list of Rect, so every element of the raw list must be a Rect.
     */
    public static void setSystemGestureExclusionRects(DefaultTimeBar defaultTimeBar, List rects) {
        defaultTimeBar.setSystemGestureExclusionRects(rects);
    }

    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean enabled) {
        appBarLayout.setKeyboardNavigationCluster(enabled);
    }

    /**
     * Color is a packed ARGB int, applied to the ambient part of the view's outline shadow; the
     * spot part is set separately below.
     */
    public static void setOutlineAmbientShadowColor(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineAmbientShadowColor(color);
    }

    public static void setDefaultFocusHighlightEnabled(NavigationBarItemView navigationBarItemView, boolean enabled) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(enabled);
    }

    public static void setOutlineSpotShadowColor(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineSpotShadowColor(color);
    }

    public static InspectionCompanion.UninitializedPropertyMapException createUninitializedPropertyMapException() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    /**
     * Returns null when the view has no foreground drawable set.
     */
    public static Drawable getForeground(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }
}
