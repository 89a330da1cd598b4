package com.sendbird.android.handlers;

import com.sendbird.android.BaseMessage;

import java.util.List;

/**
 * Receives one page of a channel's message changelogs.
 */
public interface MessageChangeLogsHandler {
    /**
     * Updates may be of any message subtype; deletions carry only IDs.
     */
    void onResult(List<? extends BaseMessage> updatedMessages, List<Long> deletedMessageIds, String token);
}
