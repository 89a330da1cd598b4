package com.sendbird.android;

import com.google.gson.JsonObject;

/**
 * A poll was changed; the payload is {"poll": the poll (see Poll)}.
 */
public class PollUpdateEvent {
    private final Poll poll;

    public PollUpdateEvent(JsonObject object) {
        // The poll keeps the event's JSON object itself, not a copy.
        poll = new Poll(object.getAsJsonObject("poll"));
    }

    public Poll getPoll() {
        return poll;
    }
}
