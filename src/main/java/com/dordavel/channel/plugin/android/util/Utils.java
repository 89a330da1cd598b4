/*
 * Turns HTML markup into styled text, with legacy mode's blank lines between block elements.
 */
package com.dordavel.channel.plugin.android.util;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

public class Utils {

    public static Spanned getHtmlFormattedText(String text) {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
