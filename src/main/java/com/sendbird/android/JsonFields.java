/*
 * Static helpers that read a key of a JSON object as a string, long, int or boolean, falling back
 * to the caller's default when the key is missing.
 */
package com.sendbird.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads optional keys of a payload: an absent or null key gives the default.
 */
final class JsonFields {
    private JsonFields() {
    }

    static boolean has(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // A key mapped to JSON null counts as absent, so for {"a": null} every getter returns its
        // default rather than converting the null.
        return element != null && !element.isJsonNull();
    }

    static String getString(JsonObject object, String key, String defValue) {
        return has(object, key) ? object.get(key).getAsString() : defValue;
    }

    static long getLong(JsonObject object, String key, long defValue) {
        return has(object, key) ? object.get(key).getAsLong() : defValue;
    }

    static int getInt(JsonObject object, String key, int defValue) {
        return has(object, key) ? object.get(key).getAsInt() : defValue;
    }

    static boolean getBoolean(JsonObject object, String key, boolean defValue) {
        return has(object, key) ? object.get(key).getAsBoolean() : defValue;
    }
}
