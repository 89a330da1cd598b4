package com.sendbird.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonParser;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stored messages: one row a message, holding its JSON. A sent message is keyed by its message
 * ID, an unsent local copy (pending, failed or cancelled) by its request ID.
 */
public final class MessageDao {
    public static final String TABLE = "messages";
    /**
     * The "m" and "r" prefixes keep message IDs and request IDs apart in one key column.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (msg_key TEXT PRIMARY KEY, "
            + "channel_url TEXT, channel_type TEXT, parent_message_id INTEGER, created_at INTEGER, sending_status TEXT, json TEXT)";
    /**
     * Serves the per-channel loads, which filter on channel_url and order by created_at.
     */
    public static final String CREATE_INDEX = "CREATE INDEX messages_by_channel ON " + TABLE + " (channel_url, created_at)";
    private static final String SUCCEEDED = BaseMessage.SendingStatus.SUCCEEDED.name();

    private final SQLiteDatabase db;

    public MessageDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void clear() {
        db.delete(TABLE, null, null);
    }

    /**
     * Writes the messages in one transaction; a sent message takes the place of the unsent copy
     * with its request ID. With onlyExisting, messages not stored yet are left out.
     */
    public void upsertAll(List<BaseMessage> messages, boolean onlyExisting) {
        db.beginTransaction();
        try {
            for (BaseMessage message : messages) {
                ContentValues values = toValues(message);
                if (onlyExisting) {
                    // When no row has the key, update changes nothing, so unstored messages stay
                    // out.
                    db.update(TABLE, values, "msg_key = ?", new String[]{values.getAsString("msg_key")});
                    continue;
                }
                // Once sent, a message's key moves from "r" plus request ID to "m" plus message
                // ID, so the unsent copy is deleted here; otherwise both rows would be kept.
                if (message.getSendingStatus() == BaseMessage.SendingStatus.SUCCEEDED && !message.getRequestId().isEmpty()) {
                    db.delete(TABLE, "msg_key = ?", new String[]{"r" + message.getRequestId()});
                }
                // Replaces a row with the same key, so writing a message again updates it.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public BaseMessage get(long messageId) {
        List<BaseMessage> messages = query("msg_key = ?", new String[]{"m" + messageId}, null, null);
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * The sent messages of a channel around ts, oldest first: up to prevSize created before it and
     * up to nextSize after it. An inclusive load takes messages created at ts too, counted in
     * neither size, as the server's message list does. Without replies, messages with a parent
     * are left out.
     */
    public List<BaseMessage> loadSucceeded(String channelUrl, long ts, int prevSize, int nextSize, boolean inclusive, boolean includeReplies) {
        String where = "channel_url = ? AND sending_status = ? AND created_at ";
        // A top-level message has a parent_message_id of zero or less.
        String replies = includeReplies ? "" : " AND parent_message_id <= 0";
        // The three queries have the same three placeholders, so they share one args array.
        String[] args = {channelUrl, SUCCEEDED, String.valueOf(ts)};
        List<BaseMessage> messages = new ArrayList<>();
        if (prevSize > 0) {
            // Descending with a limit takes the prevSize rows nearest ts. For example, with
            // messages at 1 to 10, ts 5 and prevSize 2, it gives 4, 3.
            messages.addAll(query(where + "< ?" + replies, args, "created_at DESC", String.valueOf(prevSize)));
            // The list is still empty before this, so only those rows are reversed, giving 3, 4.
            Collections.reverse(messages);
        }
        if (inclusive) {
            // No limit: every message created exactly at ts is taken.
            messages.addAll(query(where + "= ?" + replies, args, null, null));
        }
        if (nextSize > 0) {
            messages.addAll(query(where + "> ?" + replies, args, "created_at ASC", String.valueOf(nextSize)));
        }
        return messages;
    }

    /**
     * Every unsent local copy, of all channels.
     */
    public List<BaseMessage> loadUnsent() {
        // Oldest first, across all channels.
        return query("sending_status != ?", new String[]{SUCCEEDED}, "created_at ASC", null);
    }

    public void deleteUnsent(List<String> requestIds) {
        for (String requestId : requestIds) {
            db.delete(TABLE, "msg_key = ?", new String[]{"r" + requestId});
        }
    }

    public void deleteSent(List<Long> messageIds) {
        for (long messageId : messageIds) {
            db.delete(TABLE, "msg_key = ?", new String[]{"m" + messageId});
        }
    }

    public void deleteAll(List<String> channelUrls) {
        for (String channelUrl : channelUrls) {
            db.delete(TABLE, "channel_url = ?", new String[]{channelUrl});
        }
    }

    private List<BaseMessage> query(String selection, String[] args, String orderBy, String limit) {
        List<BaseMessage> messages = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[]{"json", "channel_url", "channel_type"}, selection, args, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                // createMessage may return null; such a row is skipped.
                BaseMessage message = BaseMessage.createMessage(JsonParser.parseString(cursor.getString(0)),
                        cursor.getString(1), BaseChannel.ChannelType.valueOf(cursor.getString(2)));
                if (message != null) {
                    messages.add(message);
                }
            }
        }
        return messages;
    }

    private static ContentValues toValues(BaseMessage message) {
        boolean sent = message.getSendingStatus() == BaseMessage.SendingStatus.SUCCEEDED;
        ContentValues values = new ContentValues();
        // The key follows the sending status, so the same message changes key once it is sent.
        values.put("msg_key", sent ? "m" + message.getMessageId() : "r" + message.getRequestId());
        values.put("channel_url", message.getChannelUrl());
        values.put("channel_type", message.getChannelType().name());
        values.put("parent_message_id", message.getParentMessageId());
        values.put("created_at", message.getCreatedAt());
        values.put("sending_status", message.getSendingStatus().name());
        values.put("json", message.toJson().toString());
        return values;
    }
}
