package com.dordavel.channel.plugin.android.model.rest;

import com.dordavel.channel.plugin.android.model.entity.Previewable;

/**
 * A file attached to a message. Its type is "image", "video" or any other kind; images and videos
 * can be previewed.
 */
public class File implements Previewable {

    private String id;
    private String name;
    private String type;
    private String url;
    /**
     * Gson leaves an int at 0 when the JSON has no size.
     */
    private int width;
    private int height;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public boolean isImage() {
        // The literal comes first, so a null type gives false rather than throwing. The match is
        // case-sensitive.
        return "image".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    public boolean isPreviewable() {
        return isImage() || isVideo();
    }
}
