/*
 * Prepares a link for another app: withFlags returns its argument unchanged, and toExternalUri
 * lowers the scheme.
 */
package com.ixlerel.dev5495.app86627;

import android.net.Uri;

/** The URI handed to another app for a link the WebView does not load. */
final class UriBuilder {
    private UriBuilder() {
    }

    /**
     * The callers pass 5432, 5418 or 5383; their code gives these numbers no meaning, so the link
     * goes on unchanged.
     */
    static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /** The link with its scheme in lower case, as intent filters match schemes case-sensitively. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
