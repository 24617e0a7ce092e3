/*
 * Helpers that read values from a context's theme: resource ids, colors and a faded icon color,
 * plus a wrapper context with another theme.
 */
package com.mivorio.dev455392.app982378;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

    /**
     * The resource id a theme attribute points at, or 0 when the theme doesn't set it.
     */
    public static int resolveThemeResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // Views inflated through the wrapper use themeRes, while resources still come from the
        // base context.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The color the theme gives icons: its colorControlNormal.
     */
    public static int getIconColor(Context context) {
        return resolveColor(context, R.attr.colorControlNormal);
    }

    /**
     * The icon color faded by the theme's disabled alpha.
     */
    public static int getInactiveIconColor(Context context, int iconColor) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Without a disabledAlpha in the theme the factor is 0.5, so an opaque color's alpha 255
        // becomes Math.round(127.5) = 128.
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(iconColor) * alpha), Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));
    }

    public static int resolveColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // An unset attribute gives 0, a fully transparent color.
        final int color = a.getColor(0, 0);
        // The TypedArray must be recycled after reading and not used again.
        a.recycle();
        return color;
    }
}
