package com.dordavel.channel.plugin.android.store;

import com.dordavel.channel.plugin.android.open.option.Language;

import io.channel.plugin.android.open.option.BubbleOption;

/**
 * The user's settings; texts are shown in English until another language is set. The bubble
 * option is the app's placement of the bubble popup; null leaves the default placement.
 */
public class SettingsStore {

    private static final SettingsStore instance = new SettingsStore();

    /**
     * English is the starting value, so language observers get a language at once, even before the
     * host sets one.
     */
    public final State<Language> language = new State<>(Language.ENGLISH);

    public final State<BubbleOption> bubbleOptionState = new State<>(null);

    public static SettingsStore get() {
        return instance;
    }
}
