/*
 * Tracks group channel and message events for a collection, keeps the collection's lifecycle state
 * behind a lock, and passes each event to a hook that subclasses can override.
 * registerEventHandler installs one connection handler on the SocketManager singleton and one
 * channel handler on the EventController singleton, each under a key unique to this instance.
 * unregisterEventHandler, which dispose calls, removes both handlers by the same keys. Each event
 * is tagged with a CollectionEventSource, and the base hooks do nothing, so a subclass acts only
 * on what it overrides. isLive and throwIfNotLive let operations run only once the lifecycle
 * reaches INITIALIZED.
 */
package com.sendbird.android;

import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.log.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

abstract class BaseCollection {
    /**
     * The random suffix gives each instance its own registration key, so collections built in the
     * same millisecond do not replace each other's handlers.
     */
    private final String CONNECTION_HANDLER_ID = "COLLECTION_CONNECTION_HANDLER_ID" + UUID.randomUUID();
    /**
     * The channel handler key gets its own random suffix, so it differs from the connection
     * handler key and from the keys of every other instance.
     */
    private final String CHANNEL_HANDLER_ID = "COLLECTION_CHANNEL_HANDLER_ID" + UUID.randomUUID();

    /**
     * Starts at CREATED and changes only through setCollectionLifecycle. The two accessors below
     * are its only readers and writers, so every read and write happens under lifecycleLock.
     */
    private CollectionLifecycle collectionLifecycle = CollectionLifecycle.CREATED;
    /**
     * Protected so that a subclass can hold the same monitor the accessors use, which lets it make
     * a lifecycle check and its own follow-up step atomic.
     */
    protected final Object lifecycleLock = new Object();

    /**
     * Every subclass must implement this. The connection handler calls it from
     * onReconnectSucceeded, so a subclass can catch up on events missed while the connection was
     * down.
     */
    protected abstract void onReconnected();

    /**
     * Reads the state twice, once to log and once to compare, taking the lock each time. A state
     * change between the two reads means the logged state may differ from the one tested. Only
     * INITIALIZED counts as live.
     */
    protected boolean isLive() {
        Logger.i("BaseCollection lifecycle: %s", getCollectionLifecycle());
        return getCollectionLifecycle() == CollectionLifecycle.INITIALIZED;
    }

    /**
     * Turns a non-live state into an error code: DISPOSED gives 800600, and CREATED or
     * INITIALIZED_CACHE give 800100. A non-live state not named in the switch leaves the method
     * without an exception.
     */
    protected void throwIfNotLive() throws SendBirdException {
        if (!isLive()) {
            switch (getCollectionLifecycle()) {
                case DISPOSED:
                    throw new SendBirdException("Collection has been disposed.", 800600);
                case INITIALIZED_CACHE:
                case CREATED:
                    throw new SendBirdException("Collection has not been initialized.", 800100);
            }
        }
    }

    /**
     * The state is set to DISPOSED before the handlers are removed. An event delivered in that gap
     * finds isDisposed true and isLive false, so hooks that check either one can ignore it.
     */
    public void dispose() {
        setCollectionLifecycle(CollectionLifecycle.DISPOSED);
        unregisterEventHandler();
    }

    protected boolean isDisposed() {
        return getCollectionLifecycle() == CollectionLifecycle.DISPOSED;
    }

    protected void setCollectionLifecycle(CollectionLifecycle collectionLifecycle) {
        synchronized (lifecycleLock) {
            this.collectionLifecycle = collectionLifecycle;
        }
    }

    protected CollectionLifecycle getCollectionLifecycle() {
        synchronized (lifecycleLock) {
            return this.collectionLifecycle;
        }
    }

    /**
     * Both handlers are anonymous inner classes, so each holds a reference to this collection.
     * Pair this call with unregisterEventHandler, which dispose calls, so the handlers are removed
     * under the same keys.
     */
    void registerEventHandler() {
        SocketManager.getInstance().addInternalConnectionHandler(CONNECTION_HANDLER_ID, new SendBird.ConnectionHandler() {
            @Override
            public void onReconnectStarted() {
                BaseCollection.this.onReconnectStarted();
            }

            @Override
            public void onReconnectSucceeded() {
                BaseCollection.this.onReconnected();
            }

            @Override
            public void onReconnectFailed() {

            }
        });

        // Callbacks whose parameter is a BaseChannel drop anything that is not a GroupChannel
        // before casting. Callbacks already typed to GroupChannel forward their channel directly.
        EventController.getInstance().addInternalChannelHandler(CHANNEL_HANDLER_ID, new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onMessageAdded(CollectionEventSource.EVENT_MESSAGE_RECEIVED, (GroupChannel) baseChannel, baseMessage);
                }
            }

            @Override
            public void onMessageDeleted(BaseChannel baseChannel, long msgId) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onMessageDeleted(CollectionEventSource.EVENT_MESSAGE_DELETED, (GroupChannel) baseChannel, msgId);
                }
            }

            @Override
            public void onMessageUpdated(BaseChannel baseChannel, BaseMessage baseMessage) {
                if (baseChannel instanceof GroupChannel) {
                    // The single updated message is wrapped in a one-element list so that it
                    // reaches the same batch hook used for several messages at once.
                    BaseCollection.this.onMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_UPDATED, (GroupChannel) baseChannel, Collections.singletonList(baseMessage));
                }
            }

            @Override
            public void onChannelChanged(BaseChannel channel) {
                if (channel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_CHANGED, (GroupChannel) channel);
                }
            }

            @Override
            public void onUserReceivedInvitation(GroupChannel channel, User invitee, List<User> inviter) {
                // Only the channel is forwarded; the invitee and the inviter list are dropped, so
                // the hook sees a plain channel update.
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_RECEIVED_INVITATION, channel);
            }

            @Override
            public void onDeliveryReceiptUpdated(GroupChannel channel) {
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_DELIVERY_RECEIPT_UPDATED, channel);
            }

            @Override
            public void onReadReceiptUpdated(GroupChannel channel) {
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_READ_RECEIPT_UPDATED, channel);
            }

            @Override
            public void onChannelMemberCountChanged(List<GroupChannel> groupChannelList) {
                // The whole list goes to the batch hook unfiltered, even when it is empty.
                BaseCollection.this.onChannelsUpdated(CollectionEventSource.EVENT_CHANNEL_MEMBER_COUNT_CHANGED, groupChannelList);
            }

            @Override
            public void onUserMuted(BaseChannel baseChannel, User user) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_MUTED, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onUserUnmuted(BaseChannel baseChannel, User user) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_UNMUTED, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onChannelFrozen(BaseChannel baseChannel) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_FROZEN, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onChannelUnfrozen(BaseChannel baseChannel) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_UNFROZEN, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onChannelHidden(GroupChannel channel) {
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_HIDDEN, channel);
            }

            @Override
            public void onOperatorUpdated(BaseChannel baseChannel) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_OPERATOR_UPDATED, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onTypingStatusUpdated(GroupChannel groupChannel) {
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_TYPING_STATUS_UPDATED, groupChannel);
            }

            @Override
            public void onUserLeft(GroupChannel baseChannel, User user) {
                // A private channel in which the current user's member state is NONE is reported
                // as deleted, and every other case as updated. If the current user leaves a
                // private channel, the state becomes NONE and onChannelDeleted runs. If another
                // member leaves, the current user's state is not NONE, so onChannelUpdated runs. A
                // public channel is always an update.
                if (baseChannel.getMyMemberState() == Member.MemberState.NONE && !baseChannel.isPublic()) {
                    BaseCollection.this.onChannelDeleted(CollectionEventSource.EVENT_USER_LEFT, baseChannel);
                } else {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_LEFT, baseChannel);
                }
            }

            @Override
            public void onUserBanned(BaseChannel baseChannel, User user) {
                if (baseChannel instanceof GroupChannel) {
                    GroupChannel groupChannel = (GroupChannel) baseChannel;
                    // Uses the same deleted-or-updated rule as onUserLeft, applied only after the
                    // GroupChannel check because this callback receives a BaseChannel.
                    if (groupChannel.getMyMemberState() == Member.MemberState.NONE && !groupChannel.isPublic()) {
                        BaseCollection.this.onChannelDeleted(CollectionEventSource.EVENT_USER_BANNED, groupChannel);
                    } else {
                        BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_BANNED, groupChannel);
                    }
                }
            }

            @Override
            public void onUserUnbanned(BaseChannel baseChannel, User user) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_UNBANNED, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onUserDeclinedInvitation(GroupChannel baseChannel, User invitee, User inviter) {
                // Declining an invitation uses the same rule: a private channel with member state
                // NONE is reported as deleted, and any other channel as updated.
                if (baseChannel.getMyMemberState() == Member.MemberState.NONE && !baseChannel.isPublic()) {
                    BaseCollection.this.onChannelDeleted(CollectionEventSource.EVENT_USER_DECLINED_INVITATION, baseChannel);
                } else {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_DECLINED_INVITATION, baseChannel);
                }
            }

            @Override
            public void onUserJoined(GroupChannel baseChannel, User user) {
                BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_JOINED, baseChannel);
            }

            @Override
            public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {
                // Deletion brings only a URL and a type, so only GROUP deletions are forwarded, to
                // the overload that takes the URL.
                if (channelType == BaseChannel.ChannelType.GROUP) {
                    BaseCollection.this.onChannelDeleted(CollectionEventSource.EVENT_CHANNEL_DELETED, channelUrl);
                }
            }

            @Override
            public void onMentionReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
                // A mention is reported as a channel update, not as an added message, and the
                // message itself is not passed on.
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_MENTION, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onMetaDataCreated(BaseChannel baseChannel, Map<String, String> map) {
                // Each metadata and meta-counter callback from here down maps to onChannelUpdated
                // with its own source. The changed keys and values are dropped.
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_CREATED, (GroupChannel) baseChannel);

                }
            }

            @Override
            public void onMetaDataUpdated(BaseChannel baseChannel, Map<String, String> map) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_UPDATED, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onMetaDataDeleted(BaseChannel baseChannel, List<String> list) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_DELETED, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onMetaCountersCreated(BaseChannel baseChannel, Map<String, Integer> map) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_CREATED, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onMetaCountersUpdated(BaseChannel baseChannel, Map<String, Integer> map) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_UPDATED, (GroupChannel) baseChannel);
                }
            }

            @Override
            public void onMetaCountersDeleted(BaseChannel baseChannel, List<String> list) {
                if (baseChannel instanceof GroupChannel) {
                    BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_DELETED, (GroupChannel) baseChannel);
                }
            }
        });
    }

    /**
     * Removes the handlers only by this instance's keys, so handlers registered by other
     * collections stay in place.
     */
    void unregisterEventHandler() {
        SocketManager.getInstance().removeInternalConnectionHandler(CONNECTION_HANDLER_ID);
        EventController.getInstance().removeInternalChannelHandler(CHANNEL_HANDLER_ID);
    }

    /**
     * Each hook from here on does nothing by default. The dispatcher above calls them on whatever
     * thread the singletons deliver events on.
     */
    protected void onReconnectStarted() {

    }

    protected void onChannelUpdated(CollectionEventSource source, GroupChannel channel) {

    }

    protected void onChannelsUpdated(CollectionEventSource source, List<GroupChannel> channels) {

    }

    protected void onChannelDeleted(CollectionEventSource source, GroupChannel channel) {

    }

    /**
     * Called only for EVENT_CHANNEL_DELETED, where no channel object is available and only its URL
     * identifies it.
     */
    protected void onChannelDeleted(CollectionEventSource source, String channelUrl) {

    }

    protected void onMessageAdded(CollectionEventSource source, GroupChannel channel, BaseMessage message) {

    }

    protected void onMessageDeleted(CollectionEventSource source, GroupChannel channel, long messageId) {

    }

    protected void onMessagesUpdated(CollectionEventSource source, GroupChannel channel, List<BaseMessage> messages) {

    }

    enum UpdateAction {
        ADD,
        DELETE,
        UPDATE,
        NONE
    }
}
