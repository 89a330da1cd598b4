package com.sendbird.android;

/**
 * Which replies a message list holds: NONE leaves replies out, ALL takes them with the rest.
 */
public enum ReplyTypeFilter {
    /**
     * The default of MessageListParams.
     */
    NONE,
    ALL
}
