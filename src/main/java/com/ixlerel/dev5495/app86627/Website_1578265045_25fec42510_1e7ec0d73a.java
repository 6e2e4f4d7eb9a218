/*
 * Shows a WebView screen that loads a bundled asset page named by an intent extra, a saved state,
 * or a configured start URL. WebClient decides for each URL whether the WebView loads it or an
 * outside app gets an intent, and it keeps the last dispatched URL in lastUrl so that an
 * about:blank navigation can dispatch it again. Page start and finish set the loading flag and
 * expand or collapse the refresh item. ChromeClient stores a pending geolocation callback and
 * origin, which onRequestPermissionsResult later answers and clears. The pause and resume handlers
 * forward to the WebView, switch cookie syncing and set resumed, which gates the retry dialog.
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
import android.view.KeyEvent;
import android.view.Menu;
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

public class Website_1578265045_25fec42510_1e7ec0d73a extends AndromoActivity {
    /**
     * Handles web storage quota requests and geolocation prompts from pages.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is double the estimated database size, so an estimate of 5 MB gives 10
            // MB; the current quota and totalQuota arguments are not used.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be held before the origin is allowed without a
                // request.
                if (ContextCompat.checkSelfPermission(Website_1578265045_25fec42510_1e7ec0d73a.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website_1578265045_25fec42510_1e7ec0d73a.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Remember the request so the permission result can answer it.
                geoCallback = callback;
                geoOrigin = origin;
                // When the system says neither permission needs a rationale, the permissions are
                // requested at once with request code 1, which is the only code
                // onRequestPermissionsResult answers.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website_1578265045_25fec42510_1e7ec0d73a.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Website_1578265045_25fec42510_1e7ec0d73a.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Website_1578265045_25fec42510_1e7ec0d73a.this,
                            Website_1578265045_25fec42510_1e7ec0d73a.locationPermissions, 1);
                    return;
                }
                // Otherwise a dialog explains the request first, and the callback stays pending in
                // geoCallback and geoOrigin until a button or a cancel resolves it.
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative button denies the stored origin. The positive button starts
                        // the permission request, and its result arrives through
                        // onRequestPermissionsResult. Any other button leaves the prompt
                        // unanswered.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(
                                        geoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website_1578265045_25fec42510_1e7ec0d73a.this,
                                        Website_1578265045_25fec42510_1e7ec0d73a.locationPermissions, 1);
                                return;
                            default:
                                break;
                        }
                    }
                };
                // Cancelling the dialog, for example with back, denies the origin the same way the
                // negative button does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(
                                geoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Website_1578265045_25fec42510_1e7ec0d73a.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                return;
            }
            // When geolocation is off, every prompt is denied at once and nothing is remembered
            // for the origin.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Routes navigations either to the WebView or to outside apps, and turns main-page load errors
     * into a retry dialog.
     */
    final class WebClient extends WebViewClient {
        /**
         * Holds the URL most recently let through to the WebView or handed to another app. It
         * starts as an empty string and is read when about:blank is requested.
         */
        String lastUrl;

        private WebClient() {
            this.lastUrl = "";
        }

        /**
         * The WebView is destroyed and the field is set to null. Returning true tells the system
         * the app handled the loss, so the process is not killed. The later uses of webView in
         * this class check for null.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Only a failure of the page in currentUrl counts. Failing subresources such as images do
         * not match and are ignored. The view is blanked to hide the error page, and the dialog
         * shows only while the activity is resumed and not finishing.
         */
        private void showRetryDialog(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1578265045_25fec42510_1e7ec0d73a.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // Retry loads currentUrl again. Because onPageStarted never stores
                            // about:blank, currentUrl still holds the failed page here.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returns true when the URL is consumed and the WebView must not load it, and false to let
         * the WebView load it. The checks run in order and the first match wins: app links, tel,
         * sms (only without native handling), mailto, geo, market, vnd.youtube, the
         * native-handling branch, the asset root, then about:blank.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // An app link is consumed whether or not it opens; a failure only shows a toast with
            // its display URL.
            if (UriHelper.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website_1578265045_25fec42510_1e7ec0d73a.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call; the URI is normalized before the flags are added.
                startExternalIntent(Intent.ACTION_DIAL, UriBuilder.withFlags(UriHelper.normalize(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            // With native handling on, sms and smsto links skip this branch and go through the
            // external URI conversion below.
            if (!nativeUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startSchemeIntent(UriBuilder.withFlags(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            // Web links go back to the WebView. Any other scheme is converted to an external URI
            // and opened. A missing handler only shows a toast, and any other exception jumps to
            // the failure message after the try.
            if (nativeUrlHandling) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriHelper.isWebLink(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = UriBuilder.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // Falls through to the failure message below.
                }
                // The failure toast names the most specific URL known: the original for a web
                // link, the converted URI when the conversion succeeded, and otherwise the
                // original.
                if (UriHelper.isWebLink(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriHelper.formatForDisplay(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriHelper.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                }
                return true;
            }
            // The asset webkit root is loaded by the WebView without changing lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                // Re-dispatch the last URL if it used a scheme handled outside the WebView.
                boolean reopenPrevious = false;
                Uri previousUri = Uri.parse(this.lastUrl);
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        reopenPrevious = true;
                    }
                }
                if (reopenPrevious) {
                    handleUrlLoading(view, previousUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Any other URL is left to the WebView and becomes lastUrl.
            this.lastUrl = url;
            return false;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not stored, so refresh and retry still target the real page after
            // showRetryDialog blanks the view.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // The flag lets onCreateOptionsMenu show the refresh state when the menu is built in
            // the middle of a load.
            loading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Collapsing the action view ends the refresh state that updateRefreshIcon started by
            // expanding it.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are synced after each finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page removes the entries before it, so back no longer
            // returns to them through onKeyDown.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Both error callbacks pass the failing URL to showRetryDialog, which decides whether it
         * is the main page.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request overload passes the request URI directly, with no parsing.
            return handleUrlLoading(view, request.getUrl());
        }

        /**
         * lastUrl is set before the launch, so a later about:blank can dispatch the URI again even
         * after a failed launch. Any exception shows the message unless the resource id is 0.
         * handleUrlLoading ignores the result and consumes the URL either way.
         */
        private boolean startExternalIntent(String action, Uri uri, int errorMessageResId) {
            this.lastUrl = uri.toString();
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
         * Builds the intent with IntentHelper.createIntent for the given scheme. Any failure shows
         * the generic no-app toast.
         */
        private boolean startSchemeIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * Both location permissions are requested together, and the results come back in this order.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * One shared checker for every instance; isParentReachable uses it with "material".
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    WebView webView;
    /**
     * -1 means the ad state has not been looked up yet.
     */
    int adState = -1;
    /**
     * Holds the last non-blank page that started loading; refresh and retry use it.
     */
    private String currentUrl;
    /**
     * Holds the geolocation prompt that is waiting for a permission result, kept together with
     * geoOrigin below.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while it is
     * false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean loading = false;
    /**
     * When true, sms links and every non-web scheme not matched earlier are converted and opened
     * outside; when false, unmatched schemes stay with the WebView.
     */
    private boolean nativeUrlHandling = false;
    private int requestCode = -1;
    /**
     * True between onResume and onPause; the retry dialog is shown only then.
     */
    private boolean resumed;
    /**
     * Null until the options menu is created; every use checks for null.
     */
    MenuItem refreshItem;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport. The on-screen
     * zoom controls are hidden regardless.
     */
    private boolean zoomEnabled = true;

    /**
     * Returns the class names from the string array resource for this activity's parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * The clients and settings are set up before any load starts. The page source is chosen in
     * this order: the intent extra, then the saved state, then the default URL resource.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The ad state is looked up only once and is kept if it is already set.
        if (this.adState == -1) {
            this.adState = ActivityNames.getAdState(this);
        }
        setToolbarTitle(R.string.Website_1578265045_25fec42510_1e7ec0d73a_activity_title);
        // getStringExtra can replace this empty value with null, and the check below covers both.
        String page = "";
        // The instance must exist before onPageFinished, onPause and onResume call getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets secure pages load some insecure content.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is first offered to an app that views its MIME type. If there is none, the
        // URL goes to IntentHelper.openUrl.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.ixlerel.dev5495.app86627.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            this.webView.loadUrl("file:///android_asset/Website_1578265045_25fec42510_1e7ec0d73a" + page);
        } else if (bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(getString(R.string.Website_1578265045_25fec42510_1e7ec0d73a_webview_content));
        }
        // onDelayedAdLoad repeats this same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdLoader.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The saved WebView state is what onCreate restores when no page extra is given.
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            this.webView.saveState(bundle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here. For example, results
        // {GRANTED, DENIED} give false and {GRANTED, GRANTED} give true. The pending fields are
        // cleared afterwards so that a later result cannot answer the prompt twice.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            // An empty result array, as when the request is interrupted, counts as denied. Any
            // result other than granted also denies.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            this.geoCallback.invoke(this.geoOrigin, granted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a load started before the menu existed, onPageStarted found no item, so the refresh
        // state is set here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
     * it.
     */
    protected final void updateRefreshIcon() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Loading currentUrl brings back the real page after an error blanked the view; reload is
        // used only when no page has started yet.
        if (this.webView != null) {
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1578265045_25fec42510_1e7ec0d73a_activity_title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when
        // there is no history.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                // The method is looked up by name at run time and called with no arguments; a
                // failure thrown inside the call is ignored as well.
                WebView.class.getMethod(name).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException unused) {
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onDestroy() {
        // webView can already be null here after the render process was lost.
        if (this.webView != null) {
            this.webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows retry dialogs
        // again.
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onStart() {
        // onStart, onStop and onBackPressed only call the superclass; the back key walks the
        // history through onKeyDown.
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout as onCreate.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdLoader.AdPlacement.CONTENT);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the shared parentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
