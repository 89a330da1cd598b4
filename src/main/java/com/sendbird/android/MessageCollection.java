/*
 * Keeps an in-memory, sorted list of one group channel's succeeded messages and reports every
 * change to a MessageCollectionHandler on the UI thread. initialize() fills the list first from
 * the local cache and then from the server; loadNext() and loadPrevious() then page forward and
 * backward from it. Channel events, local send-state changes (pending, failed, sent, cancelled)
 * and server updates are merged into the list through the same upsert path. The collection also
 * tracks a timestamp window known to be synced with the server, plus hasPrevious/hasNext flags.
 * These decide which live events may enter the list, and they drive the change-log and gap-filling
 * work that runs after a reconnect on separate single-thread executors. A collection must be
 * initialized before loading, and disposing it unregisters its handlers and shuts those executors
 * down.
 */
package com.sendbird.android;

import android.os.Bundle;
import android.util.Pair;

import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.MessageCollectionHandler;
import com.sendbird.android.handlers.MessageCollectionInitHandler;
import com.sendbird.android.handlers.MessageCollectionInitPolicy;
import com.sendbird.android.handlers.MessageContext;
import com.sendbird.android.handlers.RemoveAllFailedMessagesHandler;
import com.sendbird.android.handlers.RemoveFailedMessagesHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.repository.RepositoryMessageLoadResult;
import com.sendbird.android.utils.AtomicLongEx;
import com.sendbird.android.utils.ListExtensionsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function1;

/**
 * Collection/Cache API for loading and handling a message list according to the given
 * params.
 *
 * <h2>Overview</h2>
 *
 * This collection consists of 3 steps.<br/>
 *
 * <ol>
 *  <li>Initialize</li>
 *  <li>Handling message list</li>
 *  <li>Dispose</li>
 *  </ol>
 *
 * <br/> <h3>Initialize</h3>
 *
 *
 * To initialize, {@link MessageCollection.Builder} is required.
 * {@link MessageCollectionHandler} can be set to receive a callback for events on the message list.
 * When {@link MessageCollection#initialize(MessageCollectionInitPolicy, MessageCollectionInitHandler)} is called,
 * the collection retrieves the message list from the local cache and then from the Sendbird server.
 *
 * <br/> <h3>Handling message list</h3>
 *
 *
 * The message lists managed by the <code>MessageCollection</code> can be loaded with
 * <ul>
 * <li>{@link #loadNext(BaseChannel.GetMessagesHandler)}</li>
 * <li>{@link #loadPrevious(BaseChannel.GetMessagesHandler)}</li>
 * </ul>
 * . For removing failed messages, use below functions.<br/>
 * <ul>
 * <li>{@link #removeFailedMessages(List, RemoveFailedMessagesHandler)}</li>
 * <li>{@link #removeAllFailedMessages(RemoveAllFailedMessagesHandler)}</li>
 * </ul>
 *
 * <br/> <h3>Dispose</h3>
 *
 *
 * When the <code>MessageCollection</code> object is no longer used, it should be disposed to
 * release resources.
 * <code>MessageCollection</code> will not receive any callbacks after being disposed.
 *
 */
public final class MessageCollection extends BaseCollection {
    /**
     * The one channel this collection serves; every event handler compares incoming URLs against
     * it through isCurrentChannel before doing anything.
     */
    private final GroupChannel channel;
    /**
     * Built by Builder from params.clone(), so later changes to the caller's params object do not
     * reach the collection. It supplies sort order, page sizes, payload filtering and the
     * belongsTo() membership test.
     */
    private final MessageListParams params;
    private final MessageRepository repository;
    /**
     * Long.MAX_VALUE (also used when the bundle has no value) starts the list at the newest end, 0
     * starts it at the oldest end, and any other value is a createdAt timestamp to open around.
     */
    private final long startingPoint;
    /**
     * Holds succeeded messages only; pending and failed messages are read from MessageDataSource
     * when requested. Sorted descending when params.shouldReverse() is true, ascending otherwise.
     */
    private final SortedMessageList cachedMessages;
    private MessageCollectionHandler handler;

    /**
     * Written on worker threads and read from caller and UI threads, hence volatile. Set to false
     * in dispose().
     */
    private volatile boolean hasPrevious;
    private volatile boolean hasNext;
    /**
     * Lower edge of the createdAt range known to match the server without a gap. Together with
     * latestSyncedTs, it decides in shouldAddMessageToView whether an event message may join the
     * list.
     */
    private final AtomicLongEx oldestSyncedTs = new AtomicLongEx(Long.MAX_VALUE);
    /**
     * Upper edge of the synced range. Load, fill and gap-check results widen it; live received or
     * sent messages widen it only while concatEventMessageTs is true.
     */
    private final AtomicLongEx latestSyncedTs = new AtomicLongEx(0);
    /**
     * While false, live received and sent messages are added without extending latestSyncedTs,
     * because the list may not yet be contiguous with the server. Reconnect start clears it; a
     * finished gap check or next-side gap fill sets it again.
     */
    private final AtomicBoolean concatEventMessageTs = new AtomicBoolean();

    /**
     * Change-log token from the last requestChangeLogs result, handed back through TokenDataSource
     * on the next request so the server continues from that point.
     */
    String lastSyncedToken;

    /**
     * Serializes initialize, loadNext, loadPrevious, poll event handling, parent lookup and
     * failed-message removal, so these never touch cachedMessages at the same time as each other.
     */
    private final CancelableExecutorService worker = CancelableExecutorService.Companion.newSingleThreadExecutor();
    /**
     * Gap work runs on its own executors so a long fill loop does not delay user-driven loads
     * queued on worker. All four executors are shut down in dispose().
     */
    private final CancelableExecutorService fillNextGapWorker = CancelableExecutorService.Companion.newSingleThreadExecutor();
    private final CancelableExecutorService fillPreviousGapWorker = CancelableExecutorService.Companion.newSingleThreadExecutor();
    private final CancelableExecutorService hugeGapDetectWorker = CancelableExecutorService.Companion.newSingleThreadExecutor();

    /**
     * Each ID ends in a random UUID, so several collections can register handlers at once and each
     * removes only its own in unregisterEventHandler.
     */
    private final String MESSAGE_COLLECTION_CHANNEL_HANDLER_ID = "MESSAGE_COLLECTION_CHANNEL_HANDLER_ID" + UUID.randomUUID();
    private final String MESSAGE_LIFECYCLE_HANDLER_ID = "COLLECTION_MESSAGE_LIFECYCLE_HANDLER_ID" + UUID.randomUUID();
    private final String LOCAL_MESSAGE_HANDLER_ID = "COLLECTION_LOCAL_MESSAGE_HANDLER_ID" + UUID.randomUUID();

    /**
     * Private; instances come from Builder.build(), which has already replaced non-positive page
     * sizes with 40.
     */
    private MessageCollection(
            GroupChannel channel,
            MessageListParams params,
            Bundle arguments) {
        this.channel = channel;
        this.params = params;
        this.repository = new MessageRepository(channel, params);
        // Example: no starting point gives Long.MAX_VALUE, so hasNext starts false and the synced
        // range becomes (MAX_VALUE, 0), an empty range. A starting point of 1000 gives hasNext
        // true and a range of 1000..1000. A starting point of 0 also gives the empty range
        // (MAX_VALUE, 0).
        this.startingPoint = arguments.getLong("KEY_MESSAGE_STARTING_POINT", Long.MAX_VALUE);
        this.cachedMessages = new SortedMessageList(params.shouldReverse() ? SortOrder.DESC : SortOrder.ASC);
        this.hasPrevious = true;
        this.hasNext = startingPoint != Long.MAX_VALUE;
        oldestSyncedTs.set(startingPoint == 0L ? Long.MAX_VALUE : startingPoint);
        latestSyncedTs.set(startingPoint == Long.MAX_VALUE ? 0 : startingPoint);

        // Handlers are registered here, before initialize() runs, so events can arrive while the
        // lifecycle is still CREATED; the notify methods check isLive() before calling the
        // handler.
        registerEventHandler();
        setCollectionLifecycle(CollectionLifecycle.CREATED);
        MessageSyncManager.INSTANCE.runFirst(channel);
    }

    /**
     * Both INITIALIZED_CACHE (cache phase done) and INITIALIZED (server phase done) count, so
     * getters start returning data as soon as the cached messages are in.
     */
    private boolean isInitialized() {
        return getCollectionLifecycle() == CollectionLifecycle.INITIALIZED ||
                getCollectionLifecycle() == CollectionLifecycle.INITIALIZED_CACHE;
    }

    /**
     * Throws only for DISPOSED and CREATED; any other lifecycle that is not an initialized one
     * falls through the switch and returns normally.
     */
    private void throwIfNotInitialized() throws SendBirdException {
        if (isInitialized()) {
            return;
        }

        switch (getCollectionLifecycle()) {
            case DISPOSED: {
                throw new SendBirdException("Collection has been disposed.", 800600);
            }
            case CREATED: {
                throw new SendBirdException("Collection has not been initialized.", 800100);
            }
        }
    }

    @Override
    void registerEventHandler() {
        super.registerEventHandler();

        // Channel-level events are applied only when the message is already in cachedMessages and
        // the event changed it. They then go through onMessagesUpdated, which upserts the message
        // and notifies the handler.
        EventController.getInstance().addInternalChannelHandler(MESSAGE_COLLECTION_CHANNEL_HANDLER_ID, new SendBird.ChannelHandler() {

            @Override
            public void onReactionUpdated(BaseChannel sender, ReactionEvent event) {
                if (!isCurrentChannel(sender.getUrl())) {
                    return;
                }

                if (!isLive()) {
                    return;
                }

                // A reaction for a message outside the loaded list is ignored; applyReactionEvent
                // returning false (nothing changed) also suppresses the notification.
                BaseMessage message = cachedMessages.get(event.getMessageId());
                if (message != null && message.applyReactionEvent(event)) {
                    onMessagesUpdated(CollectionEventSource.EVENT_REACTION_UPDATED, (GroupChannel) sender, Collections.singletonList(message));
                }
            }

            @Override
            public void onThreadInfoUpdated(BaseChannel channel, ThreadInfoUpdateEvent event) {
                if (!isCurrentChannel(channel.getUrl())) {
                    return;
                }

                if (!isLive()) {
                    return;
                }

                BaseMessage message = cachedMessages.get(event.getTargetMessageId());
                if (message != null && message.applyThreadInfoUpdateEvent(event)) {
                    onMessagesUpdated(CollectionEventSource.EVENT_THREAD_INFO_UPDATED, (GroupChannel) channel, Collections.singletonList(message));
                }
            }

            @Override
            public void onPollUpdated(PollUpdateEvent event) {
                // The poll event carries no channel, so the messages affected are found by poll ID
                // inside this collection's own list.
                if (!isCurrentChannel(channel.getUrl())) {
                    return;
                }

                if (!isLive()) {
                    return;
                }

                // The lookup and the poll mutation run on worker, serialized with loads. The
                // resulting notification is posted back to the UI thread.
                worker.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Message including the poll updated by the event
                        List<BaseMessage> targetCachedMessages = getMessagesWithPoll(event.getPoll().getId());
                        Poll pollFromDataSource = PollDataSource.INSTANCE.get(event.getPoll().getId());
                        List<BaseMessage> updatedMessages = new ArrayList<>();
                        // When PollDataSource has the poll, every matching message gets that poll
                        // and all of them are reported. Otherwise the event is applied to each
                        // message, and only those whose applyPollUpdateEvent returned true are
                        // reported. The casts hold because getMessagesWithPoll keeps only
                        // UserMessage instances.
                        if (pollFromDataSource != null) {
                            for (BaseMessage targetCachedMessage : targetCachedMessages) {
                                ((UserMessage) targetCachedMessage).setPoll(pollFromDataSource);
                            }
                            updatedMessages.addAll(targetCachedMessages);
                        } else {
                            for (BaseMessage targetCachedMessage : targetCachedMessages) {
                                if (((UserMessage) targetCachedMessage).applyPollUpdateEvent(event)) {
                                    updatedMessages.add(targetCachedMessage);
                                }
                            }
                        }
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                onMessagesUpdated(CollectionEventSource.EVENT_POLL_UPDATED, channel, updatedMessages);
                            }
                        });
                    }
                });
            }

            @Override
            public void onPollVoted(PollVoteEvent event) {
                if (!isCurrentChannel(channel.getUrl())) {
                    return;
                }

                if (!isLive()) {
                    return;
                }

                // Vote events are dropped entirely unless the payload filter asks for poll
                // details.
                if (!params.getMessagePayloadFilter().shouldIncludePollDetails()) {
                    return;
                }

                worker.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Message including the poll voted by the event
                        List<BaseMessage> targetCachedMessages = getMessagesWithPoll(event.getPollId());
                        Poll pollFromDataSource = PollDataSource.INSTANCE.get(event.getPollId());
                        List<BaseMessage> updatedMessages = new ArrayList<>();
                        // Unlike the update path, the stored poll replaces message polls only when
                        // it also carries details; otherwise each message applies the vote event
                        // and only changed ones are reported.
                        if (pollFromDataSource != null && pollFromDataSource.getDetails() != null) {
                            for (BaseMessage targetCachedMessage : targetCachedMessages) {
                                ((UserMessage) targetCachedMessage).setPoll(pollFromDataSource);
                            }
                            updatedMessages.addAll(targetCachedMessages);
                        } else {
                            for (BaseMessage targetCachedMessage : targetCachedMessages) {
                                if (((UserMessage) targetCachedMessage).applyPollVoteEvent(event)) {
                                    updatedMessages.add(targetCachedMessage);
                                }
                            }
                        }
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                onMessagesUpdated(CollectionEventSource.EVENT_POLL_VOTED, channel, updatedMessages);
                            }
                        });
                    }
                });
            }

            @Override
            public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {}
        });

        // Receives the local send-state transitions of messages from MessageDataSource, turns them
        // into added/updated/deleted notifications, and then refreshes the pending and failed
        // views.
        MessageDataSource.getInstance().addLocalMessageHandler(LOCAL_MESSAGE_HANDLER_ID, new MessageDataSource.LocalMessageHandler() {
            @Override
            public void onUpsert(final MessageUpsertResult result) {
                Logger.d("upsert result: %s", result.toString());

                final BaseMessage upsertedMessage = result.getUpsertedMessage();
                final BaseMessage deletedMessage = result.getDeletedMessage();

                // The channel check comes first and reads upsertedMessage, so each result type,
                // NOTHING included, must carry an upserted message.
                if (!isCurrentChannel(upsertedMessage.getChannelUrl())) {
                    Logger.d(
                            "doesn't belong to current channel. current: %s, upserted channel: %s",
                            channel.getUrl(),
                            upsertedMessage.getChannelUrl()
                    );
                    return;
                }

                if (result.getType() == MessageUpsertResult.UpsertType.NOTHING) {
                    Logger.d("result type NOTHING");
                    return;
                }

                // Messages that params would not include (type, sender or reply filters, for
                // example) are not reported, even though their send state changed.
                if (!params.belongsTo(upsertedMessage)) {
                    Logger.d("message doesn't belong to param");
                    return;
                }

                List<BaseMessage> upsertedMessages = Collections.singletonList(upsertedMessage);

                switch (result.getType()) {
                    case PENDING_CREATED: {
                        // A thread reply (parentMessageId > 0) is reported only after its parent
                        // has been attached on the worker thread; top-level messages are reported
                        // at once.
                        if (upsertedMessage.getParentMessageId() > 0) {
                            applyParentMessageAndNotify(upsertedMessage);
                        } else {
                            notifyMessageAdded(CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED, upsertedMessages);
                        }
                        break;
                    }

                    case PENDING_TO_FAILED: {
                        // A failure is reported as an update only when the result carries the
                        // replaced pending copy.
                        if (deletedMessage != null) {
                            notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_FAILED, upsertedMessages);
                        }
                        break;
                    }

                    case FAILED_TO_PENDING: {
                        notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_RESEND_STARTED, upsertedMessages);
                        break;
                    }

                    case PENDING_TO_SUCCEEDED:
                    case FAILED_TO_SUCCEEDED: {
                        // With no newer page left, the newest end of the list is loaded, so the
                        // sent message can go straight in. insertAllIfNotExist returns only newly
                        // inserted messages, so a message already present produces no
                        // notification.
                        if (!hasNext) {
                            List<BaseMessage> insertedMessages = cachedMessages.insertAllIfNotExist(upsertedMessages);
                            if (insertedMessages.size() >= 1) {
                                if (concatEventMessageTs.get()) {
                                    latestSyncedTs.setIfBigger(insertedMessages.get(0).getCreatedAt());
                                }
                                notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, insertedMessages);
                            }
                            break;
                        }

                        // When newer pages remain unloaded, the sent message may lie beyond the
                        // loaded range. Paging forward first decides whether it belongs in the
                        // list; if it does not, the pending or failed copy it replaced is reported
                        // as deleted instead.
                        if (deletedMessage != null) {
                            // loadNext() applies changes to the collection asynchronously,
                            // so check whether the cache has the upserted message after it is done
                            loadNext(new BaseChannel.GetMessagesHandler() {
                                @Override
                                public void onResult(List<BaseMessage> messages, SendBirdException e) {
                                    if (cachedMessages.contains(upsertedMessage)) {
                                        latestSyncedTs.setIfBigger(upsertedMessage.getCreatedAt());
                                        notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertedMessages);
                                    } else {
                                        notifyMessageDeleted(CollectionEventSource.EVENT_MESSAGE_SENT, Collections.singletonList(deletedMessage));
                                    }
                                }
                            });
                        }
                        break;
                    }

                    case NOTHING: break;
                }

                // Runs after the notification switch: refreshes the pending view, the failed view
                // or both, matching the lists each transition leaves or enters.
                switch (result.getType()) {
                    case PENDING_TO_SUCCEEDED:
                    case PENDING_CREATED: {
                        refreshPendingLiveData();
                        break;
                    }

                    case PENDING_TO_FAILED:
                    case FAILED_TO_PENDING: {
                        refreshPendingLiveData();
                        refreshFailedLiveData();
                        break;
                    }

                    case FAILED_TO_SUCCEEDED: {
                        refreshFailedLiveData();
                        break;
                    }

                    case NOTHING: break;
                }
            }

            @Override
            public void onCancelled(BaseMessage baseMessage) {
                if (!isCurrentChannel(baseMessage.getChannelUrl())) return;
                notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_CANCELED, Collections.singletonList(baseMessage));
                refreshPendingLiveData();
            }
        });

        // Only server-side updates are handled here; onSent has an empty body, because sent
        // messages already arrive through the local upsert handler above.
        EventController.getInstance().addMessageLifecycleHandler(MESSAGE_LIFECYCLE_HANDLER_ID, new MessageLifecycleEventHandler() {
            @Override
            public void onSent(BaseChannel channel, BaseMessage machineChange) {
            }

            @Override
            public void onUpdated(BaseChannel channel, BaseMessage serverChange) {
                // Non-group channels are ignored, since onMessagesUpdated takes a GroupChannel.
                if (channel instanceof GroupChannel) {
                    onMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_UPDATED, (GroupChannel) channel, Collections.singletonList(serverChange));
                }
            }
        });
    }

    /**
     * Looks for the parent in memory first, and then in the local database only when local caching
     * is on. The child is reported as added even if no parent is found, just without parent data
     * attached.
     */
    private void applyParentMessageAndNotify(final BaseMessage childMessage) {
        Logger.d("messageId: %s, parentMessageId: %s", childMessage.getMessageId(), childMessage.getParentMessageId());
        worker.submit(new Runnable() {
            @Override
            public void run() {
                BaseMessage parentMessage = cachedMessages.get(childMessage.getParentMessageId());
                Logger.d("parent from mem: %s", parentMessage == null ? null : parentMessage.getMessage());
                if (parentMessage == null && SendBird.isUsingLocalCaching()) {
                    parentMessage = MessageDataSource.getInstance().getMessage(childMessage.getParentMessageId());
                    Logger.d("parent from db: %s", parentMessage == null ? null : parentMessage.getMessage());
                }

                if (parentMessage != null) {
                    childMessage.applyParentMessage(parentMessage);
                }

                SendBird.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyMessageAdded(CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED, Collections.singletonList(childMessage));
                    }
                });
            }
        });
    }

    /**
     * Sorts a new list with this collection's comparator, so pending messages follow the same
     * direction as the succeeded list, and wraps it unmodifiable so callers cannot change it.
     */
    private List<BaseMessage> readOnlyPendingMessages() {
        List<BaseMessage> pendingMessages = MessageDataSource.getInstance().loadPendingMessages(channel);
        List<BaseMessage> pendingMessagesCopy = new ArrayList<>(pendingMessages);
        Collections.sort(pendingMessagesCopy, getComparator());
        return Collections.unmodifiableList(pendingMessagesCopy);
    }

    /**
     * Same as readOnlyPendingMessages, but for failed messages.
     */
    private List<BaseMessage> readOnlyFailedMessages() {
        List<BaseMessage> failedMessages = MessageDataSource.getInstance().loadFailedMessages(channel);
        List<BaseMessage> failedMessagesCopy = new ArrayList<>(failedMessages);
        Collections.sort(failedMessagesCopy, getComparator());
        return Collections.unmodifiableList(failedMessagesCopy);
    }


    @Override
    void unregisterEventHandler() {
        super.unregisterEventHandler();

        EventController.getInstance().removeInternalChannelHandler(MESSAGE_COLLECTION_CHANNEL_HANDLER_ID);
        EventController.getInstance().removeMessageLifecycleHandler(MESSAGE_LIFECYCLE_HANDLER_ID);
        MessageDataSource.getInstance().removeLocalMessageHandler(LOCAL_MESSAGE_HANDLER_ID);
    }

    /**
     * Set the <code>MessageCollectionHandler</code> to the current collection.
     * The handler is not set if the collection has been disposed.
     *
     * @param handler The object to receive events from the <code>MessageCollection</code>.
     */
    public void setMessageCollectionHandler(MessageCollectionHandler handler) {
        // After dispose() the handler field stays null, so a late call cannot bring back
        // callbacks.
        if (isDisposed()) {
            Logger.w("MessageCollectionHandler is not set because collection has been disposed");
            return;
        }
        this.handler = handler;
    }

    /**
     * Gets a message list comparator of the current collection.
     *
     * @return Returns a {@link Comparator} for sorting a message list.
     */
    public Comparator<BaseMessage> getComparator() {
        // Compares createdAt only. Example: 100 vs 200 gives -1, so 100 sorts first; with reverse
        // set the result becomes 1, so 200 sorts first. Messages with equal createdAt compare as
        // 0, and their relative order is left to the sort.
        return new Comparator<BaseMessage>() {
            @Override
            public int compare(BaseMessage o1, BaseMessage o2) {
                long createdAt1 = o1.getCreatedAt();
                long createdAt2 = o2.getCreatedAt();
                int result = createdAt1 < createdAt2 ? -1 : createdAt1 == createdAt2 ? 0 : 1;
                return params.shouldReverse() ? -result : result;
            }
        };
    }

    /**
     * Release resources
     * <code>MessageCollection</code> can't be reused once terminated.
     * A new instance should be made to use again.
     */
    @Override
    public void dispose() {
        // Holds lifecycleLock, the lock shared with lifecycle changes in the base class, so
        // dispose does not interleave with another lifecycle transition.
        synchronized (lifecycleLock) {
            Logger.i(">> MessageCollection::dispose()");
            super.dispose();

            // Ends this collection's sync work for the channel and then re-adds the channel to
            // MessageSyncManager.
            MessageSyncManager.INSTANCE.dispose(channel);
            MessageSyncManager.INSTANCE.add(Collections.singletonList(channel));
            // shutdownNow on all four executors stops queued initialize, load and gap tasks.
            // Clearing handler afterwards makes later notify calls that read this.handler find
            // null.
            worker.shutdownNow();
            fillNextGapWorker.shutdownNow();
            fillPreviousGapWorker.shutdownNow();
            hugeGapDetectWorker.shutdownNow();
            repository.dispose();
            hasNext = false;
            hasPrevious = false;
            handler = null;
        }
    }

    /**
     * Returns a list of currently registered messages for the channel.
     * If the <code>reverse</code> option of the params is set as <code>true</code>, it is ordered from the newest to oldest messages.
     * Otherwise, it is ordered from the oldest to newest messages.
     *
     * @return List of registered messages
     */
    public List<BaseMessage> getSucceededMessages() {
        // Returns an empty list while CREATED or after dispose; once the cache phase has finished,
        // it returns the current list contents in comparator order.
        if (!isInitialized()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }

        return cachedMessages.copyToList();
    }

    /**
     * Returns the starting point timestamp of the collection.
     *
     * @return The timestamp the collection starts loading from
     */
    public long getStartingPoint() {
        return startingPoint;
    }

    private boolean isCurrentChannel(String channelUrl) {
        // False when the collection has no channel; otherwise a plain URL string comparison.
        return channel != null && channelUrl.equals(channel.getUrl());
    }

    @Override
    protected void onReconnectStarted() {
        concatEventMessageTs.set(false);
    }

    @Override
    protected void onReconnected() {
        checkChanges();
    }

    /**
     * Matches by poll ID on UserMessage instances only; the poll handlers cast every result to
     * UserMessage and rely on this.
     */
    private List<BaseMessage> getMessagesWithPoll(final long pollId) {
        return cachedMessages.filter(new Function1<BaseMessage, Boolean>() {
            @Override
            public Boolean invoke(BaseMessage baseMessage) {
                if (baseMessage instanceof UserMessage) {
                    return  (
                            ((UserMessage)baseMessage).getPoll() != null &&
                            ((UserMessage)baseMessage).getPoll().getId() == pollId
                    );
                }
                return  false;
            }
        });
    }

    private void checkChanges() {
        // A member that is no longer JOINED is treated as having lost the channel; the channel is
        // reported deleted without any server call.
        if (channel.getMyMemberState() == Member.MemberState.JOINED) {
            // Fetches the channel from the server, skipping the cache. Either of the two listed
            // error codes is reported as channel deletion; any other error is dropped without
            // notification.
            GroupChannel.getChannelWithoutCacheInternal(channel.getUrl(), new GroupChannel.GroupChannelGetHandler() {
                @Override
                public void onResult(GroupChannel groupChannel, SendBirdException e) {
                    if (e != null) {
                        int errorCode = e.getCode();
                        if (errorCode == 400108 || errorCode == 400201) {
                            notifyChannelDeleted(CollectionEventSource.CHANNEL_CHANGELOG, channel.getUrl());
                        }
                        return;
                    }

                    // Reads the member state of the collection's own channel object: NONE means
                    // the user has left, anything else is reported as a channel update.
                    if (channel.getMyMemberState() == Member.MemberState.NONE) {
                        notifyChannelDeleted(CollectionEventSource.CHANNEL_CHANGELOG, channel.getUrl());
                    } else {
                        notifyChannelUpdated(CollectionEventSource.CHANNEL_CHANGELOG, channel);
                    }
                }
            });

            // These are started without waiting for the channel fetch above, so change logs and
            // gap detection run alongside it.
            MessageSyncManager.INSTANCE.runFirst(channel);
            requestChangeLogs();
            checkHugeGapAndFillGap();
        } else {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    notifyChannelDeleted(CollectionEventSource.CHANNEL_CHANGELOG, channel.getUrl());
                }
            });
        }
    }


    /*
     * ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
     * ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
     * Event handlers
     * ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
     * ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
     */
    @Override
    protected void onMessageAdded(CollectionEventSource source, GroupChannel channel, BaseMessage message) {
        // Only received messages are handled. They are added only when hasNext is false, meaning
        // the newest end is loaded; otherwise the message would sit beyond unloaded pages and
        // leave a hole.
        Logger.i(">> MessageCollection::onMessageAdded() source=%s", source);

        if (!isCurrentChannel(channel.getUrl())) {
            return;
        }

        switch (source) {
            case EVENT_MESSAGE_RECEIVED: {
                if (!hasNext) {
                    MessageCacheUpsertResults results = upsertMessagesToCache(source, Collections.singletonList(message));
                    // Only one message is passed in, so the first added message is that message;
                    // it extends latestSyncedTs only while concatEventMessageTs allows it.
                    if (!results.getAddedMessages().isEmpty() && concatEventMessageTs.get()) {
                        latestSyncedTs.setIfBigger(results.getAddedMessages().get(0).getCreatedAt());
                    }
                    notifyCacheUpsertResults(results);
                }
                break;
            }
        }
    }

    @Override
    protected void onMessagesUpdated(CollectionEventSource source, GroupChannel channel, List<BaseMessage> messages) {
        Logger.i(">> MessageCollection::onMessageUpdated() source=%s", source);

        if (!isCurrentChannel(channel.getUrl())) {
            return;
        }

        switch (source) {
            case EVENT_MESSAGE_UPDATED:
            case EVENT_REACTION_UPDATED:
            case EVENT_THREAD_INFO_UPDATED:
            case EVENT_POLL_UPDATED:
            case EVENT_POLL_VOTED: {
                MessageCacheUpsertResults cacheApplyResults = upsertMessagesToCache(source, messages);
                notifyCacheUpsertResults(cacheApplyResults);
                break;
            }
        }
    }

    @Override
    protected void onMessageDeleted(CollectionEventSource source, GroupChannel channel, long msgId) {
        Logger.i(">> MessageCollection::onMessageDeleted() source=%s, msgId=%s", source, msgId);

        if (!isCurrentChannel(channel.getUrl())) {
            return;
        }

        switch (source) {
            case EVENT_MESSAGE_DELETED: {
                final BaseMessage deletedMessage = cachedMessages.removeByMessageId(msgId);
                if (deletedMessage != null) {
                    notifyMessageDeleted(source, Collections.singletonList(deletedMessage));
                }
                break;
            }
        }
    }

    @Override
    protected void onChannelUpdated(final CollectionEventSource source, final GroupChannel channel) {
        Logger.i(">> MessageCollection::onChannelUpdated() source=%s", source);

        if (!isCurrentChannel(channel.getUrl())) {
            return;
        }

        switch (source) {
            case EVENT_CHANNEL_CHANGED:
            case EVENT_USER_RECEIVED_INVITATION:
            case EVENT_DELIVERY_RECEIPT_UPDATED:
            case EVENT_READ_RECEIPT_UPDATED:
            case EVENT_USER_MUTED:
            case EVENT_USER_UNMUTED:
            case EVENT_CHANNEL_FROZEN:
            case EVENT_CHANNEL_UNFROZEN:
            case EVENT_OPERATOR_UPDATED:
            case EVENT_TYPING_STATUS_UPDATED:
            case EVENT_USER_LEFT:
            case EVENT_USER_BANNED:
            case EVENT_USER_DECLINED_INVITATION:
            case EVENT_USER_JOINED:
            case EVENT_MENTION:
                notifyChannelUpdated(source, channel);
                break;
        }
    }

    @Override
    protected void onChannelsUpdated(final CollectionEventSource source, final List<GroupChannel> channels) {
        Logger.i(">> MessageCollection::onChannelsUpdated() source=%s", source);

        switch (source) {
            case EVENT_CHANNEL_MEMBER_COUNT_CHANGED: {
                if (channels.isEmpty()) {
                    return;
                }

                for (final GroupChannel channel : channels) {
                    if (isCurrentChannel(channel.getUrl())) {
                        notifyChannelUpdated(source, channel);
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onChannelDeleted(CollectionEventSource source, GroupChannel channel) {
        onChannelDeleted(source, channel.getUrl());
    }

    @Override
    protected void onChannelDeleted(final CollectionEventSource source, String channelUrl) {
        Logger.i(">> MessageCollection::onChannelDeleted() source=%s", source);
        if (!isCurrentChannel(channelUrl)) return;

        switch (source) {
            case EVENT_USER_LEFT:
            case EVENT_USER_BANNED:
            case EVENT_USER_DECLINED_INVITATION:
            case EVENT_CHANNEL_DELETED:
                notifyChannelDeleted(source, channelUrl);
                break;
        }
    }

    private void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    /**
     * Local send-state sources (pending created, failed, cancelled, resend started) do not trigger
     * a data-set refresh.
     */
    private void notifyDataSetChangedExceptLocalSource(CollectionEventSource source) {
        if (isLocalSource(source)) {
            return;
        }

        notifyDataSetChanged();
    }

    private boolean isLocalSource(CollectionEventSource source) {
        // The four sources produced by local send-state transitions; the local upsert handler and
        // onCancelled use them.
        return source == CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED ||
                source == CollectionEventSource.LOCAL_MESSAGE_FAILED ||
                source == CollectionEventSource.LOCAL_MESSAGE_CANCELED ||
                source == CollectionEventSource.LOCAL_MESSAGE_RESEND_STARTED;
    }

    /**
     * Skips empty lists and non-live collections. Payload filtering changes the message objects in
     * place before they reach the handler, and the context takes its sending status from the first
     * message, which assumes the list shares one status.
     */
    private void notifyMessagesUpdated(CollectionEventSource source, List<BaseMessage> messages) {
        Logger.d("source: %s, messages: %s", source, messages.size());

        if (!isLive() || messages.isEmpty()) {
            return;
        }

        filterMessagePayload(messages);
        notifyDataSetChangedExceptLocalSource(source);

        // The field is read once into a local, so a concurrent dispose() clearing it cannot cause
        // a null call between the check and the use.
        final MessageCollectionHandler handler = this.handler;
        if (handler != null) {
            handler.onMessagesUpdated(
                    new MessageContext(source, messages.get(0).getSendingStatus()),
                    channel, messages
            );
        }
    }

    /**
     * Same checks as notifyMessagesUpdated, but without payload filtering, since deleted messages
     * are not shown.
     */
    private void notifyMessageDeleted(CollectionEventSource source, List<BaseMessage> messages) {
        Logger.d("source: %s, messages: %s", source, messages.size());

        if (!isLive() || messages.isEmpty()) {
            return;
        }

        notifyDataSetChangedExceptLocalSource(source);
        final MessageCollectionHandler handler = this.handler;
        if (handler != null) {
            handler.onMessagesDeleted(
                    new MessageContext(source, messages.get(0).getSendingStatus()),
                    channel, messages
            );
        }
    }

    /**
     * Same gating as notifyMessagesUpdated: nothing happens for an empty list or a non-live
     * collection.
     */
    private void notifyMessageAdded(CollectionEventSource source, List<BaseMessage> messages) {
        Logger.d("source: %s, messages: %s", source, messages.size());

        if (!isLive() || messages.isEmpty()) {
            return;
        }

        filterMessagePayload(messages);
        notifyDataSetChangedExceptLocalSource(source);

        final MessageCollectionHandler handler = this.handler;
        if (handler != null) {
            Logger.d("++ notifyMessageAdded() size=%s", messages.size());
            handler.onMessagesAdded(
                    new MessageContext(source, messages.get(0).getSendingStatus()),
                    channel, messages
            );
        }
    }

    /**
     * Carries only the event source in GroupChannelContext; the channel object is passed through
     * as received.
     */
    private void notifyChannelUpdated(CollectionEventSource source, GroupChannel channel) {
        Logger.d("source: %s", source);

        if (!isLive()) {
            return;
        }

        final MessageCollectionHandler handler = this.handler;
        if (handler != null) {
            handler.onChannelUpdated(new GroupChannelContext(source), channel);
        }
    }

    private void notifyChannelDeleted(CollectionEventSource source, String channelUrl) {
        Logger.d("source: %s", source);

        // Runs before the isLive check, so the channel is removed from MessageSyncManager even
        // when the collection no longer notifies.
        MessageSyncManager.INSTANCE.delete(channel.getUrl());
        if (!isLive()) {
            return;
        }

        final MessageCollectionHandler handler = this.handler;
        if (handler != null) {
            handler.onChannelDeleted(new GroupChannelContext(source), channelUrl);
        }
    }

    /**
     * Posts to the UI thread and reads handler there, so a handler cleared by dispose() in the
     * meantime is skipped.
     */
    private void notifyHugeGapDetected() {
        if (!isLive()) {
            return;
        }

        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onHugeGapDetected();
                }
            }
        });
    }

    /**
     * Returns false before initialization whatever the field holds; after dispose() the lifecycle
     * check also returns false.
     */
    public boolean hasNext() {
        if (!isInitialized()) {
            Logger.w("Collection is not initialized.");
            return false;
        }

        return hasNext;
    }

    /**
     * Mirrors hasNext(): false until the cache phase of initialize() finishes, and false after
     * dispose().
     */
    public boolean hasPrevious() {
        if (!isInitialized()) {
            Logger.w("Collection is not initialized.");
            return false;
        }

        return hasPrevious;
    }

    /**
     * Initializes the current collection object. Once initialized,
     * {@link MessageCollectionHandler} registered to the collection object via {@link MessageCollection.Builder} begins
     * to receive the collection change notifications.
     * <p>The callback methods are called in the following order:
     * <ol>
     * <li>{@link MessageCollectionInitHandler#onCacheResult(List, SendBirdException)} - Called with the messages loaded from the local cache.</li>
     * <li>{@link MessageCollectionInitHandler#onApiResult(List, SendBirdException)} - Called with the messages retrieved from the API server.</li>
     * </ol>
     * If the current collection has been disposed via {@link #dispose()}, both callback methods are called
     * with a {@link SendBirdException} object with an error message "Collection has been disposed.".
     * <p><h2>Note</h2>
     * If <code>CACHE_AND_REPLACE_BY_API</code> is passed for the parameter <code>initPolicy</code>, the messages loaded from the cache
     * are cleared and replaced with the messages retrieved from the server.
     *
     * @param initPolicy the collection init policy
     * @param handler    handler for a callback for initializing an instance of the current {@link MessageCollection} class
     * @see MessageListParams
     * @see MessageCollection.Builder
     */
    public void initialize(MessageCollectionInitPolicy initPolicy, MessageCollectionInitHandler handler) {
        Logger.d(">> MessageCollection::init(), startingPoint=%s", startingPoint);

        // A disposed collection answers both callbacks with the same disposed error and queues no
        // work.
        if (isDisposed()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<MessageCollectionInitHandler>() {
                @Override
                public void run(MessageCollectionInitHandler listener) {
                    listener.onCacheResult(null, new SendBirdException("Collection has been disposed.", 800600));
                    listener.onApiResult(null, new SendBirdException("Collection has been disposed.", 800600));
                }
            });
            return;
        }

        // Runs on worker, so initialize cannot overlap a loadNext or loadPrevious queued on the
        // same executor.
        worker.submit(new Runnable() {
            @Override
            public void run() {
                // A second initialize call gets the already-initialized error on both callbacks
                // and leaves the list untouched.
                if (isInitialized()) {
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<MessageCollectionInitHandler>() {
                        @Override
                        public void run(MessageCollectionInitHandler listener) {
                            listener.onCacheResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                            listener.onApiResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                        }
                    });
                    return;
                }

                long startingPoint = MessageCollection.this.startingPoint;
                // Resets the flags and empties the list, so the cache phase starts from the same
                // state the constructor set up.
                hasPrevious = true;
                hasNext = startingPoint != Long.MAX_VALUE;
                cachedMessages.clear();

                // Cache phase. Its error is only recorded, so the server phase below still runs
                // after a cache failure.
                final AtomicReference<Exception> cacheApiError = new AtomicReference<>();
                try {
                    if (isDisposed()) {
                        throw new SendBirdException("Collection has been disposed.", 800600);
                    }

                    final List<BaseMessage> messages = repository.loadPreviousAndNextFromCache(startingPoint);
                    cachedMessages.addAll(messages);
                } catch (Exception e) {
                    Logger.w(e);
                    cacheApiError.set(e);
                } finally {
                    // Set in finally, so the lifecycle reaches INITIALIZED_CACHE even when the
                    // cache read failed; onCacheResult then gets either the list or the wrapped
                    // error.
                    setCollectionLifecycle(CollectionLifecycle.INITIALIZED_CACHE);
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cacheApiError.get() == null) {
                                notifyDataSetChanged(true);
                            }

                            if (handler != null) {
                                if (cacheApiError.get() != null) {
                                    handler.onCacheResult(null, new SendBirdException(cacheApiError.get()));
                                } else {
                                    handler.onCacheResult(cachedMessages.copyToList(), null);
                                }
                            }
                        }
                    });
                }

                // Server phase: loads pages on both sides of startingPoint and merges them into
                // the list.
                final AtomicReference<LoadResult> apiResult = new AtomicReference<>();
                final AtomicReference<SendBirdException> apiError = new AtomicReference<>();
                try {
                    if (isDisposed()) {
                        throw new SendBirdException("Collection has been disposed.", 800600);
                    }

                    RepositoryMessageLoadResult repositoryLoadResults = repository.loadPreviousAndNextWithoutCache(startingPoint);
                    switch (initPolicy) {
                        // CACHE_AND_REPLACE_BY_API drops the cached messages before inserting the
                        // server result; any other policy keeps them and adds only new ones.
                        case CACHE_AND_REPLACE_BY_API: {
                            cachedMessages.clear();
                            break;
                        }
                    }

                    // insertAllIfNotExist returns only messages that were not already in the list,
                    // and excludeLocalUpdatedMessages removes those that just moved from pending
                    // or failed to sent. Those are reported separately as EVENT_MESSAGE_SENT
                    // updates after onApiResult.
                    List<BaseMessage> insertedMessages = cachedMessages.insertAllIfNotExist(repositoryLoadResults.getMessages());
                    List<BaseMessage> filteredMessages = excludeLocalUpdatedMessages(insertedMessages, repositoryLoadResults.getUpsertResults());
                    apiResult.set(new LoadResult(filteredMessages, repositoryLoadResults.upsertedToSentMessages()));

                    int cachedMessagesSize = cachedMessages.size();
                    // Each flag stays true only when a full page was found on that side. Example:
                    // previous size 40; getCountBefore returns 40 → hasPrevious true, 39 → false.
                    // An empty list makes both flags false.
                    hasPrevious = cachedMessagesSize > 0 && cachedMessages.getCountBefore(startingPoint, true) >= params.getPreviousResultSize();
                    hasNext = cachedMessagesSize > 0 && cachedMessages.getCountAfter(startingPoint, true) >= params.getNextResultSize();
                    Logger.d("++ hasPrevious=%s, hasNext=%s", hasPrevious, hasNext);

                    // At the newest end, messages after the newest loaded one are taken from the
                    // local cache until the end and appended to the result passed to onApiResult.
                    if (!hasNext) {
                        BaseMessage latestMessage = cachedMessages.getLatestMessage();
                        long latestCreatedAt = latestMessage != null ? latestMessage.getCreatedAt() : 0;
                        List<BaseMessage> messages = repository.loadNextFromCacheUntilEnd(latestCreatedAt);

                        List<BaseMessage> filteredNextCachedMessages = cachedMessages.insertAllIfNotExist(messages);
                        if (!filteredNextCachedMessages.isEmpty()) {
                            List<BaseMessage> merged = apiResult.get().getMessages();
                            merged.addAll(filteredNextCachedMessages);
                        }
                        Logger.d("-- list size = %s", filteredNextCachedMessages.size());
                        cachedMessagesSize = cachedMessages.size();
                    }

                    // On success the synced range becomes the full span of the list, from oldest
                    // to newest createdAt.
                    if (cachedMessagesSize != 0) {
                        oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                        latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                    }
                } catch (final Exception e) {
                    // On server failure, a cached list that the channel's message chunk contains
                    // is marked synced across its span. Otherwise the range collapses to the
                    // newest message (start at newest) or the oldest message (start at oldest); a
                    // middle starting point leaves the range unchanged.
                    final int cacheSize = cachedMessages.size();
                    if (cacheSize > 0) {
                        List<BaseMessage> copied = cachedMessages.copyToList();
                        if (channel.getMessageChunk() != null && channel.getMessageChunk().contains(copied)) {
                            oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                            latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                        } else {
                            if (startingPoint == Long.MAX_VALUE) {
                                latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                                oldestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                            }

                            if (startingPoint == 0L) {
                                latestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                                oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                            }
                        }
                    }
                    apiError.set(new SendBirdException(e));
                } finally {
                    // Also in finally: the lifecycle becomes INITIALIZED and change logs are
                    // requested even after a server failure.
                    setCollectionLifecycle(CollectionLifecycle.INITIALIZED);
                    requestChangeLogs();
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (apiError.get() == null) {
                                notifyDataSetChanged();
                            }

                            if (handler != null) {
                                if (apiError.get() != null) {
                                    handler.onApiResult(null, apiError.get());
                                } else {
                                    // The handler first receives the messages, then a separate
                                    // updated notification for messages that became sent during
                                    // this load.
                                    handler.onApiResult(apiResult.get().getMessages(), null);

                                    List<BaseMessage> upsertToSentMessages = apiResult.get().getUpsertToSentMessages();
                                    if (!upsertToSentMessages.isEmpty()) {
                                        notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertToSentMessages);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Gets the pending messages list ordered by <code>createdAt</code>, based on the configuration of the current collection.
     *
     * @return List of pending messages, ordered by <code>createdAt</code>
     */
    public List<BaseMessage> getPendingMessages() {
        if (!isInitialized()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }

        return readOnlyPendingMessages();
    }

    /**
     * Gets the failed messages list for retrying to send messages or deleting them, based on the configuration of the current collection.
     *
     * @return List of failed messages
     */
    public List<BaseMessage> getFailedMessages() {
        if (!isInitialized()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }

        return readOnlyFailedMessages();
    }

    /**
     * Loads messages of the current {@link #channel} which are sent after the latest message in the current cache.
     * This can only load messages in one direction and returns an empty list when there is no more message after the latest one in the list
     * (you can check it out using {@link #hasNext()}).
     *
     * @param handler a callback to get a list of messages
     */
    public void loadNext(final BaseChannel.GetMessagesHandler handler) {
        Logger.d(">> MessageCollection::loadNext()");
        // Returns without queuing work when there is nothing to load or the collection is not
        // live. The callback explains why: a disposed error, a not-initialized error
        // (INITIALIZED_CACHE counts as not initialized here), or an empty list with no error.
        if (!hasNext() || !isLive()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<BaseChannel.GetMessagesHandler>() {
                @Override
                public void run(BaseChannel.GetMessagesHandler listener) {
                    switch (getCollectionLifecycle()) {
                        case DISPOSED: {
                            listener.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        }

                        case CREATED:
                        case INITIALIZED_CACHE: {
                            listener.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                        }

                        default: {
                            listener.onResult(new ArrayList<BaseMessage>(), null);
                        }
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                final AtomicReference<SendBirdException> error = new AtomicReference<>();
                final AtomicReference<LoadResult> loadResult = new AtomicReference<>();
                try {
                    // Checked again on the worker, since dispose() may have run while the task was
                    // queued.
                    throwIfNotLive();

                    if (!hasNext()) {
                        loadResult.set(LoadResult.empty());
                        return;
                    }

                    BaseMessage latestMessage = cachedMessages.getLatestMessage();
                    if (latestMessage == null) {
                        return;
                    }

                    // Captured before the load: a page fetched from the server extends
                    // latestSyncedTs only when the list's newest message was already inside the
                    // synced range, so a page after an unsynced gap is not marked synced.
                    final boolean wasSynced = latestMessage.getCreatedAt() <= latestSyncedTs.get();
                    final long latestCreatedAt = latestMessage.getCreatedAt();

                    RepositoryMessageLoadResult results = repository.loadNext(latestCreatedAt);
                    final boolean fromCache = results.getFromCache();
                    // hasNext stays true only when the counted result reaches a full page.
                    // Example: next size 40 and a count of 40 → true; 39 → false, and the cache
                    // tail below is then appended.
                    int filteredCount = params.countExceptSameTsMessages(results.getMessages(), latestCreatedAt);
                    hasNext = filteredCount >= params.getNextResultSize();

                    List<BaseMessage> insertedMessages = cachedMessages.insertAllIfNotExist(results.getMessages());
                    List<BaseMessage> filteredMessages = excludeLocalUpdatedMessages(insertedMessages, results.getUpsertResults());
                    loadResult.set(new LoadResult(filteredMessages, results.upsertedToSentMessages()));

                    // An empty list has no newest message to continue from, so the tail fill and
                    // sync update are skipped.
                    if (cachedMessages.size() == 0) {
                        return;
                    }

                    // As in initialize, reaching the end pulls any newer messages remaining in the
                    // local cache into the list and into the returned result.
                    if (!hasNext) {
                        List<BaseMessage> messages = repository.loadNextFromCacheUntilEnd(cachedMessages.getLatestMessage().getCreatedAt());
                        List<BaseMessage> filteredNextCachedMessages = cachedMessages.insertAllIfNotExist(messages);
                        if (!filteredNextCachedMessages.isEmpty()) {
                            List<BaseMessage> merged = loadResult.get().getMessages();
                            merged.addAll(filteredNextCachedMessages);
                        }
                        Logger.d("-- list size = %s", filteredNextCachedMessages.size());
                    }

                    Logger.d("fromCache=%s, hasNoGap=%s", results.getFromCache(), wasSynced);
                    // Cache-served pages are not proof of server state, so they never widen the
                    // synced range.
                    if (!fromCache && wasSynced) {
                        latestSyncedTs.setIfBigger(cachedMessages.getLatestMessage().getCreatedAt());
                    }
                } catch (Exception e) {
                    error.set(new SendBirdException(e));
                } finally {
                    // The result is delivered in finally on the UI thread, so an exception still
                    // reaches the caller as an error.
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error.get() == null) {
                                notifyDataSetChanged();
                            }

                            if (handler != null) {
                                if (error.get() != null) {
                                    handler.onResult(null, error.get());
                                } else {
                                    handler.onResult(loadResult.get().getMessages(), null);

                                    List<BaseMessage> upsertToSentMessages = loadResult.get().getUpsertToSentMessages();
                                    if (!upsertToSentMessages.isEmpty()) {
                                        notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertToSentMessages);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads messages of the current {@link #channel} which are sent before the oldest message in the current cache.
     * This can only load messages in one direction and returns an empty list when there is no more message before the oldest one in the list
     * (you can check it out using {@link #hasPrevious()}).
     *
     * @param handler a callback to get a list of messages
     */
    public void loadPrevious(final BaseChannel.GetMessagesHandler handler) {
        Logger.d(">> MessageCollection::loadPrevious()");
        // Same early-exit rules as loadNext, applied to the older side.
        if (!hasPrevious() || !isLive()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<BaseChannel.GetMessagesHandler>() {
                @Override
                public void run(BaseChannel.GetMessagesHandler listener) {
                    switch (getCollectionLifecycle()) {
                        case DISPOSED: {
                            listener.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        }

                        case CREATED:
                        case INITIALIZED_CACHE: {
                            listener.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                        }

                        default: {
                            listener.onResult(new ArrayList<BaseMessage>(), null);
                        }
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                final AtomicReference<SendBirdException> error = new AtomicReference<>();
                final AtomicReference<LoadResult> loadResult = new AtomicReference<>();
                try {
                    throwIfNotLive();

                    if (!hasPrevious()) {
                        loadResult.set(LoadResult.empty());
                        return;
                    }

                    BaseMessage oldestMessage = cachedMessages.getOldestMessage();
                    if (oldestMessage == null) {
                        return;
                    }

                    // Mirrors loadNext: a server page extends oldestSyncedTs only when the oldest
                    // loaded message was already inside the synced range.
                    final boolean wasSynced = oldestMessage.getCreatedAt() >= oldestSyncedTs.get();
                    final long oldestTimestamp = oldestMessage.getCreatedAt();

                    RepositoryMessageLoadResult results = repository.loadPrevious(oldestTimestamp);
                    final boolean fromCache = results.getFromCache();
                    // Example: previous size 40 and a count of 39 → hasPrevious false. Unlike
                    // loadNext, the older side has no cache tail fill.
                    hasPrevious = params.countExceptSameTsMessages(results.getMessages(), oldestTimestamp) >= params.getPreviousResultSize();

                    List<BaseMessage> insertedMessages = cachedMessages.insertAllIfNotExist(results.getMessages());
                    List<BaseMessage> filteredMessages = excludeLocalUpdatedMessages(insertedMessages, results.getUpsertResults());
                    loadResult.set(new LoadResult(filteredMessages, results.upsertedToSentMessages()));

                    if (cachedMessages.size() == 0) {
                        return;
                    }

                    Logger.d("fromCache=%s, hasNoGap=%s", results.getFromCache(), wasSynced);
                    // The lower edge of the synced range moves only for server pages loaded from
                    // an already-synced edge.
                    if (!fromCache && wasSynced) {
                        oldestSyncedTs.setIfSmaller(cachedMessages.getOldestMessage().getCreatedAt());
                    }
                } catch (Exception e) {
                    error.set(new SendBirdException(e));
                } finally {
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error.get() == null) {
                                notifyDataSetChanged();
                            }

                            if (handler != null) {
                                if (error.get() != null) {
                                    handler.onResult(null, error.get());
                                } else {
                                    handler.onResult(loadResult.get().getMessages(), null);

                                    List<BaseMessage> upsertToSentMessages = loadResult.get().getUpsertToSentMessages();
                                    if (!upsertToSentMessages.isEmpty()) {
                                        notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertToSentMessages);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    void requestChangeLogs() {
        Logger.d(">> MessageCollection::requestChangeLogs(), lifecycle=%s", getCollectionLifecycle());
        // Skipped while the collection is not live, so the change-log request from initialize()
        // runs only after INITIALIZED has been set.
        if (!isLive()) {
            return;
        }

        repository.requestChangeLogs(new TokenDataSource() {
            @Override
            public String getToken() {
                return lastSyncedToken;
            }

            @Override
            public long getDefaultTimestamp() {
                long channelLastSyncedTs = channel.getLastSyncedChangeLogTs();
                Logger.d("channelLastSyncedTs=%s", channelLastSyncedTs);
                if (channelLastSyncedTs > 0) {
                    return channelLastSyncedTs;
                }

                BaseMessage oldestMessage = cachedMessages.getOldestMessage();
                if (oldestMessage != null) {
                    Logger.d("oldestMessage=%s, ts=%s", oldestMessage.getMessageId(), oldestMessage.getCreatedAt());
                    return oldestMessage.getCreatedAt();
                }

                long firstConnectedAt = Connection.getChangelogBaseTs();
                Logger.d("firstConnectedAt=%s", firstConnectedAt);
                return firstConnectedAt;
            }
        }, new MessageChangeLogsHandler() {
            @Override
            public void onResult(List<? extends BaseMessage> updatedMessages, List<Long> deletedMessageIds, String token) {
                // The token is stored before the results are applied. Updated messages go through
                // the normal upsert rules, and deleted IDs are removed from the list and merged
                // into the same result before notifying.
                lastSyncedToken = token;
                MessageCacheUpsertResults cacheApplyResults = upsertMessagesToCache(CollectionEventSource.MESSAGE_CHANGELOG, updatedMessages);
                cacheApplyResults.addDeletedMessages(cachedMessages.removeAllByMessageId(deletedMessageIds));
                notifyCacheUpsertResults(cacheApplyResults);
            }
        });
    }

    /**
     * Pages forward from startTs until a page covers endTs. Example: startTs 100, endTs 500. A
     * page of 100..300 leaves endTs outside, so the loop repeats from 300; a page of 300..600
     * covers 500 and stops the loop. Then one more page is loaded from 600 to read past the gap
     * and update hasNext. With fillHasMore false, only that last page is requested, starting from
     * endTs.
     */
    private void fillNextGap(final boolean fillHasMore, final long initialStartTs, final long endTs) {
        Logger.d(">> MessageCollection::fillNextGap() startTs=%s, endTs=%s", initialStartTs, endTs);
        // Skipped when the executor reports it is not enabled.
        if (!fillNextGapWorker.isEnabled()) {
            return;
        }

        fillNextGapWorker.submit(new Runnable() {
            @Override
            public void run() {
                long startTs = initialStartTs;
                try {
                    boolean loadMore;
                    do {
                        List<BaseMessage> results = new ArrayList<>();
                        List<MessageUpsertResult> upsertResults = new ArrayList<>();

                        if (fillHasMore) {
                            RepositoryMessageLoadResult loadResults = repository.fillNextGap(startTs);
                            results = loadResults.getMessages();
                            upsertResults = loadResults.getUpsertResults();
                        }

                        // An empty page also ends the loop; getLatestTs then returns 0, so the
                        // final page is requested from endTs.
                        loadMore = shouldLoadMore(results, endTs);
                        if (!loadMore) {
                            long nextRequestTs = getLatestTs(results);
                            if (nextRequestTs == 0) {
                                nextRequestTs = endTs;
                            }

                            RepositoryMessageLoadResult loadResults = repository.loadNextWithoutCache(nextRequestTs, params.getNextResultSize());
                            List<BaseMessage> nextResults = loadResults.getMessages();
                            upsertResults.addAll(loadResults.getUpsertResults());
                            if (!nextResults.isEmpty()) {
                                results.addAll(nextResults);
                                Collections.sort(results, cachedMessages.getComparator$sendbird_release());
                            }

                            int filteredCount = params.countExceptSameTsMessages(nextResults, nextRequestTs);
                            // This can only lower hasNext; a fill never turns it back on.
                            if (hasNext) {
                                hasNext = filteredCount >= params.getNextResultSize();
                            }
                        }

                        startTs = getLatestTs(results);
                        latestSyncedTs.setIfBigger(startTs);

                        // New messages are added to the list; those that just became sent are
                        // reported as updates rather than as additions.
                        List<BaseMessage> filteredResults = cachedMessages.insertAllIfNotExist(results);
                        final List<BaseMessage> localExcludedMessages = excludeLocalUpdatedMessages(filteredResults, upsertResults);
                        if (!localExcludedMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessageAdded(CollectionEventSource.MESSAGE_FILL, localExcludedMessages);
                                }
                            });
                        }

                        final List<BaseMessage> upsertedToSentMessages = ListExtensionsKt.filterMapToSentMessages(upsertResults);
                        if (!upsertedToSentMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertedToSentMessages);
                                }
                            });
                        }
                    } while (loadMore);

                    // Reached only when the loop finishes without an exception, so a failed fill
                    // leaves live events unable to extend latestSyncedTs.
                    concatEventMessageTs.set(true);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        });
    }

    /**
     * Mirror of fillNextGap toward older messages, using getOldestTs and its Long.MAX_VALUE empty
     * marker. It does not set concatEventMessageTs.
     */
    private void fillPreviousGap(final boolean fillHasMore, final long initialStartTs, final long endTs) {
        Logger.d("fillPreviousGap");
        if (!fillPreviousGapWorker.isEnabled()) {
            return;
        }

        fillPreviousGapWorker.submit(new Runnable() {
            @Override
            public void run() {
                long startTs = initialStartTs;
                try {
                    boolean loadMore;
                    do {
                        List<BaseMessage> results = new ArrayList<>();
                        List<MessageUpsertResult> upsertResults = new ArrayList<>();

                        if (fillHasMore) {
                            RepositoryMessageLoadResult loadResults = repository.fillPreviousGap(startTs);
                            results = loadResults.getMessages();
                            upsertResults = loadResults.getUpsertResults();
                        }

                        loadMore = shouldLoadMore(results, endTs);
                        if (!loadMore) {
                            // Long.MAX_VALUE marks an empty page, so the final page is requested
                            // from endTs instead.
                            long nextRequestTs = getOldestTs(results);
                            if (nextRequestTs == Long.MAX_VALUE) {
                                nextRequestTs = endTs;
                            }

                            RepositoryMessageLoadResult loadResults = repository.loadPreviousWithoutCache(nextRequestTs, params.getPreviousResultSize());
                            List<BaseMessage> previousResults = loadResults.getMessages();
                            upsertResults.addAll(loadResults.getUpsertResults());
                            if (!previousResults.isEmpty()) {
                                results.addAll(previousResults);
                                Collections.sort(results, cachedMessages.getComparator$sendbird_release());
                            }
                            int filteredCount = params.countExceptSameTsMessages(previousResults, nextRequestTs);
                            // This can only lower hasPrevious; a fill never turns it back on.
                            if (hasPrevious) {
                                hasPrevious = filteredCount >= params.getPreviousResultSize();
                            }
                        }

                        // Unlike the next-side fill, startTs and the synced edge are updated only
                        // when the page is not empty.
                        if (!results.isEmpty()) {
                            startTs = getOldestTs(results);
                            oldestSyncedTs.setIfSmaller(startTs);
                        }

                        List<BaseMessage> filteredResults = cachedMessages.insertAllIfNotExist(results);
                        final List<BaseMessage> localExcludedMessages = excludeLocalUpdatedMessages(filteredResults, upsertResults);
                        if (!localExcludedMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessageAdded(CollectionEventSource.MESSAGE_FILL, localExcludedMessages);
                                }
                            });
                        }

                        final List<BaseMessage> upsertedToSentMessages = ListExtensionsKt.filterMapToSentMessages(upsertResults);
                        if (!upsertedToSentMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertedToSentMessages);
                                }
                            });
                        }
                    } while (loadMore);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        });
    }

    /**
     * Runs on the calling thread (the gap-detect worker) for an empty list. It repeats only while
     * an exception has left loadedItems null, up to three failed attempts; a successful but empty
     * result ends the loop without changes.
     */
    private void fillPreviousAndNextBlocking(long startingPoint) {
        Logger.d("fillPreviousAndNextBlocking");
        int retryCount = 0;
        List<BaseMessage> loadedItems = null;

        do {
            try {
                RepositoryMessageLoadResult loadResults = repository.loadPreviousAndNextWithoutCache(startingPoint);
                loadedItems = loadResults.getMessages();
                if (!loadedItems.isEmpty()) {
                    long oldestTs = getOldestTs(loadedItems);
                    long latestTs = getLatestTs(loadedItems);
                    oldestSyncedTs.setIfSmaller(oldestTs);
                    latestSyncedTs.setIfBigger(latestTs);

                    List<BaseMessage> insertedMessages = cachedMessages.insertAllIfNotExist(loadedItems);

                    int cachedMessagesSize = cachedMessages.size();
                    // The same full-page tests as in initialize decide the flags from the list
                    // around startingPoint.
                    hasPrevious = cachedMessagesSize > 0 && cachedMessages.getCountBefore(startingPoint, true) >= params.getPreviousResultSize();
                    hasNext = cachedMessagesSize > 0 && cachedMessages.getCountAfter(startingPoint, true) >= params.getNextResultSize();
                    Logger.d("++ hasPrevious=%s, hasNext=%s", hasPrevious, hasNext);

                    final List<BaseMessage> localExcludedMessages = excludeLocalUpdatedMessages(insertedMessages, loadResults.getUpsertResults());
                    if (!localExcludedMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessageAdded(CollectionEventSource.MESSAGE_FILL, localExcludedMessages);
                            }
                        });
                    }

                    final List<BaseMessage> upsertedToSentMessages = loadResults.upsertedToSentMessages();
                    if (!upsertedToSentMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertedToSentMessages);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                retryCount++;
            }
            Logger.d("++ results size=%s, retry count=%s", loadedItems == null ? 0 : loadedItems.size(), retryCount);
        } while (loadedItems == null && retryCount < 3);
    }

    void checkHugeGapAndFillGap() {
        Logger.d("checkHugeGapAndFillGap lifecycle=%s", getCollectionLifecycle());
        // Skipped when the gap executor is not enabled or the collection is not live; the live
        // state is checked again once the task runs.
        if (!hugeGapDetectWorker.isEnabled() || !isLive()) {
            return;
        }

        hugeGapDetectWorker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    throwIfNotLive();
                } catch (SendBirdException e) {
                    return;
                }

                // An empty list has no edges to measure a gap from, so both sides are loaded
                // around startingPoint, and live events may then extend the range.
                if (cachedMessages.size() <= 0) {
                    fillPreviousAndNextBlocking(startingPoint);
                    concatEventMessageTs.set(true);
                    return;
                }

                long oldestSyncedTs = MessageCollection.this.oldestSyncedTs.get();
                long latestSyncedTs = MessageCollection.this.latestSyncedTs.get();
                long oldestCachedTs = cachedMessages.getOldestMessage().getCreatedAt();
                // When hasNext is false the newer edge is set to Long.MAX_VALUE, so the newer side
                // is treated as open up to the present.
                long latestCachedTs = hasNext ? cachedMessages.getLatestMessage().getCreatedAt() : Long.MAX_VALUE;

                // Checks run when at the newest end or when the synced range does not reach the
                // cached edges. Example: cached 100..500, synced 200..500, hasNext true → 200 >
                // 100, so a check runs. Otherwise the list is contiguous and live events may
                // extend it at once.
                if (!hasNext || oldestSyncedTs > oldestCachedTs || latestSyncedTs < latestCachedTs) {
                    try {
                        // This local params shadows the field for the rest of the try block; it
                        // describes both unsynced spans and how many cached messages lie outside
                        // the synced range.
                        GapCheckParams params = new GapCheckParams(
                                channel.getUrl(),
                                channel.getChannelType(),
                                oldestCachedTs,
                                oldestSyncedTs,
                                cachedMessages.getCountBefore(oldestSyncedTs, true),
                                latestSyncedTs,
                                latestCachedTs,
                                cachedMessages.getCountAfter(latestSyncedTs, true)
                        );
                        Pair<Boolean, GapCheckResult> results = repository.checkHugeGap(params);
                        // When the first value is true, only onHugeGapDetected is sent and nothing
                        // is filled; the app is left to decide, for example by rebuilding the
                        // collection.
                        if (results.first) {
                            notifyHugeGapDetected();
                        } else {
                            GapCheckResult gapCheckResult = results.second;
                            if (!gapCheckResult.getPrevMessages().isEmpty()) {
                                long oldestTs = getOldestTs(gapCheckResult.getPrevMessages());
                                MessageCollection.this.oldestSyncedTs.setIfSmaller(oldestTs);
                            }

                            if (!gapCheckResult.getNextMessages().isEmpty()) {
                                long latestTs = getLatestTs(gapCheckResult.getNextMessages());
                                MessageCollection.this.latestSyncedTs.setIfBigger(latestTs);
                            }

                            // Messages from both sides are inserted together, after the synced
                            // range has been widened to cover them.
                            List<BaseMessage> messages = new ArrayList<>();
                            messages.addAll(gapCheckResult.getNextMessages());
                            messages.addAll(gapCheckResult.getPrevMessages());

                            List<BaseMessage> insertedMessages = cachedMessages.insertAllIfNotExist(messages);
                            final List<BaseMessage> localExcludedMessages = excludeLocalUpdatedMessages(insertedMessages, gapCheckResult.getUpsertResults());

                            if (!localExcludedMessages.isEmpty()) {
                                SendBird.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyMessageAdded(CollectionEventSource.MESSAGE_FILL, localExcludedMessages);
                                    }
                                });
                            }

                            final List<BaseMessage> upsertedToSentMessages = gapCheckResult.upsertedToSentMessages();
                            if (!upsertedToSentMessages.isEmpty()) {
                                SendBird.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertedToSentMessages);
                                    }
                                });
                            }

                            // Any gap still left is filled from the new synced edges out to the
                            // cached edges, with each side on its own executor.
                            fillNextGap(gapCheckResult.nextHasMore(), MessageCollection.this.latestSyncedTs.get(), latestCachedTs);
                            fillPreviousGap(gapCheckResult.prevHasMore(), MessageCollection.this.oldestSyncedTs.get(), oldestCachedTs);
                        }
                    } catch (SendBirdException e) {
                        // When the gap check fails, both sides are filled page by page as if more
                        // remained.
                        Logger.d(e);
                        Logger.d("Manually filling gap.");
                        fillNextGap(true, MessageCollection.this.latestSyncedTs.get(), latestCachedTs);
                        fillPreviousGap(true, MessageCollection.this.oldestSyncedTs.get(), oldestCachedTs);
                    }
                } else {
                    MessageCollection.this.concatEventMessageTs.set(true);
                }
            }
        });
    }

    /**
     * Sorts each incoming message into add, update or delete with calculateUpdateAction, and also
     * collects children whose parent copy changed. Changes are applied in the order insert,
     * update, remove, and the returned lists are exactly what notifyCacheUpsertResults reports.
     */
    private MessageCacheUpsertResults upsertMessagesToCache(
            CollectionEventSource source,
            final List<? extends BaseMessage> messages
    ) {
        Logger.d("source: %s, messages: %s", source, messages.size());
        List<BaseMessage> addedMessages = new ArrayList<>();
        List<BaseMessage> updatedMessages = new ArrayList<>();
        List<BaseMessage> deletedMessages = new ArrayList<>();

        if (messages.size() > 0) {
            // Parent data is refreshed in children only when replies are included and the payload
            // filter asks for parent message info.
            boolean includeParent = params.replyTypeFilter != ReplyTypeFilter.NONE &&
                    params.messagePayloadFilter.shouldIncludeParentMessageInfo();

            for (final BaseMessage message : messages) {
                switch (calculateUpdateAction(message)) {
                    case ADD: {
                        addedMessages.add(message);
                        break;
                    }

                    case UPDATE: {
                        updatedMessages.add(message);
                        break;
                    }

                    case DELETE: {
                        deletedMessages.add(message);
                        break;
                    }
                }

                if (includeParent) {
                    List<BaseMessage> parentUpdatedMessages = updateParentMessageInChildMessages(message);
                    if (parentUpdatedMessages != null) {
                        updatedMessages.addAll(parentUpdatedMessages);
                    }
                }
            }

            cachedMessages.insertAllIfNotExist(addedMessages);
            cachedMessages.updateAllIfExist(updatedMessages);
            cachedMessages.removeAllIfExist(deletedMessages);

            return new MessageCacheUpsertResults(source, addedMessages, updatedMessages, deletedMessages);
        }
        return new MessageCacheUpsertResults(source);
    }

    /**
     * Returns null when the message has no children; otherwise returns the loaded children whose
     * applyParentMessage reported a change.
     */
    private List<BaseMessage> updateParentMessageInChildMessages(final BaseMessage parentMessage) {
        if (parentMessage.hasChildMessages()) {
            List<BaseMessage> childMessages = cachedMessages.filter(new Function1<BaseMessage, Boolean>() {
                @Override
                public Boolean invoke(BaseMessage baseMessage) {
                    return baseMessage.parentMessageId == parentMessage.getMessageId();
                }
            });

            List<BaseMessage> updatedList = new ArrayList<>();
            for (BaseMessage child : childMessages) {
                if (child.applyParentMessage(parentMessage)) {
                    updatedList.add(child);
                }
            }
            return updatedList;
        }
        return null;
    }

    /**
     * With an empty list, anything matching params is added. Otherwise: matching and inside the
     * viewable range → UPDATE if present, ADD if not; not matching or outside → DELETE if present,
     * NONE if not.
     */
    private UpdateAction calculateUpdateAction(BaseMessage message) {
        boolean containedInNewCollectionType = params.belongsTo(message);
        if (cachedMessages.isEmpty()) {
            return containedInNewCollectionType ? UpdateAction.ADD : UpdateAction.NONE;
        } else {
            boolean containedInCache = cachedMessages.contains(message);
            Logger.d("++ contains = %s, belongsTo = %s", containedInCache, containedInNewCollectionType);
            if (containedInNewCollectionType && shouldAddMessageToView(message)) {
                return containedInCache ? UpdateAction.UPDATE : UpdateAction.ADD;
            } else {
                return containedInCache ? UpdateAction.DELETE : UpdateAction.NONE;
            }
        }
    }

    /**
     * True inside the synced range, below it when no older page remains, or above it when no newer
     * page remains. Example: synced 100..500, message at 600: false while hasNext is true, true
     * once it is false.
     */
    private boolean shouldAddMessageToView(BaseMessage message) {
        long msgCreatedAt = message.getCreatedAt();
        long oldestSyncedTs = this.oldestSyncedTs.get();
        long latestSyncedTs = this.latestSyncedTs.get();

        return oldestSyncedTs <= msgCreatedAt && msgCreatedAt <= latestSyncedTs ||
                (msgCreatedAt <= oldestSyncedTs && !hasPrevious) ||
                (msgCreatedAt >= latestSyncedTs && !hasNext);
    }

    /**
     * Applies the params' payload filter to each message object in place.
     */
    private void filterMessagePayload(List<BaseMessage> messages) {
        for (BaseMessage message : messages) {
            message.filterMessagePayload(params.getMessagePayloadFilter());
        }
    }

    private void notifyCacheUpsertResults(final MessageCacheUpsertResults cacheApplyResults) {
        // The first handler check avoids posting when nobody listens. The handler is read again on
        // the UI thread because dispose() may clear it in between.
        if (!isLive() || handler == null) {
            return;
        }

        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                final MessageCollectionHandler handler = MessageCollection.this.handler;
                if (handler == null) {
                    return;
                }

                // Callbacks fire in the order added, updated, deleted, each with the first
                // message's sending status; a data-set refresh follows only when at least one list
                // is non-empty and the source is not local.
                List<BaseMessage> addedMessages = cacheApplyResults.getAddedMessages();
                if (addedMessages.size() > 0) {
                    filterMessagePayload(addedMessages);
                    handler.onMessagesAdded(
                            new MessageContext(cacheApplyResults.getCollectionEventSource(), addedMessages.get(0).getSendingStatus()),
                            channel, addedMessages
                    );
                }

                List<BaseMessage> updatedMessages = cacheApplyResults.getUpdatedMessages();
                if (updatedMessages.size() > 0) {
                    filterMessagePayload(updatedMessages);
                    handler.onMessagesUpdated(
                            new MessageContext(cacheApplyResults.getCollectionEventSource(), updatedMessages.get(0).getSendingStatus()),
                            channel, updatedMessages
                    );
                }

                List<BaseMessage> deletedMessages = cacheApplyResults.getDeletedMessages();
                if (deletedMessages.size() > 0) {
                    handler.onMessagesDeleted(
                            new MessageContext(cacheApplyResults.getCollectionEventSource(), deletedMessages.get(0).getSendingStatus()),
                            channel, deletedMessages
                    );
                }

                if (cacheApplyResults.hasChanges()) {
                    notifyDataSetChangedExceptLocalSource(cacheApplyResults.getCollectionEventSource());
                }
            }
        });
    }

    public GroupChannel getChannel() {
        return channel;
    }

    static BaseMessage getMessageFromCache(long messageId) {
        // Static lookup by message ID through MessageRepository's cache, not through any
        // collection's in-memory list.
        return MessageRepository.loadMessageFromCache(messageId);
    }

    private void notifyDataSetChanged(boolean forceNotify) {
    }

    private void refreshFailedLiveData() {
    }

    private void refreshPendingLiveData() {
    }

    /**
     * True only for a non-empty page whose timestamp span does not include endTs. Example: page
     * 100..300, endTs 500 → true; page 300..600 → false.
     */
    private static boolean shouldLoadMore(List<BaseMessage> oldResults, long endTs) {
        Logger.d("MessageCollection::shouldLoadMore() endTs=%s", endTs);
        return !(oldResults == null || oldResults.isEmpty()) &&
                !(endTs >= MessageCollection.getOldestTs(oldResults) &&
                        endTs <= MessageCollection.getLatestTs(oldResults));
    }

    /**
     * Reads only the first and last elements, which works for a list sorted in either direction.
     * Example: descending [500, …, 100] gives 500. An empty list gives 0.
     */
    private static long getLatestTs(List<BaseMessage> list) {
        if (list.isEmpty()) {
            return 0;
        }

        BaseMessage startMsg = list.get(0);
        BaseMessage endMsg = list.get(list.size() - 1);
        return Math.max(startMsg.getCreatedAt(), endMsg.getCreatedAt());
    }

    /**
     * Also reads only the ends of a sorted list; an empty list gives Long.MAX_VALUE, the marker
     * fillPreviousGap checks for.
     */
    private static long getOldestTs(List<BaseMessage> list) {
        if (list.isEmpty()) {
            return Long.MAX_VALUE;
        }

        BaseMessage startMsg = list.get(0);
        BaseMessage endMsg = list.get(list.size() - 1);
        return Math.min(startMsg.getCreatedAt(), endMsg.getCreatedAt());
    }

    /**
     * Works on a new list, so the caller's list keeps every message. remove() matches by equals,
     * and only PENDING_TO_SUCCEEDED and FAILED_TO_SUCCEEDED results are removed.
     */
    private List<BaseMessage> excludeLocalUpdatedMessages(
            List<BaseMessage> sourceMessages,
            List<MessageUpsertResult> upsertResults) {
        List<BaseMessage> copy = new ArrayList<>(sourceMessages);
        for (MessageUpsertResult upsertResult : upsertResults) {
            if (upsertResult.getType() == MessageUpsertResult.UpsertType.PENDING_TO_SUCCEEDED ||
                    upsertResult.getType() == MessageUpsertResult.UpsertType.FAILED_TO_SUCCEEDED) {
                copy.remove(upsertResult.getUpsertedMessage());
            }
        }
        return copy;
    }

    public void removeFailedMessages(
            final List<BaseMessage> failedMessages,
            final RemoveFailedMessagesHandler handler) {
        // The early callback covers only DISPOSED and CREATED; in any other non-initialized
        // lifecycle the handler is not called and no work is queued.
        if (!isInitialized()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                @Override
                public void run(RemoveFailedMessagesHandler listener) {
                    switch (getCollectionLifecycle()) {
                        case DISPOSED: {
                            listener.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        }

                        case CREATED: {
                            listener.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                        }
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again on the worker. On success the handler receives the string list
                    // returned by deleteFailedMessages for the given messages.
                    throwIfNotInitialized();

                    final List<String> requestIds = MessageDataSource.getInstance().deleteFailedMessages(channel, failedMessages);
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                        @Override
                        public void run(RemoveFailedMessagesHandler listener) {
                            listener.onResult(requestIds, null);
                        }
                    });
                } catch (final Exception e) {
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                        @Override
                        public void run(RemoveFailedMessagesHandler listener) {
                            listener.onResult(null, new SendBirdException(e));
                        }
                    });
                }
            }
        });
    }

    public void removeAllFailedMessages(final RemoveAllFailedMessagesHandler handler) {
        // Same lifecycle gating as removeFailedMessages; on success the handler receives a null
        // error.
        if (!isInitialized()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                @Override
                public void run(RemoveAllFailedMessagesHandler listener) {
                    switch (getCollectionLifecycle()) {
                        case DISPOSED: {
                            listener.onResult(new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        }

                        case CREATED: {
                            listener.onResult(new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                        }
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    throwIfNotInitialized();

                    MessageDataSource.getInstance().deleteAllFailedMessages(channel);
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                        @Override
                        public void run(RemoveAllFailedMessagesHandler listener) {
                            listener.onResult(null);
                        }
                    });
                } catch (final Exception e) {
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                        @Override
                        public void run(RemoveAllFailedMessagesHandler listener) {
                            listener.onResult(new SendBirdException(e));
                        }
                    });
                }
            }
        });
    }


    /**
     * Pairs the messages to return from a load with the messages that became sent during it, which
     * are reported separately as updates.
     */
    private static class LoadResult {
        private final List<BaseMessage> messages;
        private final List<BaseMessage> upsertToSentMessages;

        public LoadResult(List<BaseMessage> messages, List<BaseMessage> upsertToSentMessages) {
            this.messages = messages;
            this.upsertToSentMessages = upsertToSentMessages;
        }

        public List<BaseMessage> getMessages() {
            return messages;
        }

        public List<BaseMessage> getUpsertToSentMessages() {
            return upsertToSentMessages;
        }

        /**
         * Fresh mutable lists, because callers may append cache-tail messages to getMessages().
         */
        public static LoadResult empty() {
            return new LoadResult(new ArrayList<BaseMessage>(), new ArrayList<BaseMessage>());
        }
    }

    /**
     * Carries the outcome of one upsert batch and the source it came from, so
     * notifyCacheUpsertResults can emit the matching callbacks.
     */
    private static class MessageCacheUpsertResults {
        private final CollectionEventSource collectionEventSource;
        private final List<BaseMessage> addedMessages;
        private final List<BaseMessage> updatedMessages;
        /**
         * Not final, because addDeletedMessages replaces it with a merged list.
         */
        private List<BaseMessage> deletedMessages;

        private MessageCacheUpsertResults(CollectionEventSource collectionEventSource) {
            this.collectionEventSource = collectionEventSource;
            addedMessages = new ArrayList<>();
            updatedMessages = new ArrayList<>();
            deletedMessages = new ArrayList<>();
        }

        private MessageCacheUpsertResults(
                CollectionEventSource collectionEventSource,
                List<BaseMessage> addedMessages,
                List<BaseMessage> updatedMessages,
                List<BaseMessage> deletedMessages) {
            this.collectionEventSource = collectionEventSource;
            this.addedMessages = addedMessages;
            this.updatedMessages = updatedMessages;
            this.deletedMessages = deletedMessages;
        }

        public CollectionEventSource getCollectionEventSource() {
            return collectionEventSource;
        }

        private List<BaseMessage> getAddedMessages() {
            return addedMessages;
        }

        private List<BaseMessage> getUpdatedMessages() {
            return updatedMessages;
        }

        private List<BaseMessage> getDeletedMessages() {
            return deletedMessages;
        }

        private boolean hasChanges() {
            return !addedMessages.isEmpty() || !updatedMessages.isEmpty() || !deletedMessages.isEmpty();
        }

        private void addDeletedMessages(List<BaseMessage> deletedMessages) {
            // Merging through a HashSet drops messages deleted twice, but the resulting list has
            // no guaranteed order.
            if (deletedMessages.isEmpty()) return;

            Set<BaseMessage> set = new HashSet<>(this.deletedMessages);
            set.addAll(deletedMessages);
            this.deletedMessages = new ArrayList<>(set);
        }

        @Override
        public String toString() {
            return "MessageCacheUpsertResults{" +
                    "collectionEventSource=" + collectionEventSource +
                    ", addedMessages=" + addedMessages +
                    ", updatedMessages=" + updatedMessages +
                    ", deletedMessages=" + deletedMessages +
                    '}';
        }
    }

    /**
     * A helper class that creates <code>MessageCollection</code> instances.
     * <p><h2>Note</h2>
     * The params passed to the <code>Builder</code> are copied when the <code>build()</code> method is called.
     */
    public static class Builder {
        private MessageCollectionHandler handler;
        private final Bundle bundle = new Bundle();
        private final GroupChannel channel;
        private final MessageListParams params;

        public Builder(GroupChannel channel, MessageListParams params) {
            this.channel = channel;
            this.params = params;
        }

        public Builder setMessageCollectionHandler(MessageCollectionHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setStartingPoint(long startingPoint) {
            bundle.putLong("KEY_MESSAGE_STARTING_POINT", startingPoint);
            return this;
        }

        public MessageCollection build() {
            // Works on params.clone(), so the caller's params object is not modified.
            MessageListParams params = this.params.clone();

            int previousSize = params.getPreviousResultSize();
            int nextSize = params.getNextResultSize();
            // A non-positive page size is replaced by 40 on the cloned params, with a warning
            // logged for each side.
            if (previousSize <= 0) {
                Logger.w("-- warning (previous size is set the default value)");
                previousSize = 40;
                params.setPreviousResultSize(previousSize);
            }

            if (nextSize <= 0) {
                Logger.w("-- warning (next size is set the default value)");
                nextSize = 40;
                params.setNextResultSize(nextSize);
            }


            MessageCollection messageCollection = new MessageCollection(channel, params, bundle);
            // Uses the setter, which skips the assignment only for a disposed collection, and a
            // new collection is not disposed.
            messageCollection.setMessageCollectionHandler(handler);

            return messageCollection;
        }
    }
}
