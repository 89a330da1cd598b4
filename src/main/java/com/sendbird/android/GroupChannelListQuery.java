package com.sendbird.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

/**
 * A query of the current user's group channels (those the user joined or is invited to), paged by
 * token.
 */
public class GroupChannelListQuery {
    /**
     * The orders of a channel list. The value is what the local cache stores for an order.
     */
    public enum Order {
        /**
         * These values are stored by the local cache. Changing one makes stored orders read back
         * as another order or as null.
         */
        CHRONOLOGICAL(0),
        LATEST_LAST_MESSAGE(1),
        CHANNEL_NAME_ALPHABETICAL(2),
        METADATA_VALUE_ALPHABETICAL(3);

        private final int value;

        Order(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The order with this value, or null for none.
         */
        public static Order from(int value) {
            for (Order order : values()) {
                if (order.value == value) {
                    return order;
                }
            }
            return null;
        }

        /**
         * Newest first for the two time orders, A to Z for the two alphabetical ones.
         */
        SortOrder getChannelSortOrder() {
            return this == CHRONOLOGICAL || this == LATEST_LAST_MESSAGE ? SortOrder.DESC : SortOrder.ASC;
        }

        /**
         * LocalCachePrefs keys; each order has its own.
         */
        String toLastChannelSyncedTokenKey() {
            // Keys are built from name(), so renaming a constant loses the token stored under the
            // old key.
            return "KEY_LAST_CHANNEL_SYNCED_TOKEN_BY_" + name();
        }

        String toLastChannelChangeLogsSyncTokenKey() {
            return "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_" + name();
        }

        /**
         * ChannelSyncManager reads back and removes the first three keys by these literals.
         */
        String toSyncedChannelUrlsKey() {
            switch (this) {
                case LATEST_LAST_MESSAGE:
                    return "KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE";
                case CHRONOLOGICAL:
                    return "KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL";
                case CHANNEL_NAME_ALPHABETICAL:
                    return "KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL";
                default:
                    // METADATA_VALUE_ALPHABETICAL lands here. The literals do not follow name(),
                    // e.g. LATEST_LAST_MESSAGE maps to LASTMESSAGE.
                    return "KEY_SYNCED_CHANNEL_URLS_BY_METADATA";
            }
        }
    }

    private Order order = Order.LATEST_LAST_MESSAGE;
    /**
     * 20 channels per page unless setLimit changes it. The value is sent unchecked.
     */
    private int limit = 20;
    private String token;
    private String metaDataOrderKeyFilter;
    private boolean includeEmpty = true;
    /**
     * volatile so values set by the fetching thread are seen by other threads without a lock.
     */
    private volatile boolean hasNext = true;
    private volatile boolean loading;

    GroupChannelListQuery() {
    }

    /**
     * Fetches the next page in the query's order and moves the token on: hasNext turns false at
     * the last page. The channels are the cached instances when cached, updated in place; callers
     * store them.
     */
    List<GroupChannel> nextBlocking() throws SendBirdException {
        List<GroupChannel> channels = new ArrayList<>();
        // Past the last page, an empty list is returned without a request.
        if (!hasNext) {
            return channels;
        }
        loading = true;
        try {
            // The order goes as its lower-case name, and show_empty as "true" or "false".
            HttpUrl.Builder url = APIClient.getInstance().url("my_group_channels")
                    .addQueryParameter("order", order.name().toLowerCase(Locale.US))
                    .addQueryParameter("limit", String.valueOf(limit))
                    .addQueryParameter("show_empty", String.valueOf(includeEmpty));
            // No token asks for the first page.
            if (token != null) {
                url.addQueryParameter("token", token);
            }
            if (metaDataOrderKeyFilter != null) {
                url.addQueryParameter("metadata_order_key", metaDataOrderKeyFilter);
            }
            JsonObject page = APIClient.getInstance().get(url);
            for (JsonElement channel : page.getAsJsonArray("channels")) {
                channels.add((GroupChannel) ChannelDataSource.getInstance().apply(BaseChannel.ChannelType.GROUP, channel, false));
            }
            // An empty "next" marks the last page. The empty token is kept.
            token = page.get("next").getAsString();
            hasNext = !token.isEmpty();
        } finally {
            loading = false;
        }
        return channels;
    }

    boolean hasNext() {
        return hasNext;
    }

    void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    /**
     * True while nextBlocking fetches a page.
     */
    boolean isLoading() {
        return loading;
    }

    /**
     * Whether the query lists the channel: the user joined it or is invited to it, and it has a
     * message unless empty channels are included.
     */
    boolean belongsTo(GroupChannel channel) {
        return channel.getMyMemberState() != Member.MemberState.NONE && (includeEmpty || channel.getLastMessage() != null);
    }

    public boolean isIncludeEmpty() {
        return includeEmpty;
    }

    /**
     * Whether channels with no message are listed; true by default.
     */
    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }

    public String getMetaDataOrderKeyFilter() {
        return metaDataOrderKeyFilter;
    }

    /**
     * The metadata key whose values order the channels in METADATA_VALUE_ALPHABETICAL.
     */
    public void setMetaDataOrderKeyFilter(String metaDataOrderKeyFilter) {
        this.metaDataOrderKeyFilter = metaDataOrderKeyFilter;
    }

    /**
     * A copy that later changes to this query do not reach.
     */
    GroupChannelListQuery copy() {
        // hasNext and loading are not copied. The copy starts with hasNext true and not loading,
        // from the same token.
        GroupChannelListQuery query = new GroupChannelListQuery();
        query.order = order;
        query.limit = limit;
        query.token = token;
        query.metaDataOrderKeyFilter = metaDataOrderKeyFilter;
        query.includeEmpty = includeEmpty;
        return query;
    }
}
