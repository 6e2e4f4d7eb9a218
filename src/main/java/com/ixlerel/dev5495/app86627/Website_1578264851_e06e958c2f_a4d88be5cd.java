/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, or else
 * restores saved state, or else loads the default content string, and hands special links to other
 * apps. The inner chrome client negotiates location permission and database quota, and the inner
 * view client tracks the current URL, drives the refresh item's loading state and routes every
 * navigation through handleUrlLoading. A location prompt is parked in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult or the rationale dialog answers it. Lifecycle
 * callbacks pause and resume the WebView and cookie syncing, and the resumed flag gates the
 * no-connection dialog.
 */
package com.ixlerel.dev5495.app86627;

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

public class Website_1578264851_e06e958c2f_a4d88be5cd extends AndromoActivity {
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code go to
     * the superclass.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    /**
     * Both permissions are requested together, and the chrome client grants immediately only when
     * both are already held.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one instance is shared by every instance of this activity; it is used only by
     * isParentReachable with the "material" key.
     */
    private static ThemeChecker parentChecker = new ThemeChecker();

    WebView webView;
    /**
     * -1 marks "not fetched yet"; onCreate fills it from ActivityNames.getAdState only while it
     * still holds that value.
     */
    int adState = -1;
    /**
     * Set in onCreateOptionsMenu and null until the menu is inflated, which is why every caller
     * checks it first.
     */
    MenuItem refreshMenuItem;

    /**
     * Last non-blank URL seen in onPageStarted; refresh, the Retry button and the main-page check
     * in showNoConnectionDialog all read it.
     */
    private String currentUrl;
    private int pendingRequestCode = -1;
    /**
     * True between onResume and onPause; the no-connection dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * When true, sms links and every scheme not matched earlier go through the custom branch of
     * handleUrlLoading instead of the dedicated sms handling.
     */
    private boolean customSchemeHandling = false;
    /**
     * True from onPageStarted to onPageFinished, so a menu built mid-load can show the loading
     * state straight away.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler, which denies
     * every origin while this is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Callback parked while the runtime permission request is in flight; cleared once
     * onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1578264851_e06e958c2f_a4d88be5cd_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetch only while the field still holds the -1 sentinel.
        if (adState == -1)
            adState = ActivityNames.getAdState(this);

        setToolbarTitle(R.string.Website_1578264851_e06e958c2f_a4d88be5cd_activity_title);
        // The sync manager instance must exist before the getInstance calls in onPageFinished,
        // onPause and onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets secure pages load some insecure subresources; from Lollipop
            // on, third-party cookies are accepted per WebView, so this is set for this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // The check keeps the plugin call off API levels at or below ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are never saved in-page; each is offered to an app that handles the URL with
        // its MIME type, and if none exists, IntentHelper.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
                                        final String mimeType, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Starts empty so a missing intent falls through; getStringExtra can still return null,
        // which the next check covers.
        String nav = "";
        Intent intent = getIntent();
        if (intent != null)
            nav = intent.getStringExtra("com.ixlerel.dev5495.app86627.NAVIGATION_PAGE");

        if (nav != null && !nav.equals("")) {
            String page = String.format("file:///android_asset/Website_1578264851_e06e958c2f_a4d88be5cd%s", nav);
            webView.loadUrl(page);
        } else if (savedInstanceState != null) {
            // Restores the back/forward list that onSaveInstanceState stored.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website_1578264851_e06e958c2f_a4d88be5cd_webview_content));
        }

        // The same content ad placement is requested again in onDelayedAdLoad.
        final LinearLayout rootView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, rootView, AdLoader.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null once onRenderProcessGone has destroyed it, so nothing is saved then.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only our location request with a parked callback is handled here; any other code, or a
        // result arriving after the callback was cleared, goes to the superclass.
        if (requestCode != REQUEST_LOCATION_PERMISSION || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allGranted = true;

        // An empty results array, which the system delivers when the request is interrupted,
        // counts as a denial.
        if (grantResults.length > 0) {
            // A single non-granted entry denies the whole request; e.g. {GRANTED, DENIED} gives
            // false.
            for (int granted : grantResults) {
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        } else {
            allGranted = false;
        }

        // The final false tells the WebView not to retain the decision, so the origin is asked
        // again on its next prompt.
        pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
        // Clearing both makes stray later results fall through to the superclass and frees the
        // slots for the next prompt.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    /**
     * Expands the refresh item's action view while a load runs; onPageFinished collapses it again.
     */
    protected final void showLoadingState() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the activity handles the key only when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Answers in-page location prompts against the runtime permissions, and grants extra database
     * quota on demand.
     */
    final class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is refused without asking the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions must already be held for an immediate grant.
            if (ContextCompat.checkSelfPermission(Website_1578264851_e06e958c2f_a4d88be5cd.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Website_1578264851_e06e958c2f_a4d88be5cd.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Parked before asking, because the answer arrives later in onRequestPermissionsResult
            // or in the dialog listeners below.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // When the system says an explanation is due for either permission, a dialog shows
            // first: OK makes the system request, while Cancel or dismissing denies the origin
            // without one.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1578264851_e06e958c2f_a4d88be5cd.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Website_1578264851_e06e958c2f_a4d88be5cd.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String msg = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website_1578264851_e06e958c2f_a4d88be5cd.this,
                                        locationPermissions,
                                        REQUEST_LOCATION_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website_1578264851_e06e958c2f_a4d88be5cd.this);
                dialogBuilder
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(Website_1578264851_e06e958c2f_a4d88be5cd.this,
                        locationPermissions,
                        REQUEST_LOCATION_PERMISSION);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each over-quota request is met by doubling the estimated size, e.g. an estimate of 5
            // MB yields a 10 MB quota; quota and totalQuota are not consulted.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

    /**
     * lastUrl holds the most recent URL handed off or let through, which the about:blank branch
     * replays.
     */
    final class AppWebViewClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and the field nulled; returning true tells the
            // framework the app has handled the crash, so the process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank serves as the placeholder after errors, so it does not overwrite
            // currentUrl, and refresh and Retry still target the real page.
            if (!url.equals("about:blank"))
                currentUrl = url;

            pageLoading = true;
            showLoadingState();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Once the placeholder finishes loading, the whole back/forward list is cleared, so
            // back cannot step onto the blank page.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        private void showNoConnectionDialog(final WebView view, String failingUrl) {
            // Only a failure of the main page, matching currentUrl, triggers this; a failed image
            // or script whose URL differs is ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // The blank page replaces the error page, and onPageStarted skips about:blank, so
                // currentUrl keeps the page to retry.
                view.loadUrl("about:blank");

                // The dialog appears only while the activity is in the foreground and not
                // finishing.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Website_1578264851_e06e958c2f_a4d88be5cd.this);
                    alertDialogBuilder.setTitle("No Internet connection");
                    alertDialogBuilder.setMessage("Please check your connection and try again.");
                    alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNoConnectionDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // This overload also fires for subresources, and the URL match in
            // showNoConnectionDialog filters those out.
            String failingUrl = request.getUrl().toString();
            showNoConnectionDialog(view, failingUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView loading the URL; non-empty URLs go through the
            // shared router.
            if (url != null && !url.equals("")) {
                return handleUrlLoading(view, Uri.parse(url));
            }

            // Null or empty URLs are recorded and blocked.
            lastUrl = url;
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        /**
         * Returns true when an activity starts, otherwise false, with a toast unless
         * errorMessageResId is 0; the callers in handleUrlLoading ignore the result and return
         * true either way.
         */
        private boolean startExternalIntent(String action, Uri uri, int errorMessageResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Like startExternalIntent, but IntentHelper.createIntent builds the intent from the
         * scheme, and a failure always shows the generic no-app toast.
         */
        private boolean startSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL is handled outside the WebView or blocked, and false to let
         * the WebView load it; branches are tried in order, so app links win over every scheme
         * check.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links always leave the WebView; a failed open shows a toast with the display
            // URL.
            if (UriHelper.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website_1578264851_e06e958c2f_a4d88be5cd.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the normalized number filled in and does not
                // place the call.
                startExternalIntent(Intent.ACTION_DIAL, UriBuilder.withFlags(UriHelper.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startSchemeIntent(UriBuilder.withFlags(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (customSchemeHandling) {
                Uri openUri = null;
                Uri failedUri = null;
                String openUrl = null;
                String failedUrl = null;

                try {
                    // web links are left to the WebView
                    if (UriHelper.isWebLink(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    // failedUri and failedUrl mirror the converted address, so the catch reports
                    // it; if toExternalUri throws first they stay null and the original URI is
                    // shown.
                    openUri = UriBuilder.toExternalUri(uri);
                    openUrl = openUri.toString();
                    failedUri = openUri;
                    failedUrl = openUrl;

                    try {
                        // A missing handler only shows a toast and lastUrl is still updated; any
                        // other exception falls to the outer catch.
                        IntentHelper.openUrl(view.getContext(), openUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = openUrl;
                } catch (Exception e) {
                    if (UriHelper.isWebLink(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else {
                        if (failedUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(failedUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = failedUrl;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                        }
                    }
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri rollBackUri = Uri.parse(lastUrl);
                boolean shouldRollback = false;

                if (rollBackUri != null) {
                    String rollBackScheme = rollBackUri.getScheme();
                    shouldRollback = "andromo".equals(rollBackScheme)
                            || "tel".equals(rollBackScheme)
                            || "mailto".equals(rollBackScheme)
                            || "geo".equals(rollBackScheme)
                            || "market".equals(rollBackScheme)
                            || "vnd.youtube".equals(rollBackScheme)
                            || "sms".equals(rollBackScheme)
                            || "smsto".equals(rollBackScheme);
                }

                if (shouldRollback) {
                    handleUrlLoading(view, rollBackUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Everything else loads in the WebView and is remembered for the about:blank replay.
            lastUrl = url;
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is kept for the page callbacks, and if a load is already running its loading
        // state is shown immediately.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingState();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Loading currentUrl rather than reloading recovers the real page after the
                // about:blank placeholder; reload is used only before any page has started.
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView by reflection, stops cookie syncing and clears resumed so error
        // dialogs stay hidden until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // Destroyed before the superclass teardown; skipped when onRenderProcessGone has already
        // done it.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: the WebView and cookie syncing resume, and error dialogs are allowed
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Same content ad placement and container as in onCreate.
        final LinearLayout rootView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, rootView, AdLoader.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String name) {
        // Does nothing once the render process has died and webView is null.
        if (webView != null) {
            Method method;
            try {
                // getMethod finds only public methods, here the no-argument onPause and onResume
                // of WebView.
                method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                return;
            }
        }
    }
}
