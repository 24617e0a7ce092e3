/*
 * Drives HomeActivity and Custompage877195 through Robolectric, checking that Home opens the page,
 * which asset URL the page loads, and how links, load errors, refresh, Back and geolocation
 * prompts are handled. Each test builds the page with open(), which runs startup and drains the
 * main looper, then uses web() to reach the page's WebView shadow. That shadow only records calls,
 * so tests invoke the WebViewClient and WebChromeClient callbacks by hand. They then inspect the
 * last loaded URL, the started intents, toasts, dialogs and the toolbar menu.
 */
package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Loaded when the intent names no page and when a named page is rejected; later tests also
     * pass it as the URL of their faked load callbacks.
     */
    private static final String START = "file:///android_asset/Custompage877195/index.html";

    /**
     * setup() takes the activity through create, start and resume; idling the main looper
     * afterwards runs anything queued during startup, so the first load has been recorded before a
     * test reads it.
     */
    private static Custompage877195 open(Intent intent) {
        Custompage877195 page = Robolectric.buildActivity(Custompage877195.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static ShadowWebView web(Custompage877195 page) {
        return shadowOf(page.webView);
    }

    @Test
    public void homeOpensThePageWhichShowsUpBackHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The list is the first child of the content root, and its item 0 is the "Web page" entry.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Web page", list.getAdapter().getItem(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The shadow records the started intent instead of launching it, so the test builds the
        // page itself from that intent.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Custompage877195.class.getName(), opened.getComponent().getClassName());

        Custompage877195 page = open(opened);
        ActionBar bar = page.getSupportActionBar();
        assertEquals("Web page", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // A menu item with android.R.id.home stands for the Up arrow; the page must start
        // HomeActivity and finish itself.
        page.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void loadsStartUrlOrTheNamedAssetPageButNeverOutsideIt() {
        // With no extra the page loads START; "/about.html" is appended to the asset folder;
        // "/../webkit/x.html" would climb out of that folder, so the page loads START instead.
        assertEquals(START, web(open(new Intent())).getLastLoadedUrl());
        Intent named = new Intent().putExtra("com.mivorio.dev455392.app982378.NAVIGATION_PAGE", "/about.html");
        assertEquals("file:///android_asset/Custompage877195/about.html", web(open(named)).getLastLoadedUrl());
        Intent climbing = new Intent().putExtra("com.mivorio.dev455392.app982378.NAVIGATION_PAGE", "/../webkit/x.html");
        assertEquals(START, web(open(climbing)).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheirAppsOrLoadInside() {
        Custompage877195 page = open(new Intent());
        WebViewClient client = web(page).getWebViewClient();
        WebView view = page.webView;

        assertTrue(client.shouldOverrideUrlLoading(view, "tel://5550100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // These schemes leave unchanged as ACTION_VIEW intents.
        for (String link : new String[] {"mailto:a@b.c", "geo:0,0", "market://details?id=x", "vnd.youtube:abc"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, link));
            Intent sent = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(link, sent.getDataString());
        }

        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/x"));
        // The started activity is read from the application's shadow, not the page's.
        assertEquals("https://example.com/x", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Pages inside the asset folder return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/Custompage877195/about.html"));

        // From here startActivity throws when no activity resolves the intent, as with no mail app
        // installed; the page must catch that and show the no_email_clients_configured toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@b.c"));
        assertEquals(page.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadBlanksAndRetryReloads() {
        Custompage877195 page = open(new Intent());
        WebViewClient client = web(page).getWebViewClient();
        // The load of START is reported as started before it fails; the error must blank the view,
        // and the dialog's positive button must load START again rather than about:blank.
        client.onPageStarted(page.webView, START, null);
        client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", START);
        assertEquals("about:blank", web(page).getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the button click queued before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, web(page).getLastLoadedUrl());
    }

    @Test
    public void refreshShowsSpinnerAndReloadsLastRealPage() {
        Custompage877195 page = open(new Intent());
        MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        WebViewClient client = web(page).getWebViewClient();
        // Starting a real page expands the refresh item's action view; starting and finishing
        // about:blank collapses it, and Refresh then reloads START, the last page before
        // about:blank.
        client.onPageStarted(page.webView, START, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageStarted(page.webView, "about:blank", null);
        client.onPageFinished(page.webView, "about:blank");
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(page.onOptionsItemSelected(refresh));
        assertEquals(START, web(page).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughHistoryFirst() {
        Custompage877195 page = open(new Intent());
        // With history faked as present, Back must call goBack once and consume the key.
        web(page).setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(page).getGoBackInvocations());

        // After the renderer is gone there is no history: Back leaves the page.
        web(page).getWebViewClient().onRenderProcessGone(page.webView, null);
        // No assertion follows; the key press only has to complete without throwing.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void geolocationIsDeniedWhileOff() {
        Custompage877195 page = open(new Intent());
        // Starts as true, so assertFalse passes only if the callback ran and was told to deny.
        final boolean[] answer = {true};
        web(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = allow;
            }
        });
        assertFalse(answer[0]);
    }
}
