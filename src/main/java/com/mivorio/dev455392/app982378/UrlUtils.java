/*
 * Classifies and formats URIs for display: the app's own scheme, pages packaged in its assets,
 * short names and cut-down text.
 */
package com.mivorio.dev455392.app982378;

import android.net.Uri;

public class UrlUtils {
    /**
     * The longest text shorten returns, counting the ellipsis.
     */
    private static final int MAX_DISPLAY_LENGTH = 40;

    public static boolean isAppLink(Uri uri) {
        // Compared case-sensitively with the app's own scheme.
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * Pages shipped in the app's assets load inside the WebView; everything else is external.
     */
    public static boolean isInternal(Uri uri) {
        return "file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/");
    }

    public static String getDisplayName(Uri uri) {
        // A link without a host, such as a tel or mailto link, shows its scheme-specific part.
        return uri.getHost() != null ? uri.getHost() : uri.getSchemeSpecificPart();
    }

    /**
     * tel://123 and tel:123 both become tel:123.
     */
    public static Uri getSchemeSpecificPart(Uri uri) {
        String part = uri.getSchemeSpecificPart();
        while (part.startsWith("/")) {
            part = part.substring(1);
        }
        // fromParts encodes the part and adds no fragment.
        return Uri.fromParts(uri.getScheme(), part, null);
    }

    public static String shorten(String text) {
        // Longer text keeps 39 characters plus the ellipsis, so 45 characters become 40.
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
