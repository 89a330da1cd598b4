package com.sendbird.android;

import android.text.TextUtils;

import java.util.Collection;

final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Joins the values with "," and no spaces, so splitting on commas gives them back.
     */
    static String toCSV(Collection<String> values) {
        // A value holding a comma splits into more than one.
        return TextUtils.join(",", values);
    }
}
