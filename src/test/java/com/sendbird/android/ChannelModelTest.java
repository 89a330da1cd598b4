/*
 * Checks the channel model and its small helpers without a server. Channels are built from JSON,
 * sorted under each query order, stored through the channel DAO and read back at the far end of
 * each order. Partial payloads, the preference store's sync keys and the cancelable single-thread
 * worker are checked on their own. Only the DAO test opens the database, so it must call open
 * before reading.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonParser;
import com.sendbird.android.GroupChannelListQuery.Order;
import com.sendbird.android.db.GroupChannelDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ChannelModelTest {
    /**
     * Builds a channel from a JSON literal; a lastMessageAt of 0 leaves the last_message key out,
     * so the channel has no last message.
     */
    private static GroupChannel channel(String url, String name, long createdAt, long lastMessageAt) {
        String lastMessage = lastMessageAt == 0 ? "" : ",'last_message':{'type':'MESG','message_id':1,'created_at':" + lastMessageAt + "}";
        // The literal is written with single quotes and swapped to double quotes before parsing,
        // so a url or name holding an apostrophe would break the JSON.
        return new GroupChannel(JsonParser.parseString(("{'channel_url':'" + url + "','name':'" + name + "','created_at':" + createdAt
                + lastMessage + "}").replace('\'', '"')));
    }

    /**
     * Sorts by GroupChannel.compareTo with the order's own channel sort order and returns the
     * urls, so the expected lists show how each order ranks the channels.
     */
    private static List<String> urlsSortedBy(Order order, GroupChannel... channels) {
        return Arrays.stream(channels).sorted((a, b) -> GroupChannel.compareTo(a, b, order, order.getChannelSortOrder()))
                .map(GroupChannel::getUrl).collect(Collectors.toList());
    }

    @Test
    public void channelsSortByTheQueryOrderAndTheStoreFindsTheFarEnd() {
        GroupChannel a = channel("a", "Zed", 10, 50);
        GroupChannel b = channel("b", "Amy", 20, 0);
        GroupChannel c = channel("c", "Max", 30, 40);
        // a's last message at 50 leads c's at 40, and b, which has no last message, comes last.
        assertEquals(Arrays.asList("a", "c", "b"), urlsSortedBy(Order.LATEST_LAST_MESSAGE, a, b, c));
        // Newest created first: c at 30, b at 20, a at 10.
        assertEquals(Arrays.asList("c", "b", "a"), urlsSortedBy(Order.CHRONOLOGICAL, a, b, c));
        // By name: Amy (b), Max (c), Zed (a).
        assertEquals(Arrays.asList("b", "c", "a"), urlsSortedBy(Order.CHANNEL_NAME_ALPHABETICAL, a, b, c));

        DB.getDB().open(RuntimeEnvironment.getApplication());
        GroupChannelDao dao = DB.getDB().getChannelDao();
        // An empty store answers null rather than throwing.
        assertNull(dao.getLatestChannel(Order.CHRONOLOGICAL));
        // The chunk is set before upsertAll so that it is stored with c and can be checked after
        // the read-back.
        c.messageChunk = new MessageChunk(5, 40);
        dao.upsertAll(Arrays.asList(a, b, c));
        // getLatestChannel gives the channel at the end of each order: b ends the sort at 45 and a
        // ends both the sort at 46 and the one at 47.
        assertEquals("b", dao.getLatestChannel(Order.LATEST_LAST_MESSAGE).getUrl());
        assertEquals("a", dao.getLatestChannel(Order.CHRONOLOGICAL).getUrl());
        assertEquals("a", dao.getLatestChannel(Order.CHANNEL_NAME_ALPHABETICAL).getUrl());
        GroupChannel stored = dao.getLatestChannel(Order.METADATA_VALUE_ALPHABETICAL);
        assertEquals("c", stored.getUrl());
        // The chunk 5..40 comes back with the channel: messages at 5 and 40 lie inside it, and 41,
        // one past its end, does not.
        assertTrue(stored.getMessageChunk().contains(Arrays.asList(MessageDataSourceTest.sent(1, 5), MessageDataSourceTest.sent(2, 40))));
        assertFalse(stored.getMessageChunk().contains(41));
    }

    @Test
    public void aPayloadChangesOnlyTheKeysItHolds() {
        GroupChannel a = channel("a", "Zed", 10, 50);
        // The payload has no last_message key, so the last message created at 50 must survive the
        // update.
        a.update(JsonParser.parseString("{\"channel_url\":\"a\",\"unread_message_count\":3,\"my_member_state\":\"joined\"}"));
        assertEquals(50, a.getLastMessage().getCreatedAt());
        assertEquals(3, a.getUnreadMessageCount());
        assertEquals(Member.MemberState.JOINED, a.getMyMemberState());
        // An explicit null, unlike a missing key, clears the last message.
        a.update(JsonParser.parseString("{\"channel_url\":\"a\",\"last_message\":null}"));
        assertNull(a.getLastMessage());
        // Name and created_at differ, so only the url can make the two equal.
        assertEquals("equal by URL", a, channel("a", "Other", 1, 0));
    }

    @Test
    public void syncKeysAndPrefsReadBackAsChannelSyncManagerExpects() {
        LocalCachePrefs.init(RuntimeEnvironment.getApplication());
        // A missing key reads as an empty string, not null.
        assertEquals("", LocalCachePrefs.getString("KEY_MISSING"));
        LocalCachePrefs.putString(Order.LATEST_LAST_MESSAGE.toSyncedChannelUrlsKey(), CollectionUtils.toCSV(Arrays.asList("a", "b")));
        // Initializing again must keep what was written, so the value has to be read from storage
        // rather than from the earlier instance.
        LocalCachePrefs.init(RuntimeEnvironment.getApplication());
        assertEquals("a,b", LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE"));
        assertEquals("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL", Order.CHRONOLOGICAL.toSyncedChannelUrlsKey());
        assertEquals("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL", Order.CHANNEL_NAME_ALPHABETICAL.toSyncedChannelUrlsKey());
    }

    @Test
    public void aCancelledOrShutDownWorkerRunsNothing() throws Exception {
        CancelableExecutorService worker = CancelableExecutorService.Companion.newSingleThreadExecutor();
        CountDownLatch release = new CountDownLatch(1);
        // The cast picks the Callable overload; this task holds the only thread for up to a
        // second, so the next task stays queued.
        worker.submit((Callable<Boolean>) () -> release.await(1, TimeUnit.SECONDS));
        Future<?> queued = worker.submit((Runnable) () -> fail("cancelled before it ran"));
        // Cancels the queued task without interrupting the running one; the latch is released only
        // afterwards, so the queued task never gets a chance to start.
        worker.cancelAll(false);
        release.countDown();
        assertTrue(queued.isCancelled());
        worker.shutdown();
        assertFalse(worker.isEnabled());
        // The task would throw if it ran, and get would then fail, so a null result shows it was
        // never run.
        assertNull("a shut down worker takes nothing", worker.submit((Runnable) () -> fail()).get(1, TimeUnit.SECONDS));
    }
}
