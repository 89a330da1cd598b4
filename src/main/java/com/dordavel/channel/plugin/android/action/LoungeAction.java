package com.dordavel.channel.plugin.android.action;

import com.dordavel.channel.plugin.android.bind.Binder;
import com.dordavel.channel.plugin.android.global.Api;
import com.dordavel.channel.plugin.android.store.ChannelStore;
import com.dordavel.channel.plugin.android.store.UserChatStore;

import java.util.List;

import rx.functions.Action1;

public class LoungeAction {

    /**
     * Fetches the channel's lounge for the user; its answer sets the channel, the user chats and
     * their sessions in the stores, then its media types go to the callback. A failed fetch
     * changes nothing.
     */
    public static Binder fetchLounge(String channelId, String topActivityName, Action1<List<String>> callback) {
        return Api.getLounge(channelId, topActivityName)
            .call(repo -> {
                // The stores are set before the callback runs, so the callback already sees the
                // new channel, chats and sessions.
                ChannelStore.get().channelState.set(repo.getChannel());
                UserChatStore.get().userChats.set(repo.getUserChats());
                // Sessions are set after user chats. A reader that matches chats to sessions by id
                // can briefly see new chats paired with old sessions.
                UserChatStore.get().sessions.set(repo.getSessions());
                callback.call(repo.getLoungeMediaTypes());
            });
    }
}
