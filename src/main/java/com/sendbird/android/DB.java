package com.sendbird.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sendbird.android.db.GroupChannelDao;
import com.sendbird.android.db.MessageDao;

/**
 * The local cache's SQLite database: a table of group channels and one of messages. Closed until
 * open is called with the app's context.
 */
final class DB {
    static final String NAME = "chat_local_cache.db";
    private static final DB INSTANCE = new DB();

    private SQLiteOpenHelper helper;
    private GroupChannelDao channelDao;
    private MessageDao messageDao;

    private DB() {
    }

    static DB getDB() {
        return INSTANCE;
    }

    /**
     * Opens the database, closing the one opened before.
     */
    synchronized void open(Context context) {
        // The old DAOs are replaced below along with it.
        if (helper != null) {
            helper.close();
        }
        // Version 1; raising it runs onUpgrade, which drops both tables and their rows.
        helper = new SQLiteOpenHelper(context, NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(GroupChannelDao.CREATE_TABLE);
                db.execSQL(MessageDao.CREATE_TABLE);
                db.execSQL(MessageDao.CREATE_INDEX);
            }

            /**
             * The cache can be fetched again, so a new schema starts empty.
             */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + GroupChannelDao.TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + MessageDao.TABLE);
                onCreate(db);
            }
        };
        // Creates or upgrades the file here, on the calling thread.
        SQLiteDatabase db = helper.getWritableDatabase();
        channelDao = new GroupChannelDao(db);
        messageDao = new MessageDao(db);
    }

    synchronized boolean isOpened() {
        // True from the first open on; nothing here closes without opening again.
        return helper != null;
    }

    synchronized GroupChannelDao getChannelDao() {
        return channelDao;
    }

    synchronized MessageDao getMessageDao() {
        return messageDao;
    }

    /**
     * Removes every stored row; the tables stay.
     */
    synchronized void clear() {
        // open must have run first; before it both DAOs are null.
        channelDao.clear();
        messageDao.clear();
    }
}
