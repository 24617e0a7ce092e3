/*
 * Reads the application's theme resource id, with -1 standing for an unset theme, and the label
 * the package manager resolves for the application.
 */
package com.mivorio.dev455392.app982378;

import android.content.Context;

public class AppNames {

    public static int getThemeId(Context context) {
        final int theme = context.getApplicationInfo().theme;
        return theme != 0 ? theme : -1;
    }

    public static String getName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
