package com.dordavel.channel.plugin.android.model.rest;

/**
 * The marketing campaign a message was sent for; its views and clicks are reported under its type
 * and id.
 */
public class Marketing {

    /**
     * Together these form the path marketing/{type}/{id} of Api's view and click reports.
     */
    private String type;
    private String id;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
