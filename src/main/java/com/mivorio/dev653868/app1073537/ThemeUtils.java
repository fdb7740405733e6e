package com.mivorio.dev653868.app1073537;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles out of the running theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at (for example a style), or 0 when unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. The call returns
        // false when the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour a theme attribute names, or 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycling returns the array to the framework. Doing it in finally covers a getColor
            // that throws.
            a.recycle();
        }
    }

    /** A context whose theme is the current one with the given style laid over it. */
    public static Context createThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The given colour dimmed by the theme's disabledAlpha, for inactive states. */
    public static int getSecondaryTextColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            // The default is 0.5 when the theme has no disabledAlpha.
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // Only the alpha byte is scaled and RGB is kept. With alpha 0.5, 0xFF202020 becomes
        // round(255 * 0.5) = 128, giving 0x80202020.
        int dimmed = Math.round(((color >>> 24) & 0xFF) * alpha);
        return (dimmed << 24) | (color & 0x00FFFFFF);
    }
}
