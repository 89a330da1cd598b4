package com.sendbird.android

import com.sendbird.android.handlers.ChannelChangeLogsHandler
import com.sendbird.android.handlers.TokenDataSource
import com.sendbird.android.log.Logger

/**
 * Pages the current user's group channel changelogs on one worker, in request order: after the
 * data source's token, or, while it has none, from its default timestamp, then on by the token of
 * each page while the server has more. Each page is applied to the channel cache (the updated
 * channels merged into the cached instances, the deleted ones dropped) and handed to the handler
 * on the UI thread with its token. A failure ends the paging, unreported.
 */
internal class ChannelChangeLogsPager(private val params: GroupChannelChangeLogsParams) {
    private val worker = CancelableExecutorService.newSingleThreadExecutor()

    fun request(dataSource: TokenDataSource, handler: ChannelChangeLogsHandler) {
        if (!worker.isEnabled()) return
        worker.submit(Runnable {
            // Read when the task starts, not when request is called.
            var token: String? = dataSource.token
            try {
                do {
                    val url = APIClient.getInstance().url("my_group_channels", "changelogs")
                    // An empty token counts as none.
                    if (token.isNullOrEmpty()) {
                        url.addQueryParameter("change_ts", dataSource.defaultTimestamp.toString())
                    } else {
                        url.addQueryParameter("token", token)
                    }
                    val page = APIClient.getInstance().get(url)
                    val updated = page.getAsJsonArray("updated").map {
                        // Every updated channel reaches the cache; includeEmpty only filters what
                        // the handler gets.
                        ChannelDataSource.getInstance().upsert(BaseChannel.ChannelType.GROUP, it, false) as GroupChannel
                    }.filter { params.includeEmpty || it.lastMessage != null }
                    val deleted = page.getAsJsonArray("deleted").map { it.asString }
                    ChannelDataSource.getInstance().deleteAll(deleted)
                    // A val per page, so the handler of an earlier page is not handed a later
                    // page's token.
                    val pageToken = page.get("next").asString
                    token = pageToken
                    SendBird.runOnUIThread { handler.onResult(updated, deleted, pageToken) }
                } while (page.get("has_more").asBoolean)
            } catch (e: Exception) {
                // Pages already delivered stay applied to the cache.
                Logger.w(e)
            }
        })
    }

    /**
     * Later requests are ignored.
     */
    fun dispose() {
        worker.shutdown()
    }
}
