/*
 * Tells whether a link string begins with the mailto: or tel: scheme.
 */
package com.dordavel.channel.plugin.android.util;

public class UriUtils {

    public static boolean isMailToUri(String uri) {
        return hasScheme(uri, "mailto:");
    }

    public static boolean isTelUri(String uri) {
        return hasScheme(uri, "tel:");
    }

    private static boolean hasScheme(String uri, String scheme) {
        // Case-insensitive prefix test, so "TEL:123" matches too; a null string gives false.
        return uri != null && uri.regionMatches(true, 0, scheme, 0, scheme.length());
    }
}
