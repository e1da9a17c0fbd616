/*
 * Stateless helpers that read an address: they classify it by scheme, turn it into readable or
 * shortened text, and rebuild a tel: link from its number.
 */
package com.mivorio.dev614087.app987769;

import android.net.Uri;

/**
 * Reads addresses for the website screen.
 */
final class UriUtils {
    /**
     * Maximum number of characters shortenForDisplay keeps before it adds an ellipsis.
     */
    private static final int MAX_DISPLAY_LENGTH = 50;

    private UriUtils() {
    }

    /** True for the app's own scheme, mivorio:. */
    static boolean isCustomScheme(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** The address as a reader sees it, with escapes decoded. */
    static String getDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    static String shortenForDisplay(String text) {
        // Text up to 50 characters is returned as it is. A 60-character address becomes its first
        // 50 characters followed by one ellipsis character, so it is 51 characters long.
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH) + "\u2026";
    }

    /** The tel: address of the number in a tel: link, without any leading slashes. */
    static Uri getNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        // fromParts encodes the number as the scheme-specific part, so the result reads
        // "tel:5550100" with no slashes.
        return Uri.fromParts("tel", number, null);
    }

    /** True for web pages, which stay in the WebView rather than going to another app. */
    static boolean isWebPage(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
