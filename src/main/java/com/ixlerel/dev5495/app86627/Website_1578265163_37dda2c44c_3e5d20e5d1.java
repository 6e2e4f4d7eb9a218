/*
 * Shows one WebView screen that loads either a bundled asset page named by an intent extra or a
 * configured start URL, and sends links with non-web schemes to other apps. The inner ViewClient
 * decides for each navigation whether the WebView loads the URL itself or an intent is started. It
 * keeps currentUrl (the last real page started) and lastUrl (the last link handled) so that
 * refresh, retry and recovery from about:blank know what to reload. ChromeClient answers page
 * geolocation requests, holding a pending callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult resolves it. Lifecycle methods pause and resume the WebView and
 * cookie syncing, and the resumed flag decides whether the retry dialog may appear.
 */
package com.ixlerel.dev5495.app86627;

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

public class Website_1578265163_37dda2c44c_3e5d20e5d1 extends AndromoActivity {
    /**
     * Request code that ties the requestPermissions calls in ChromeClient to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Shared by every instance of this activity; isParentReachable is its only user here.
     */
    private static ThemeChecker parentChecker;
    static {
        parentChecker = new ThemeChecker();
    }
    /**
     * Both permissions are requested together, and a page is granted location outright only when
     * both are already held.
     */
    private static String[] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * -1 means not yet fetched; onCreate fills it from ActivityNames only while it still holds -1.
     */
    private int adState = -1;
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use checks for null.
     */
    MenuItem refreshItem;
    /**
     * Never set to about:blank, so refresh, retry and the error check in showRetryDialog still
     * point at the last real page after the error placeholder loads.
     */
    private String currentUrl;
    private int requestCode = -1;
    /**
     * When true, sms links skip their own branch, and every link that is not a web link is
     * converted and opened outside the WebView.
     */
    private boolean externalHandling = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so that a menu
     * built during a load shows the refresh item expanded.
     */
    private boolean loading = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean geolocationEnabled = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean zoomEnabled = true;
    /**
     * Set in onResume and cleared in onPause; showRetryDialog shows a dialog only while it is
     * true.
     */
    private boolean resumed;

    /**
     * Pending WebView geolocation request kept while the runtime permission prompt is open;
     * onRequestPermissionsResult invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Routes each navigation in the WebView: errors on the current page, page start and finish
     * bookkeeping, and the choice between loading in place and handing the link to another app.
     */
    final class ViewClient extends WebViewClient
    {
        /**
         * The last URL this client handled or sent out; the about:blank branch of handleUrlLoading
         * replays it.
         */
        String lastUrl = "";

        @Override
        @SuppressWarnings("deprecation")
        public final void onLoadResource(WebView view, String url)
        {
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true reports the renderer crash as handled, so the app process is not killed
         * with it. Nulling the field makes the null checks in onKeyDown, refresh, pause, resume,
         * save and destroy skip the dead view.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, final RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Older error callback; both overloads end in showRetryDialog with the failing URL.
         */
        @SuppressWarnings("deprecation")
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            showRetryDialog(view, failingUrl);
        }

        /**
         * This overload can also report failures of subresources, so the URL comparison in
         * showRetryDialog keeps a failed image or script from raising the dialog.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showRetryDialog(view, request.getUrl().toString());
        }

        private void showRetryDialog(final WebView view, String url) {
            if (currentUrl == null || !currentUrl.equals(url)) return;
            // The blank page is loaded even when no dialog follows. onPageStarted leaves
            // currentUrl alone for it, and onPageFinished clears the history behind it.
            view.loadUrl("about:blank");
            // Keeps a dialog from being attached to an activity that is paused or closing.
            if (!resumed || isFinishing()) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(Website_1578265163_37dda2c44c_3e5d20e5d1.this);

            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dlg, int id) {
                    // Reads currentUrl when the button is pressed, so it retries whatever page was
                    // last started by then.
                    if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dlg, int id) {
                    dlg.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is excluded so that currentUrl keeps pointing at the real page that
            // failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            // A no-op until the options menu exists; onCreateOptionsMenu catches up by reading
            // loading.
            expandRefreshItem();
        }

        public final void onPageFinished(WebView view, String url)
        {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes cookies set by the finished page to storage without waiting for the periodic
            // sync.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Drops the back/forward list once the blank placeholder loads, so onKeyDown finds
                // no page to go back to from it.
                view.clearHistory();
            }
        }

        @SuppressWarnings("deprecation")
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl records it as
            // given.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        private boolean handleUrlLoading(WebView view, Uri uri) {
            String urlScheme = uri.getScheme();
            String url = uri.toString();

            // App links are checked before any scheme, so they win even if their scheme matches a
            // later branch; a failure to open still counts as handled and shows a toast.
            if (UriHelper.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website_1578265163_37dda2c44c_3e5d20e5d1.this, uri)) {
                    String errMsg = getString(R.string.failed_to_open_url, (UriHelper.getDisplayUrl(uri)));
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(urlScheme)) {
                // The tel URI is normalized before flags are applied; ACTION_DIAL opens the dialer
                // with the number and places no call.
                startExternalIntent(Intent.ACTION_DIAL, UriBuilder.withFlags(UriHelper.normalize(uri), 5432), R.string.dialer_not_available);

                return true;
            }
            // Uses IntentHelper.createIntent with the scheme rather than a plain action; with
            // externalHandling on, these links fall to the external branch instead.
            if (!externalHandling && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                startSchemeIntent(UriBuilder.withFlags(uri, 5432), urlScheme);

                return true;
            }
            if ("mailto".equals(urlScheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418), R.string.no_email_clients_configured);

                return true;
            }
            if ("geo".equals(urlScheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);

                return true;
            }
            if ("market".equals(urlScheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);

                return true;
            }
            if ("vnd.youtube".equals(urlScheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5383), R.string.no_app_found_to_open_url);

                return true;
            }
            // Web links still load in the WebView. Any other link goes through toExternalUri and
            // is opened outside. Any exception thrown during that work ends in a toast below,
            // which names the original URL for web links, the converted URL when conversion
            // succeeded, and the original URL otherwise.
            if (externalHandling) {
                Uri newUri = null;
                String newUrlStr = null;
                try {
                    if (UriHelper.isWebLink(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    newUri = UriBuilder.toExternalUri(uri);
                    newUrlStr = newUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrlStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrlStr;

                    return true;
                } catch (Exception e) {
                    // fall through and report the failure below
                }

                if (UriHelper.isWebLink(uri)) {
                    String errMsg = getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.getDisplayUrl(uri)));
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (null != newUri) {
                    String errMsg = getString(R.string.failed_to_open_url, (UriHelper.getDisplayUrl(newUri)));
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    lastUrl = newUrlStr;
                } else {
                    String errMsg = getString(R.string.failed_to_open_url, (UriHelper.getDisplayUrl(uri)));
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }

                return true;
            }

            // This exact asset directory URL is loaded by the WebView unchanged.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean usingCustomScheme = false;

                if (null != lastUri) {
                    String scheme = lastUri.getScheme();
                    usingCustomScheme = "andromo".equals(scheme)
                            || "tel".equals(scheme)
                            || "mailto".equals(scheme)
                            || "geo".equals(scheme)
                            || "market".equals(scheme)
                            || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme)
                            || "smsto".equals(scheme);
                }
                if (usingCustomScheme) {
                    // re-dispatch the last custom-scheme link instead of showing the blank page
                    handleUrlLoading(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                // Every other URL is recorded and left to the WebView to load.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Catches every exception from startActivity, not only a missing handler. lastUrl gets the
         * flagged URI on both paths, so later about:blank recovery sees its custom scheme. Passing
         * 0 as errorTextId suppresses the toast.
         */
        private void startExternalIntent(String actionText, Uri newUri, int errorTextId) {
            try {
                Intent intent = new Intent(actionText, newUri);

                startActivity(intent);
                lastUrl = newUri.toString();

                return;
            } catch (Exception e) {
                if (0 != errorTextId) {
                    Toast.makeText(getApplicationContext(), errorTextId, Toast.LENGTH_SHORT).show();
                }
                lastUrl = newUri.toString();

                return;
            }
        }

        /**
         * Same pattern as startExternalIntent, but the intent comes from IntentHelper and the
         * failure toast text is fixed.
         */
        private void startSchemeIntent(Uri newUri, String urlScheme) {
            try {
                Intent intent = IntentHelper.createIntent(newUri, urlScheme);

                startActivity(intent);
                lastUrl = newUri.toString();

                return;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                lastUrl = newUri.toString();

                return;
            }
        }
    }

    /**
     * Handles two page requests: more database storage and access to location.
     */
    final class ChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimate and ignores the current and total quotas; for example, an
            // estimate of 5 MB yields a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        /**
         * Has four outcomes: deny when geolocation is off, grant when both permissions are held,
         * request permissions directly, or show an explanation first. Each invoke passes retain as
         * false, so the WebView asks again on the next request from the origin.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }

            boolean hasLocationPerms = ContextCompat.checkSelfPermission(Website_1578265163_37dda2c44c_3e5d20e5d1.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Website_1578265163_37dda2c44c_3e5d20e5d1.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (hasLocationPerms)
            {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before either request path so that onRequestPermissionsResult can answer the
            // page.
            geoCallback = callback;
            geoOrigin = origin;

            // When no rationale is needed for either permission, the system prompt is shown
            // straight away.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website_1578265163_37dda2c44c_3e5d20e5d1.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Website_1578265163_37dda2c44c_3e5d20e5d1.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                ActivityCompat.requestPermissions(Website_1578265163_37dda2c44c_3e5d20e5d1.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
                return;
            }

            CharSequence message = getString(R.string.location_permission_request);
            // OK starts the system request, whose answer arrives in onRequestPermissionsResult.
            // Cancel and a back-cancel deny the page at once.
            DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Website_1578265163_37dda2c44c_3e5d20e5d1.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                public final void onCancel(DialogInterface dialog)
                {
                    geoCallback.invoke(geoOrigin, false, false);
                }
            };
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Website_1578265163_37dda2c44c_3e5d20e5d1.this);
            dlgBuilder.setMessage(message).setPositiveButton(android.R.string.ok, dlgListener).setNegativeButton(android.R.string.cancel, dlgListener).setOnCancelListener(cancelListener).create().show();
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ThemeChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    protected void setContentView()
    {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order of the steps below matters. CookieSyncManager exists before anything calls
        // getInstance, and both clients and all settings are in place before the first loadUrl, so
        // the very first navigation passes through ViewClient.
        super.onCreate(savedInstanceState);

        if (this.adState == -1) {
            this.adState = ActivityNames.getAdState(this);
        }

        setToolbarTitle(R.string.Website_1578265163_37dda2c44c_3e5d20e5d1_activity_title);

        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Stores web databases under the app's private data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie switch are only available from Lollipop
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Asks another app to view the download URL with its reported MIME type, and falls back to
        // IntentHelper.openUrl when no app claims it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.ixlerel.dev5495.app86627.NAVIGATION_PAGE");
        }
        String fullPath = null;
        if (page != null && !page.equals("")) {
            String candidatePath = "file:///android_asset/Website_1578265163_37dda2c44c_3e5d20e5d1" + page;
            if (isAssetPagePath(candidatePath)) {
                fullPath = candidatePath;
            }
        }
        if (fullPath != null) {
            webView.loadUrl(fullPath);
        } else {
            // Saved WebView state is used only when no valid asset page was requested, so an
            // intent extra takes precedence over restoring after recreation.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website_1578265163_37dda2c44c_3e5d20e5d1_webview_content));
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, adLayout, AdLoader.AdPlacement.CONTENT);
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (null != webView) {
            // Saves the back/forward list that onCreate restores; it is skipped when a renderer
            // crash has left webView null.
            webView.saveState(outState);
        }
    }

    /**
     * Location is granted only when grantResults is non-empty and every entry is
     * PERMISSION_GRANTED. An empty array, as from an interrupted request, counts as a denial.
     * Example: [GRANTED, DENIED] gives false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_LOCATION:
                if ((geoCallback != null) && (geoOrigin != null))
                {
                    boolean allPermissionsGranted = true;

                    if (grantResults.length > 0)
                    {
                        for (int grantR : grantResults) {
                            if (grantR != PackageManager.PERMISSION_GRANTED)
                            {
                                allPermissionsGranted = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        allPermissionsGranted = false;
                    }
                    geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
                    // Clearing both fields means a later location result with nothing pending
                    // falls through to the superclass.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // no pending geolocation request: let the base class handle it
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    protected final void expandRefreshItem()
    {
        // Callbacks from the WebView can arrive before the menu exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through WebView history first, and the activity handles the key only when
        // there is no page to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may have fired before the menu existed, so the expanded state is applied
        // now.
        if (loading) {
            expandRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.refresh)
        {
            if (null != webView) {
                // loadUrl of currentUrl is used instead of reload, so that after an error (when
                // the WebView shows about:blank) refresh reloads the failed page rather than the
                // blank one.
                if (null != currentUrl) {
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
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView by reflection, stops cookie syncing and clears resumed so that no
        // retry dialog appears while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy()
    {
        if (null != webView) {
            // The WebView is destroyed before the superclass tears the activity down.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing and allows retry dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website_1578265163_37dda2c44c_3e5d20e5d1_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdLoader.AdPlacement.CONTENT);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean isAssetPagePath(String url)
    {
        // Accepts only file URLs whose path starts with the asset folder prefix and has no ".."
        // segment. Example: ".../Website_1578265163_37dda2c44c_3e5d20e5d1/a/index.html" passes,
        // ".../Website_1578265163_37dda2c44c_3e5d20e5d1/../other" fails, and any http URL fails on
        // its scheme.
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null
                || !path.startsWith("/android_asset/Website_1578265163_37dda2c44c_3e5d20e5d1")) {
            return false;
        }
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. It does nothing when
     * webView is null and ignores lookup, access and call failures, so a missing method never
     * stops the lifecycle callback that called it.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (null != webView)
        {
            try
            {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
                // method not available on this WebView; ignore
            }
            catch (IllegalAccessException e)
            {
                // not accessible; ignore
            }
            catch (InvocationTargetException e)
            {
                // the call itself failed; ignore
            }
        }
    }
}
