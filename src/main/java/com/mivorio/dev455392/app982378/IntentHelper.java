/*
 * Gathers small static helpers that build and start ACTION_VIEW and ACTION_SENDTO intents from a
 * Context, either to any app or only to this one.
 */
package com.mivorio.dev455392.app982378;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {

    /**
     * Opens the URL in whatever app handles it. Throws ActivityNotFoundException when none does.
     */
    public static void openUrl(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a Context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, so the flag lets any Context call this.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens an app link inside this app. Returns false when nothing here handles it.
     */
    public static boolean openUri(Context context, Uri uri) {
        try {
            // setPackage limits matching to this app's own activities, so a link no component here
            // handles throws and yields false instead of opening elsewhere.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName()));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static Intent createIntent(Uri uri, String scheme) {
        // Keeps only the scheme-specific part of uri and puts the given scheme in front, so uri
        // "a:b" with scheme "c" becomes "c:b".
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + uri.getSchemeSpecificPart()));
    }
}
