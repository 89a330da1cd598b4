package com.sendbird.android;

/**
 * The payload and replies that message changelogs are asked for.
 */
final class MessageChangeLogsParams {
    /**
     * Final fields: an instance never changes after creation.
     */
    private final MessagePayloadFilter messagePayloadFilter;
    private final ReplyTypeFilter replyTypeFilter;

    /**
     * Only the factory below builds instances, so every instance asks for everything.
     */
    private MessageChangeLogsParams(MessagePayloadFilter messagePayloadFilter, ReplyTypeFilter replyTypeFilter) {
        this.messagePayloadFilter = messagePayloadFilter;
        this.replyTypeFilter = replyTypeFilter;
    }

    /**
     * Every message whole, replies included; the collection filters the changes itself.
     */
    static MessageChangeLogsParams createMessageChangeLogsParamsWithoutFilter() {
        return new MessageChangeLogsParams(new MessagePayloadFilter(true, true), ReplyTypeFilter.ALL);
    }

    MessagePayloadFilter getMessagePayloadFilter() {
        return messagePayloadFilter;
    }

    ReplyTypeFilter getReplyTypeFilter() {
        return replyTypeFilter;
    }
}
