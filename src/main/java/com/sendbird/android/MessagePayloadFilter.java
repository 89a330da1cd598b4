package com.sendbird.android;

/**
 * Which optional parts of a message a list's messages carry: the copy of a reply's parent message,
 * and a poll's options and votes.
 */
public final class MessagePayloadFilter {
    /**
     * Both fields are final, so one instance can be shared by many params, as clone does.
     */
    private final boolean includeParentMessageInfo;
    private final boolean includePollDetails;

    public MessagePayloadFilter(boolean includeParentMessageInfo, boolean includePollDetails) {
        this.includeParentMessageInfo = includeParentMessageInfo;
        this.includePollDetails = includePollDetails;
    }

    public boolean shouldIncludeParentMessageInfo() {
        return includeParentMessageInfo;
    }

    public boolean shouldIncludePollDetails() {
        return includePollDetails;
    }
}
