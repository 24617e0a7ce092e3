// Stand-in for the ad network's banner loader: ads are not rebuilt, so it loads nothing.
package com.mivorio.dev455392.app982378;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadBanner(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
    }

    public static void onActivityRestart() {
    }
}
