package com.dordavel.channel.plugin.android.selector;

import com.dordavel.channel.plugin.android.bind.Binder;
import com.dordavel.channel.plugin.android.store.ChannelStore;

import io.channel.plugin.android.model.api.Channel;

import rx.Observable;
import rx.functions.Action1;

public class ChannelSelector {

    /**
     * Delivers the current channel at once, then every channel set after it; no channel is
     * delivered while the store holds none.
     */
    public static Binder bindChannel(Action1<Channel> action) {
        // State never completes its stream, so deliveries stop only when the Binder is unbound.
        return new Binder(channels().subscribe(action));
    }

    /**
     * Delivers the channel's name, and again only when the name changes.
     */
    public static Binder bindName(Action1<String> action) {
        // distinctUntilChanged compares with equals, so a new channel with the same name delivers
        // nothing.
        return new Binder(channels().map(Channel::getName).distinctUntilChanged().subscribe(action));
    }

    private static Observable<Channel> channels() {
        // The store starts with null, which is kept from every observer here.
        return ChannelStore.get().channelState.observable().filter(channel -> channel != null);
    }
}
