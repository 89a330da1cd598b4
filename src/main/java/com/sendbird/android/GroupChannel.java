package com.sendbird.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * A group channel; its payload is described in BaseChannel. Two instances with the same URL are
 * equal, so sets of channels match them by URL.
 */
public class GroupChannel extends BaseChannel {
    public interface GroupChannelGetHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    private BaseMessage lastMessage;
    private int unreadMessageCount;
    private int unreadMentionCount;
    private boolean isPublic;
    private Member.MemberState myMemberState = Member.MemberState.NONE;
    /**
     * The stretch of messages the local cache holds with no gap; null while none is known.
     */
    MessageChunk messageChunk;
    /**
     * When this channel's message changelogs were last synced; 0 while never.
     */
    long lastSyncedChangeLogTs;

    /**
     * Field defaults (state NONE, counts 0, no chunk) are set before update runs, so keys absent
     * from the payload leave them.
     */
    public GroupChannel(JsonElement element) {
        update(element);
    }

    @Override
    void update(JsonElement element) {
        super.update(element);
        JsonObject object = element.getAsJsonObject();
        // An absent key keeps the current last message, while an explicit null clears it. Other
        // fields keep their value when absent or null.
        if (object.has("last_message")) {
            lastMessage = object.get("last_message").isJsonNull()
                    ? null : BaseMessage.createMessage(object.get("last_message"), getUrl(), ChannelType.GROUP);
        }
        unreadMessageCount = JsonFields.getInt(object, "unread_message_count", unreadMessageCount);
        unreadMentionCount = JsonFields.getInt(object, "unread_mention_count", unreadMentionCount);
        isPublic = JsonFields.getBoolean(object, "is_public", isPublic);
        // Upper-cased with Locale.US so valueOf matches the constant under any default locale,
        // such as Turkish with its dotted capital I. An unknown state throws
        // IllegalArgumentException.
        if (JsonFields.has(object, "my_member_state")) {
            myMemberState = Member.MemberState.valueOf(object.get("my_member_state").getAsString().toUpperCase(Locale.US));
        }
        // An absent or null chunk keeps the current one. Only resetMessageChunk clears it.
        if (JsonFields.has(object, "message_chunk")) {
            JsonObject chunk = object.getAsJsonObject("message_chunk");
            messageChunk = new MessageChunk(chunk.get("oldest_ts").getAsLong(), chunk.get("latest_ts").getAsLong());
        }
        // 0 means never synced. An absent key keeps the current value.
        lastSyncedChangeLogTs = JsonFields.getLong(object, "last_synced_changelog_ts", lastSyncedChangeLogTs);
    }

    @Override
    public JsonObject toJson() {
        JsonObject object = super.toJson();
        // No last message writes no key, so updating another instance from this JSON keeps that
        // instance's last message.
        if (lastMessage != null) {
            object.add("last_message", lastMessage.toJson());
        }
        object.addProperty("unread_message_count", unreadMessageCount);
        object.addProperty("unread_mention_count", unreadMentionCount);
        object.addProperty("is_public", isPublic);
        // Written in lower case, which update upper-cases back.
        object.addProperty("my_member_state", myMemberState.name().toLowerCase(Locale.US));
        if (messageChunk != null) {
            JsonObject chunk = new JsonObject();
            chunk.addProperty("oldest_ts", messageChunk.oldestTs);
            chunk.addProperty("latest_ts", messageChunk.latestTs);
            object.add("message_chunk", chunk);
        }
        object.addProperty("last_synced_changelog_ts", lastSyncedChangeLogTs);
        return object;
    }

    @Override
    public ChannelType getChannelType() {
        return ChannelType.GROUP;
    }

    @Override
    boolean isLocalCachingSupported() {
        return true;
    }

    public BaseMessage getLastMessage() {
        return lastMessage;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public int getUnreadMentionCount() {
        return unreadMentionCount;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public Member.MemberState getMyMemberState() {
        return myMemberState;
    }

    MessageChunk getMessageChunk() {
        return messageChunk;
    }

    void resetMessageChunk() {
        messageChunk = null;
    }

    long getLastSyncedChangeLogTs() {
        return lastSyncedChangeLogTs;
    }

    /**
     * Compares by the key of the query order, in the given direction: the last message's time (the
     * creation time without one) for LATEST_LAST_MESSAGE, the name for CHANNEL_NAME_ALPHABETICAL
     * and the creation time for CHRONOLOGICAL. The comparison is given no metadata key, so
     * METADATA_VALUE_ALPHABETICAL compares creation times too.
     */
    static int compareTo(GroupChannel a, GroupChannel b, GroupChannelListQuery.Order order, SortOrder sortOrder) {
        int result;
        switch (order) {
            case LATEST_LAST_MESSAGE:
                result = Long.compare(a.getLastActivityTs(), b.getLastActivityTs());
                break;
            case CHANNEL_NAME_ALPHABETICAL:
                result = a.getName().compareTo(b.getName());
                break;
            default:
                result = Long.compare(a.getCreatedAt(), b.getCreatedAt());
        }
        // Reversing by negation holds because Long.compare gives only -1, 0 or 1, and
        // String.compareTo gives a char or length difference.
        return sortOrder == SortOrder.DESC ? -result : result;
    }

    private long getLastActivityTs() {
        return lastMessage != null ? lastMessage.getCreatedAt() : getCreatedAt();
    }

    /**
     * A query of the current user's group channels, ordered by latest last message.
     */
    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    /**
     * A query with no filters, resuming from the token (null or empty starts from the first page).
     */
    static GroupChannelListQuery createMyGroupChannelListQueryWithoutFilter(String token) {
        GroupChannelListQuery query = new GroupChannelListQuery();
        query.setToken(token);
        return query;
    }

    /**
     * The channel from the channel cache, or else from the server; answered on the calling thread,
     * which it blocks (MessageAutoResender's worker).
     */
    static void getChannelInternal(String url, final GroupChannelGetHandler handler) {
        getChannel(ChannelType.GROUP, url, true, true, (channel, e) -> handler.onResult((GroupChannel) channel, e));
    }

    /**
     * The channel from the server, applied in place to the cached instance that the handler gets;
     * on the UI thread.
     */
    static void getChannelWithoutCacheInternal(String url, final GroupChannelGetHandler handler) {
        getChannel(ChannelType.GROUP, url, false, false, (channel, e) -> handler.onResult((GroupChannel) channel, e));
    }

    @Override
    public boolean equals(Object o) {
        // Only the URL counts, so a stale and a fresh instance of one channel are equal. hashCode
        // uses the URL too, keeping the equals contract.
        return o instanceof GroupChannel && getUrl().equals(((GroupChannel) o).getUrl());
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }
}
