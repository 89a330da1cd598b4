package com.sendbird.android.handlers;

/**
 * Where a changelog pager reads its position: the token of the last page, or, while there is none
 * (null or empty), the timestamp to start from.
 */
public interface TokenDataSource {
    String getToken();

    /**
     * Read only while getToken returns null or empty.
     */
    long getDefaultTimestamp();
}
