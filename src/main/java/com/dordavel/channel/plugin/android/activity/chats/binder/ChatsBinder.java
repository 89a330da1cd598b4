package com.dordavel.channel.plugin.android.activity.chats.binder;

import com.dordavel.channel.plugin.android.activity.common.userchat.model.ChatItem;
import com.dordavel.channel.plugin.android.activity.common.userchat.model.UserChatItem;
import com.dordavel.channel.plugin.android.store.State;
import com.dordavel.channel.plugin.android.store.UserChatStore;

import io.channel.plugin.android.model.api.Session;
import io.channel.plugin.android.model.api.UserChat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Delivers the newest user chats that have a session, at most limit of them, at once and on every
 * change of the user chats, their sessions or the reading state, until unbound. While reading,
 * every chat is shown as read.
 */
public class ChatsBinder {

    private final State<Boolean> reading = new State<>(false);
    private final Subscription subscription;

    public ChatsBinder(int limit, Action1<List<ChatItem>> action) {
        // Math.min keeps subList in range: limit 3 with 5 chats gives the first 3, and with 2
        // chats gives both. Limit 0 gives an empty list; a negative limit throws.
        this(chats -> chats.map(items -> items.subList(0, Math.min(limit, items.size()))).subscribe(action));
    }

    /**
     * Subscribes to all the user chats, newest first, as subscribe says.
     */
    protected ChatsBinder(Func1<Observable<List<ChatItem>>, Subscription> subscribe) {
        UserChatStore store = UserChatStore.get();
        // The reading field is set by its initializer before this line runs. combineLatest emits
        // nothing until all three sources have given a value.
        subscription = subscribe.call(Observable.combineLatest(store.userChats.observable(),
            store.sessions.observable(), reading.observable(), ChatsBinder::items));
    }

    public void setReading(boolean isReading) {
        reading.set(isReading);
    }

    public void unbind() {
        // After this, no more lists reach the action.
        subscription.unsubscribe();
    }

    private static List<ChatItem> items(List<UserChat> userChats, List<Session> sessions, boolean isReading) {
        // Keyed by session id. With duplicate ids, the later session's count wins.
        Map<String, Integer> unread = new HashMap<>();
        for (Session session : sessions) {
            unread.put(session.getId(), session.getUnread());
        }
        List<ChatItem> items = new ArrayList<>();
        for (UserChat userChat : userChats) {
            Integer count = unread.get(userChat.getId());
            // A chat without a matching session is left out. The order stays that of userChats.
            if (count != null) {
                items.add(new UserChatItem(userChat.getId(), userChat.getName(), isReading ? 0 : count));
            }
        }
        return items;
    }
}
