package com.sendbird.android;

import com.google.gson.JsonObject;

/**
 * The replies to a message changed; the payload is {"target_message_id", "thread_info":
 * {"reply_count", "updated_at", ...}}.
 */
public class ThreadInfoUpdateEvent {
    private final long targetMessageId;
    final JsonObject threadInfo;

    public ThreadInfoUpdateEvent(JsonObject object) {
        // Gson's get returns null for a missing key, so getAsLong then throws.
        targetMessageId = object.get("target_message_id").getAsLong();
        // This is null when the payload has no thread_info.
        threadInfo = object.getAsJsonObject("thread_info");
    }

    public long getTargetMessageId() {
        return targetMessageId;
    }
}
