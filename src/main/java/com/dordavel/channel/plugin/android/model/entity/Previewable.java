package com.dordavel.channel.plugin.android.model.entity;

/**
 * Something a popup can show as media: its address and its size in pixels, from which the popup
 * takes the media's ratio.
 */
public interface Previewable {

    String getUrl();

    /**
     * Width and height together give the ratio. For example, 1280 by 720 gives 16:9.
     */
    int getWidth();

    int getHeight();
}
