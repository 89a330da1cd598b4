package com.dordavel.channel.plugin.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dordavel.channel.plugin.android.open.option.Language;
import com.dordavel.channel.plugin.android.store.SettingsStore;

public class ResUtils {

    /**
     * Only the application context is stored, so an activity handed to setContext is not held by
     * this static field. Until setContext runs it is null, and getString(String) and getUnknown
     * then fail.
     */
    private static Context appContext;

    /**
     * The host hands in a context when the plug-in starts; its application context is kept for
     * the texts asked for without one.
     */
    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The text for a dotted key such as "ch.popup.question", which is the string resource
     * ch_popup_question, in the given language; a null language keeps the context's own. A null
     * or unknown key gives null.
     */
    public static String getString(Context context, Language language, String key) {
        if (key == null) {
            return null;
        }
        Resources resources = context.getResources();
        // Resource names cannot hold dots, so "ch.popup.question" is looked up as
        // ch_popup_question. getIdentifier gives 0 when there is no such string.
        int id = resources.getIdentifier(key.replace('.', '_'), "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        if (language != null) {
            // This is a copy of the configuration, so the shared Resources keep their locale. Only
            // the derived context's resources take the language.
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(language.getLocale());
            resources = context.createConfigurationContext(configuration).getResources();
        }
        return resources.getString(id);
    }

    /**
     * The text for a dotted key in the language of the settings.
     */
    public static String getString(Context context, String key) {
        return getString(context, SettingsStore.get().language.get(), key);
    }

    /**
     * The text for a dotted key in the language of the settings, from the context set by
     * setContext.
     */
    public static String getString(String key) {
        return getString(appContext, key);
    }

    /**
     * A dimension resource in pixels.
     */
    public static float getDimen(Context context, int id) {
        return context.getResources().getDimension(id);
    }

    /**
     * The text for an unknown sender's name.
     */
    public static String getUnknown() {
        return getString("ch.unknown");
    }
}
