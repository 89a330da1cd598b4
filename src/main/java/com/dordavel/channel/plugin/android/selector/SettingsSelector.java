package com.dordavel.channel.plugin.android.selector;

import com.dordavel.channel.plugin.android.bind.Binder;
import com.dordavel.channel.plugin.android.open.option.Language;
import com.dordavel.channel.plugin.android.store.SettingsStore;

import rx.functions.Action1;

public class SettingsSelector {

    /**
     * Delivers the current language at once, then every change until the binder is unbound.
     */
    public static Binder bindLanguage(Action1<Language> action) {
        // State replays the current value, so the action runs once right away, on the calling
        // thread.
        return new Binder(SettingsStore.get().language.observable().subscribe(action));
    }
}
