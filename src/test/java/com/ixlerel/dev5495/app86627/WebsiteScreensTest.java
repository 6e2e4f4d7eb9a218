/*
 * Exercises the three website screens and the drawer that links them to the podcast screen.
 * screens() starts screen one from the launch intent and screens two and three from its drawer.
 * Tests then call each screen's WebViewClient or WebChromeClient callbacks directly. Through
 * Robolectric shadows they check the intents started, toasts, dialogs and WebView loads. Each
 * started intent is taken from a shadow queue, so every assertion sees the intent the call just
 * before it produced.
 */
package com.ixlerel.dev5495.app86627;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreensTest {
    /**
     * Base URL of the served pages; screen N first loads pageN.html under it.
     */
    private static final String WEB = "http://127.0.0.1:8765/web/";
    /**
     * Extra key carrying the path that an app link asks the target screen to open.
     */
    private static final String NAV = "com.ixlerel.dev5495.app86627.NAVIGATION_PAGE";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds whatever activity class the intent names and runs its setup through resume.
     */
    private static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webView1);
    }

    /** Screen 1 from the launch intent, screens 2 and 3 picked in its drawer. */
    private List<Activity> screens() throws Exception {
        List<Activity> screens = new ArrayList<>();
        screens.add(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        RecyclerView drawer = screens.get(0).findViewById(R.id.drawer_list);
        // Rows 1 and 2 of screen one's drawer are clicked, and each started intent is taken from
        // screen one's shadow.
        for (int i = 1; i <= 2; i++) {
            drawer.getChildAt(i).performClick();
            screens.add(start(shadowOf(screens.get(0)).getNextStartedActivity()));
        }
        return screens;
    }

    @Test
    public void launchOpensScreenOneAndDrawerOpensTheOthers() throws Exception {
        List<Activity> screens = screens();
        RecyclerView drawer = screens.get(0).findViewById(R.id.drawer_list);
        String[] titles = {"Website 1", "Website 2", "Website 3", "Podcast"};
        assertEquals(4, drawer.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) drawer.getChildAt(i)).getText().toString());
        }
        for (int i = 0; i < 3; i++) {
            Activity a = screens.get(i);
            assertEquals(titles[i], ((AppCompatActivity) a).getSupportActionBar().getTitle().toString());
            // Each screen's title matches its drawer row and its WebView loaded its own page.
            assertEquals(WEB + "page" + (i + 1) + ".html", shadowOf(web(a)).getLastLoadedUrl());
        }
        Activity a = screens.get(1);
        // Home opens the drawer; the looper is advanced a second so the opening can finish before
        // visibility is checked.
        shadowOf(a).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)));
        assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerVisible(Gravity.START));
        ((RecyclerView) a.findViewById(R.id.drawer_list)).getChildAt(3).performClick();
        // Row 3 in another screen's drawer starts the podcast screen, so every screen's drawer
        // reaches it.
        assertEquals(Podcast_1578265335_1c4e2b838d_6a067f15d4.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Links with their own schemes go to other apps, with a toast where no app takes them; an app
     * link opens another screen; an empty URL is swallowed and a web link stays in the WebView.
     */
    @Test
    public void specialSchemesGoToOtherAppsWithToastWhenNoneTakesThem() throws Exception {
        // Each row holds the link, the expected action, the expected data (null when it equals the
        // link), and the toast shown when no app takes it; for example, the tel link's spaces and
        // brackets are stripped from its data.
        String[][] links = {
                {"tel:(555) 123-4", Intent.ACTION_DIAL, "tel:5551234", "No phone dialer is available"},
                {"sms:5551234?body=Hi", Intent.ACTION_SENDTO, "sms:5551234", "No app found to open this link"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, null, "No email app is set up"},
                {"geo:59.9,10.7", Intent.ACTION_VIEW, null, "No app found to open this map location"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, null, "No app found to open this store link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, null, "No app found to open this link"},
        };
        List<Activity> screens = screens();
        String[] names = app.getResources().getStringArray(R.array.activity_000_classes);
        for (int s = 0; s < 3; s++) {
            Activity a = screens.get(s);
            WebView w = web(a);
            WebViewClient client = shadowOf(w).getWebViewClient();
            for (String[] link : links) {
                // True means the WebView does not load the link; the screen starts an intent
                // instead.
                assertTrue(client.shouldOverrideUrlLoading(w, link[0]));
                Intent intent = shadowOf(a).getNextStartedActivity();
                assertEquals(link[1], intent.getAction());
                assertEquals(link[2] != null ? link[2] : link[0], intent.getDataString());
            }
            // The sms body query moves into the sms_body extra.
            assertEquals("Hi", intent(client, w, a, "sms:5551234?body=Hi").getStringExtra("sms_body"));
            // An app link opens the next screen on its NAVIGATION_PAGE asset.
            String next = names[(s + 1) % 3];
            Intent link = intent(client, w, a, "app://" + next + "/page.html");
            assertEquals("/page.html", link.getStringExtra(NAV));
            // The started screen loads the NAVIGATION_PAGE path from the asset folder named after
            // its class.
            assertEquals("file:///android_asset/" + next + "/page.html", shadowOf(web(start(link))).getLastLoadedUrl());
            // An empty URL is swallowed; a web link stays in the WebView.
            assertTrue(client.shouldOverrideUrlLoading(w, ""));
            assertFalse(client.shouldOverrideUrlLoading(w, WEB + "page2.html"));
            // Neither the empty URL nor the web link started an activity.
            assertNull(shadowOf(a).getNextStartedActivity());

            // With activity checking on, Robolectric refuses intents no activity resolves, so each
            // link ends in its toast.
            shadowOf(app).checkActivities(true);
            for (String[] l : links) {
                assertTrue(client.shouldOverrideUrlLoading(w, l[0]));
                assertEquals(l[0], l[3], ShadowToast.getTextOfLatestToast());
            }
            // The abstract base activity is no screen that starts.
            String base = "app://" + AndromoActivity.class.getSimpleName() + "/x";
            assertTrue(client.shouldOverrideUrlLoading(w, base));
            assertEquals("Failed to open " + base, ShadowToast.getTextOfLatestToast());
            // Checking is turned off again so the next screen's links start intents normally.
            shadowOf(app).checkActivities(false);
        }
    }

    private static Intent intent(WebViewClient client, WebView w, Activity a, String url) {
        assertTrue(client.shouldOverrideUrlLoading(w, url));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void refreshBackAndFailedLoadWithRetry() throws Exception {
        String page2 = WEB + "more.html";
        for (Activity a : screens()) {
            WebView w = web(a);
            ShadowWebView sw = shadowOf(w);
            WebViewClient client = sw.getWebViewClient();
            String page1 = sw.getLastLoadedUrl();
            // A link loads in the WebView (its engine keeps the history).
            assertFalse(client.shouldOverrideUrlLoading(w, page2));
            sw.pushEntryToHistory(page1);
            sw.pushEntryToHistory(page2);
            // onPageStarted makes page2 the current page, so refresh reloads it.
            client.onPageStarted(w, page2, null);
            shadowOf(a).clickMenuItem(R.id.refresh);
            assertEquals(page2, sw.getLastLoadedUrl());
            // Back walks the history, then leaves it to the activity.
            assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(page1, w.getOriginalUrl());
            a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(1, sw.getGoBackInvocations());
            // A failed sub-resource is ignored; a failed main page shows the blank page and the dialog.
            client.onReceivedError(w, WebViewClient.ERROR_HOST_LOOKUP, "", WEB + "x.png");
            assertEquals(page2, sw.getLastLoadedUrl());
            // An error on the main page loads about:blank; once that finishes the history is
            // cleared, so Back cannot return to the blank page.
            client.onReceivedError(w, WebViewClient.ERROR_HOST_LOOKUP, "", page2);
            assertEquals("about:blank", sw.getLastLoadedUrl());
            client.onPageFinished(w, "about:blank");
            assertTrue(sw.wasClearHistoryCalled());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // Retry reloads the page that failed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page2, sw.getLastLoadedUrl());
            // After the renderer dies the screen has no WebView: Back is the activity's.
            assertTrue(client.onRenderProcessGone(w, null));
            assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, sw.getGoBackInvocations());
        }
    }

    @Test
    public void geolocationIsDeniedWhileTheScreensFlagIsOff() throws Exception {
        // Both location permissions are granted, so the denial comes from the screen's own flag
        // rather than a missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        for (Activity a : screens()) {
            final List<Object> answer = new ArrayList<>();
            shadowOf(web(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8765",
                    (origin, allow, retain) -> { answer.add(origin); answer.add(allow); answer.add(retain); });
            // The callback receives the origin with allow false and retain false.
            assertEquals("[http://127.0.0.1:8765, false, false]", answer.toString());
        }
    }
}
