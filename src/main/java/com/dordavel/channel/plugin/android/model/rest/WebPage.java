package com.dordavel.channel.plugin.android.model.rest;

import com.dordavel.channel.plugin.android.model.entity.Previewable;

/**
 * The page a message links to, as the server previewed it: its title, its publisher (e.g.
 * "YouTube") and the preview image's address and size. A page without a preview URL shows no media.
 */
public class WebPage implements Previewable {

    private String url;
    private String title;
    private String publisher;
    /**
     * getUrl gives the page's address. The preview image's address is held here.
     */
    private String previewUrl;
    /**
     * Width and height are the preview image's size, and 0 when the JSON has none.
     */
    private int width;
    private int height;

    @Override
    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
