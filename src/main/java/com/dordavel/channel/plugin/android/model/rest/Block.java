package com.dordavel.channel.plugin.android.model.rest;

/**
 * One paragraph of a message's text.
 */
public class Block {

    /**
     * Gson fills this field from the JSON. It stays null when the key is missing.
     */
    private String value;

    public String getValue() {
        return value;
    }
}
