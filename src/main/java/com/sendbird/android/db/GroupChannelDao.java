package com.sendbird.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonParser;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored group channels: one row a channel, keyed by URL, holding its JSON and the keys the
 * channel orders sort on.
 */
public final class GroupChannelDao {
    public static final String TABLE = "channels";
    /**
     * channel_url is the primary key, so upsert's CONFLICT_REPLACE overwrites the stored row
     * instead of adding a second one.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (channel_url TEXT PRIMARY KEY, "
            + "created_at INTEGER, last_message_ts INTEGER, name TEXT, json TEXT)";

    private final SQLiteDatabase db;

    public GroupChannelDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void clear() {
        db.delete(TABLE, null, null);
    }

    public List<GroupChannel> fetchAll() {
        return query(null, null);
    }

    public boolean upsertAll(List<GroupChannel> channels) {
        // One transaction commits the whole batch or none of it; an exception rolls it back and
        // propagates.
        db.beginTransaction();
        try {
            for (GroupChannel channel : channels) {
                upsert(channel);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public long upsert(GroupChannel channel) {
        // Returns the row ID, or -1 on error.
        return db.insertWithOnConflict(TABLE, null, toValues(channel), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Rewrites the channel's row if it is stored; returns the number of rows changed.
     */
    public int update(GroupChannel channel) {
        // Unlike upsert, this inserts nothing and returns 0 when the channel is not stored.
        return db.update(TABLE, toValues(channel), "channel_url = ?", new String[]{channel.getUrl()});
    }

    public int delete(String url) {
        return db.delete(TABLE, "channel_url = ?", new String[]{url});
    }

    public int deleteAll(List<String> urls) {
        int count = 0;
        // As in upsertAll, the deletes commit together or not at all.
        db.beginTransaction();
        try {
            for (String url : urls) {
                count += delete(url);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * The stored channel at the far end of the order, the one its list shows last (for the time
     * orders the oldest; METADATA_VALUE_ALPHABETICAL sorts by creation time, as in
     * GroupChannel.compareTo), or null when none is stored. ChannelSyncManager takes its time as
     * the lower bound of the changelogs.
     */
    public GroupChannel getLatestChannel(GroupChannelListQuery.Order order) {
        String orderBy;
        switch (order) {
            case LATEST_LAST_MESSAGE:
                // Ascending with limit 1 picks the channel whose last message is the oldest.
                orderBy = "last_message_ts ASC";
                break;
            case CHANNEL_NAME_ALPHABETICAL:
                // Descending picks the channel that comes last by name.
                orderBy = "name DESC";
                break;
            case CHRONOLOGICAL:
                orderBy = "created_at ASC";
                break;
            default:
                orderBy = "created_at DESC";
        }
        List<GroupChannel> channels = query(orderBy, "1");
        return channels.isEmpty() ? null : channels.get(0);
    }

    private List<GroupChannel> query(String orderBy, String limit) {
        List<GroupChannel> channels = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[]{"json"}, null, null, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                // Channels are rebuilt from the JSON alone; the other columns serve only for
                // ordering.
                channels.add(new GroupChannel(JsonParser.parseString(cursor.getString(0))));
            }
        }
        return channels;
    }

    private static ContentValues toValues(GroupChannel channel) {
        BaseMessage lastMessage = channel.getLastMessage();
        ContentValues values = new ContentValues();
        values.put("channel_url", channel.getUrl());
        values.put("created_at", channel.getCreatedAt());
        // A channel without a last message takes its creation time, so the column never holds
        // null.
        values.put("last_message_ts", lastMessage != null ? lastMessage.getCreatedAt() : channel.getCreatedAt());
        values.put("name", channel.getName());
        values.put("json", channel.toJson().toString());
        return values;
    }
}
