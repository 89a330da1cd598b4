package com.sendbird.android;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.sendbird.android.log.Logger;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A message, built from its JSON payload; toJson() writes the same keys back, for the local cache
 * and for a channel's last message. The payload (snake_case, only these keys are read):
 * {"message_id": long (0 while unsent), "req_id": the sender's request ID, "type": "MESG" (a
 * UserMessage) or "FILE" (a FileMessage; other types are skipped), "message": text,
 * "created_at" and "updated_at": ms, "parent_message_id": the message replied to, or 0,
 * "reactions": [{"key", "user_ids": [..], "updated_at"}],
 * "thread_info": {"reply_count", "updated_at", ...} (kept whole), "poll": see Poll (user messages),
 * "parent_message": a copy of the parent message}.
 * The channel URL and type come from whoever creates the message. Only the local cache's own
 * copies carry "sending_status" ("PENDING", "FAILED", "SUCCEEDED" or "CANCELED"; a payload without
 * it is a sent message) and "auto_resend_registered".
 */
public abstract class BaseMessage {
    public enum SendingStatus {
        PENDING,
        FAILED,
        SUCCEEDED,
        CANCELED
    }

    private final String type;
    private final long messageId;
    private final String requestId;
    private final String message;
    private final long createdAt;
    private final long updatedAt;
    long parentMessageId;
    private BaseMessage parentMessage;
    /**
     * Keyed by reaction key, in the order first seen; toJson writes them back in that order.
     */
    private final Map<String, Reaction> reactions = new LinkedHashMap<>();
    private JsonObject threadInfo;
    private SendingStatus sendingStatus;
    private boolean autoResendRegistered;
    private String channelUrl;
    private BaseChannel.ChannelType channelType;
    /**
     * The code of the error that the last send of this copy met; 0 for none.
     */
    int mErrorCode;

    BaseMessage(JsonObject object) {
        type = JsonFields.getString(object, "type", "");
        // A missing key gives 0 or "", so a payload without message_id reads as unsent.
        messageId = JsonFields.getLong(object, "message_id", 0);
        requestId = JsonFields.getString(object, "req_id", "");
        message = JsonFields.getString(object, "message", "");
        createdAt = JsonFields.getLong(object, "created_at", 0);
        updatedAt = JsonFields.getLong(object, "updated_at", 0);
        parentMessageId = JsonFields.getLong(object, "parent_message_id", 0);
        if (JsonFields.has(object, "reactions")) {
            for (JsonElement element : object.getAsJsonArray("reactions")) {
                Reaction reaction = new Reaction(element.getAsJsonObject());
                // A later entry with the same key replaces an earlier one.
                reactions.put(reaction.key, reaction);
            }
        }
        if (JsonFields.has(object, "thread_info")) {
            threadInfo = object.getAsJsonObject("thread_info");
        }
        // A status name outside the enum makes valueOf throw; through createMessage such a payload
        // gives null.
        sendingStatus = SendingStatus.valueOf(JsonFields.getString(object, "sending_status", SendingStatus.SUCCEEDED.name()));
        autoResendRegistered = JsonFields.getBoolean(object, "auto_resend_registered", false);
    }

    /**
     * Returns null when the JSON is not a message of a known type, or is malformed.
     */
    public static BaseMessage createMessage(JsonElement element, String channelUrl, BaseChannel.ChannelType channelType) {
        try {
            JsonObject object = element.getAsJsonObject();
            String type = JsonFields.getString(object, "type", "");
            BaseMessage message;
            if (type.equals("MESG")) {
                message = new UserMessage(object);
            } else if (type.equals("FILE")) {
                message = new FileMessage(object);
            } else {
                return null;
            }
            // Set only after the constructor returns, so the subclass constructors see a null
            // channel URL and type.
            message.channelUrl = channelUrl;
            message.channelType = channelType;
            if (JsonFields.has(object, "parent_message")) {
                // A parent of unknown type or malformed JSON leaves parentMessage null; the reply
                // is still returned, since the inner call catches its own failure.
                message.parentMessage = createMessage(object.get("parent_message"), channelUrl, channelType);
            }
            return message;
        } catch (RuntimeException e) {
            Logger.w(e);
            return null;
        }
    }

    /**
     * Synchronized with the reaction and thread info updates, so reactions are never iterated
     * while one of them changes the map.
     */
    public synchronized JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("type", type);
        object.addProperty("message_id", messageId);
        object.addProperty("req_id", requestId);
        object.addProperty("message", message);
        object.addProperty("created_at", createdAt);
        object.addProperty("updated_at", updatedAt);
        object.addProperty("parent_message_id", parentMessageId);
        JsonArray reactionArray = new JsonArray();
        for (Reaction reaction : reactions.values()) {
            reactionArray.add(reaction.toJson());
        }
        // Written even when empty, so a copy read back has the same keys.
        object.add("reactions", reactionArray);
        if (threadInfo != null) {
            object.add("thread_info", threadInfo);
        }
        if (parentMessage != null) {
            object.add("parent_message", parentMessage.toJson());
        }
        // Always written, so a copy read back keeps its status instead of defaulting to SUCCEEDED.
        // Channel URL, type and mErrorCode are not written; a copy gets them from its creator.
        object.addProperty("sending_status", sendingStatus.name());
        object.addProperty("auto_resend_registered", autoResendRegistered);
        return object;
    }

    public String getMessage() {
        return message;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getParentMessageId() {
        return parentMessageId;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public BaseChannel.ChannelType getChannelType() {
        return channelType;
    }

    public SendingStatus getSendingStatus() {
        return sendingStatus;
    }

    public void setSendingStatus(SendingStatus sendingStatus) {
        this.sendingStatus = sendingStatus;
    }

    boolean isAutoResendRegistered() {
        return autoResendRegistered;
    }

    void setAutoResendRegistered(boolean autoResendRegistered) {
        this.autoResendRegistered = autoResendRegistered;
    }

    /**
     * Whether auto-resend is to send this copy again on the next connection: it is registered,
     * still pending, and its last send did not reach the server.
     */
    boolean isAutoResendable() {
        // A registered, pending copy whose last error was anything but NETWORK_ERROR, or 0, is not
        // resent.
        return autoResendRegistered && sendingStatus == SendingStatus.PENDING && mErrorCode == APIClient.NETWORK_ERROR;
    }

    /**
     * A new copy after a send that met the error: still pending when it is to be resent (see
     * isAutoResendable), else failed. A new object, since the local cache tells a change of status
     * from the copy it holds.
     */
    BaseMessage failedCopy(int errorCode) {
        JsonObject json = toJson();
        boolean resend = autoResendRegistered && errorCode == APIClient.NETWORK_ERROR;
        // Not registered, or any other error code, gives FAILED.
        json.addProperty("sending_status", (resend ? SendingStatus.PENDING : SendingStatus.FAILED).name());
        BaseMessage copy = createMessage(json, channelUrl, channelType);
        // Set after parsing, since toJson does not carry the error code.
        copy.mErrorCode = errorCode;
        return copy;
    }

    /**
     * Whether other messages reply to this one.
     */
    boolean hasChildMessages() {
        // A missing reply_count counts as 0.
        return threadInfo != null && JsonFields.getInt(threadInfo, "reply_count", 0) > 0;
    }

    /**
     * Keeps a copy of the parent of this reply. Returns false when the parent is not this
     * message's, or when the copy held is the same.
     */
    boolean applyParentMessage(BaseMessage parent) {
        if (parent.messageId != parentMessageId) {
            return false;
        }
        JsonObject json = parent.toJson();
        // Compared by JSON, not equals(): equals looks only at IDs and would miss a changed text,
        // reaction or status.
        if (parentMessage != null && parentMessage.toJson().equals(json)) {
            return false;
        }
        // A copy parsed from JSON, so later reaction changes to the given parent do not reach the
        // one held.
        parentMessage = createMessage(json, parent.channelUrl, parent.channelType);
        return true;
    }

    /**
     * Adds or removes the user's reaction. An event older than the reaction's last change, one for
     * another message, or one that finds nothing to change returns false.
     */
    synchronized boolean applyReactionEvent(ReactionEvent event) {
        if (event.getMessageId() != messageId) {
            return false;
        }
        Reaction reaction = reactions.get(event.key);
        // An event with the same updatedAt as the reaction's last change is still applied.
        if (reaction != null && event.updatedAt < reaction.updatedAt) {
            return false;
        }
        if (event.added) {
            if (reaction == null) {
                reaction = new Reaction(event.key);
                reactions.put(event.key, reaction);
            }
            // Adding a user already there changes nothing, not even updatedAt.
            if (!reaction.userIds.add(event.userId)) {
                return false;
            }
        } else {
            if (reaction == null || !reaction.userIds.remove(event.userId)) {
                return false;
            }
            if (reaction.userIds.isEmpty()) {
                // Dropped, so a removal leaves no empty reaction behind.
                reactions.remove(event.key);
            }
        }
        reaction.updatedAt = event.updatedAt;
        return true;
    }

    /**
     * Takes the event's thread info when it is for this message and newer than the one held.
     */
    synchronized boolean applyThreadInfoUpdateEvent(ThreadInfoUpdateEvent event) {
        if (event.getTargetMessageId() != messageId) {
            return false;
        }
        // Unlike reactions, an equal updated_at is refused. A missing updated_at counts as 0, so
        // an event without one never replaces held info.
        if (threadInfo != null
                && JsonFields.getLong(event.threadInfo, "updated_at", 0) <= JsonFields.getLong(threadInfo, "updated_at", 0)) {
            return false;
        }
        threadInfo = event.threadInfo;
        return true;
    }

    /**
     * Drops in place what the filter leaves out of the payload.
     */
    void filterMessagePayload(MessagePayloadFilter filter) {
        if (!filter.shouldIncludeParentMessageInfo()) {
            // Only the parent copy is dropped; parentMessageId stays.
            parentMessage = null;
        }
    }

    /**
     * Sent messages are the same message when their IDs are; unsent local copies when their
     * request IDs are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseMessage)) {
            return false;
        }
        BaseMessage other = (BaseMessage) o;
        // A sent message (ID 5) and an unsent one (ID 0) are never equal, even with the same
        // request ID; two unsent copies compare request IDs.
        if (messageId > 0 || other.messageId > 0) {
            return messageId == other.messageId;
        }
        return requestId.equals(other.requestId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal sent messages share an ID, equal unsent ones a request ID.
        return messageId > 0 ? Long.hashCode(messageId) : requestId.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{messageId=" + messageId + ", requestId='" + requestId
                + "', createdAt=" + createdAt + ", sendingStatus=" + sendingStatus + "}";
    }

    private static final class Reaction {
        private final String key;
        /**
         * Keeps insertion order; a user ID appears at most once.
         */
        private final Set<String> userIds = new LinkedHashSet<>();
        private long updatedAt;

        private Reaction(String key) {
            this.key = key;
        }

        private Reaction(JsonObject object) {
            this(JsonFields.getString(object, "key", ""));
            // A reaction without user_ids throws here; through createMessage the whole message
            // then gives null.
            for (JsonElement userId : object.getAsJsonArray("user_ids")) {
                userIds.add(userId.getAsString());
            }
            updatedAt = JsonFields.getLong(object, "updated_at", 0);
        }

        private JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("key", key);
            JsonArray ids = new JsonArray();
            for (String userId : userIds) {
                ids.add(userId);
            }
            object.add("user_ids", ids);
            object.addProperty("updated_at", updatedAt);
            return object;
        }
    }
}
