package com.sendbird.android.handlers;

import com.sendbird.android.SendBirdException;

import java.util.List;

/**
 * Receives the request IDs of the failed messages that were removed.
 */
public interface RemoveFailedMessagesHandler {
    /**
     * These are request IDs, because unsent local copies are keyed by request ID, not message ID.
     */
    void onResult(List<String> requestIds, SendBirdException e);
}
