package com.dordavel.channel.plugin.android.activity.common.userchat.model;

/**
 * One row of a chat list.
 */
public interface ChatItem {
    /**
     * For a UserChatItem, this is the user chat's id, which matches its session's id.
     */
    String getId();
}
