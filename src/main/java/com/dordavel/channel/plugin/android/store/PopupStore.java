package com.dordavel.channel.plugin.android.store;

import com.dordavel.channel.plugin.android.model.rest.Message;

/**
 * The message waiting in the in-app popup; null when no popup is pending.
 */
public class PopupStore {

    private static final PopupStore instance = new PopupStore();

    /**
     * Each set replaces the waiting message, so only the latest one is kept.
     */
    public final State<Message> popupMessage = new State<>(null);

    public static PopupStore get() {
        return instance;
    }
}
