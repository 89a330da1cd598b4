package com.sendbird.android;

import java.util.List;

/**
 * What a message list loads around a timestamp: how many messages before and after it, whether a
 * message at the timestamp itself counts, the order, the replies and the payload.
 */
public class MessageListParams {
    private int previousResultSize;
    private int nextResultSize;
    private boolean inclusive;
    private boolean reverse;
    /**
     * Replies are left out unless the filter is set to ALL (see belongsTo).
     */
    ReplyTypeFilter replyTypeFilter = ReplyTypeFilter.NONE;
    /**
     * By default a message carries neither its parent message's copy nor its poll details.
     */
    MessagePayloadFilter messagePayloadFilter = new MessagePayloadFilter(false, false);

    public MessageListParams() {
    }

    @Override
    public MessageListParams clone() {
        MessageListParams params = new MessageListParams();
        params.previousResultSize = previousResultSize;
        params.nextResultSize = nextResultSize;
        params.inclusive = inclusive;
        params.reverse = reverse;
        params.replyTypeFilter = replyTypeFilter;
        params.messagePayloadFilter = messagePayloadFilter;
        return params;
    }

    /**
     * A copy whose messages carry every optional part, so the cache stores them whole.
     */
    static MessageListParams cloneIncludingAllPayload(MessageListParams params) {
        MessageListParams clone = params.clone();
        // Only the clone gets the new filter; the given params keep theirs.
        clone.messagePayloadFilter = new MessagePayloadFilter(true, true);
        return clone;
    }

    public int getPreviousResultSize() {
        return previousResultSize;
    }

    public void setPreviousResultSize(int previousResultSize) {
        this.previousResultSize = previousResultSize;
    }

    public int getNextResultSize() {
        return nextResultSize;
    }

    public void setNextResultSize(int nextResultSize) {
        this.nextResultSize = nextResultSize;
    }

    boolean isInclusive() {
        return inclusive;
    }

    public void setInclusive(boolean inclusive) {
        this.inclusive = inclusive;
    }

    /**
     * True puts the newest message first.
     */
    public boolean shouldReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setReplyTypeFilter(ReplyTypeFilter replyTypeFilter) {
        this.replyTypeFilter = replyTypeFilter;
    }

    public MessagePayloadFilter getMessagePayloadFilter() {
        return messagePayloadFilter;
    }

    public void setMessagePayloadFilter(MessagePayloadFilter messagePayloadFilter) {
        this.messagePayloadFilter = messagePayloadFilter;
    }

    /**
     * Whether the message is one this list holds: with ReplyTypeFilter.NONE, replies are not.
     */
    boolean belongsTo(BaseMessage message) {
        // A message whose parent message ID is 0 or below is not a reply; with ALL every message
        // belongs, whatever its parent.
        return replyTypeFilter == ReplyTypeFilter.ALL || message.getParentMessageId() <= 0;
    }

    /**
     * Counts the messages not created at ts.
     */
    int countExceptSameTsMessages(List<BaseMessage> messages, long ts) {
        // E.g. messages created at 5, 7 and 7 with ts 7 give 1; an empty list gives 0.
        int count = 0;
        for (BaseMessage message : messages) {
            if (message.getCreatedAt() != ts) {
                count++;
            }
        }
        return count;
    }
}
