/*
 * Holds every channel it has seen in a concurrent in-memory map keyed by channel URL, and mirrors
 * group channels into a local database through jobs handed to the inherited addDBJob and
 * addDBJobForced helpers. Each write touches the memory map first, so getChannelFromCache and the
 * cached-list queries see a change even when no database job is queued or local caching is off.
 * apply merges a server JSON payload into the cached object for that URL or builds a new
 * GroupChannel or OpenChannel, and upsert then stores the result in both places. Deletions also
 * drop the channel's messages through MessageDataSource, and the single instance comes from a
 * lazily initialised holder class.
 */
package com.sendbird.android;

import android.text.TextUtils;

import com.sendbird.android.db.GroupChannelDao;
import com.sendbird.android.handlers.Predicate;
import com.sendbird.android.log.Logger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * data source Class for Channels
 */
class ChannelDataSource extends BaseDataSource<GroupChannelDao> {

    /**
     * Holds both group and open channels; being a ConcurrentHashMap, the query methods below can
     * iterate it while other threads put or remove entries without a
     * ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, BaseChannel> channelCache = new ConcurrentHashMap<>();

    /**
     * Private so that the only instance is the one created in ChannelCacheHolder.
     */
    private ChannelDataSource() {
    }

    public static ChannelDataSource getInstance() {
        return ChannelDataSource.ChannelCacheHolder.INSTANCE;
    }

    @Override
    boolean clearDb() {
        Logger.d(">> ChannelDataSource::clearDb()");
        return addDBJobForced(new DBJob<GroupChannelDao, Boolean>() {
            @Override
            public Boolean call(GroupChannelDao dao) {
                // Empties the whole channel table; the memory map is left alone and is cleared
                // separately by clearMemoryCache.
                dao.clear();
                return true;
            }
        }, true, true);
    }

    @Override
    void clearMemoryCache() {
        Logger.d(">> ChannelDataSource::clearCache()");
        // Only memory is cleared here; database rows stay until clearDb runs.
        channelCache.clear();
    }

    @Override
    GroupChannelDao getDao() {
        return DB.getDB().getChannelDao();
    }

    void loadAll() {
        Logger.d(">> ChannelDataSource::loadAll()");
        addDBJob(new DBJob<GroupChannelDao, Void>() {
            @Override
            public Void call(GroupChannelDao dao) {
                // Every stored row is loaded and put into memory, replacing any cached object with
                // the same URL.
                List<GroupChannel> all = dao.fetchAll();
                for (GroupChannel channel : all) {
                    putChannelToMemoryCache(channel);
                }
                Logger.d("load all channel finished()");
                return null;
            }
        }, null);
    }

    boolean updateChannelsBlocking(final List<GroupChannel> updated) {
        Logger.d(">> ChannelDataSource::updateChannels(). size: %s", updated.size());

        for (BaseChannel channel : updated) {
            putChannelToMemoryCache(channel);
        }
        // The memory map is updated even when local caching is off; in that case false is returned
        // and the database is not touched.
        if (!SendBird.isUsingLocalCaching()) {
            return false;
        }
        return addDBJob(new DBJob<GroupChannelDao, Boolean>() {
            @Override
            public Boolean call(GroupChannelDao dao) {
                return dao.upsertAll(updated);
            }
        }, false);
    }

    BaseChannel update(final BaseChannel channel) {
        Logger.d(">> ChannelDataSource::update() [%s]", channel.getUrl());

        putChannelToMemoryCache(channel);
        // Only group channels go to the database because the DAO takes GroupChannel; an open
        // channel lives in memory only and is returned as is.
        if(channel instanceof GroupChannel) {
            return addDBJob(new DBJob<GroupChannelDao, BaseChannel>() {
                @Override
                public BaseChannel call(GroupChannelDao dao) {
                    dao.update((GroupChannel) channel);
                    return channel;
                }
            }, channel);
        }
        else {
            return channel;
        }
    }

    BaseChannel upsert(final BaseChannel channel) {
        Logger.d(">> ChannelDataSource::upsert() [%s]", channel.getUrl());

        putChannelToMemoryCache(channel);
        // Channels that report local caching support are cast to GroupChannel inside the job, so
        // only those may pass this check.
        if (!channel.isLocalCachingSupported()) {
            return channel;
        }
        return addDBJob(new DBJob<GroupChannelDao, BaseChannel>() {
            @Override
            public BaseChannel call(GroupChannelDao dao) {
                dao.upsert((GroupChannel) channel);
                return channel;
            }
        }, channel);
    }

    void putChannelToMemoryCache(BaseChannel channel) {
        Logger.d("channel: %s", channel.getUrl());
        // Replaces any earlier object with the same URL, so later lookups return this instance;
        // ConcurrentHashMap rejects a null URL with a NullPointerException.
        channelCache.put(channel.getUrl(), channel);
    }

    List<? extends BaseChannel> upsertAll(final List<? extends BaseChannel> channels) {
        Logger.d("channels size: %s", channels.size());

        // Only channels that support local caching are collected for one batched DAO call, while
        // every channel still goes to memory; a list of only open channels queues no database job,
        // and the input list is returned unchanged.
        final List<GroupChannel> groupChannelList = new ArrayList<>();
        for (BaseChannel channel : channels) {
            if (channel.isLocalCachingSupported()) {
                groupChannelList.add((GroupChannel) channel);
            }
            putChannelToMemoryCache(channel);
        }
        if (groupChannelList.size() > 0) {
            addDBJob(new DBJob<GroupChannelDao, Boolean>() {
                @Override
                public Boolean call(GroupChannelDao dao) {
                    return dao.upsertAll(groupChannelList);
                }
            }, true);
        }
        return channels;
    }

    BaseChannel upsert(BaseChannel.ChannelType type, JsonElement el, boolean isDirty) {
        Logger.d("type: %s, el: %s, dirty: %s", type, el.toString(), isDirty);

        Logger.d(">> ChannelDataSource::upsert() channel url=%s, dirty=%s", el.getAsJsonObject().get("channel_url").getAsString(), isDirty);
        // The payload is first merged into the cached object or a new one, then persisted through
        // the BaseChannel upsert above.
        return upsert(apply(type, el, isDirty));
    }

    /**
     * Synchronized on the data source so that two merges into the same cached object cannot
     * interleave; the result is not stored in memory here, which upsert does afterwards.
     */
    synchronized BaseChannel apply(BaseChannel.ChannelType type, JsonElement el, boolean isDirty) {
        String url = el.getAsJsonObject().get("channel_url").getAsString();
        Logger.d(">> ChannelDataSource::apply() type=%s, el=%s, channel url=%s, dirty=%s", type, el.toString(), url, isDirty);

        BaseChannel channel = getChannelFromCache(url);

        if (type == BaseChannel.ChannelType.GROUP) {
            GroupChannel groupChannel = (GroupChannel) channel;
            if (groupChannel != null) {
                // A clean payload (isDirty false) always overwrites; a dirty payload only
                // overwrites a cached object that is itself dirty. Example: cached channel clean,
                // dirty payload arrives, so nothing changes and the cached object is returned.
                if (!isDirty || groupChannel.isDirty()) {
                    boolean ephemeral = false;
                    JsonObject jsonObject = el.getAsJsonObject();
                    if (jsonObject.has("is_ephemeral")) {
                        ephemeral = jsonObject.get("is_ephemeral").getAsBoolean();
                    }
                    // ephemeral channels keep their locally known last message and unread counts
                    if (ephemeral && !isDirty) {
                        if (groupChannel.getLastMessage() != null) {
                            // These local values are written into the payload before update runs,
                            // so update applies them instead of what the server sent.
                            jsonObject.add("last_message", groupChannel.getLastMessage().toJson());
                        }
                        jsonObject.addProperty("unread_message_count", groupChannel.getUnreadMessageCount());
                        jsonObject.addProperty("unread_mention_count", groupChannel.getUnreadMentionCount());
                    }
                    groupChannel.update(jsonObject);
                    // The flag now matches the payload, so after a clean payload later dirty
                    // payloads are ignored until another clean one arrives.
                    groupChannel.setDirty(isDirty);
                }
            } else {
                groupChannel = new GroupChannel(el);
            }
            return groupChannel;
        } else {
            if (channel != null) {
                if (!isDirty || channel.isDirty()) {
                    channel.update(el);
                    channel.setDirty(isDirty);
                }
            } else {
                // Any type other than GROUP is built as an OpenChannel.
                channel = new OpenChannel(el);
            }
            return channel;
        }
    }

    Integer delete(final String url) {
        Logger.d(">> ChannelDataSource::delete() channel url=%s", url);
        // The removed object decides whether a database delete is queued: a URL missing from
        // memory yields null, so only its messages are removed and 0 is returned.
        final BaseChannel channel = channelCache.remove(url);
        // Messages are dropped for every channel type, cached or not.
        MessageDataSource.getInstance().deleteAll(url);
        if (channel instanceof GroupChannel) {
            return addDBJobForced(new DBJob<GroupChannelDao, Integer>() {
                @Override
                public Integer call(GroupChannelDao dao) {
                    return dao.delete(url);
                }
            }, 0, false);
        }
        return 0;
    }

    Integer deleteAll(final List<String> urls) {
        Logger.d(">> ChannelDataSource::deleteAll() channel urls=%s", urls);
        for (String url : urls) {
            channelCache.remove(url);
        }
        MessageDataSource.getInstance().deleteAll(urls);
        // Unlike delete, the database delete is queued for any non-empty list regardless of what
        // was cached; an empty list returns 0 after the message cleanup call.
        if (!urls.isEmpty()) {
            return addDBJobForced(new DBJob<GroupChannelDao, Integer>() {
                @Override
                public Integer call(GroupChannelDao dao) {
                    return dao.deleteAll(urls);
                }
            }, 0, false);
        }
        return 0;
    }

    void resetAllMessageChunk() {
        Logger.d(">> ChannelDataSource::resetAllMessageChunk()");

        Collection<BaseChannel> values = channelCache.values();
        List<GroupChannel> channels = new ArrayList<>();
        // Walks the live map view; only group channels get their message chunk reset, and they are
        // then handed to MessageSyncManager.dispose and saved back through upsertAll so memory and
        // database hold the reset state.
        for (BaseChannel channel : values) {
            if (!(channel instanceof GroupChannel)) {
                continue;
            }
            GroupChannel groupChannel = (GroupChannel) channel;
            groupChannel.resetMessageChunk();
            channels.add(groupChannel);
        }
        MessageSyncManager.INSTANCE.dispose(channels);
        upsertAll(channels);
    }

    void resetMessageChunk(List<String> urls) {
        Logger.d("channels size: %s", urls.size());

        List<GroupChannel> channels = new ArrayList<>();
        for (String url : urls) {
            // URLs that are not cached or not group channels are skipped.
            BaseChannel channel = channelCache.get(url);
            if (!(channel instanceof GroupChannel)) {
                continue;
            }
            GroupChannel groupChannel = (GroupChannel) channel;
            groupChannel.resetMessageChunk();
            channels.add(groupChannel);
        }
        MessageSyncManager.INSTANCE.dispose(channels);
        upsertAll(channels);
    }

    boolean hasCachedChannel(String url) {
        Logger.d("channel: %s", url);
        // Checked first because ConcurrentHashMap.containsKey throws on a null key.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return channelCache.containsKey(url);
    }

    BaseChannel getChannelFromCache(String url) {
        Logger.d("channel: %s", url);
        // Returns null when absent; there is no database fallback.
        return channelCache.get(url);
    }

    List<GroupChannel> getAllCachedGroupChannels() {
        // Returns a new list, so later cache changes do not alter it.
        List<GroupChannel> allChannels = new ArrayList<>();
        Collection<BaseChannel> values = channelCache.values();
        for (BaseChannel channel : values) {
            if (channel instanceof GroupChannel) {
                allChannels.add((GroupChannel) channel);
            }
        }
        return allChannels;
    }

    List<GroupChannel> getAllCachedGroupChannels(Predicate<GroupChannel> filter) {
        Logger.d("getAllCachedGroupChannels(). filter");

        List<GroupChannel> allChannels = new ArrayList<>();
        Collection<BaseChannel> values = channelCache.values();
        for (BaseChannel channel : values) {
            if (channel instanceof GroupChannel) {
                GroupChannel groupChannel = (GroupChannel) channel;
                // The predicate marks channels to exclude, so a channel is kept when it returns
                // false; ChannelRepository passes !query.belongsTo, leaving only channels that
                // belong to its query.
                if (!filter.predicate(groupChannel)) {
                    allChannels.add(groupChannel);
                }
            }
        }
        return allChannels;
    }

    List<GroupChannel> getCachedChannels(Collection<String> urls, Predicate<GroupChannel> filter) {
        Logger.d("getCachedChannels(). urls: %s", urls.size());

        List<GroupChannel> result = new ArrayList<>();
        // Result order follows the iteration order of urls; URLs not cached are skipped.
        for (String url : urls) {
            BaseChannel channel = channelCache.get(url);
            if (channel instanceof GroupChannel) {
                GroupChannel groupChannel = (GroupChannel) channel;
                if (!filter.predicate(groupChannel)) {
                    result.add(groupChannel);
                }
            }
        }
        return result;
    }

    /**
     * INSTANCE is created the first time getInstance touches this class, and JVM class
     * initialization makes that creation happen once across threads.
     */
    private static class ChannelCacheHolder {
        private static final ChannelDataSource INSTANCE = new ChannelDataSource();
    }
}
