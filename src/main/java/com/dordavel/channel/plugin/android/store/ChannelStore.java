package com.dordavel.channel.plugin.android.store;

import io.channel.plugin.android.model.api.Channel;

/**
 * The channel the plug-in is booted for; null until one is set.
 */
public class ChannelStore {

    private static final ChannelStore instance = new ChannelStore();

    /**
     * Selectors filter out this null, so nothing is delivered before a channel is set.
     */
    public final State<Channel> channelState = new State<>(null);

    public static ChannelStore get() {
        return instance;
    }
}
