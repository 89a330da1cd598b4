/*
 * Reads a poll vote event's payload into the poll ID and a map from option ID to new vote count;
 * Poll.withVotes looks each option up in that map to build a changed copy.
 */
package com.sendbird.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Votes were cast on a poll; the payload is {"poll_id", "updated_vote_counts":
 * [{"option_id", "vote_count"}, ...]}.
 */
public class PollVoteEvent {
    private final long pollId;
    final Map<Long, Integer> voteCounts = new HashMap<>();

    public PollVoteEvent(JsonObject object) {
        pollId = object.get("poll_id").getAsLong();
        for (JsonElement element : object.getAsJsonArray("updated_vote_counts")) {
            JsonObject count = element.getAsJsonObject();
            // A repeated option_id keeps the last count in the array.
            voteCounts.put(count.get("option_id").getAsLong(), count.get("vote_count").getAsInt());
        }
    }

    public long getPollId() {
        return pollId;
    }
}
