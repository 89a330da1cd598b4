/*
 * Keeps an in-memory set of group channels that match a query, loads it page by page, and keeps it
 * in step with live events and changelogs, reporting added, updated and deleted channels to a
 * registered handler. Pages come from loadMore, which runs on a single-thread worker, pulls from
 * the repository until it gets unseen channels or runs out, adds them to the cache and lowers the
 * changelog baseline timestamp. Event callbacks and changelog results share upsertChannelsToCache,
 * which sorts each channel into add, update, delete or nothing by whether it matches the query and
 * falls within the loaded range. Access to the cache set is synchronized on the set itself.
 * Reconnection retries a deferred page and then requests changelogs, while dispose cancels the
 * worker, disposes the repository and drops the handler.
 */
package com.sendbird.android;

import android.util.Pair;

import com.sendbird.android.handlers.ChannelChangeLogsHandler;
import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.handlers.GroupChannelCollectionHandler;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.OnChannelLoadResultHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.utils.AtomicLongEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class GroupChannelCollection extends BaseCollection {
    /**
     * Single-thread executor, so submitted loadMore jobs run one at a time in submission order and
     * never fetch pages concurrently.
     */
    private final CancelableExecutorService worker = CancelableExecutorService.Companion.newSingleThreadExecutor();
    /**
     * Starts true so the first loadMore reaches the repository; each load result then sets it, and
     * dispose forces it to false.
     */
    private final AtomicBoolean hasMore = new AtomicBoolean(true);
    /**
     * Changelog token, empty until the first changelog result arrives; while it is empty, loadMore
     * requests changelogs after each page.
     */
    final AtomicReference<String> changeLogsToken = new AtomicReference<>("");
    /**
     * Baseline timestamp offered to the changelog request; setDefaultChangeLogsTimestamp keeps it
     * at the smallest value seen, with 0 as the initial value.
     */
    private final AtomicLongEx defaultTs = new AtomicLongEx(0L);

    /**
     * Unordered set of loaded channels that relies on GroupChannel equality; order is applied only
     * to sorted copies when the set is read.
     */
    private final HashSet<GroupChannel> channelListCache = new HashSet<>();
    private final GroupChannelListQuery query;
    private final ChannelRepository repository;
    /**
     * Marks a load that ended with an empty page while the repository still reported more, so
     * checkChanges loads again on reconnect.
     */
    private final AtomicBoolean needMoreData = new AtomicBoolean();
    /**
     * Sorts by the query's order and that order's sort direction; getOldestChannel relies on this
     * ordering to treat the last element as the edge of the loaded range.
     */
    private final Comparator<GroupChannel> groupChannelComparator = new Comparator<GroupChannel>() {
        @Override
        public int compare(GroupChannel left, GroupChannel right) {
            return GroupChannel.compareTo(left, right, query.getOrder(), query.getOrder().getChannelSortOrder());
        }
    };
    private GroupChannelCollectionHandler handler;

    /**
     * Gets the list of group channels in the local cache. The returned list in the local cache is sorted in the order provided by {@link GroupChannelListQuery.Order}.
     *
     * @return The list of group channels that matches the specified conditions in the local cache.
     */
    public List<GroupChannel> getChannelList() {
        // When isLive is false an empty list is returned instead of the cache content.
        if (!isLive()) {
            return Collections.emptyList();
        }
        ArrayList<GroupChannel> channelList;
        synchronized (channelListCache) {
            // The copy is taken under the lock and sorted outside it, so the lock is held briefly
            // and each caller gets its own list.
            channelList = new ArrayList<>(channelListCache);
        }
        Collections.sort(channelList, groupChannelComparator);
        return channelList;
    }

    /**
     * Returns whether there are more group channels that matches the specified conditions in the local cache.
     *
     * @return Result of checking whether there are more group channels.
     */
    public boolean hasMore() {
        if (!isLive()) {
            return false;
        }
        return hasMore.get();
    }

    /**
     * Private, so instances come from Builder, which passes query.copy() rather than the caller's
     * query object.
     */
    private GroupChannelCollection(final GroupChannelListQuery query) {
        this.query = query;
        this.repository = new ChannelRepository(query);
        this.registerEventHandler();
        setCollectionLifecycle(CollectionLifecycle.INITIALIZED);
    }

    /**
     * Decides how one incoming channel changes the cache. With an empty cache or no base channel,
     * a matching channel is added and anything else ignored. Otherwise a matching channel inside
     * the loaded range is UPDATE if cached or ADD if new. A channel that no longer matches, or
     * sorts after the last cached channel while more pages remain, is DELETE if cached and NONE if
     * not. Example: with hasMore true, a matching uncached channel that sorts after the current
     * last channel is NONE, leaving it for a later page.
     */
    private UpdateAction calculateUpdateAction(GroupChannel channel, GroupChannel baseChannel) {
        boolean belongs = query.belongsTo(channel);
        if (channelListCache.isEmpty() || baseChannel == null) {
            return belongs ? UpdateAction.ADD : UpdateAction.NONE;
        }
        boolean contains = channelListCache.contains(channel);
        Logger.d("++ contains = %s, belongsTo = %s", contains, belongs);
        if (belongs) {
            if (shouldAddChannelToView(channel, baseChannel)) {
                return contains ? UpdateAction.UPDATE : UpdateAction.ADD;
            }
        }
        return contains ? UpdateAction.DELETE : UpdateAction.NONE;
    }

    /**
     * Disposes this [GroupChannelCollection].
     */
    @Override
    public void dispose() {
        // The whole teardown runs under lifecycleLock, so it cannot interleave with other code
        // that holds the same lock.
        synchronized (lifecycleLock) {
            Logger.i(">> GroupChannelCollection::dispose()");
            super.dispose();
            worker.cancelAll(true);
            worker.shutdown();
            repository.dispose();
            // Clearing hasMore also ends a running load loop at its next while check, and it makes
            // later hasMore calls return false.
            hasMore.set(false);
            // Dropping the handler stops callbacks; notifyCacheApplyResults reads the field again
            // on the UI thread, so runnables that were already posted also see null.
            this.handler = null;
        }
    }

    @Override
    protected void onReconnected() {
        // After a reconnect, catch up on changes that were missed while the connection was down.
        checkChanges();
    }

    private void checkChanges() {
        // getAndSet clears the flag, so a deferred page is retried once per reconnect; no caller
        // is waiting for it, so the new channels go to the collection handler as changelog
        // additions.
        if (needMoreData.getAndSet(false)) {
            loadMore(new OnChannelLoadResultHandler() {
                @Override
                public void onResult(List<GroupChannel> result, SendBirdException e) {
                    if (result != null && handler != null) {
                        handler.onChannelsAdded(new GroupChannelContext(CollectionEventSource.CHANNEL_CHANGELOG), result);
                    }
                }
            });
        }
        // Changelogs are requested on the calling thread whether or not a page load was started
        // above.
        requestChangeLogs();
    }

    @Override
    protected void onChannelDeleted(CollectionEventSource source, GroupChannel channel) {
        Logger.i(">> GroupChannelCollection::onChannelDeleted() source : %s", source);
        // Only membership loss and channel deletion remove the channel here; every other source is
        // ignored.
        switch (source) {
            case EVENT_USER_LEFT:
            case EVENT_USER_BANNED:
            case EVENT_USER_DECLINED_INVITATION:
            case EVENT_CHANNEL_DELETED:
                // The notifications fire only if the channel was really in the cache.
                // notifyChannelsDeleted runs on the current thread, while notifyCacheApplyResults
                // posts to the UI thread.
                if (deleteChannelsFromCache(Collections.singletonList(channel))) {
                    notifyChannelsDeleted(new GroupChannelContext(source), Collections.singletonList(channel.getUrl()));
                    notifyDataSetChanged();
                }

                break;
            default:
                return;
        }
    }

    @Override
    protected void onChannelDeleted(CollectionEventSource source, String channelUrl) {
        // Resolves the URL to the cached instance so the overload above can remove it by equality;
        // a URL that is not cached is ignored.
        GroupChannel deletedChannel = null;
        synchronized (channelListCache) {
            for (GroupChannel channel : channelListCache) {
                if (channel.getUrl().equals(channelUrl)) {
                    deletedChannel = channel;
                    break;
                }
            }
        }

        if (deletedChannel != null) {
            onChannelDeleted(source, deletedChannel);
        }
    }

    @Override
    protected void onChannelUpdated(CollectionEventSource source, GroupChannel channel) {
        Logger.i(">> GroupChannelCollection::onChannelUpdated() source : %s", source);
        // Every listed source goes through the same upsert, so an event may add, update or remove
        // the channel depending on whether it still matches the query and range. For example, a
        // user-left event can end in DELETE here. Unlisted sources are ignored.
        switch (source) {
            case EVENT_USER_LEFT:
            case EVENT_USER_BANNED:
            case EVENT_USER_DECLINED_INVITATION:
            case EVENT_CHANNEL_CHANGED:
            case EVENT_USER_RECEIVED_INVITATION:
            case EVENT_USER_JOINED:
            case EVENT_DELIVERY_RECEIPT_UPDATED:
            case EVENT_READ_RECEIPT_UPDATED:
            case EVENT_USER_MUTED:
            case EVENT_USER_UNMUTED:
            case EVENT_CHANNEL_FROZEN:
            case EVENT_CHANNEL_UNFROZEN:
            case EVENT_CHANNEL_HIDDEN:
            case EVENT_OPERATOR_UPDATED:
            case EVENT_TYPING_STATUS_UPDATED:
            case EVENT_USER_UNBANNED:
            case EVENT_MENTION:
            case EVENT_CHANNEL_METADATA_CREATED:
            case EVENT_CHANNEL_METADATA_UPDATED:
            case EVENT_CHANNEL_METADATA_DELETED:
            case EVENT_CHANNEL_METACOUNTER_CREATED:
            case EVENT_CHANNEL_METACOUNTER_UPDATED:
            case EVENT_CHANNEL_METACOUNTER_DELETED:
                notifyCacheApplyResults(upsertChannelsToCache(source, Collections.singletonList(channel)));
                break;
            default:
                return;
        }
    }

    @Override
    protected void onChannelsUpdated(CollectionEventSource source, List<GroupChannel> channels) {
        Logger.i(">> GroupChannelCollection::onChannelsUpdated() source : %s", source);
        switch (source) {
            // Member-count changes are the only batched event handled; other sources return
            // without touching the cache.
            case EVENT_CHANNEL_MEMBER_COUNT_CHANGED:
                notifyCacheApplyResults(upsertChannelsToCache(source, channels));
                break;
            default:
                return;
        }
    }

    /**
     * One base channel is taken before any change, so every channel in the batch is judged against
     * the same range. Adds are applied first, then updates, then deletes. An empty input returns
     * an empty result without touching the cache.
     */
    private GroupChannelCacheUpsertResults upsertChannelsToCache(CollectionEventSource source, List<GroupChannel> channels) {
        Logger.d("source: %s, channels: %s", source, channels.size());
        List<GroupChannel> addChannels = new ArrayList<>(), updateChannels = new ArrayList<>(), deleteChannels = new ArrayList<>();

        if (channels.size() > 0) {
            GroupChannel baseChannel = getOldestChannel();
            for (GroupChannel channel : channels) {
                UpdateAction updateAction = calculateUpdateAction(channel, baseChannel);
                switch (updateAction) {
                    case ADD:
                        addChannels.add(channel);
                        break;
                    case DELETE:
                        deleteChannels.add(channel);
                        break;
                    case UPDATE:
                        updateChannels.add(channel);
                        break;
                }
            }

            addChannelToCache(addChannels);
            updateChannelToCache(updateChannels);
            deleteChannelsFromCache(deleteChannels);
            return new GroupChannelCacheUpsertResults(source, addChannels, updateChannels, deleteChannels);
        }
        return new GroupChannelCacheUpsertResults(source);
    }

    /**
     * Only the last channel of a page, the oldest for the time orders, is used. For
     * LATEST_LAST_MESSAGE its last message time is used, falling back to its creation time. For an
     * empty page the stored KEY_CHANGELOG_BASE_TS is used, unless that is 0.
     * setIfSmallerOrHasInitialValue keeps the smallest of these values across pages.
     */
    private void setDefaultChangeLogsTimestamp(List<GroupChannel> groupChannels) {
        if (!groupChannels.isEmpty()) {
            GroupChannel last = groupChannels.get(groupChannels.size() - 1);
            if (query.getOrder() == GroupChannelListQuery.Order.LATEST_LAST_MESSAGE) {
                BaseMessage message = last.getLastMessage();
                if (message != null) {
                    Logger.d("===== last message=%s, createdAt=%s", message.getMessage(), message.getCreatedAt());
                    defaultTs.setIfSmallerOrHasInitialValue(message.getCreatedAt());
                    return;
                }
            }
            defaultTs.setIfSmallerOrHasInitialValue(last.getCreatedAt());
        } else {
            long changelogBaseTs = LocalCachePrefs.getLong("KEY_CHANGELOG_BASE_TS");
            Logger.d("changelogBaseTs=%s", changelogBaseTs);
            if (changelogBaseTs != 0) {
                defaultTs.setIfSmallerOrHasInitialValue(changelogBaseTs);
            }
        }
    }

    /**
     * Retrieves the next page of the {@link GroupChannel} list. The result will be returned
     * via the <code>handler</code> passed into the method.
     *
     * @param handler The handler to be notified with the result.
     */
    public void loadMore(final OnChannelLoadResultHandler handler) {
        Logger.d(">> GroupChannelCollection::loadMore()");

        // Checked before queuing: a collection that is not live answers with error code 800600,
        // and one with no more pages answers with an empty list. Both answers are posted to the UI
        // thread.
        if (!hasMore() || !isLive()) {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        if (!isLive()) {
                            handler.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                        } else {
                            handler.onResult(new ArrayList<GroupChannel>(), null);
                        }
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                SendBirdException error = null;
                List<GroupChannel> result = new ArrayList<>();
                try {
                    // Checked again on the worker, because dispose or an earlier queued load may
                    // have changed the state after this job was submitted.
                    throwIfNotLive();
                    if (!hasMore.get()) {
                        // This return still passes through finally, so the handler receives the
                        // empty list.
                        result = Collections.emptyList();
                        return;
                    }

                    Logger.d(">> GroupChannelCollection::loadMore() hasMore=%s", hasMore.get());
                    Pair<Boolean, List<GroupChannel>> loadResult;
                    // the caller is free to get more than requested number of items based on premise that
                    // the repository should filter out items that don't belong to the collection
                    // however the outcome could not be what the caller expects, like an empty list
                    // or just few items, this is why this loop is needed
                    do {
                        // The offset is the current cache size, so a cache holding 20 channels
                        // asks for load(20) and continues from there.
                        loadResult = repository.load(channelListCache.size());
                        hasMore.set(loadResult.first);
                        List<GroupChannel> loadedChannels = loadResult.second;
                        for (GroupChannel groupChannel : loadedChannels) {
                            // Channels that are already cached are refreshed by addChannelToCache
                            // below but are not reported to the caller as new.
                            if (!channelListCache.contains(groupChannel)) {
                                result.add(groupChannel);
                            }
                        }
                        // Each page, including an empty one, can lower the changelog baseline
                        // before changelogs are first requested.
                        setDefaultChangeLogsTimestamp(loadedChannels);

                        if (!loadedChannels.isEmpty()) {
                            addChannelToCache(loadedChannels);
                        }

                        Logger.d("++ load next result hasMore=%s, result size=%s, filteredSize=%s, limit=%s",
                                hasMore, loadedChannels.size(), result.size(), query.getLimit());

                        // Set again on every pass, so only the last page fetched decides whether a
                        // reconnect retries.
                        needMoreData.set(hasMore.get() && loadedChannels.isEmpty());
                    } while (hasMore.get() && result.isEmpty());

                    // The first completed page starts changelog tracking; with no token yet, the
                    // baseline from defaultTs is what the request can use.
                    if (changeLogsToken.get().isEmpty()) {
                        requestChangeLogs();
                    }
                } catch (Exception e) {
                    // Any failure, including the not-live check, becomes the handler's error and
                    // the partial result is dropped; channels already added to the cache stay
                    // there.
                    error = new SendBirdException(e);
                } finally {
                    // finally runs on every path out of the job, so each job that runs posts
                    // exactly one callback. notifyDataSetChanged is called only on success.
                    final SendBirdException finalError = error;
                    final List<GroupChannel> finalChannels = result;
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                if (finalError != null) {
                                    handler.onResult(null, finalError);
                                } else {
                                    handler.onResult(finalChannels, null);
                                }
                            }

                            if (finalError == null) {
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    private void notifyDataSetChanged() {

    }

    /**
     * Sends a sorted snapshot of the cache to MessageSyncManager, then asks the repository for
     * changelogs. The repository reads the current token and the default timestamp through the
     * TokenDataSource. Each result stores the new token, upserts the changed channels, removes the
     * deleted URLs and sends a single combined notification.
     */
    void requestChangeLogs() {
        List<GroupChannel> merged;
        synchronized (channelListCache) {
            merged = new ArrayList<>(channelListCache);
        }
        if (!merged.isEmpty()) {
            Collections.sort(merged, groupChannelComparator);
            MessageSyncManager.INSTANCE.add(merged);
        }

        Logger.d(">> GroupChannelCollection::requestChangeLogs()");
        repository.requestChangeLogs(new TokenDataSource() {
            @Override
            public String getToken() {
                return changeLogsToken.get();
            }

            @Override
            public long getDefaultTimestamp() {
                long defaultTimestamp = defaultTs.get();
                Logger.d(">> GroupChannelCollection::getDefaultTimestamp() ts=%s", defaultTimestamp);
                return defaultTimestamp;
            }
        }, new ChannelChangeLogsHandler() {
            @Override
            public void onResult(List<GroupChannel> updatedChannels,
                                 List<String> deletedChannelUrls,
                                 String token) {
                Logger.d("++ updatedChannels size=%s, deletedChannelUrls size=%s, token=%s", updatedChannels.size(), deletedChannelUrls.size(), token);
                // The token is stored before the results are applied, so the next request
                // continues from this point.
                changeLogsToken.set(token);
                GroupChannelCacheUpsertResults results = upsertChannelsToCache(CollectionEventSource.CHANNEL_CHANGELOG, updatedChannels);
                // Deletions by URL are merged into the upsert result; addDeletedChannels removes
                // duplicates when a channel is deleted both ways.
                results.addDeletedChannels(deleteChannelUrlsFromCache(deletedChannelUrls));
                notifyCacheApplyResults(results);
            }
        });
    }

    /**
     * Returns the channel sorted last in a snapshot of the cache, or null when the cache is empty;
     * calculateUpdateAction uses it as the edge of the loaded range.
     */
    private GroupChannel getOldestChannel() {
        if (channelListCache.isEmpty()) {
            return null;
        }
        List<GroupChannel> channels;
        synchronized (channelListCache) {
            channels = new ArrayList<GroupChannel>(channelListCache);
        }
        return getOldestChannel(channels);
    }

    private GroupChannel getOldestChannel(List<GroupChannel> channels) {
        if (channels.isEmpty()) {
            return null;
        }
        Collections.sort(channels, groupChannelComparator);
        return channels.get(channels.size() - 1);
    }

    /**
     * A channel belongs in view when there is no base channel, when every page is loaded, or when
     * it sorts at or before the last cached channel. With hasMore false every matching channel
     * qualifies, because no later page could bring it.
     */
    private boolean shouldAddChannelToView(GroupChannel channel, GroupChannel oldestChannel) {
        Logger.d("baseChannel=%s,\nhasMore=%s,\ncompareTo=%s,\norder=%s",
                oldestChannel,
                hasMore(),
                GroupChannel.compareTo(channel, oldestChannel, query.getOrder(), query.getOrder().getChannelSortOrder()),
                query.getOrder());
        return oldestChannel == null
                || !hasMore()
                || GroupChannel.compareTo(channel, oldestChannel, query.getOrder(), query.getOrder().getChannelSortOrder()) <= 0;
    }

    /**
     * removeAll before addAll makes the incoming instances replace equal ones, since
     * HashSet.addAll keeps an equal element that is already present.
     */
    private void addChannelToCache(List<GroupChannel> channels) {
        Logger.d("adding channels: %s", channels.size());
        if (channels.isEmpty())
            return;

        synchronized (channelListCache) {
            channelListCache.removeAll(channels);
            channelListCache.addAll(channels);
        }

        MessageSyncManager.INSTANCE.add(channels);
    }

    /**
     * removeAll reports whether anything was removed; if none of the given channels was cached,
     * the set is left unchanged.
     */
    private void updateChannelToCache(List<GroupChannel> channels) {
        Logger.d("updating channels: %s", channels.size());
        if (channels.isEmpty())
            return;
        synchronized (channelListCache) {
            if (channelListCache.removeAll(channels)) {
                channelListCache.addAll(channels);
            }
        }
    }

    /**
     * Returns true if the cache held at least one of the channels. Message sync is dropped for
     * every given URL, whether or not the channel was cached.
     */
    private boolean deleteChannelsFromCache(List<GroupChannel> channels) {
        Logger.d("deleting channels: %s", channels.size());
        if (channels.isEmpty())
            return false;

        for (GroupChannel channel : channels) {
            MessageSyncManager.INSTANCE.delete(channel.getUrl());
        }
        synchronized (channelListCache) {
            return channelListCache.removeAll(channels);
        }
    }

    /**
     * Returns the cached instances whose URLs are listed, after removing them from the set.
     * Example: URLs a and b with only a cached returns the channel for a, and b contributes
     * nothing.
     */
    private List<GroupChannel> deleteChannelUrlsFromCache(List<String> channelUrls) {
        Logger.d("deleting channels: %s", channelUrls.size());
        if (channelUrls.isEmpty()) {
            return Collections.emptyList();
        }

        MessageSyncManager.INSTANCE.delete(channelUrls);
        synchronized (channelListCache) {
            List<GroupChannel> deletedChannels = new ArrayList<>();
            for (GroupChannel channel : channelListCache) {
                if (channelUrls.contains(channel.getUrl())) {
                    deletedChannels.add(channel);
                }
            }
            if (!deletedChannels.isEmpty()) {
                channelListCache.removeAll(deletedChannels);
                return deletedChannels;
            }
        }
        return Collections.emptyList();
    }

    /**
     * The handler is checked before posting so nothing is posted when none is set, and read again
     * on the UI thread because dispose may have cleared it in between. Callbacks are made in a
     * fixed order: added, then updated, then deleted.
     */
    private void notifyCacheApplyResults(final GroupChannelCacheUpsertResults cacheApplyResults) {
        if (!isLive()) {
            return;
        }

        if (handler != null) {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    final GroupChannelCollectionHandler handler = GroupChannelCollection.this.handler;
                    if (handler == null) {
                        return;
                    }

                    if (cacheApplyResults.getAddedChannels().size() > 0) {
                        Logger.i("notify added: %s", cacheApplyResults.getAddedChannels().size());
                        handler.onChannelsAdded(cacheApplyResults.getContext(), cacheApplyResults.getAddedChannels());
                    }

                    if (cacheApplyResults.getUpdatedChannels().size() > 0) {
                        Logger.i("notify updated: %s", cacheApplyResults.getUpdatedChannels().size());
                        handler.onChannelsUpdated(cacheApplyResults.getContext(), cacheApplyResults.getUpdatedChannels());
                    }

                    if (cacheApplyResults.getDeletedChannels().size() > 0) {
                        Logger.i("notify deleted: %s", cacheApplyResults.getDeletedChannelUrls().size());
                        notifyChannelsDeleted(cacheApplyResults.getContext(), cacheApplyResults.getDeletedChannelUrls());
                    }

                    if (cacheApplyResults.hasChanges()) {
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Runs on the caller's thread. From notifyCacheApplyResults that is the UI thread; from
     * onChannelDeleted it is whichever thread delivered the event.
     */
    private void notifyChannelsDeleted(GroupChannelContext context, List<String> channelUrls) {
        if (!isLive()) {
            return;
        }

        final GroupChannelCollectionHandler handler = this.handler;
        if (handler != null) {
            handler.onChannelsDeleted(context, channelUrls);
        }
    }

    static BaseChannel getChannelFromCache(String channelUrl) {
        return ChannelRepository.getChannelFromCache(channelUrl);
    }

    /**
     * Sets a {@link GroupChannelCollectionHandler} object to be notified with the result. The object registered through this method can be unregistered by calling {@link GroupChannelCollection#dispose()}.
     *
     * @param handler The handler to be notified with the messages.
     */
    public void setGroupChannelCollectionHandler(final GroupChannelCollectionHandler handler) {
        // Once the collection is disposed, a handler can no longer be set.
        if (isDisposed()) {
            Logger.w("GroupChannelCollectionHandler is not set because collection has been disposed");
            return;
        }
        this.handler = handler;
    }

    /**
     * Returns a new comparator on each call, with the same ordering the collection uses
     * internally.
     */
    public Comparator<GroupChannel> getComparator() {
        return getGroupChannelComparator(query.getOrder());
    }

    public static Comparator<GroupChannel> getGroupChannelComparator(final GroupChannelListQuery.Order groupChannelListQueryOrder) {
        return new Comparator<GroupChannel>() {
            @Override
            public int compare(GroupChannel left, GroupChannel right) {
                return GroupChannel.compareTo(left, right, groupChannelListQueryOrder, groupChannelListQueryOrder.getChannelSortOrder());
            }
        };
    }

    /**
     * Result of one cache update: the channels added, updated and deleted, plus a context built
     * from the event source. deletedChannels is not final because addDeletedChannels replaces the
     * list.
     */
    private static class GroupChannelCacheUpsertResults {
        private final GroupChannelContext context;
        private final List<GroupChannel> addedChannels, updatedChannels;
        private List<GroupChannel> deletedChannels;

        private GroupChannelCacheUpsertResults(CollectionEventSource source) {
            this.context = new GroupChannelContext(source);
            this.addedChannels = new ArrayList<>();
            this.updatedChannels = new ArrayList<>();
            this.deletedChannels = new ArrayList<>();
        }

        private GroupChannelCacheUpsertResults(CollectionEventSource source, List<GroupChannel> addedChannels, List<GroupChannel> updatedChannels, List<GroupChannel> deletedChannels) {
            this.context = new GroupChannelContext(source);
            this.addedChannels = addedChannels;
            this.updatedChannels = updatedChannels;
            this.deletedChannels = deletedChannels;
        }

        private List<String> getDeletedChannelUrls() {
            List<String> deletedChannelUrls = new ArrayList<>();
            for (GroupChannel channel : deletedChannels) {
                deletedChannelUrls.add(channel.getUrl());
            }
            return deletedChannelUrls;
        }

        private GroupChannelContext getContext() {
            return context;
        }

        private List<GroupChannel> getAddedChannels() {
            return addedChannels;
        }

        private List<GroupChannel> getUpdatedChannels() {
            return updatedChannels;
        }

        private List<GroupChannel> getDeletedChannels() {
            return deletedChannels;
        }

        private boolean hasChanges() {
            return !addedChannels.isEmpty() || !updatedChannels.isEmpty() || !deletedChannels.isEmpty();
        }

        /**
         * Merges through a HashSet, so a channel present in both lists appears once, though the
         * order of the list is not kept. An empty input leaves the existing list untouched.
         */
        private void addDeletedChannels(List<GroupChannel> deletedChannels) {
            if (deletedChannels.isEmpty()) {
                return;
            }
            Set<GroupChannel> toSet = new HashSet<>(this.deletedChannels);
            toSet.addAll(deletedChannels);
            this.deletedChannels  = new ArrayList<>(toSet);
        }
    }

    /**
     * The no-argument constructor starts from createMyGroupChannelListQuery; the other constructor
     * takes the caller's query.
     */
    public static class Builder {
        private final GroupChannelListQuery query;
        private GroupChannelCollectionHandler handler;

        public Builder() {
            this(GroupChannel.createMyGroupChannelListQuery());
        }

        public Builder(final GroupChannelListQuery query) {
            this.query = query;
        }

        public Builder setGroupChannelCollectionHandler(final GroupChannelCollectionHandler handler) {
            this.handler = handler;
            return this;
        }
        
        public GroupChannelCollection build() {
            // The handler is set through the public setter, so a null handler leaves the new
            // collection with no handler registered.
            final GroupChannelCollection collection = new GroupChannelCollection(query.copy());
            collection.setGroupChannelCollectionHandler(handler);
            return collection;
        }
    }
}
