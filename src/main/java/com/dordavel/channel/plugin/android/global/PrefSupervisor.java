package com.dordavel.channel.plugin.android.global;

import android.content.Context;

/**
 * The plug-in's settings kept on the device.
 */
public class PrefSupervisor {

    private static final String PREFERENCES = "ch_plugin_preferences";
    private static final String POPUP_ALARM = "popup_alarm";

    /**
     * Whether a popup plays its sound and vibration; on unless the user turned it off.
     */
    public static boolean isEnabledPopupAlarm(Context context) {
        // Reads the plug-in's own private file. A key that was never written yields the default,
        // true.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(POPUP_ALARM, true);
    }
}
