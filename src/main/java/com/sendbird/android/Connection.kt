package com.sendbird.android

import android.content.Context

/**
 * The current user's connection: its config, and the steps of a connect and of every connect or
 * reconnect after it.
 */
internal object Connection {
    class ConnectionConfig {
        /**
         * The server time of the last connected frame; 0 before the first.
         */
        @Volatile
        var lastConnectedAt = 0L
    }

    private val connectionConfig = ConnectionConfig()

    @JvmStatic
    fun getConnectionConfig(): ConnectionConfig = connectionConfig

    /**
     * The time of the user's first connection, where changelogs start from; Long.MAX_VALUE before
     * it.
     */
    @JvmStatic
    fun getChangelogBaseTs(): Long = LocalCachePrefs.getLong("KEY_CHANGELOG_BASE_TS", Long.MAX_VALUE)

    /**
     * Logs the user in, connects the socket, opens the local database and loads the cache into
     * memory in place of what it held, then starts the syncs.
     */
    @JvmStatic
    @Synchronized
    @Throws(SendBirdException::class)
    fun connect(context: Context, userId: String): User {
        // A failure here or in the socket connect throws before currentUser or the database
        // changes.
        val login = APIClient.getInstance().login(userId)
        val ts = SocketManager.getInstance().connect()
        val user = User(login.get("user"))
        SendBird.currentUser = user
        DB.getDB().open(context)
        // Only a stored base of 0 is replaced, so later connects keep the first connection's time.
        if (LocalCachePrefs.getLong("KEY_CHANGELOG_BASE_TS") == 0L) {
            // A new store: the channel sync's progress in memory was made for another one.
            LocalCachePrefs.putLong("KEY_CHANGELOG_BASE_TS", ts)
            ChannelSyncManager.dispose()
        }
        // Cleared before loadAll, so the rows loaded replace what memory held instead of merging
        // with it.
        ChannelDataSource.getInstance().clearMemoryCache()
        MessageDataSource.getInstance().clearMemoryCache()
        ChannelDataSource.getInstance().loadAll()
        // Loaded before onConnected, so its resend finds them.
        MessageAutoResender.loadAutoResendRegisteredMessages()
        onConnected(ts)
        return user
    }

    /**
     * After each connect and reconnect: the channels changed meanwhile are synced and the messages
     * waiting for the connection are resent.
     */
    @JvmStatic
    fun onConnected(ts: Long) {
        // Set before the syncs start, so they see this connection's time.
        connectionConfig.lastConnectedAt = ts
        ChannelSyncManager.syncChannels()
        MessageAutoResender.onConnected()
    }
}
