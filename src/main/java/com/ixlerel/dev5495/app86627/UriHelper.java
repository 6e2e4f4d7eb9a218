/*
 * Sorts page links into web links and in-app links and formats them for display.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tests and readable forms of the links a web page opens. */
final class UriHelper {
    private UriHelper() {
    }

    /** A link to a screen of this app: its host names one of the app's activities, e.g. "app://Screen/page.html". */
    static boolean isAppLink(Uri uri) {
        try {
            // Web links are excluded first; the host is then tried as a class in this package, and
            // a missing class or one that is not an Activity gives false.
            return !isWebLink(uri) && uri.getHost() != null
                    && Activity.class.isAssignableFrom(Class.forName(UriHelper.class.getPackage().getName() + "." + uri.getHost()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Web links (http, https) load in the WebView. */
    static boolean isWebLink(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** A tel: URI of the dialable number only, e.g. "tel:(555) 12-34" gives "tel:5551234". */
    static Uri normalize(Uri uri) {
        // Separators are removed but digits and dialing symbols stay, and fromParts encodes the
        // scheme-specific part again.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** The link with its escapes decoded. */
    static String getDisplayUrl(Uri uri) {
        // Escapes become their characters, so %20 turns into a space.
        return Uri.decode(uri.toString());
    }

    /** Drops the "http://" or "https://" and a trailing "/". */
    static String formatForDisplay(String url) {
        return url.replaceFirst("(?i)^https?://", "").replaceFirst("/$", "");
    }
}
