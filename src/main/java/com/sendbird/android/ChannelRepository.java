/*
 * Serves pages of group channels for one GroupChannelListQuery, either straight from the server or
 * from the in-memory channel cache that a background sync fills. The constructor starts
 * ChannelSyncManager for the query and builds a change-log pager from the same query settings.
 * load picks the source: without local caching it takes the query's next page and caches it,
 * otherwise it reads the cache through loadFromCache, which filters, sorts and slices the channels
 * by offset and limit, and polls while the sync is still running.
 */
package com.sendbird.android;

import android.util.Pair;

import com.sendbird.android.handlers.ChannelChangeLogsHandler;
import com.sendbird.android.handlers.Predicate;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

class ChannelRepository {

    private final GroupChannelListQuery query;
    private final ChannelChangeLogsPager changeLogsPager;

    ChannelRepository(GroupChannelListQuery query) {
        this.query = query;

        changeLogsPager = new ChannelChangeLogsPager(GroupChannelChangeLogsParams.from(query));

        // Sync starts at construction so loadFromCache can see synced URLs from the first load.
        ChannelSyncManager.INSTANCE.startSync(query);
    }

    void dispose() {
        Logger.d(">> ChannelRepository::dispose()");
        // Only the pager is disposed; the sync started in the constructor is not stopped here.
        changeLogsPager.dispose();
    }

    Pair<Boolean, List<GroupChannel>> load(int offset) throws Exception {
        if (!SendBird.isUsingLocalCaching()) {
            Logger.d(">> ChannelRepository::load() from API");
            // On this path the query's own cursor drives paging, so offset is ignored and each
            // call advances the query.
            List<GroupChannel> channels = this.query.nextBlocking();
            ChannelDataSource.getInstance().upsertAll(channels);
            return new Pair<>(query.hasNext(), channels);
        }

        Logger.d(">> ChannelRepository::load() from cache");

        int index = 1;
        boolean hasMore = true;
        // poll the cache while the sync is still running and nothing is available yet
        while (true) {
            boolean isSyncCompleted = ChannelSyncManager.INSTANCE.isSyncCompleted();
            Pair<Boolean, List<GroupChannel>> result = loadFromCache(offset, isSyncCompleted);
            hasMore = result.first;
            List<GroupChannel> channels = result.second;

            boolean networkConnected = SendBird.getInstance().networkReceiver.isConnected();
            // Waiting happens only while sync runs, the network is up and the page is empty; when
            // offline the page is returned at once with hasMore forced true.
            boolean needToWait = !isSyncCompleted && channels.isEmpty() && networkConnected;
            Logger.d("++ loop count=%s, hasMore=%s, channelsSize=%s, isSyncCompleted=%s, networkConnected=%s, shouldLoadNext=%s", index++, hasMore, channels.size(), isSyncCompleted, networkConnected, needToWait);

            if (needToWait) {
                // Sleeps 500 ms, then reloads; an interrupt ends the loop with
                // InterruptedException through the throws clause.
                Thread.sleep(500);
            }

            if (!needToWait) {
                return new Pair<>(networkConnected ? hasMore : true, channels);
            }
        }
    }

    private Pair<Boolean, List<GroupChannel>> loadFromCache(int offset, boolean isSyncCompleted) {
        Logger.d(">> ChannelRepository::loadFromCache()");

        List<GroupChannel> syncedChannels;
        // Once sync is complete every cached group channel is a candidate; before that only URLs
        // the sync reported for the query's order are used.
        if (isSyncCompleted) {
            syncedChannels = ChannelDataSource.getInstance().getAllCachedGroupChannels(new Predicate<GroupChannel>() {
                @Override
                public boolean predicate(GroupChannel channel) {
                    return !query.belongsTo(channel);
                }
            });
        } else {
            Set<String> syncedChannelUrls = ChannelSyncManager.INSTANCE.getSyncedChannelUrls(query.getOrder());
            Logger.d(">> syncedChannels : %s", syncedChannelUrls);
            syncedChannels = ChannelDataSource.getInstance().getCachedChannels(syncedChannelUrls, new Predicate<GroupChannel>() {
                @Override
                public boolean predicate(GroupChannel channel) {
                    return !query.belongsTo(channel);
                }
            });
        }

        Logger.d("++ syncedChannels size: %s", syncedChannels.size());
        // An offset past the end returns an empty page with hasMore true; an offset equal to the
        // size gives an empty page from the loop instead.
        if (offset > syncedChannels.size()) {
            return new Pair<>(true, Collections.<GroupChannel>emptyList());
        }

        Collections.sort(syncedChannels, new Comparator<GroupChannel>() {
            @Override
            public int compare(GroupChannel c1, GroupChannel c2) {
                return GroupChannel.compareTo(c1, c2, query.getOrder(), query.getOrder().getChannelSortOrder());
            }
        });

        int limit = this.query.getLimit();
        List<GroupChannel> cursor = new ArrayList<>();

        int currentOffset = offset;
        int realIndex = 0;
        Logger.d("++ current offset=%s, limit=%s", currentOffset, limit);

        // Example: limit 20, offset 40, 55 matching channels gives 15 channels, and hasMore is
        // false once sync is complete. Skipped channels still advance currentOffset, which is only
        // logged.
        for (int i = offset; i < syncedChannels.size(); i++) {
            GroupChannel channel = syncedChannels.get(i);
            if (!this.query.belongsTo(channel)) {
                BaseMessage message = channel.getLastMessage();
                Logger.d("__ skip lastMessage=%s", message != null ? message.getMessage() : "last message is null");
                currentOffset++;
                continue;
            }
            realIndex++;
            cursor.add(channel);
            currentOffset++;
            if (realIndex >= limit) {
                break;
            }
        }

        boolean hasMore = cursor.size() >= limit;
        // While sync is running more channels may still arrive, so hasMore stays true.
        if (!isSyncCompleted) {
            hasMore = true;
        }
        Logger.d("++ offset=%s, results.size=%s, isSyncCompleted=%s, hasMore=%s", currentOffset, cursor.size(), isSyncCompleted, cursor.size() >= limit);
        return new Pair<>(hasMore, cursor);
    }

    static BaseChannel getChannelFromCache(String channelUrl) {
        // Reads memory only; there is no database lookup.
        return ChannelDataSource.getInstance().getChannelFromCache(channelUrl);
    }

    void requestChangeLogs(TokenDataSource token, ChannelChangeLogsHandler handler) {
        Logger.d(">> ChannelRepository::requestChangeLogs()");
        // The token and handler pass straight to the pager built from this query.
        this.changeLogsPager.request(token, handler);
    }
}
