package com.sendbird.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A poll, kept as its payload: {"id": long, "updated_at": ms, "details": {"options":
 * [{"id": long, "text", "vote_count": int}, ...], ...} (absent when the payload leaves the details
 * out), ...}. Other keys are kept as they came. A poll is never changed in place: a vote gives a
 * new Poll, since messages and PollDataSource share them.
 */
public class Poll {
    private final JsonObject json;

    Poll(JsonObject json) {
        this.json = json;
    }

    JsonObject toJson() {
        return json;
    }

    public long getId() {
        // A payload without an id gives 0.
        return JsonFields.getLong(json, "id", 0);
    }

    /**
     * A version without updated_at reads as 0, so PollDataSource keeps any dated version over it.
     */
    long getUpdatedAt() {
        return JsonFields.getLong(json, "updated_at", 0);
    }

    /**
     * The options and their votes, or null when the payload left them out.
     */
    public JsonObject getDetails() {
        return JsonFields.has(json, "details") ? json.getAsJsonObject("details") : null;
    }

    Poll withoutDetails() {
        // Deep copy, so the shared original keeps its details.
        JsonObject copy = json.deepCopy();
        copy.remove("details");
        return new Poll(copy);
    }

    /**
     * A copy with the event's vote counts, or null when there are no details or no count changes.
     */
    Poll withVotes(PollVoteEvent event) {
        if (getDetails() == null || !JsonFields.has(getDetails(), "options")) {
            return null;
        }
        JsonObject copy = json.deepCopy();
        boolean changed = false;
        // Only options named in the event change; an event option ID with no matching option is
        // ignored.
        for (JsonElement element : copy.getAsJsonObject("details").getAsJsonArray("options")) {
            JsonObject option = element.getAsJsonObject();
            Integer count = event.voteCounts.get(JsonFields.getLong(option, "id", 0));
            // E.g. options 1 and 2 with 3 and 0 votes: an event giving option 1 four votes gives a
            // copy with 4; one giving it 3 gives null.
            if (count != null && count != JsonFields.getInt(option, "vote_count", 0)) {
                option.addProperty("vote_count", count);
                changed = true;
            }
        }
        return changed ? new Poll(copy) : null;
    }
}
