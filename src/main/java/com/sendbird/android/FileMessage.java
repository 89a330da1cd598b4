package com.sendbird.android;

import com.google.gson.JsonObject;

/**
 * A file message ("type": "FILE").
 */
public class FileMessage extends BaseMessage {
    FileMessage(JsonObject object) {
        super(object);
    }
}
