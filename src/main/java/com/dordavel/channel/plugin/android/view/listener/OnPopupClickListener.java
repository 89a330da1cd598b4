package com.dordavel.channel.plugin.android.view.listener;

/**
 * The host's answer to a click on a popup: it opens the user chat of that id.
 */
public interface OnPopupClickListener {

    /**
     * The popup only reports the id; opening the chat is left to the implementer.
     */
    void onPopupClick(String chatId);
}
