package com.sendbird.android.handlers;

/**
 * Tells a handler where a channel change comes from.
 */
public class GroupChannelContext {
    /**
     * Immutable, so one context can be handed to several handlers.
     */
    private final CollectionEventSource collectionEventSource;

    public GroupChannelContext(CollectionEventSource collectionEventSource) {
        this.collectionEventSource = collectionEventSource;
    }

    public CollectionEventSource getCollectionEventSource() {
        return collectionEventSource;
    }
}
