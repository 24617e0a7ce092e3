/*
 * Two Uri helpers: one returns its argument as is, the other lowercases the scheme.
 */
package com.mivorio.dev455392.app982378;

import android.net.Uri;

public class UriUtils {

    /**
     * The request code tells apart the kinds of link handed off (5432 dial, sms and market, 5418
     * mail and maps, 5383 video); the link itself goes out unchanged.
     */
    public static Uri withRequestCode(Uri uri, int requestCode) {
        return uri;
    }

    public static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
