package com.dordavel.channel.plugin.android.enumerate;

/**
 * Where a fetch stands: under way, failed, or done with something to show or with nothing.
 */
public enum FetchState {
    LOADING,
    FAILED,
    COMPLETE,
    EMPTY
}
