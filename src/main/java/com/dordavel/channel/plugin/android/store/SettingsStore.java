package com.dordavel.channel.plugin.android.store;

import com.dordavel.channel.plugin.android.open.option.Language;

/**
 * The user's settings; texts are shown in English until another language is set.
 */
public class SettingsStore {

    private static final SettingsStore instance = new SettingsStore();

    public final State<Language> language = new State<>(Language.ENGLISH);

    public static SettingsStore get() {
        return instance;
    }
}
