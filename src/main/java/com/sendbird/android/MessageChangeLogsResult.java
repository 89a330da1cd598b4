package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a channel's message changelogs. The deleted IDs are a list of its own, which
 * MessageRepository adds to.
 */
final class MessageChangeLogsResult {
    private final List<BaseMessage> updatedMessages;
    private final List<Long> deletedMessageIds;
    /**
     * The token is kept as given and is not checked for null or empty.
     */
    private final String token;
    private final boolean hasMore;

    MessageChangeLogsResult(List<BaseMessage> updatedMessages, List<Long> deletedMessageIds, String token, boolean hasMore) {
        this.updatedMessages = updatedMessages;
        // Copied so that adding IDs leaves the caller's list alone. The updated messages are kept
        // as given.
        this.deletedMessageIds = new ArrayList<>(deletedMessageIds);
        this.token = token;
        this.hasMore = hasMore;
    }

    List<BaseMessage> getUpdatedMessages() {
        return updatedMessages;
    }

    List<Long> getDeletedMessageIds() {
        return deletedMessageIds;
    }

    String getToken() {
        return token;
    }

    boolean hasMore() {
        return hasMore;
    }
}
