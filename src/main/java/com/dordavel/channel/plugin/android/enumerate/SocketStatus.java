package com.dordavel.channel.plugin.android.enumerate;

/**
 * The state of the plug-in's socket to its service.
 */
public enum SocketStatus {
    DISCONNECTED,
    CONNECTING,
    /**
     * LoungeSelector shows READY as READY, CONNECTING as LOADING, and DISCONNECTED as FAILED.
     */
    READY
}
