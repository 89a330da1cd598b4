/*
 * Vibrates briefly when the device has a vibrator, then plays the default notification sound when
 * one resolves; either step is skipped on its own.
 */
package com.dordavel.channel.plugin.android.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

/**
 * The popup's alarm: a short vibration and the device's notification sound.
 */
public class AlarmCenter {

    private static final long VIBRATION_MILLIS = 200;

    /**
     * The one-argument vibrate(long) is deprecated on newer API levels, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public static void alarm(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService may return null, and hasVibrator is false on devices without the
        // hardware.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATION_MILLIS);
        }
        Ringtone ringtone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
