package com.dordavel.channel.plugin.android.store;

import com.dordavel.channel.plugin.android.enumerate.SocketStatus;

/**
 * The socket's state, set by whoever drives the socket; disconnected until it connects.
 */
public class SocketStore {

    private static final SocketStore instance = new SocketStore();

    /**
     * Starts DISCONNECTED, so LoungeSelector's preview state is FAILED until another status is
     * set.
     */
    public final State<SocketStatus> socketState = new State<>(SocketStatus.DISCONNECTED);

    public static SocketStore get() {
        return instance;
    }
}
