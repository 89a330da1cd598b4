package com.sendbird.android

/**
 * Messages sorted by createdAt in the given order, each held once (BaseMessage equality: the
 * message ID, or the request ID of an unsent message). Messages with the same createdAt keep the
 * order they came in. Workers, event threads and the UI thread share a list, so every member holds
 * its lock.
 */
class SortedMessageList(order: SortOrder) {
    private val ascending = order == SortOrder.ASC
    /**
     * Equal createdAt values compare as 0, which insert relies on to keep arrival order among
     * ties.
     */
    internal val comparator: Comparator<BaseMessage> =
        if (ascending) compareBy { it.createdAt } else compareByDescending { it.createdAt }
    private val messages = mutableListOf<BaseMessage>()

    @Synchronized
    fun get(messageId: Long): BaseMessage? = messages.firstOrNull { it.messageId == messageId }

    @Synchronized
    fun filter(predicate: (BaseMessage) -> Boolean): List<BaseMessage> = messages.filter(predicate)

    @Synchronized
    fun clear() = messages.clear()

    /**
     * Not locked itself; the locked insertAllIfNotExist does all the work.
     */
    fun addAll(list: List<BaseMessage>) {
        insertAllIfNotExist(list)
    }

    @Synchronized
    fun copyToList(): List<BaseMessage> = ArrayList(messages)

    @Synchronized
    fun removeByMessageId(messageId: Long): BaseMessage? = get(messageId)?.also { messages.remove(it) }

    /**
     * The lock is reentrant, so the nested removeByMessageId and get calls do not deadlock.
     */
    @Synchronized
    fun removeAllByMessageId(messageIds: List<Long>): List<BaseMessage> = messageIds.mapNotNull { removeByMessageId(it) }

    /**
     * Returns the messages that were inserted, in the order they were given.
     */
    @Synchronized
    fun insertAllIfNotExist(list: List<BaseMessage>): List<BaseMessage> = list.filter {
        // This also rejects a repeat within list itself, because its first copy is already
        // inserted.
        if (messages.contains(it)) return@filter false
        insert(it)
        true
    }

    private fun insert(message: BaseMessage) {
        // For example, ascending [1, 2, 2, 3] with a new 2: the first later entry is at index 3,
        // so the new 2 lands after the older ones. When there is no later entry, -1 means append.
        val index = messages.indexOfFirst { comparator.compare(it, message) > 0 }
        messages.add(if (index < 0) messages.size else index, message)
    }

    /**
     * Puts each given message in the place of the equal one held; messages not held are left out.
     */
    @Synchronized
    fun updateAllIfExist(list: List<BaseMessage>) {
        list.forEach {
            // Removing and then inserting re-sorts a message whose createdAt has changed.
            if (messages.remove(it)) insert(it)
        }
    }

    @Synchronized
    fun removeAllIfExist(list: List<BaseMessage>) {
        messages.removeAll(list.toSet())
    }

    @Synchronized
    fun getLatestMessage(): BaseMessage? = if (ascending) messages.lastOrNull() else messages.firstOrNull()

    @Synchronized
    fun getOldestMessage(): BaseMessage? = if (ascending) messages.firstOrNull() else messages.lastOrNull()

    @Synchronized
    fun size(): Int = messages.size

    @Synchronized
    fun isEmpty(): Boolean = messages.isEmpty()

    @Synchronized
    fun contains(message: BaseMessage): Boolean = messages.contains(message)

    /**
     * Counts the messages created before ts, or at it too when inclusive.
     */
    @Synchronized
    fun getCountBefore(ts: Long, inclusive: Boolean): Int =
        messages.count { it.createdAt < ts || (inclusive && it.createdAt == ts) }

    @Synchronized
    fun getCountAfter(ts: Long, inclusive: Boolean): Int =
        messages.count { it.createdAt > ts || (inclusive && it.createdAt == ts) }
}
