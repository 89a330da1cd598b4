package com.dordavel.channel.plugin.android.model.rest;

import java.util.List;

/**
 * A message of a user chat, as a popup shows it: who sent it and when, its text blocks, files,
 * web page, link buttons and form, and the marketing campaign it belongs to. Every part but the
 * ids may be missing.
 */
public class Message {

    private String id;
    private String chatId;
    private String personType;
    private String personId;
    /**
     * Long rather than long, so a missing time stays null instead of becoming 0.
     */
    private Long createdAt;
    private List<Block> blocks;
    private List<File> files;
    private WebPage webPage;
    private List<Button> buttons;
    private Form form;
    private Marketing marketing;

    public String getId() {
        return id;
    }

    public String getChatId() {
        return chatId;
    }

    public String getPersonType() {
        return personType;
    }

    public String getPersonId() {
        return personId;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    /**
     * The list getters may return null. hasBlocks and hasFiles test for null and empty together.
     */
    public List<Block> getBlocks() {
        return blocks;
    }

    public List<File> getFiles() {
        return files;
    }

    public WebPage getWebPage() {
        return webPage;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public Form getForm() {
        return form;
    }

    public Marketing getMarketing() {
        return marketing;
    }

    public boolean hasBlocks() {
        return blocks != null && !blocks.isEmpty();
    }

    public boolean hasFiles() {
        return files != null && !files.isEmpty();
    }

    /**
     * The first attached file, or null when there is none.
     */
    public File getPrimaryFile() {
        // hasFiles is checked first so neither a null nor an empty list reaches get(0).
        return hasFiles() ? files.get(0) : null;
    }

    /**
     * Any previewable file counts, not only the first. A null list has none.
     */
    public boolean containsPreviewableFile() {
        if (files != null) {
            for (File file : files) {
                if (file.isPreviewable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the message has media to show: a web page with a preview image, or a previewable
     * file.
     */
    public boolean hasPreview() {
        // A web page counts only with a preview URL. For example, a page without one plus an image
        // file still has a preview.
        return (webPage != null && webPage.getPreviewUrl() != null) || containsPreviewableFile();
    }
}
