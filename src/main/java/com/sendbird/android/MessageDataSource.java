package com.sendbird.android;

import com.sendbird.android.db.MessageDao;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data source for messages. Sent messages are read from and written to the DB. Unsent local
 * messages (pending, failed, cancelled) live in memory by request ID, whether or not local caching
 * is on, and are written to the DB too so that they outlast a restart. Every change of a local
 * message is posted to the LocalMessageHandlers on the UI thread.
 */
final class MessageDataSource extends BaseDataSource<MessageDao> {
    interface LocalMessageHandler {
        void onUpsert(MessageUpsertResult result);

        void onCancelled(BaseMessage message);
    }

    /**
     * Keyed by request ID. ConcurrentHashMap lets entries be removed while the map is being
     * iterated, as deleteAll does.
     */
    private final ConcurrentHashMap<String, BaseMessage> localMessages = new ConcurrentHashMap<>();
    /**
     * Keyed by the caller's ID. Adding again with the same ID replaces the handler.
     */
    private final ConcurrentHashMap<String, LocalMessageHandler> localMessageHandlers = new ConcurrentHashMap<>();

    private MessageDataSource() {
    }

    static MessageDataSource getInstance() {
        return MessageCacheHolder.INSTANCE;
    }

    @Override
    MessageDao getDao() {
        return DB.getDB().getMessageDao();
    }

    @Override
    void clearMemoryCache() {
        // Only local messages are dropped. The handlers stay registered.
        localMessages.clear();
    }

    @Override
    boolean clearDb() {
        return addDBJobForced(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao dao) {
                dao.clear();
                return true;
            }
        }, true, true);
    }

    void addLocalMessageHandler(String id, LocalMessageHandler handler) {
        localMessageHandlers.put(id, handler);
    }

    void removeLocalMessageHandler(String id) {
        localMessageHandlers.remove(id);
    }

    /**
     * Stores one message and tells the handlers how the local messages changed.
     */
    MessageUpsertResult upsert(BaseMessage message) {
        Logger.d(">> MessageDataSource::upsert() %s", message);
        // Memory is updated before the DB job is queued, so it already holds the message when the
        // handlers run.
        final MessageUpsertResult result = replaceLocalCopy(message);
        store(Collections.singletonList(message), false);
        // Each handler gets its own post. With none registered, nothing is posted.
        for (final LocalMessageHandler handler : localMessageHandlers.values()) {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    handler.onUpsert(result);
                }
            });
        }
        return result;
    }

    /**
     * Stores loaded messages without telling the handlers, since the loader reports them itself.
     * Returns the unsent local copies the messages replaced (see MessageUpsertResult
     * .ofReplacedLocalMessages). With isUpdated, only messages already stored are rewritten.
     */
    List<BaseMessage> upsertAll(List<BaseMessage> messages, boolean isUpdated) {
        Logger.d(">> MessageDataSource::upsertAll() size: %s, isUpdated: %s", messages.size(), isUpdated);
        List<BaseMessage> replaced = new ArrayList<>();
        for (BaseMessage message : messages) {
            // A poll on a user message is stored in its own data source first.
            if (message instanceof UserMessage && ((UserMessage) message).getPoll() != null) {
                PollDataSource.INSTANCE.upsert(((UserMessage) message).getPoll());
            }
            BaseMessage localCopy = replaceLocalCopy(message).getDeletedMessage();
            if (localCopy != null) {
                replaced.add(localCopy);
            }
        }
        // One DB job covers the whole list rather than one per message.
        store(messages, isUpdated);
        return replaced;
    }

    /**
     * A sent message takes its local copy out of memory; an unsent one takes the copy's place.
     */
    private MessageUpsertResult replaceLocalCopy(BaseMessage message) {
        BaseMessage localCopy = null;
        // A message with an empty request ID has no local copy and leaves memory as is.
        if (!message.getRequestId().isEmpty()) {
            if (message.getSendingStatus() == BaseMessage.SendingStatus.SUCCEEDED) {
                // A sent message no longer needs its unsent copy. The removed copy is reported as
                // deleted.
                localCopy = localMessages.remove(message.getRequestId());
            } else {
                // put returns the previous copy that this message replaces, or null on the first
                // store.
                localCopy = localMessages.put(message.getRequestId(), message);
            }
        }
        // localCopy is null when nothing was replaced.
        return new MessageUpsertResult(localCopy, message);
    }

    private void store(final List<BaseMessage> messages, final boolean onlyExisting) {
        addDBJob(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao dao) {
                dao.upsertAll(messages, onlyExisting);
                return true;
            }
        }, false);
    }

    BaseMessage getMessage(final long messageId) {
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao dao) {
                return dao.get(messageId);
            }
        }, null);
    }

    /**
     * The cached sent messages of the channel around startTs, oldest first whatever the params'
     * order, since callers page on from the last one.
     */
    List<BaseMessage> loadMessages(final long startTs, final BaseChannel channel, final MessageListParams params) {
        return addDBJob(new DBJob<MessageDao, List<BaseMessage>>() {
            @Override
            public List<BaseMessage> call(MessageDao dao) {
                return dao.loadSucceeded(channel.getUrl(), startTs, params.getPreviousResultSize(), params.getNextResultSize(),
                        params.isInclusive(), params.replyTypeFilter == ReplyTypeFilter.ALL);
            }
        }, new ArrayList<BaseMessage>());
    }

    /**
     * Takes the stored unsent messages into memory (after a restart) and returns those registered
     * for auto-resend, oldest first.
     */
    Collection<BaseMessage> loadAllPendingMessages() {
        List<BaseMessage> stored = addDBJob(new DBJob<MessageDao, List<BaseMessage>>() {
            @Override
            public List<BaseMessage> call(MessageDao dao) {
                return dao.loadUnsent();
            }
        }, Collections.<BaseMessage>emptyList());
        // putIfAbsent keeps a copy already in memory, which may be newer than the stored one.
        for (BaseMessage message : stored) {
            localMessages.putIfAbsent(message.getRequestId(), message);
        }
        List<BaseMessage> pending = new ArrayList<>();
        // Goes over all local messages, so pending messages created since the start are included
        // alongside the stored ones.
        for (BaseMessage message : localMessages.values()) {
            if (message.getSendingStatus() == BaseMessage.SendingStatus.PENDING && message.isAutoResendRegistered()) {
                pending.add(message);
            }
        }
        // Oldest first, so messages are resent in the order they were created.
        Collections.sort(pending, new Comparator<BaseMessage>() {
            @Override
            public int compare(BaseMessage left, BaseMessage right) {
                return Long.compare(left.getCreatedAt(), right.getCreatedAt());
            }
        });
        return pending;
    }

    /**
     * Marks the messages cancelled, stores them so, and tells the handlers.
     */
    void cancelAutoResendMessages(List<BaseMessage> messages) {
        for (BaseMessage message : messages) {
            // Memory gets the cancelled state before the DB job is queued and before any handler
            // runs.
            message.setSendingStatus(BaseMessage.SendingStatus.CANCELED);
            message.setAutoResendRegistered(false);
            // put rather than putIfAbsent, so this instance replaces any other copy with the same
            // request ID.
            localMessages.put(message.getRequestId(), message);
        }
        store(messages, false);
        for (final BaseMessage message : messages) {
            for (final LocalMessageHandler handler : localMessageHandlers.values()) {
                SendBird.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.onCancelled(message);
                    }
                });
            }
        }
    }

    List<BaseMessage> loadPendingMessages(GroupChannel channel) {
        return loadLocalMessages(channel, false);
    }

    /**
     * Failed messages and cancelled ones, which can be resent or removed alike.
     */
    List<BaseMessage> loadFailedMessages(GroupChannel channel) {
        return loadLocalMessages(channel, true);
    }

    private List<BaseMessage> loadLocalMessages(GroupChannel channel, boolean failed) {
        List<BaseMessage> messages = new ArrayList<>();
        for (BaseMessage message : localMessages.values()) {
            BaseMessage.SendingStatus status = message.getSendingStatus();
            // CANCELED counts as failed, so cancelled messages are listed and deleted with failed
            // ones. SUCCEEDED never matches either list.
            boolean isFailed = status == BaseMessage.SendingStatus.FAILED || status == BaseMessage.SendingStatus.CANCELED;
            if (channel.getUrl().equals(message.getChannelUrl()) && (failed ? isFailed : status == BaseMessage.SendingStatus.PENDING)) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Removes those of the messages that are failed messages of the channel, and returns their
     * request IDs.
     */
    List<String> deleteFailedMessages(GroupChannel channel, List<BaseMessage> messages) {
        List<BaseMessage> failed = loadFailedMessages(channel);
        final List<String> requestIds = new ArrayList<>();
        for (BaseMessage message : messages) {
            // Relies on the messages' equals. A message not failed in this channel, or already
            // removed, is skipped.
            if (failed.contains(message) && localMessages.remove(message.getRequestId()) != null) {
                requestIds.add(message.getRequestId());
            }
        }
        // No DB job is queued when nothing was removed.
        if (!requestIds.isEmpty()) {
            addDBJob(new DBJob<MessageDao, Boolean>() {
                @Override
                public Boolean call(MessageDao dao) {
                    dao.deleteUnsent(requestIds);
                    return true;
                }
            }, false);
        }
        return requestIds;
    }

    /**
     * Removes every failed or cancelled message of the channel.
     */
    void deleteAllFailedMessages(GroupChannel channel) {
        deleteFailedMessages(channel, loadFailedMessages(channel));
    }

    /**
     * Removes the stored sent messages with these IDs.
     */
    void deleteSentMessages(final List<Long> messageIds) {
        // An empty list queues no DB job.
        if (messageIds.isEmpty()) {
            return;
        }
        addDBJob(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao dao) {
                dao.deleteSent(messageIds);
                return true;
            }
        }, false);
    }

    void deleteAll(String channelUrl) {
        deleteAll(Collections.singletonList(channelUrl));
    }

    /**
     * Removes every message of the channels, stored or local, even with caching off.
     */
    void deleteAll(final List<String> channelUrls) {
        // Removing during iteration is allowed on a ConcurrentHashMap, and the iterator does not
        // throw.
        for (BaseMessage message : localMessages.values()) {
            if (channelUrls.contains(message.getChannelUrl())) {
                localMessages.remove(message.getRequestId());
            }
        }
        addDBJobForced(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao dao) {
                dao.deleteAll(channelUrls);
                return true;
            }
        }, false, false);
    }

    /**
     * Holder class: the instance is built on the first getInstance, and JVM class initialization
     * creates it once even with concurrent first calls.
     */
    private static class MessageCacheHolder {
        private static final MessageDataSource INSTANCE = new MessageDataSource();
    }
}
