/*
 * An Android activity that shows one WebView page. The page is a bundled asset page named by an
 * intent extra, else the restored saved state, else a URL from a string resource. onCreate sets up
 * the WebView with a chrome client for database quota and geolocation prompts, and a view client
 * that sends each navigation to another app or keeps it in the view, based on its scheme. The
 * geolocation prompt and onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin,
 * which hand a WebView callback across the system permission dialog. currentUrl, loadingPage and
 * resumed link page events to the refresh menu item, the error dialog and the lifecycle.
 */
package com.mivorio.dev455392.app982378;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The fixed answers from the small overrides below tell the base activity that this is a
 * non-detail page with a toolbar, whose window colour the base class does not handle.
 */
public class Custompage877195 extends MivorioActivity {
   /**
    * Static, so every instance of this activity uses one checker.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   WebView webView;
   MenuItem refreshMenuItem;
   private String currentUrl;
   private boolean resumed;
   /**
    * -1 means the theme is not resolved yet; onCreate fills it from AppNames only while it still
    * holds -1.
    */
   int themeId = -1;
   private int lastErrorCode = -1;
   /**
    * While true, handleUrlOverride opens every non-internal link outside the WebView, and sms and
    * smsto links skip their own branch and go through that external path.
    */
   private boolean externalAppsEnabled = true;
   /**
    * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
    * created in the middle of a load still shows the refresh indicator.
    */
   private boolean loadingPage = false;
   /**
    * While false, onCreate never turns on WebView geolocation, and the chrome client denies each
    * prompt at once without asking for permissions.
    */
   private boolean geolocationEnabled = false;
   /**
    * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate
    * together.
    */
   private boolean zoomEnabled = true;

   /**
    * Set only when a geolocation prompt needs runtime permissions; onRequestPermissionsResult
    * handles the result only while both this and pendingGeoOrigin are non-null, then clears them.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;
   /**
    * Passed to requestPermissions and matched in onRequestPermissionsResult to pick out the
    * location answer.
    */
   private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
   private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Custompage877195_activity_title);
   }

   protected void setContentView() {
      this.setContentView(R.layout.webview_main);
   }

   protected String getActivityTypeForAnalytics() {
      return "Custom Page";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * The WebView is configured before any URL is loaded, so the first page already uses these
    * settings.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(this.themeId == -1) {
         this.themeId = AppNames.getThemeId(this);
      }

      this.setToolbarTitle(R.string.Custompage877195_activity_title);
      // Creates the cookie sync singleton that onPageFinished, onPause and onResume later fetch
      // with getInstance.
      CookieSyncManager.createInstance(this);
      this.webView = this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new CustomWebChromeClient());
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new CustomWebViewClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // Stores WebView databases under the app's own data directory, built from the package name.
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      // Mixed content mode and third-party cookie acceptance exist only from API 21, so older
      // devices skip them.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      // Pinch zoom can still work while the on-screen zoom buttons stay hidden.
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // Downloads are not saved by the WebView. Each one becomes a VIEW intent with the URL and
      // its MIME type, and IntentHelper.openUrl is the fallback when no activity accepts that
      // type.
      this.webView.setDownloadListener(new DownloadListener() {
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimeType);
            try {
               Custompage877195.this.startActivity(i);
            } catch (ActivityNotFoundException e) {
               // No app handles this type; hand the URL off instead
               IntentHelper.openUrl(Custompage877195.this.webView.getContext(), url);
            }
         }
      });
      String navPage = "";
      Intent i = this.getIntent();
      if(i != null) {
         // getStringExtra gives null when the extra is absent, and the null check below covers
         // that case.
         navPage = i.getStringExtra("com.mivorio.dev455392.app982378.NAVIGATION_PAGE");
      }

      String assetUrl = null;
      if(navPage != null && !navPage.equals("")) {
         String candidateUrl = "file:///android_asset/Custompage877195".concat(navPage);
         if(isWithinAssetFolder(candidateUrl)) {
            assetUrl = candidateUrl;
         }
      }

      // An asset page wins over saved state, and saved state wins over the default URL from
      // resources.
      if(assetUrl != null) {
         this.webView.loadUrl(assetUrl);
      } else if(savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      } else {
         String url = this.getString(R.string.Custompage877195_webview_content);
         this.webView.loadUrl(url);
      }

      // The banner goes into the layout's content ad container; onDelayedAdLoad loads it again
      // into the same container.
      LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
      AdHelper.loadBanner(this, adLayout, AdConfig.Placement.CONTENT);
   }

   /**
    * Rejects any URL whose path has a "." or ".." segment, so a navigation extra such as
    * "/../x.html" cannot climb out of the asset folder; a URL with no path is rejected too.
    */
   private static boolean isWithinAssetFolder(String url) {
      String path = Uri.parse(url).getPath();
      if(path == null) {
         return false;
      }
      // Backslashes count as separators and segments are trimmed, so "\..\" and " .. " are caught
      // as well; the empty segment from the leading slash passes.
      for(String segment : path.replace('\\', '/').split("/")) {
         if("..".equals(segment.trim()) || ".".equals(segment.trim())) {
            return false;
         }
      }
      return true;
   }

   /**
    * Saves only the WebView history and state; onCreate restores it when the intent names no asset
    * page.
    */
   public void onSaveInstanceState(Bundle bundle) {
      if(this.webView != null) {
         this.webView.saveState(bundle);
      }

   }

   /**
    * Results for other request codes, or arriving with no pending prompt, go to the base class
    * untouched.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || pendingGeoCallback == null || pendingGeoOrigin == null) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         return;
      }

      boolean granted = false;
      // An empty result array stays denied; otherwise every permission must be granted, so fine
      // granted with coarse denied counts as denied.
      if (grantResults.length > 0) {
         granted = true;
         for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
               granted = false;
               break;
            }
         }
      }

      // retain is false, so the WebView does not remember the decision; clearing the fields lets
      // later results fall through to the base class.
      pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
   }

   final class CustomWebChromeClient extends WebChromeClient {
      /**
       * Grants double the estimated size each time the quota runs out, for example 5 MB estimated
       * becomes a 10 MB quota.
       */
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater updater) {
         updater.updateQuota(estimatedDatabaseSize * 2L);
      }

      /**
       * Answers at once when geolocation is off or both location permissions are already granted.
       * Otherwise it stores the callback and asks, either directly or after a rationale dialog;
       * the answer comes later through onRequestPermissionsResult or the dialog's buttons.
       */
      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         if (!geolocationEnabled) {
            callback.invoke(origin, false, false);
            return;
         }

         if (ContextCompat.checkSelfPermission(Custompage877195.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
               && ContextCompat.checkSelfPermission(Custompage877195.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
         }

         // Stored before asking, because the permission result arrives later in
         // onRequestPermissionsResult, which needs both values.
         pendingGeoCallback = callback;
         pendingGeoOrigin = origin;

         // When Android says a rationale should be shown for either permission, the app's message
         // comes first, and only OK goes on to the system request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage877195.this, Manifest.permission.ACCESS_FINE_LOCATION)
               || ActivityCompat.shouldShowRequestPermissionRationale(Custompage877195.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Custompage877195.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        // Declining the rationale denies the origin without asking the system.
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        break;
                  }
               }
            };
            new AlertDialog.Builder(Custompage877195.this)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, listener)
                  .setNegativeButton(android.R.string.cancel, listener)
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside tap also counts as a
                        // denial.
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                     }
                  })
                  .create()
                  .show();
         } else {
            // No rationale is needed, so the system dialog opens at once.
            ActivityCompat.requestPermissions(Custompage877195.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
         }
      }
   }

   final class CustomWebViewClient extends WebViewClient {
      /**
       * The last link this client routed; the about:blank branch of handleUrlOverride retries it.
       */
      String lastLoadedUrl = "";

      @Override
      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         // The WebView renderer crashed or was killed
         if (webView != null) {
            webView.destroy();
            webView = null;
         }
         return true;
      }

      /**
       * Acts only when the failing URL equals currentUrl, the main page, so failed subresources
       * are ignored. The page is swapped for about:blank, and the dialog is shown only while the
       * activity is resumed and not finishing.
       */
      private void handleLoadError(final WebView view, String url) {
         if (currentUrl != null && currentUrl.equals(url)) {
            view.loadUrl("about:blank");
            if (resumed && !Custompage877195.this.isFinishing()) {
               AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Custompage877195.this);
               alertDialogBuilder.setTitle("No Internet connection");
               alertDialogBuilder.setMessage("Please check your connection and try again.");
               alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                     if (currentUrl != null) {
                        // currentUrl still holds the failed page here, because onPageStarted never
                        // stores about:blank.
                        view.loadUrl(currentUrl);
                     }
                  }
               });
               alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               alertDialogBuilder.create().show();
            }
         }
      }

      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // Keeping about:blank out of currentUrl lets Retry and the refresh item return to the
         // real page after an error.
         if (!url.equals("about:blank")) {
            currentUrl = url;
         }
         loadingPage = true;
         showRefreshIndicator();
      }

      public final void onPageFinished(WebView view, String url) {
         loadingPage = false;
         if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
         }
         CookieSyncManager.getInstance().sync();
         // Once the blank error page finishes, the back history is cleared, so the back key in
         // onKeyDown does not step through the failed navigation.
         if (url.equals("about:blank")) {
            view.clearHistory();
         }
      }

      /**
       * The legacy and the request-based error callbacks both go through handleLoadError, which
       * compares the failing URL with currentUrl.
       */
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         handleLoadError(view, failingUrl);
      }

      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         handleLoadError(view, request.getUrl().toString());
      }

      public final void onLoadResource(WebView view, String url) {
      }

      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         // An empty or null URL is recorded and consumed, so the WebView loads nothing.
         if (url == null || url.equals("")) {
            lastLoadedUrl = url;
            return true;
         }
         Uri uri = Uri.parse(url);
         return handleUrlOverride(view, uri);
      }

      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return handleUrlOverride(view, request.getUrl());
      }

      /**
       * Records the URI before the attempt, so an about:blank retry can replay it. A fallback id
       * of 0 means no toast on failure, and callers here ignore the returned flag.
       */
      private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageResId) {
         lastLoadedUrl = uri.toString();
         try {
            Intent intent = new Intent(action, uri);
            startActivity(intent);
            return true;
         } catch (Exception e) {
            if (fallbackMessageResId != 0) {
               Toast.makeText(getApplicationContext(), fallbackMessageResId, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }

      private boolean launchIntentForUri(Uri uri, String scheme) {
         lastLoadedUrl = uri.toString();
         try {
            Intent intent = IntentHelper.createIntent(uri, scheme);
            startActivity(intent);
            return true;
         } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Returns true when the WebView must not load the URI itself, false when it should. Checks
       * run in order: app links, tel, sms and smsto (only while external apps are off), mailto,
       * geo, market and vnd.youtube, then the external-app path. The last steps cover the asset
       * page, the about:blank retry and plain loading.
       */
      private boolean handleUrlOverride(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String urlString = uri.toString();

         if (UrlUtils.isAppLink(uri)) {
            if (!IntentHelper.openUri(Custompage877195.this, uri)) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
            }
            lastLoadedUrl = uri.toString();
            return true;
         }

         if ("tel".equals(scheme)) {
            // The dialer receives only the scheme-specific part of the tel URI, passed through
            // UriUtils.withRequestCode.
            launchIntentWithFallback(Intent.ACTION_DIAL,
                  UriUtils.withRequestCode(UrlUtils.getSchemeSpecificPart(uri), 5432),
                  R.string.dialer_not_available);
            return true;
         }
         if (!externalAppsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            launchIntentForUri(UriUtils.withRequestCode(uri, 5432), scheme);
            return true;
         }
         if ("mailto".equals(scheme)) {
            launchIntentWithFallback(Intent.ACTION_VIEW,
                  UriUtils.withRequestCode(uri, 5418),
                  R.string.no_email_clients_configured);
            return true;
         }
         if ("geo".equals(scheme)) {
            launchIntentWithFallback(Intent.ACTION_VIEW,
                  UriUtils.withRequestCode(uri, 5418),
                  R.string.no_app_found_to_open_map_location);
            return true;
         }
         if ("market".equals(scheme)) {
            launchIntentWithFallback(Intent.ACTION_VIEW,
                  UriUtils.withRequestCode(uri, 5432),
                  R.string.no_app_found_to_open_market_link);
            return true;
         }
         if ("vnd.youtube".equals(scheme)) {
            launchIntentWithFallback(Intent.ACTION_VIEW,
                  UriUtils.withRequestCode(uri, 5383),
                  R.string.no_app_found_to_open_url);
            return true;
         }

         // Open remaining links outside the WebView unless they are internal
         if (externalAppsEnabled) {
            // Internal links stay in the WebView. Others are normalized and handed to
            // IntentHelper.openUrl. An exception from any of these steps falls through to the
            // failure toast below, and every path in this block returns, so the code after it runs
            // only while external apps are off.
            Uri normalizedUri = null;
            String normalizedUrl = null;
            try {
               if (UrlUtils.isInternal(uri)) {
                  lastLoadedUrl = urlString;
                  return false;
               }
               normalizedUri = UriUtils.normalize(uri);
               normalizedUrl = normalizedUri.toString();
               try {
                  IntentHelper.openUrl(view.getContext(), normalizedUrl);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               lastLoadedUrl = normalizedUrl;
               return true;
            } catch (Exception ignored) {
            }
            // The toast names the shortened display name for internal links, or the normalized URI
            // when normalization succeeded before the failure.
            if (UrlUtils.isInternal(uri)) {
               String display = UrlUtils.getDisplayName(uri);
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shorten(display)), Toast.LENGTH_SHORT).show();
               lastLoadedUrl = urlString;
            } else {
               if (normalizedUri != null) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(normalizedUri)), Toast.LENGTH_SHORT).show();
                  lastLoadedUrl = normalizedUrl;
               } else {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                  lastLoadedUrl = urlString;
               }
            }
            return true;
         }

         // Let the WebView load its own asset page
         if ("file:///android_asset/webkit/".equals(urlString)) {
            return false;
         }
         // On about:blank, retry the last link: custom schemes are handled again, others are reloaded
         if ("about:blank".equalsIgnoreCase(urlString)) {
            Uri lastUri = Uri.parse(lastLoadedUrl);
            boolean isCustomScheme = false;
            if (lastUri != null) {
               String lastScheme = lastUri.getScheme();
               isCustomScheme = "mivorio".equals(lastScheme)
                     || "tel".equals(lastScheme)
                     || "mailto".equals(lastScheme)
                     || "geo".equals(lastScheme)
                     || "market".equals(lastScheme)
                     || "vnd.youtube".equals(lastScheme)
                     || "sms".equals(lastScheme)
                     || "smsto".equals(lastScheme);
            }
            if (isCustomScheme) {
               handleUrlOverride(view, lastUri);
            } else {
               view.loadUrl(lastLoadedUrl);
            }
            return true;
         }
         // Any other URL is recorded and loaded in the WebView.
         lastLoadedUrl = urlString;
         return false;
      }
   }

   /**
    * Expanding the refresh item's action view is how loading is shown; onPageFinished collapses it
    * again.
    */
   protected final void showRefreshIndicator() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
      }

   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back walks the WebView history first and leaves the activity only when there is no earlier
      // page or the view has been destroyed.
      if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
         this.webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   public void onStart() {
      super.onStart();
   }

   public void onStop() {
      super.onStop();
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);
      // The item is stored so page events can expand and collapse it; before this runs, those
      // calls do nothing.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (loadingPage) {
         showRefreshIndicator();
      }
      return super.onCreateOptionsMenu(menu);
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      if(item.getItemId() != R.id.refresh) {
         return super.onOptionsItemSelected(item);
      } else {
         if(this.webView != null) {
            if(this.currentUrl != null) {
               // Reloading currentUrl instead of calling reload() brings back the failed page
               // after an error, when the view shows about:blank.
               this.webView.loadUrl(this.currentUrl);
            } else {
               this.webView.reload();
            }
         }

         return true;
      }
   }

   public void onPause() {
      super.onPause();
      // Pauses the WebView and cookie sync; resumed going false stops handleLoadError from showing
      // its dialog while the activity is in the background.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   public void onDestroy() {
      super.onDestroy();
   }

   public void onResume() {
      super.onResume();
      // Mirrors onPause: the WebView and cookie sync restart, and error dialogs are allowed again.
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
      AdHelper.loadBanner(this, adLayout, AdConfig.Placement.CONTENT);
   }

   /**
    * Looks up a public no-argument WebView method by name and calls it. Lookup and invocation
    * failures are ignored, and the call does nothing once the view is gone.
    */
   private void invokeWebViewMethod(String name) {
      if(this.webView == null) {
         return;
      }

      try {
         Method method = WebView.class.getMethod(name);
         method.invoke(this.webView);
      } catch (NoSuchMethodException ignored) {
      } catch (IllegalAccessException ignored) {
      } catch (InvocationTargetException ignored) {
      }
   }
}
