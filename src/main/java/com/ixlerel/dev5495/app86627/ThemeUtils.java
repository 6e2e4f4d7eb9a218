/*
 * Small helpers that read attributes from the context's theme or build a separate theme from a
 * style resource.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the attribute points to in the context's theme, or 0. */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, chained references are followed to the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme loadTheme(Context context, int resId) {
        // A new theme from the resources starts empty, so it holds only what the given style
        // applies.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(resId, true);
        return theme;
    }

    /** The theme's colorControlNormal, white when it has none. */
    static int getControlColor(Resources.Theme theme) {
        android.content.res.TypedArray a = theme.obtainStyledAttributes(new int[]{R.attr.colorControlNormal});
        int color = a.getColor(0, Color.WHITE);
        // TypedArrays are pooled, so the array is recycled once the color is read.
        a.recycle();
        return color;
    }
}
