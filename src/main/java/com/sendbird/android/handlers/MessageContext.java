package com.sendbird.android.handlers;

import com.sendbird.android.BaseMessage;

/**
 * Tells a handler where a message change comes from and the sending status of the messages.
 */
public class MessageContext {
    private final CollectionEventSource collectionEventSource;
    /**
     * One status covers the whole callback, so messages of differing status must come in separate
     * calls.
     */
    private final BaseMessage.SendingStatus messagesSendingStatus;

    public MessageContext(CollectionEventSource collectionEventSource, BaseMessage.SendingStatus messagesSendingStatus) {
        this.collectionEventSource = collectionEventSource;
        this.messagesSendingStatus = messagesSendingStatus;
    }

    public CollectionEventSource getCollectionEventSource() {
        return collectionEventSource;
    }

    public BaseMessage.SendingStatus getMessagesSendingStatus() {
        return messagesSendingStatus;
    }
}
