package com.dordavel.channel.plugin.android.open.option;

import java.util.Locale;

/**
 * The languages the plug-in's texts are written in.
 */
public enum Language {
    ENGLISH("en"),
    KOREAN("ko");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    public Locale getLocale() {
        // Builds the Locale from the code on each call. For example, "ko" gives Korean.
        return Locale.forLanguageTag(code);
    }
}
