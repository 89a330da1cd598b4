package com.dordavel.channel.plugin.android.activity.chats.binder;

import com.dordavel.channel.plugin.android.activity.common.userchat.model.ChatItem;
import com.dordavel.channel.plugin.android.activity.common.userchat.model.UserChatItem;

import java.util.List;

import rx.functions.Action1;

/**
 * Delivers whether every user chat is read, at once and on every change, until unbound. While
 * reading, they all are.
 */
public class ChatsReadBinder extends ChatsBinder {

    public ChatsReadBinder(Action1<Boolean> action) {
        // distinctUntilChanged passes only flips, such as true, false, true, not every list that
        // changes.
        super(chats -> chats.map(ChatsReadBinder::isAllRead).distinctUntilChanged().subscribe(action));
    }

    /**
     * An empty list counts as all read.
     */
    private static boolean isAllRead(List<ChatItem> items) {
        for (ChatItem item : items) {
            // The cast holds because ChatsBinder builds only UserChatItem rows.
            if (((UserChatItem) item).getUnread() > 0) {
                return false;
            }
        }
        return true;
    }
}
