package com.sendbird.android;

import com.google.gson.JsonObject;

/**
 * A text message ("type": "MESG"), which may carry a poll.
 */
public class UserMessage extends BaseMessage {
    private Poll poll;

    UserMessage(JsonObject object) {
        super(object);
        if (JsonFields.has(object, "poll")) {
            poll = new Poll(object.getAsJsonObject("poll"));
        }
    }

    @Override
    public synchronized JsonObject toJson() {
        JsonObject object = super.toJson();
        if (poll != null) {
            object.add("poll", poll.toJson());
        }
        return object;
    }

    public Poll getPoll() {
        return poll;
    }

    public void setPoll(Poll poll) {
        this.poll = poll;
    }

    /**
     * Takes the event's poll when it is this message's poll and was updated later.
     */
    synchronized boolean applyPollUpdateEvent(PollUpdateEvent event) {
        Poll updated = event.getPoll();
        // Refuses another poll's event and any event not newer than the held poll, so a late or
        // repeated event cannot roll it back.
        if (poll == null || poll.getId() != updated.getId() || updated.getUpdatedAt() <= poll.getUpdatedAt()) {
            return false;
        }
        poll = updated;
        return true;
    }

    /**
     * Takes the event's vote counts when they change this message's poll.
     */
    synchronized boolean applyPollVoteEvent(PollVoteEvent event) {
        if (poll == null || poll.getId() != event.getPollId()) {
            return false;
        }
        // A null from withVotes means the event's counts are not taken, and the held poll stays.
        Poll voted = poll.withVotes(event);
        if (voted == null) {
            return false;
        }
        poll = voted;
        return true;
    }

    @Override
    synchronized void filterMessagePayload(MessagePayloadFilter filter) {
        super.filterMessagePayload(filter);
        if (!filter.shouldIncludePollDetails() && poll != null && poll.getDetails() != null) {
            // The poll is changed only when the filter excludes details and there are details to
            // drop.
            poll = poll.withoutDetails();
        }
    }
}
