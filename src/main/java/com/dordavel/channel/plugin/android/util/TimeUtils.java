package com.dordavel.channel.plugin.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * The time of day of a moment in milliseconds, as "14:05" in the device's time zone; empty
     * when the moment is unknown.
     */
    public static String getTime(Long millis) {
        if (millis == null) {
            return "";
        }
        // Locale.ENGLISH keeps the digits ASCII in every device locale. The default time zone
        // applies.
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(millis));
    }
}
