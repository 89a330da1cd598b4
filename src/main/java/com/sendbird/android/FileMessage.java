package com.sendbird.android;

import com.google.gson.JsonObject;

/**
 * A file message ("type": "FILE"), with its "file": {"url", "name", "type", "size"}.
 */
public class FileMessage extends BaseMessage {
    final JsonObject file;

    FileMessage(JsonObject object) {
        super(object);
        // A missing or null "file" gives an empty object, so toJson always writes a "file" key.
        file = JsonFields.has(object, "file") ? object.getAsJsonObject("file") : new JsonObject();
    }

    @Override
    public synchronized JsonObject toJson() {
        JsonObject object = super.toJson();
        object.add("file", file);
        return object;
    }
}
