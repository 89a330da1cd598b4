package com.dordavel.channel.plugin.android.model.rest;

/**
 * A link button under a message: its title, its colour name, and the link it opens (a mailto:,
 * a tel: or a web address).
 */
public class Button {

    private String title;
    /**
     * Looked up in ButtonColor by name in any case. An unknown name gives null there.
     */
    private String colorVariant;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getColorVariant() {
        return colorVariant;
    }

    public String getUrl() {
        return url;
    }
}
