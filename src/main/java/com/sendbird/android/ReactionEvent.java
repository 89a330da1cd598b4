package com.sendbird.android;

import com.google.gson.JsonObject;

/**
 * A user added or removed a reaction; the payload is {"message_id", "key", "user_id",
 * "operation": "ADD" | "DELETE", "updated_at": ms}.
 */
public class ReactionEvent {
    private final long messageId;
    final String key;
    final String userId;
    final boolean added;
    final long updatedAt;

    public ReactionEvent(JsonObject object) {
        messageId = object.get("message_id").getAsLong();
        key = object.get("key").getAsString();
        userId = object.get("user_id").getAsString();
        // Any operation other than "ADD" counts as a removal.
        added = object.get("operation").getAsString().equals("ADD");
        // Only updated_at may be missing (then 0); the other keys are read as required.
        updatedAt = JsonFields.getLong(object, "updated_at", 0);
    }

    public long getMessageId() {
        return messageId;
    }
}
