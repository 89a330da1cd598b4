package com.dordavel.channel.plugin.android.util;

public class CompareUtils {

    /**
     * Orders strings naturally, with null before any string.
     */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            // For example, compare(null, "a") is -1 and compare(null, null) is 0.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
}
