package com.dordavel.channel.plugin.android.activity.common.userchat.model;

/**
 * A user chat in a chat list, with the count of its unread messages; its id is its session's.
 */
public class UserChatItem implements ChatItem {

    private final String id;
    private final String name;
    /**
     * Zero for every chat while the list is being read, whatever its session holds.
     */
    private final int unread;

    public UserChatItem(String id, String name, int unread) {
        this.id = id;
        this.name = name;
        this.unread = unread;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getUnread() {
        return unread;
    }
}
