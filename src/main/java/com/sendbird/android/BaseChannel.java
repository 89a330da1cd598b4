package com.sendbird.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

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
}
