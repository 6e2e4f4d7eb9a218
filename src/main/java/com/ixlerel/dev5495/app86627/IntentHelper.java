/*
 * Builds and starts intents for links coming from a page. openUrl hands a URL to the system,
 * openUri starts one of this app's own activities by class name with a page path, and createIntent
 * turns an SMS URI into a send intent. Only openUri catches a missing target.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents for the links a web page hands on. */
final class IntentHelper {
    private IntentHelper() {
    }

    /** Views the URL in whatever app takes it; throws ActivityNotFoundException when none does. */
    static void openUrl(Context context, String url) {
        // NEW_TASK lets a non-activity Context start the activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Opens the app link's screen: the host names an entry of R.array.activity_000_classes, the path
     * is its NAVIGATION_PAGE (e.g. "/page.html"). False when no such screen starts.
     */
    static boolean openUri(Activity activity, Uri uri) {
        try {
            // The class name is the package name plus the host, e.g. host "MainActivity" gives
            // "<package>.MainActivity". A class that is not a declared activity throws
            // ActivityNotFoundException.
            activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost())
                    .putExtra("com.ixlerel.dev5495.app86627.NAVIGATION_PAGE", uri.getPath()));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** A message to the recipient of an sms:/smsto: URI, with its "body" query as the text. */
    static Intent createIntent(Uri uri, String scheme) {
        // The limit of 2 splits at the first "?" only, so "smsto:12345?body=a?b" gives the
        // recipient "12345" and the query "body=a?b".
        String[] parts = uri.getSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, parts[0], null));
        if (parts.length > 1) {
            // Prefixing "?" lets Uri parse the rest as a query, so getQueryParameter decodes the
            // body; without a body parameter the extra is null.
            intent.putExtra("sms_body", Uri.parse("?" + parts[1]).getQueryParameter("body"));
        }
        return intent;
    }
}
