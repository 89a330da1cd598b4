package com.sendbird.android;

import java.util.List;

/**
 * The stretch of a channel's messages, from oldestTs to latestTs, that the local cache holds with
 * no gap.
 */
final class MessageChunk {
    final long oldestTs;
    final long latestTs;

    MessageChunk(long oldestTs, long latestTs) {
        this.oldestTs = oldestTs;
        this.latestTs = latestTs;
    }

    boolean contains(long ts) {
        // Both ends are inclusive. With 100 to 200, both 100 and 200 are contained.
        return oldestTs <= ts && ts <= latestTs;
    }

    /**
     * Whether every message lies in the stretch (true for none).
     */
    boolean contains(List<BaseMessage> messages) {
        for (BaseMessage message : messages) {
            if (!contains(message.getCreatedAt())) {
                return false;
            }
        }
        return true;
    }
}
