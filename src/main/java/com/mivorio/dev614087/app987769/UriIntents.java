/*
 * Static helpers that produce the data address for an intent: one returns the given address, and
 * the other lower-cases its scheme with Uri.normalizeScheme.
 */
package com.mivorio.dev614087.app987769;

import android.net.Uri;

/**
 * Builds the data addresses of the intents the website screen starts.
 */
final class UriIntents {
    private UriIntents() {
    }

    /** The data address for uri; kind tells which kind of link it came from. */
    static Uri buildUri(Uri uri, int kind) {
        return uri;
    }

    /** The address with its scheme in lower case, as intent filters match it. */
    static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
