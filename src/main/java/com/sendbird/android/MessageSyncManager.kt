package com.sendbird.android

import com.sendbird.android.log.Logger
import java.util.concurrent.Executors

/**
 * The background message sync that the collections hand group channels to, while local caching
 * is on. One channel at a time, in queue order, it keeps the channel's latest messages in the
 * local cache with no gap between them: the first pass stores the latest PAGE_SIZE messages, a
 * later one applies the message changelogs since the last pass to the stored messages and stores
 * every newer message. GroupChannel.messageChunk then spans the stored stretch and
 * lastSyncedChangeLogTs holds the pass's start; both persist with the stored channel.
 */
object MessageSyncManager {
    private const val PAGE_SIZE = 100

    /**
     * All of the state below is read and written under this object's lock; the single worker
     * thread runs one sync at a time.
     */
    private val queue = ArrayDeque<GroupChannel>()
    /**
     * A URL added here stays for the life of the process, so add and runFirst skip it from then
     * on.
     */
    private val deletedChannelUrls = HashSet<String>()
    private var running: GroupChannel? = null
    private var cancelled = false
    private var draining = false
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Queues the channels not queued yet, after the others.
     */
    @Synchronized
    fun add(channels: List<GroupChannel>) {
        // A channel whose sync is running is no longer in the queue, so it can be queued for
        // another pass.
        channels.filter { it.url !in deletedChannelUrls && it !in queue }.forEach { queue.addLast(it) }
        drain()
    }

    /**
     * Puts the channel's sync ahead of the queue.
     */
    @Synchronized
    fun runFirst(channel: GroupChannel) {
        if (channel.url in deletedChannelUrls) return
        queue.remove(channel)
        // A sync already running is not interrupted; this channel runs next.
        queue.addFirst(channel)
        drain()
    }

    /**
     * Stops the channel's sync: it leaves the queue, and a pass under way stores no chunk.
     */
    @Synchronized
    fun dispose(channel: GroupChannel) {
        queue.remove(channel)
        if (running == channel) cancelled = true
    }

    fun dispose(channels: List<GroupChannel>) {
        channels.forEach { dispose(it) }
    }

    /**
     * Stops the channel's sync for good, as for a deleted channel.
     */
    @Synchronized
    fun delete(url: String) {
        deletedChannelUrls.add(url)
        queue.removeAll { it.url == url }
        if (running?.url == url) cancelled = true
    }

    fun delete(urls: List<String>) {
        urls.forEach { delete(it) }
    }

    private fun drain() {
        // At most one drain loop is on the worker at a time; next() clears the flag under the same
        // lock, so a channel added after the loop's last next() starts a new loop.
        if (draining || queue.isEmpty()) return
        draining = true
        worker.execute {
            while (true) {
                val channel = next() ?: break
                try {
                    sync(channel)
                } catch (e: Exception) {
                    // A failing channel is only logged; the loop goes on with the next one and
                    // does not queue it again.
                    Logger.w(e)
                }
            }
        }
    }

    @Synchronized
    private fun next(): GroupChannel? {
        running = queue.removeFirstOrNull()
        // Reset for each channel, so a cancel aimed at the previous channel does not carry over.
        cancelled = false
        draining = running != null
        return running
    }

    private fun sync(channel: GroupChannel) {
        // Without local caching or a session key the channel leaves the queue with nothing stored.
        if (!SendBird.isUsingLocalCaching() || APIClient.getInstance().sessionKey.isNullOrEmpty()) return
        Logger.d(">> MessageSyncManager::sync() ${channel.url}")
        // Taken before any load, so changes made during this pass are asked for again by the next
        // pass's changelogs.
        val startedAt = System.currentTimeMillis()
        // ALL, so replies are stored along with the other messages.
        val params = MessageListParams().apply { setReplyTypeFilter(ReplyTypeFilter.ALL) }
        var chunk = channel.messageChunk
        if (chunk == null) {
            params.previousResultSize = PAGE_SIZE
            // An empty channel stores nothing and leaves the chunk null, so the next pass is a
            // first pass again.
            chunk = store(channel.getMessagesBlocking(null, Long.MAX_VALUE, params), null) ?: return
        } else {
            // With no earlier pass recorded, the changelogs are asked for from the oldest stored
            // message on.
            applyChangeLogs(channel, if (channel.lastSyncedChangeLogTs > 0) channel.lastSyncedChangeLogTs else chunk.oldestTs)
            params.nextResultSize = PAGE_SIZE
            // A full page of PAGE_SIZE (100) means more may follow; the loop ends on the first
            // shorter page.
            do {
                val page = channel.getMessagesBlocking(null, chunk!!.latestTs, params)
                chunk = store(page, chunk)
            } while (page.size >= PAGE_SIZE)
        }
        // The check and the write share the lock with dispose and delete, so a cancel either
        // prevents the write or comes after it. Messages already stored stay stored either way.
        synchronized(this) {
            if (cancelled) return
            channel.messageChunk = chunk
            channel.lastSyncedChangeLogTs = startedAt
        }
        ChannelDataSource.getInstance().update(channel)
    }

    private fun applyChangeLogs(channel: GroupChannel, since: Long) {
        val params = MessageChangeLogsParams.createMessageChangeLogsParamsWithoutFilter()
        var token: String? = null
        do {
            // The first request asks by time, each later one only by the token of the page before.
            val page = channel.getMessageChangeLogsBlocking(token, if (token == null) since else null,
                params.messagePayloadFilter, params.replyTypeFilter, true)
            token = page.token
        } while (page.hasMore())
    }

    /**
     * Stores the messages (oldest first) and returns the chunk stretched over them; null for no
     * messages and no chunk.
     */
    private fun store(messages: List<BaseMessage>, chunk: MessageChunk?): MessageChunk? {
        // An empty page leaves the chunk as it was, null on a first pass.
        if (messages.isEmpty()) return chunk
        MessageDataSource.getInstance().upsertAll(messages, false)
        // E.g. a chunk spanning 1000 to 5000 and messages created 4000 to 7000 give a chunk
        // spanning 1000 to 7000.
        return MessageChunk(
            minOf(chunk?.oldestTs ?: Long.MAX_VALUE, messages.first().createdAt),
            maxOf(chunk?.latestTs ?: 0L, messages.last().createdAt)
        )
    }
}
