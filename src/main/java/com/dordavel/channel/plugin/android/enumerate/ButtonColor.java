package com.dordavel.channel.plugin.android.enumerate;

import java.util.Locale;

/**
 * The colours a link button can take, by the name the message gives ("green").
 */
public enum ButtonColor {
    /**
     * Android ARGB ints: the top byte 0xFF makes each colour fully opaque.
     */
    COBALT(0xFF3949AB),
    GREEN(0xFF2E7D32),
    ORANGE(0xFFE65100),
    RED(0xFFC62828),
    BLACK(0xFF212121);

    private final int color;

    ButtonColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * The colour of that name in any case, or null for a null or unknown name.
     */
    public static ButtonColor fromString(String name) {
        for (ButtonColor buttonColor : values()) {
            // Upper-cases with Locale.ROOT so the match does not depend on the device's locale.
            if (buttonColor.name().equals(name == null ? null : name.toUpperCase(Locale.ROOT))) {
                return buttonColor;
            }
        }
        return null;
    }
}
