package com.ixlerel.dev5495.app86627;

import android.net.Uri;

/** The URI handed to another app for a link the WebView does not load. */
final class UriBuilder {
    private UriBuilder() {
    }

    /**
     * The flags name the link group: 5432 tel/sms/market, 5418 mailto/geo, 5383 vnd.youtube. Each
     * group's URI is already in the form its target app takes, so it is returned as it is.
     */
    static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /** The link with its scheme in lower case; a link without a scheme cannot leave the app. */
    static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}
