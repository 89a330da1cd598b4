package com.dordavel.channel.plugin.android.activity.lounge.enumerate;

/**
 * Whether the lounge's chat preview is live: loading while the socket connects, failed while it
 * is not connected.
 */
public enum PreviewState {
    LOADING,
    /**
     * Neither connecting nor failed: the socket is connected.
     */
    READY,
    FAILED
}
