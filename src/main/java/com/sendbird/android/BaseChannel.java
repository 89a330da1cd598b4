package com.sendbird.android;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import okhttp3.HttpUrl;

/**
 * A channel, built from its JSON payload and merged in place by update(): only the keys a payload
 * holds change the channel. The payload (snake_case, only these keys are read):
 * {"channel_url", "name", "created_at": ms} for every channel; a group channel adds
 * {"last_message": a message (see BaseMessage) or absent, "unread_message_count",
 * "unread_mention_count", "is_public", "my_member_state": "joined" | "invited" | "none"}, and
 * ChannelDataSource.apply reads "is_ephemeral". Only the local cache's own copies carry
 * "message_chunk": {"oldest_ts", "latest_ts"} and "last_synced_changelog_ts".
 */
public abstract class BaseChannel {
    public enum ChannelType {
        OPEN,
        GROUP
    }

    public interface GetMessagesHandler {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    public interface ResendUserMessageHandler {
        void onSent(UserMessage message, SendBirdException e);
    }

    public interface ResendFileMessageHandler {
        void onSent(FileMessage message, SendBirdException e);
    }

    private String url;
    /**
     * The name starts empty, not null, until a payload names the channel.
     */
    private String name = "";
    private long createdAt;
    /**
     * Set while the channel holds data from a payload that may be partial or stale.
     */
    private boolean dirty;

    BaseChannel() {
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public abstract ChannelType getChannelType();

    /**
     * Only group channels are stored in the local cache.
     */
    boolean isLocalCachingSupported() {
        return false;
    }

    boolean isDirty() {
        return dirty;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Each key falls back to the current value, so a payload without a key leaves that field as it
     * was. This is how partial payloads merge.
     */
    void update(JsonElement element) {
        JsonObject object = element.getAsJsonObject();
        url = JsonFields.getString(object, "channel_url", url);
        name = JsonFields.getString(object, "name", name);
        createdAt = JsonFields.getLong(object, "created_at", createdAt);
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("channel_url", url);
        object.addProperty("name", name);
        object.addProperty("created_at", createdAt);
        return object;
    }

    /**
     * The channel's messages around ts as the params ask (the sizes before and after ts, a message
     * at ts when inclusive, replies), oldest first, in a list the caller may change. messageType
     * "MESG" or "FILE" keeps that type only; null keeps every type.
     */
    List<BaseMessage> getMessagesBlocking(String messageType, long ts, MessageListParams params) throws SendBirdException {
        // e.g.
        // /v3/group_channels/<url>/messages?message_ts=1000&include=true&prev_limit=…&next_limit=…&reply_type=…
        HttpUrl.Builder url = APIClient.getInstance().url(APIClient.channelsPath(getChannelType()), this.url, "messages")
                .addQueryParameter("message_ts", String.valueOf(ts))
                .addQueryParameter("include", String.valueOf(params.isInclusive()));
        if (messageType != null) {
            url.addQueryParameter("message_type", messageType);
        }
        return messages(APIClient.getInstance().get(APIClient.addMessageListParams(url, params)).getAsJsonArray("messages"));
    }

    /**
     * One page of the channel's message changelogs: after the token, or, without one, from ts on.
     * The updated messages are trimmed to the payload filter, and replies left out with
     * ReplyTypeFilter.NONE. With updateCache, the changes also reach the local cache's stored
     * messages first.
     */
    MessageChangeLogsResult getMessageChangeLogsBlocking(String token, Long ts, MessagePayloadFilter payloadFilter,
                                                         ReplyTypeFilter replyTypeFilter, boolean updateCache) throws SendBirdException {
        HttpUrl.Builder url = APIClient.getInstance().url(APIClient.channelsPath(getChannelType()), this.url, "messages", "changelogs");
        if (token != null) {
            url.addQueryParameter("token", token);
        } else {
            // Without a token, ts must be set: a null ts would be sent as the text "null".
            url.addQueryParameter("change_ts", String.valueOf(ts));
        }
        JsonObject page = APIClient.getInstance().get(url);
        List<BaseMessage> updated = messages(page.getAsJsonArray("updated"));
        List<Long> deleted = new ArrayList<>();
        for (JsonElement messageId : page.getAsJsonArray("deleted")) {
            deleted.add(messageId.getAsLong());
        }
        // The cache is written before the filters below run. It gets every updated message,
        // replies included, before any payload is trimmed. Deletions go by message id.
        if (updateCache && isLocalCachingSupported()) {
            MessageDataSource.getInstance().upsertAll(updated, true);
            MessageDataSource.getInstance().deleteSentMessages(deleted);
        }
        List<BaseMessage> filtered = new ArrayList<>();
        for (BaseMessage message : updated) {
            // A parent id of 0 or less marks a message that is not a reply. With NONE only those
            // are kept.
            if (replyTypeFilter == ReplyTypeFilter.ALL || message.getParentMessageId() <= 0) {
                message.filterMessagePayload(payloadFilter);
                filtered.add(message);
            }
        }
        // next is the token for the following page, and has_more says whether to ask again with
        // it.
        return new MessageChangeLogsResult(filtered, deleted, page.get("next").getAsString(), page.get("has_more").getAsBoolean());
    }

    private List<BaseMessage> messages(JsonArray array) {
        List<BaseMessage> messages = new ArrayList<>();
        for (JsonElement element : array) {
            // A payload that createMessage returns null for is dropped, so the list can be shorter
            // than the array.
            BaseMessage message = BaseMessage.createMessage(element, url, getChannelType());
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    void autoResendMessage(UserMessage message, ResendUserMessageHandler handler) {
        resend(message, (sent, e) -> handler.onSent((UserMessage) sent, e));
    }

    void autoResendMessage(FileMessage message, ResendFileMessageHandler handler) {
        resend(message, (sent, e) -> handler.onSent((FileMessage) sent, e));
    }

    /**
     * Sends the unsent message again, with its request ID, so the server keeps one copy. The sent
     * message replaces the local copy in the cache and reaches the message lifecycle handlers. On
     * an error the handler gets a new copy carrying the error's code (mErrorCode), still pending
     * when auto-resend is to try again on the next connection, else failed and stored as such.
     * It runs on the calling thread, which it blocks until the handler has heard: MessageAutoResender's
     * single worker so finishes one message before it peeks the next.
     */
    private void resend(final BaseMessage message, final BiConsumer<BaseMessage, SendBirdException> handler) {
        JsonObject body = new JsonObject();
        // The type follows the local object: a FileMessage is sent as "FILE" with its file JSON,
        // and anything else as "MESG".
        body.addProperty("message_type", message instanceof FileMessage ? "FILE" : "MESG");
        body.addProperty("req_id", message.getRequestId());
        body.addProperty("message", message.getMessage());
        body.addProperty("parent_message_id", message.getParentMessageId());
        if (message instanceof FileMessage) {
            body.add("file", ((FileMessage) message).file);
        }
        BaseMessage result;
        SendBirdException error = null;
        try {
            JsonObject sent = APIClient.getInstance().post(APIClient.getInstance().url(APIClient.channelsPath(getChannelType()), url, "messages"), body);
            result = BaseMessage.createMessage(sent, url, getChannelType());
            // The message is stored before the event fires, so lifecycle handlers that read the
            // cache find the sent message.
            MessageDataSource.getInstance().upsert(result);
            EventController.getInstance().onMessageSent(this, result);
        } catch (SendBirdException e) {
            error = e;
            result = message.failedCopy(e.getCode());
            // A copy that auto-resend will retry is not stored here. Only a copy that has finally
            // failed replaces the cached pending one.
            if (!result.isAutoResendable()) {
                MessageDataSource.getInstance().upsert(result);
            }
        }
        // The handler is called outside the try, so an exception it throws is not taken for a send
        // failure.
        handler.accept(result, error);
    }

    /**
     * The channel from the channel cache (when cached and useCache) or else from the server,
     * applied to the cached instance. The handler hears it, or the error, on the UI thread; or, with
     * onCallingThread, on the calling thread, which it blocks (as resend does).
     */
    static void getChannel(final ChannelType type, final String url, boolean useCache, boolean onCallingThread, final BiConsumer<BaseChannel, SendBirdException> handler) {
        // The cache is read even when useCache is false. Only a hit of the same type is used, so
        // an OPEN lookup never returns a cached GROUP channel with that URL.
        BaseChannel cached = ChannelDataSource.getInstance().getChannelFromCache(url);
        if (useCache && cached != null && cached.getChannelType() == type) {
            answer(onCallingThread, () -> handler.accept(cached, null));
            return;
        }
        Runnable fetch = () -> {
            BaseChannel channel = null;
            SendBirdException error = null;
            try {
                channel = ChannelDataSource.getInstance().upsert(type, APIClient.getInstance().get(APIClient.getInstance().url(APIClient.channelsPath(type), url)), false);
            } catch (SendBirdException e) {
                error = e;
            }
            // These copies are needed because the lambda takes only effectively final locals.
            final BaseChannel finalChannel = channel;
            final SendBirdException finalError = error;
            answer(onCallingThread, () -> handler.accept(finalChannel, finalError));
        };
        if (onCallingThread) {
            fetch.run();
        } else {
            // The fetch runs on the shared pool, and answer() then moves the result to the UI
            // thread.
            APIClient.getInstance().executor.execute(fetch);
        }
    }

    private static void answer(boolean onCallingThread, Runnable answer) {
        if (onCallingThread) {
            answer.run();
        } else {
            SendBird.runOnUIThread(answer);
        }
    }
}
