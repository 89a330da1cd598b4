package com.dordavel.channel.plugin.android.util;

import android.content.res.Resources;
import android.text.Spanned;
import android.util.TypedValue;

import androidx.core.text.HtmlCompat;

public class Utils {

    public static Spanned getHtmlFormattedText(String text) {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Density-independent pixels in pixels of the device's screen.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
