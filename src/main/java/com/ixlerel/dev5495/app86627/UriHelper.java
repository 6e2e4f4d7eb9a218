package com.ixlerel.dev5495.app86627;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tests and readable forms of the links a web page opens. */
final class UriHelper {
    private UriHelper() {
    }

    /** An app link: an intent: URI that names the app (and screen) to open. */
    static boolean isAppLink(Uri uri) {
        return "intent".equalsIgnoreCase(uri.getScheme());
    }

    /** Web links (http, https) load in the WebView. */
    static boolean isWebLink(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** A tel: URI holding only the dialable number, e.g. "tel://(555) 12-34" gives "tel:5551234" (keeps + * # and pauses). */
    static Uri normalize(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** A web link in full, decoded; any other link without its scheme, e.g. "555 1234" for a tel: URI. */
    static String getDisplayUrl(Uri uri) {
        return isWebLink(uri) ? Uri.decode(uri.toString()) : uri.getSchemeSpecificPart();
    }

    /** Drops the "http://" or "https://" and a trailing "/". */
    static String formatForDisplay(String url) {
        return url.replaceFirst("(?i)^https?://", "").replaceFirst("/$", "");
    }
}
