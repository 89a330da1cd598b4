/*
 * Keeps a local database copy of the user's group channels by paging through the server with one
 * cloned query per order, each on its own single-thread executor. Each page is written through
 * ChannelDataSource, its URLs are added to that order's synced set, and the paging and change-log
 * tokens are saved in LocalCachePrefs so a later run can resume. When any order's query runs out
 * of pages, a shared completion flag and that order are stored, and from then on syncChannels only
 * requests change logs. startSync registers a query and triggers syncChannels; dispose clears the
 * in-memory state and stops the executors.
 */
package com.sendbird.android

import com.sendbird.android.GroupChannelListQuery.Order
import com.sendbird.android.handlers.ChannelChangeLogsHandler
import com.sendbird.android.handlers.TokenDataSource
import com.sendbird.android.log.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * This class makes sure that all channels are cached on the local database.
 * It can be started with a [GroupChannelListQuery].
 * Then, it will collect channels from the server using the query and save them into the database.
 */
object ChannelSyncManager {

    /**
     * Gets each server page before it is written to the database; onError gets exceptions raised
     * while paging.
     */
    interface ChannelSyncCallback {
        fun onNext(channels: List<GroupChannel>)
        fun onError(exception: Exception)
    }

    /**
     * When true, syncChannels returns without starting paging or change-log requests.
     */
    internal var disabled = false

    internal var channelSyncCallback: ChannelSyncCallback? = null

    /**
     * Lower bound for the page size in createQuery: a query limit of 20 becomes 40, while a limit
     * of 100 stays 100.
     */
    internal var channelQueryLimit = DEFAULT_CHANNEL_QUERY_LIMIT

    /**
     * At most one query per order; startSync keeps the first registered one and ignores later
     * queries with the same order.
     */
    private val queries = ConcurrentHashMap<Order, GroupChannelListQuery>()

    /**
     * URLs known to be cached, per order; updateSyncedChannels saves them as CSV and
     * loadSyncedChannelUrls restores them.
     */
    internal val syncedChannelUrls: MutableMap<Order, MutableSet<String>> = ConcurrentHashMap()

    /**
     * Executors started by syncChannels, held so dispose can stop them.
     */
    private val syncChannelExecutors = mutableListOf<ExecutorService>()

    @Synchronized
    fun getSyncedChannelUrls(order: Order): Set<String> {
        // Returns a copy, so later changes are not seen by callers; an unknown order gives an
        // empty set.
        return syncedChannelUrls[order]?.toSet() ?: emptySet()
    }

    init {
        // Restores the saved URL sets the first time the object is used.
        loadSyncedChannelUrls()
    }

    @Synchronized
    fun dispose() {
        Logger.d(">> ChannelSyncManager::dispose()")

        // Only in-memory state is cleared; tokens and the completion flag stay in LocalCachePrefs,
        // so a later startSync resumes from them.
        queries.clear()
        syncedChannelUrls.clear()
        syncChannelExecutors.forEach { it.shutdownNow() }
        syncChannelExecutors.clear()
    }

    @Synchronized
    fun startSync(query: GroupChannelListQuery) {
        Logger.d(">> ChannelSyncManager::startSync() order=${query.order}")

        if (!queries.containsKey(query.order)) {
            queries[query.order] = createQuery(query)
        }
        // updateSyncedChannels changes nothing for an order without a set, so the set must exist
        // before paging starts; a set restored at init is kept.
        if (!syncedChannelUrls.containsKey(query.order)) {
            syncedChannelUrls[query.order] = HashSet()
        }

        syncChannels()
    }

    fun isSyncCompleted(): Boolean {
        // A single flag for all orders: the first order to finish marks the whole sync as
        // complete.
        return LocalCachePrefs.getBoolean("KEY_CHANNEL_SYNC_COMPLETE")
    }

    internal fun setSyncCompleted(order: Order) {
        Logger.d(">> ChannelSyncManager::setSyncCompleted() order=$order")

        LocalCachePrefs.putBoolean("KEY_CHANNEL_SYNC_COMPLETE", true)
        // Carries this order's change-log token over to the global key, so change logs after
        // completion continue from this order's position.
        LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", getLastChangeLogsToken(order))
        LocalCachePrefs.putInt("KEY_FASTEST_COMPLETED_ORDER", order.value)
        // Becomes the default change-log timestamp after completion, used when there is no token.
        LocalCachePrefs.putLong("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS", Connection.getConnectionConfig().lastConnectedAt)

        // clean up sync channel urls from caches.
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
    }

    /**
     * Collects all channels using a query.
     */
    private fun requestMyGroupChannels(query: GroupChannelListQuery): ExecutorService? {
        Logger.d(">> ChannelSyncManager::requestMyGroupChannels()")

        // A query that is still loading already has a running task; returns null, so no executor
        // is tracked for it.
        if (query.isLoading) {
            Logger.d("-- return (channel sync already running)")
            return null
        }

        // A new executor per call; shutdown after submit lets the task finish and then ends the
        // thread.
        return Executors.newSingleThreadExecutor().apply {
            submit(object : Runnable {
                override fun run() {
                    // Checked inside the task, so if another order completed in the meantime this
                    // one does not start paging.
                    if (isSyncCompleted()) {
                        Logger.d("-- return (channel sync already done)")
                        return
                    }

                    try {
                        while (query.hasNext()) {
                            // Saved before the fetch so a failed database write can rewind the
                            // query to this page.
                            val token = query.token
                            val results = query.nextBlocking()
                            channelSyncCallback?.onNext(results)
                            Logger.d("__ [${query.order}] sync result size=${results.size}")
                            if (results.isNotEmpty()) {
                                // On a failed write, the token and hasNext are restored and the
                                // task ends without marking completion, so the next run fetches
                                // the same page again.
                                if (ChannelDataSource.getInstance().updateChannelsBlocking(results)) {
                                    updateSyncedChannels(query.order, results, null)
                                    // Saved only after a successful write, so createQuery resumes
                                    // from the last page that was stored.
                                    setLastQuerySyncedToken(query.order, query.token)
                                } else {
                                    query.token = token
                                    query.setHasNext(true)
                                    Logger.w("-- return (upsertAll failed)")
                                    return
                                }
                            }
                        }
                        // if the while loop finished successfully.
                        setSyncCompleted(query.order)
                    } catch (e: Exception) {
                        // An exception stops paging for this query without marking it complete.
                        channelSyncCallback?.onError(e)
                        Logger.e(e)
                    }
                }
            })
            shutdown()
        }
    }

    /**
     * Makes sure that channels are synced with the local database.
     */
    @Synchronized
    internal fun syncChannels() {
        Logger.d(">> ChannelSyncManager::syncChannels()")

        if (!SendBird.isUsingLocalCaching() || disabled) {
            return
        }

        val key = APIClient.getInstance().sessionKey
        if (key.isNullOrEmpty()) {
            Logger.d("-- return (Sendbird connection must have been made once at least)")
            return
        }

        val user = SendBird.getCurrentUser()
        if (user == null) {
            Logger.d("-- return (A user is not exists. Connection must be made first.)")
            return
        }

        val fastestCompletedOrder = getFastestSyncCompleteOrder()
        // fastestCompletedOrder is null only in few seconds after a channel synced.
        // prevent race condition
        if (isSyncCompleted() && fastestCompletedOrder != null) {
            requestChangeLogs(fastestCompletedOrder)
        } else {
            // Starts paging and change logs for every registered order; the list produced by map
            // is discarded.
            queries.values.map {
                val service = requestMyGroupChannels(it)
                if (service != null) {
                    syncChannelExecutors.add(service)
                }
                // Change logs are requested even when paging was not started because the query is
                // already loading.
                requestChangeLogs(it.order)
            }
        }
    }

    private fun requestChangeLogs(order: Order) {
        Logger.d(">> ChannelSyncManager::requestChangeLogs()")
        ChannelChangeLogsPager(GroupChannelChangeLogsParams.createGroupChannelChangeLogsParamsWithoutFilter()).request(
            dataSource = object : TokenDataSource {
                override fun getToken(): String? {
                    // Before completion each order follows its own token; afterwards all orders
                    // share the global one written by setSyncCompleted.
                    return if (isSyncCompleted()) {
                        // requestMyGroupChannels has already finished
                        getLastChannelChangeLogsSyncedToken()
                    } else {
                        // requestMyGroupChannels is collecting channels now
                        getLastChangeLogsToken(order)
                    }
                }

                override fun getDefaultTimestamp(): Long {
                    val lastSyncedTs = getLastSyncedTs()
                    // Falls back to the order-based timestamp if completion is set but no
                    // timestamp was stored.
                    return if (isSyncCompleted() && lastSyncedTs != null) {
                        // requestMyGroupChannels has already finished
                        lastSyncedTs
                    } else {
                        // requestMyGroupChannels is collecting channels now
                        getDefaultTimestampByOrder(order)
                    }
                }
            },
            handler = object : ChannelChangeLogsHandler {
                override fun onResult(updatedChannels: List<GroupChannel>, deletedChannelUrls: List<String>, token: String?) {
                    Logger.d("++ updatedChannels size=${updatedChannels.size}, deletedChannelUrls size=${deletedChannelUrls.size}, token=$token")
                    if (updatedChannels.isNotEmpty() || deletedChannelUrls.isNotEmpty()) {
                        // Changes are recorded under the order that made the request, even after
                        // sync is complete.
                        updateSyncedChannels(order, updatedChannels, deletedChannelUrls)
                    }

                    // A null token saves nothing, so the next request uses the previously stored
                    // token.
                    if (token == null) {
                        return
                    }

                    if (isSyncCompleted()) {
                        setLastChannelChangeLogsSyncedToken(token)
                    } else {
                        setLastChangeLogsToken(order, token)
                    }
                }
            })
    }

    internal fun getDefaultTimestampByOrder(order: Order): Long {
        // Default timestamp = the first time connected to SendBird
        var timestamp = Connection.getChangelogBaseTs()

        // If no channel is in the local database, the base timestamp is used.
        val oldestChannel = DB.getDB().channelDao.getLatestChannel(order) ?: run {
            Logger.d("__ changeLogs default timestamp(firstConnectedAt)=$timestamp")
            return timestamp
        }

        // Otherwise, the default timestamp depends on the order since
        // local database may already has channel data in random orders.
        timestamp = when (order) {
            Order.CHRONOLOGICAL -> oldestChannel.createdAt
            // A channel without a last message falls back to its creation time.
            Order.LATEST_LAST_MESSAGE -> oldestChannel.lastMessage?.createdAt ?: oldestChannel.createdAt
            else -> {
                // Other orders use the base timestamp, with Long.MAX_VALUE replaced by the current
                // time.
                if (timestamp == Long.MAX_VALUE) {
                    System.currentTimeMillis()
                } else {
                    timestamp
                }
            }
        }

        Logger.d("__ changeLogs default timestamp=$timestamp")
        return timestamp
    }

    private fun getLastSyncedToken(order: Order): String? {
        return LocalCachePrefs.getString(order.toLastChannelSyncedTokenKey())
    }

    internal fun setLastQuerySyncedToken(order: Order, token: String) {
        LocalCachePrefs.putString(order.toLastChannelSyncedTokenKey(), token)
    }

    internal fun getLastChangeLogsToken(order: Order): String {
        return LocalCachePrefs.getString(order.toLastChannelChangeLogsSyncTokenKey())
    }

    internal fun setLastChangeLogsToken(order: Order, token: String) {
        LocalCachePrefs.putString(order.toLastChannelChangeLogsSyncTokenKey(), token)
    }

    /**
     * Creates a query by cloning[to specify different limit]. For slow initializations, query.token
     * should be used. so it should be cached separately by order.
     */
    private fun createQuery(query: GroupChannelListQuery): GroupChannelListQuery {
        // resumes from the last synced token of this order
        val lastToken = getLastSyncedToken(query.order)
        val newQuery = GroupChannel.createMyGroupChannelListQueryWithoutFilter(lastToken)
        newQuery.order = query.order
        // The larger of the caller's limit and channelQueryLimit; the token comes from the last
        // successful page for this order.
        newQuery.limit = max(query.limit, channelQueryLimit)
        // The meta-data key filter is copied only for METADATA_VALUE_ALPHABETICAL.
        if (query.order == Order.METADATA_VALUE_ALPHABETICAL) {
            newQuery.metaDataOrderKeyFilter = query.metaDataOrderKeyFilter
        }
        return newQuery
    }

    private fun getFastestSyncCompleteOrder(): Order? {
        val value = LocalCachePrefs.getInt("KEY_FASTEST_COMPLETED_ORDER", -1)
        // -1 means no order has completed yet.
        return if (value == -1) null else Order.from(value)
    }

    internal fun setLastChannelChangeLogsSyncedToken(lastChangeLogsToken: String) {
        LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", lastChangeLogsToken)
    }

    internal fun getLastChannelChangeLogsSyncedToken(): String {
        return LocalCachePrefs.getString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN")
    }

    internal fun getLastSyncedTs(): Long? {
        // -1 is the stored default and maps to null, meaning no timestamp was saved.
        return LocalCachePrefs.getLong("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS", -1).let { if (it == -1L) null else it }
    }

    @Synchronized
    internal fun updateSyncedChannels(order: Order, addedChannelList: List<GroupChannel>, deletedChannelUrlList: List<String>?) {
        Logger.d("order : $order, added : ${addedChannelList.size}, deleted : ${deletedChannelUrlList?.size ?: -1}")
        // Without a set for the order, nothing is changed or saved.
        syncedChannelUrls[order]?.apply {
            addedChannelList.forEach {
                add(it.url)
            }
            // Additions run first, so a URL that is both added and deleted is removed in the end.
            if (!deletedChannelUrlList.isNullOrEmpty()) {
                removeAll(deletedChannelUrlList)
            }

            // Saves the whole set again as CSV after every update.
            LocalCachePrefs.putString(order.toSyncedChannelUrlsKey(), CollectionUtils.toCSV(this))
        }
    }

    private fun loadSyncedChannelUrls() {
        LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE").let {
            if (it.isNotEmpty()) {
                // Reverses the CSV written by updateSyncedChannels; an empty string leaves the
                // order without a set.
                val urls = it.split(",")
                Logger.d("last message : ${urls.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[Order.LATEST_LAST_MESSAGE] = urls.toHashSet()
            }
        }

        LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL").let {
            if (it.isNotEmpty()) {
                val urls = it.split(",")
                Logger.d("chronological : ${urls.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[Order.CHRONOLOGICAL] = urls.toHashSet()
            }
        }

        LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL").let {
            if (it.isNotEmpty()) {
                val urls = it.split(",")
                Logger.d("alpha: ${urls.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[Order.CHANNEL_NAME_ALPHABETICAL] = urls.toHashSet()
            }
        }
    }

    /**
     * Default minimum page size for sync queries.
     */
    const val DEFAULT_CHANNEL_QUERY_LIMIT = 40
}
