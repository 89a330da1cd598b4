/*
 * Loads messages for one group channel, either from the local message cache or from blocking
 * server requests, and writes what the server returns back into the cache. The loaders clone the
 * shared MessageListParams so each query points one way, previous-only or next-only, inclusive or
 * not. They then route it either to loadMessages, which serves from cache only when the channel's
 * chunk covers the start timestamp and the cache holds enough, or to loadMessagesWithoutCache,
 * which fetches with all payload and upserts. Returned messages are payload-filtered with the
 * original params after any cache write. Change logs go through a pager and are re-sorted against
 * the params before reaching the handler, and dispose releases that pager.
 */
package com.sendbird.android;

import android.util.Pair;

import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.repository.RepositoryMessageLoadResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The channel and params are fixed at construction, and the directional loaders change only clones
 * of params.
 */
class MessageRepository {
    private final GroupChannel channel;
    private final MessageListParams params;
    private final MessageChangeLogsPager changeLogsPager;
    /**
     * Page size used by fillPreviousGap and fillNextGap, so one gap-fill request fetches up to 100
     * messages past the start timestamp.
     */
    private final int FILL_MESSAGE_COUNT = 100;

    MessageRepository(GroupChannel channel, MessageListParams params) {
        this.channel = channel;
        this.params = params;
        this.changeLogsPager = new MessageChangeLogsPager(channel);
    }

    void dispose() {
        Logger.d(">> MessageRepository::dispose()");
        this.changeLogsPager.dispose();
    }

    void requestChangeLogs(final TokenDataSource tokenDataSource, final MessageChangeLogsHandler handler) {
        Logger.d(">> MessageRepository::requestChangeLogs()");

        // Wraps the caller's handler so each change-log page is filtered against params before the
        // caller sees it.
        this.changeLogsPager.request(tokenDataSource, new MessageChangeLogsHandler() {
            @Override
            public void onResult(List<? extends BaseMessage> updatedMessages, List<Long> deletedMessageIds, String token) {
                Logger.d("++ updatedMessages size=%s, deletedMessageIds size=%s, token=%s", updatedMessages.size(), deletedMessageIds.size(), token);

                // filter changeLogs by MessageListParams; messages outside the params are reported as deleted
                List<BaseMessage> adjustedUpdatedMessages = new ArrayList<>();
                for (BaseMessage updatedMessage : updatedMessages) {
                    if (params.belongsTo(updatedMessage)) {
                        // The payload filter changes the message object in place before it is
                        // forwarded.
                        updatedMessage.filterMessagePayload(params.getMessagePayloadFilter());
                        adjustedUpdatedMessages.add(updatedMessage);
                    }
                    else {
                        // Appends to the list the pager passed in. Traced: 3 updates of which 1 no
                        // longer matches params reach the handler as 2 updates plus one extra
                        // deleted id.
                        deletedMessageIds.add(updatedMessage.getMessageId());
                    }
                }

                handler.onResult(adjustedUpdatedMessages, deletedMessageIds, token);
            }
        });
    }

    RepositoryMessageLoadResult loadNext(long startTs) throws Exception {
        Logger.d(">> MessageRepository::loadNext()");

        // The public entry stays eligible for the cache, includes messages at startTs, and takes
        // its size from params.
        return loadNext(startTs, false, true, this.params.getNextResultSize());
    }

    private RepositoryMessageLoadResult loadNext(long startTs, boolean fromWithoutCache, boolean includeStartData, int nextResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadNext()");

        // Cloning keeps the shared params unchanged. Setting the previous size to 0 turns the
        // query into a next-only fetch.
        MessageListParams cloneParams = this.params.clone();
        cloneParams.setPreviousResultSize(0);
        cloneParams.setInclusive(includeStartData);
        cloneParams.setNextResultSize(nextResultSize);

        RepositoryMessageLoadResult loadResult;
        // The cache path is taken only when local caching is on and the caller has not asked to
        // bypass it.
        if (SendBird.isUsingLocalCaching() && !fromWithoutCache) {
            loadResult = loadMessages(this.channel, startTs, cloneParams);
        }
        else {
            loadResult = loadMessagesWithoutCache(this.channel, startTs, cloneParams);
        }

        return loadResult;
    }

    RepositoryMessageLoadResult loadPrevious(long startTs) throws Exception {
        Logger.d(">> MessageRepository::loadPrevious()");

        return loadPrevious(startTs, false, true, this.params.getPreviousResultSize());
    }

    private RepositoryMessageLoadResult loadPrevious(long startTs, boolean fromWithoutCache, boolean includeStartData, int previousResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadPrevious()");

        MessageListParams cloneParams = this.params.clone();
        // Mirror of the next-only setup: a next size of 0 makes loadMessages treat any in-chunk
        // cache result as enough.
        cloneParams.setNextResultSize(0);
        cloneParams.setInclusive(includeStartData);
        cloneParams.setPreviousResultSize(previousResultSize);

        RepositoryMessageLoadResult loadResult;
        if (SendBird.isUsingLocalCaching() && !fromWithoutCache) {
            loadResult = loadMessages(this.channel, startTs, cloneParams);
        }
        else {
            loadResult = loadMessagesWithoutCache(this.channel, startTs, cloneParams);
        }

        return loadResult;
    }

    RepositoryMessageLoadResult loadPreviousAndNextWithoutCache(long startTs) throws Exception {
        Logger.d(">> MessageRepository::loadPreviousAndNext()");

        // Uses both directional sizes from params as they are. loadMessagesWithoutCache clones
        // them before the request.
        return loadMessagesWithoutCache(this.channel, startTs, params);
    }

    List<BaseMessage> loadPreviousAndNextFromCache(long startTs) {
        // Reads the cache only, and returns an empty list when local caching is off.
        return loadMessagesFromCache(startTs, this.channel, this.params);
    }

    /**
     * Pages forward through the cache until a page comes back short or with nothing past startTs,
     * as with a next size of zero. Each page starts at the last message's createdAt and is
     * inclusive, so messages at the boundary timestamp can appear in two pages. Example: with a
     * next size of 30, a page with 30 messages past startTs loops again, while a page with 12
     * stops.
     */
    List<BaseMessage> loadNextFromCacheUntilEnd(long startTs) {
        Logger.d(">> MessageRepository::loadNextFromCacheUntilEnd() ts=%s", startTs);

        List<BaseMessage> messages = new ArrayList<>();

        boolean bContinue;
        do {
            MessageListParams cloneParams = this.params.clone();
            cloneParams.setPreviousResultSize(0);
            cloneParams.setInclusive(true);

            List<BaseMessage> res = loadMessagesFromCache(startTs, this.channel, cloneParams);
            messages.addAll(res);

            // The count > 0 guard ends the loop when a page adds nothing counted, so it cannot
            // repeat forever at the same startTs.
            int count = cloneParams.countExceptSameTsMessages(res, startTs);
            bContinue = count > 0 && count >= cloneParams.getNextResultSize();

            if (!res.isEmpty()) {
                startTs = res.get(res.size() - 1).getCreatedAt();
            }
        }
        while (bContinue);

        return messages;
    }

    private static List<BaseMessage> loadMessagesFromCache(long startTs, BaseChannel channel, MessageListParams params) {
        Logger.d(">> MessageRepository::loadMessagesFromCache()");

        // Without local caching, every cache read yields an empty result.
        if (!SendBird.isUsingLocalCaching()) {
            return Collections.emptyList();
        }

        List<BaseMessage> messages = MessageDataSource.getInstance().loadMessages(startTs, channel, params);
        filterMessagePayload(params, messages);

        return messages;
    }

    Pair<Boolean, GapCheckResult> checkHugeGap(GapCheckParams gapCheckParams) throws SendBirdException {
        Logger.d(">> MessageRepository::checkHugeGap()");

        // Requests full payload so the cache stores whole messages. The caller's payload filter is
        // applied only after the upsert.
        MessageListParams cloneParams = MessageListParams.cloneIncludingAllPayload(this.params);
        JsonObject resObj = APIClient.getInstance().checkHugeGapOrGetMessages(cloneParams, gapCheckParams).getAsJsonObject();

        // A missing is_huge_gap key counts as no huge gap.
        boolean bHugeGap = resObj.has("is_huge_gap") && resObj.get("is_huge_gap").getAsBoolean();
        if (!bHugeGap) {
            List<BaseMessage> prevMessages = new ArrayList<>();
            List<BaseMessage> nextMessages = new ArrayList<>();

            // When there is no huge gap, the response must carry both message arrays. Gson's get
            // returns null for an absent key, and the next call would then throw.
            JsonArray prevMessagesArray = resObj.get("prev_messages").getAsJsonArray();
            for (JsonElement msgJson : prevMessagesArray) {
                // Entries that createMessage cannot turn into a message come back as null and are
                // dropped.
                BaseMessage message = BaseMessage.createMessage(msgJson, this.channel.getUrl(), BaseChannel.ChannelType.GROUP);
                if (message != null) {
                    prevMessages.add(message);
                }
            }

            JsonArray nextMessagesArray = resObj.get("next_messages").getAsJsonArray();
            for (JsonElement msgJson : nextMessagesArray) {
                BaseMessage message = BaseMessage.createMessage(msgJson, this.channel.getUrl(), BaseChannel.ChannelType.GROUP);
                if (message != null) {
                    nextMessages.add(message);
                }
            }

            boolean isUpdated = false;
            boolean hasPrevious = resObj.has("prev_hasmore") && resObj.get("prev_hasmore").getAsBoolean();
            boolean hasNext = resObj.has("next_hasmore") && resObj.get("next_hasmore").getAsBoolean();
            List<BaseMessage> upsertedMessages = new ArrayList<>();

            // The cache is written only when the channel supports local caching, and otherwise
            // upsertedMessages stays empty.
            if (this.channel.isLocalCachingSupported()) {
                if (!prevMessages.isEmpty()) {
                    upsertedMessages.addAll(MessageDataSource.getInstance().upsertAll(prevMessages, isUpdated));
                }
                if (!nextMessages.isEmpty()) {
                    upsertedMessages.addAll(MessageDataSource.getInstance().upsertAll(nextMessages, isUpdated));
                }
            }

            filterMessagePayload(this.params, prevMessages);
            filterMessagePayload(this.params, nextMessages);

            // A first value of false comes with a full result. A huge gap yields true with a null
            // second value, so callers must check the first value first.
            return new Pair<Boolean, GapCheckResult>(false, new GapCheckResult(prevMessages, nextMessages, hasPrevious, hasNext, upsertedMessages));
        }

        return new Pair<Boolean, GapCheckResult>(true, null);
    }

    private static RepositoryMessageLoadResult loadMessages(final GroupChannel channel, final long startTs, MessageListParams params) throws Exception {
        Logger.d(">> MessageRepository::loadMessages()");

        if (SendBird.isUsingLocalCaching()) {
            MessageChunk messageChunk = channel.getMessageChunk();
            // The cache is trusted only when the channel's known chunk covers the start timestamp.
            if (messageChunk != null && messageChunk.contains(startTs)) {
                List<BaseMessage> messages = loadMessagesFromCache(startTs, channel, params);

                // Every cached message must lie inside the chunk, or the cache may be missing
                // messages and the server is asked instead.
                final boolean chunkIntegrity = messageChunk.contains(messages);
                if (chunkIntegrity) {
                    boolean loadedEnough;
                    if (params.getNextResultSize() > 0) {
                        int consideredMessageCount = 0;
                        for (BaseMessage msg : messages) {
                            if (msg.getCreatedAt() > startTs) {
                                consideredMessageCount += 1;
                            }
                        }

                        // Traced: with a next size of 20 and startTs 1000, a cache read with 18
                        // messages after 1000 is short, so the code falls through to the server.
                        loadedEnough = consideredMessageCount >= params.getNextResultSize();
                    }
                    else {
                        loadedEnough = true;
                    }

                    if (loadedEnough) {
                        Logger.d("db messages within chunk.");
                        return new RepositoryMessageLoadResult(false, messages);
                    }
                }
            }
        }

        RepositoryMessageLoadResult loadResult = null;
        Exception loadException = null;

        try {
            loadResult = loadMessagesWithoutCache(channel, startTs, params);
        }
        catch (Exception e) {
            // The failure is held so that, with caching on, cached messages can be returned
            // instead of the error.
            loadException = e;
        }

        if (loadException != null) {
            if (SendBird.isUsingLocalCaching()) {
                // fall back to cached messages when the API request failed
                List<BaseMessage> messages = loadMessagesFromCache(startTs, channel, params);
                // The true flag marks this result as a fallback from cache after a failed request.
                loadResult = new RepositoryMessageLoadResult(true, messages);
            }
            else {
                // Without a cache to fall back on, the original request error reaches the caller.
                throw loadException;
            }
        }

        Logger.i("++ load messages result size : " + loadResult.getMessages().size());

        return loadResult;
    }

    private static RepositoryMessageLoadResult loadMessagesWithoutCache(BaseChannel channel, final long startTs, MessageListParams params) throws Exception {
        Logger.d(">> MessageRepository::loadMessagesWithoutCache()");

        // Fetches full payload so the upsert stores complete messages. The loaded messages are
        // filtered afterwards with the caller's params.
        MessageListParams cloneParams = MessageListParams.cloneIncludingAllPayload(params);

        List<BaseMessage> loadedMessages = channel.getMessagesBlocking(null, startTs, cloneParams);
        // Stays an empty list when nothing was loaded or the channel does not cache.
        List<BaseMessage> insertedMessages = Collections.emptyList();
        if (channel.isLocalCachingSupported()) {
            if (!loadedMessages.isEmpty()) {
                final boolean isUpdated = false;
                insertedMessages = MessageDataSource.getInstance().upsertAll(loadedMessages, isUpdated);
            }
        }

        filterMessagePayload(params, loadedMessages);

        return new RepositoryMessageLoadResult(false, loadedMessages, insertedMessages);
    }

    static BaseMessage loadMessageFromCache(long messageId) {
        // Reads by id without checking whether local caching is on.
        return MessageDataSource.getInstance().getMessage(messageId);
    }

    RepositoryMessageLoadResult fillPreviousGap(long startTs) throws Exception {
        Logger.d("fillPreviousGap, startTs=%s", startTs);

        // Gap filling bypasses the cache and excludes the message at startTs, so only messages
        // strictly older are fetched.
        return this.loadPreviousWithoutCache(startTs, FILL_MESSAGE_COUNT);
    }

    RepositoryMessageLoadResult fillNextGap(long startTs) throws Exception {
        Logger.d("fillNextGap, startTs=%s", startTs);

        return this.loadNextWithoutCache(startTs, FILL_MESSAGE_COUNT);
    }

    RepositoryMessageLoadResult loadNextWithoutCache(long startTs, int nextResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadNextWithoutCache()");

        // fromWithoutCache true skips the cache check, and includeStartData false leaves out the
        // boundary message.
        return loadNext(startTs, true, false, nextResultSize);
    }

    RepositoryMessageLoadResult loadPreviousWithoutCache(long startTs, int previousResultSize) throws Exception {
        Logger.d(">> MessageRepository::loadPreviousWithoutCache()");

        return loadPrevious(startTs, true, false, previousResultSize);
    }

    private static void filterMessagePayload(MessageListParams params, List<BaseMessage> messages) {
        for (BaseMessage msg : messages) {
            // Changes each message in place with the params' payload filter.
            msg.filterMessagePayload(params.getMessagePayloadFilter());
        }
    }
}
