/*
 * Reads colours from a theme. resolveResourceId finds an overlay such as R.attr.toolbar_theme, and
 * themedContext applies it over a context. getTextColor and getSecondaryTextColor then read from
 * that wrapped context through resolveColor.
 */
package com.mivorio.dev653890.app652487;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from theme overlays such as the one named by
 * R.attr.toolbar_theme.
 */
final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The resource (such as a theme overlay) that attr points at in the context's theme, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // Passing true follows attribute references to the final value; an attribute the theme
        // lacks gives 0.
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    /** The context as seen through the theme overlay themeId, to read that overlay's colours. */
    static Context themedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour that reads well on the themed background: its primary text colour. */
    static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour for inactive controls: the theme's secondary text colour, or the active colour at
     * half opacity when the theme has none.
     */
    static int getSecondaryTextColor(Context themed, int activeColor) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        // Example: activeColor 0xFF2196F3 keeps its RGB part 0x2196F3 and takes alpha 0x80, giving
        // 0x802196F3.
        return color != 0 ? color : (activeColor & 0x00FFFFFF) | 0x80000000;
    }

    /** The colour attr resolves to (a colour list gives its default colour), or 0 when unset. */
    static int resolveColor(Context context, int attr) {
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true)) {
            return 0;
        }
        // A colour literal in the theme comes back as the ARGB value itself.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        // Otherwise a resource reference, such as a colour state list, gives its default colour;
        // anything without a resource gives 0.
        return tv.resourceId != 0 ? ContextCompat.getColorStateList(context, tv.resourceId).getDefaultColor() : 0;
    }
}
