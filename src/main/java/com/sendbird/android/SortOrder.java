package com.sendbird.android;

/**
 * The direction of a sorted list: ASC puts the smallest key first.
 */
public enum SortOrder {
    /**
     * With SortedMessageList, ASC holds the oldest message first and the latest last.
     */
    ASC,
    DESC
}
