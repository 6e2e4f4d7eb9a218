package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that hand a link to another app. */
final class IntentHelper {
    private IntentHelper() {
    }

    /** Opens the URL in whatever app views it; throws ActivityNotFoundException when none does. */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Starts the app an app link (intent: URI) names; false when it cannot be parsed or started. */
    static boolean openUri(Activity activity, Uri uri) {
        try {
            activity.startActivity(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A message to the recipient of an sms:/smsto: URI, with its "body" query as the text. */
    static Intent createIntent(Uri uri, String scheme) {
        String[] parts = uri.getSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, parts[0], null));
        if (parts.length > 1) {
            intent.putExtra("sms_body", Uri.parse("?" + parts[1]).getQueryParameter("body"));
        }
        return intent;
    }
}
