package com.sendbird.android

import java.util.concurrent.ConcurrentHashMap

/**
 * The latest known version of each poll, by poll ID, kept in memory. A version that was updated
 * earlier than the one held is ignored.
 */
object PollDataSource {
    private val polls = ConcurrentHashMap<Long, Poll>()

    fun get(pollId: Long): Poll? = polls[pollId]

    fun upsert(poll: Poll) {
        // The merge is atomic per poll ID; on equal timestamps the given version replaces the held
        // one.
        polls.merge(poll.id, poll) { held, given -> if (given.updatedAt >= held.updatedAt) given else held }
    }
}
