/*
 * Builds an immutable user from one JSON object, reading both fields once at construction;
 * toString shows both values in quotes.
 */
package com.sendbird.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A user, from the payload {"user_id", "nickname"}.
 */
public class User {
    private final String userId;
    private final String nickname;

    public User(JsonElement element) {
        // Gson's getAsJsonObject throws IllegalStateException when the element is not a JSON
        // object, so construction fails here.
        JsonObject object = element.getAsJsonObject();
        userId = JsonFields.getString(object, "user_id", "");
        nickname = JsonFields.getString(object, "nickname", "");
    }

    @Override
    public String toString() {
        return "User{userId='" + userId + "', nickname='" + nickname + "'}";
    }
}
