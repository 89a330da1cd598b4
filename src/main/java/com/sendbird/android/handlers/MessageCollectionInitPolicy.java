package com.sendbird.android.handlers;

/**
 * How MessageCollection.initialize joins the cached messages and the server's.
 */
public enum MessageCollectionInitPolicy {
    /**
     * The cached messages are shown first, then dropped for the server's.
     */
    CACHE_AND_REPLACE_BY_API
}
