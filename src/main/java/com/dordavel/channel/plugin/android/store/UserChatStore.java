package com.dordavel.channel.plugin.android.store;

import io.channel.plugin.android.model.api.Session;
import io.channel.plugin.android.model.api.UserChat;

/**
 * The user's user chats, newest first, and their sessions, each under its user chat's id.
 */
public class UserChatStore {

    private static final UserChatStore instance = new UserChatStore();

    public final ListState<UserChat> userChats = new ListState<>(UserChat::getId);

    /**
     * ListState keys this list by Session::getId, which removeByKey matches. Api.readAll replaces
     * it with the answer's sessions.
     */
    public final ListState<Session> sessions = new ListState<>(Session::getId);

    public static UserChatStore get() {
        return instance;
    }
}
