/*
 * Tests the message store singleton over the app's database under Robolectric. Before each test
 * the database is opened, the memory cache cleared, local caching turned on and a current user
 * set, and a write with no user stores nothing. The msg helper turns single quotes into double
 * quotes, so JSON can be written inline, and sent and local build server and unsent messages.
 * Handler callbacks are posted to the main looper, so tests idle it before checking them. Clearing
 * the memory cache between steps makes the later reads come from the database.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.sendbird.android.repository.RepositoryMessageLoadResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MessageDataSourceTest {
    private final MessageDataSource source = MessageDataSource.getInstance();
    private final GroupChannel channel = new GroupChannel(JsonParser.parseString("{\"channel_url\":\"c1\"}"));
    private final User user = new User(JsonParser.parseString("{\"user_id\":\"u1\"}"));

    static BaseMessage msg(String json) {
        // Every message belongs to channel c1, the channel that the tests query.
        return BaseMessage.createMessage(JsonParser.parseString(json.replace('\'', '"')), "c1", BaseChannel.ChannelType.GROUP);
    }

    static BaseMessage sent(long id, long createdAt) {
        return msg("{'type':'MESG','message_id':" + id + ",'created_at':" + createdAt + "}");
    }

    private static BaseMessage local(String requestId, String status, long createdAt) {
        return msg("{'type':'MESG','req_id':'" + requestId + "','sending_status':'" + status + "','created_at':" + createdAt + "}");
    }

    private static List<String> requestIds(Collection<BaseMessage> messages) {
        return messages.stream().map(BaseMessage::getRequestId).collect(Collectors.toList());
    }

    private static List<Long> createdAts(List<BaseMessage> messages) {
        return messages.stream().map(BaseMessage::getCreatedAt).collect(Collectors.toList());
    }

    @Before
    public void openTheStoreForAUser() {
        // The database must be open and a user set before any upsert, or nothing is stored.
        DB.getDB().open(RuntimeEnvironment.getApplication());
        source.clearMemoryCache();
        SendBird.setUseLocalCaching(true);
        SendBird.currentUser = user;
    }

    @Test
    public void aThrowingDbJobTurnsCachingOffAndClearsTheStore() {
        SendBird.currentUser = null;
        source.upsertAll(Arrays.asList(sent(2, 20)), false);
        SendBird.currentUser = user;
        // With no current user, the earlier write stored nothing.
        assertNull("logged out, nothing was stored", source.getMessage(2));

        source.upsertAll(Arrays.asList(sent(1, 10)), false);
        DB.getDB().getChannelDao().upsert(channel);
        SQLiteDatabase other = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(DB.NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A second connection drops the messages table, so the store's next read fails inside its
        // job.
        other.execSQL("DROP TABLE messages");
        other.close();

        // The failed read returns null, turns local caching off and empties the channel table as
        // well.
        assertNull(source.getMessage(1));
        assertFalse(SendBird.isUsingLocalCaching());
        assertTrue(DB.getDB().getChannelDao().fetchAll().isEmpty());
    }

    @Test
    public void localMessagesMoveThroughTheirStatesAndASentCopyReplacesThem() {
        final List<String> heard = new ArrayList<>();
        source.addLocalMessageHandler("test", new MessageDataSource.LocalMessageHandler() {
            @Override
            public void onUpsert(MessageUpsertResult result) {
                heard.add(result.getType().name());
            }

            @Override
            public void onCancelled(BaseMessage message) {
            }
        });
        // The three upserts share request id r1, so each one is a state change of one message.
        source.upsert(local("r1", "PENDING", 10));
        source.upsert(local("r1", "FAILED", 10));
        source.upsert(local("r1", "PENDING", 10));
        assertTrue("handlers hear on the UI thread", heard.isEmpty());
        // Idling the main looper runs the posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("PENDING_CREATED", "PENDING_TO_FAILED", "FAILED_TO_PENDING"), heard);

        // The sent copy carries server id 7 and the same request id r1, so it replaces the pending
        // one.
        BaseMessage sentCopy = msg("{'type':'MESG','message_id':7,'req_id':'r1','created_at':10}");
        List<BaseMessage> loaded = new ArrayList<>(Arrays.asList(sentCopy));
        RepositoryMessageLoadResult result = new RepositoryMessageLoadResult(false, loaded, source.upsertAll(loaded, false));
        assertEquals(MessageUpsertResult.UpsertType.PENDING_TO_SUCCEEDED, result.getUpsertResults().get(0).getType());
        // The loaded message that replaced a pending one counts as upserted to sent.
        assertEquals(loaded, result.upsertedToSentMessages());
        assertTrue(source.loadPendingMessages(channel).isEmpty());
        assertEquals(sentCopy, source.getMessage(7));
        shadowOf(Looper.getMainLooper()).idle();
        // The load adds nothing to the three events heard before it.
        assertEquals("a load reports its own results", 3, heard.size());
        source.removeLocalMessageHandler("test");
    }

    @Test
    public void unsentMessagesOutlastARestartUntilCancelledOrRemoved() {
        BaseMessage queued = local("q", "PENDING", 20);
        // Only q is flagged as registered for auto-resend, so only q comes back from
        // loadAllPendingMessages after the cache is cleared.
        queued.setAutoResendRegistered(true);
        source.upsert(queued);
        source.upsert(local("p", "PENDING", 25));
        source.upsert(local("f", "FAILED", 30));

        source.clearMemoryCache();
        assertEquals(Arrays.asList("q"), requestIds(source.loadAllPendingMessages()));
        assertEquals(Arrays.asList("f"), requestIds(source.loadFailedMessages(channel)));

        // Cancelling turns q into a failed message, so the channel now has two failed messages.
        source.cancelAutoResendMessages(new ArrayList<>(source.loadAllPendingMessages()));
        assertEquals(2, source.loadFailedMessages(channel).size());
        // Only f is deleted, because p is pending, not failed.
        assertEquals(Arrays.asList("f"), source.deleteFailedMessages(channel, Arrays.asList(local("f", "FAILED", 30), local("p", "PENDING", 25))));

        source.clearMemoryCache();
        assertTrue(source.loadAllPendingMessages().isEmpty());
        assertEquals(Arrays.asList("q"), requestIds(source.loadFailedMessages(channel)));
        // p is still pending in its channel, although it was never registered for resend.
        assertEquals(Arrays.asList("p"), requestIds(source.loadPendingMessages(channel)));
    }

    @Test
    public void cachedMessagesLoadAroundATimestampAndKeepTheirWholePayload() {
        // This message has reactions, thread info and a poll, so the round trip checks that the
        // whole payload is kept.
        BaseMessage rich = msg("{'type':'MESG','message_id':9,'created_at':90,'parent_message_id':0,"
                + "'reactions':[{'key':'ok','user_ids':['u1'],'updated_at':5}],'thread_info':{'reply_count':2,'updated_at':3},"
                + "'poll':{'id':4,'updated_at':1,'details':{'options':[{'id':1,'text':'A','vote_count':0}]}}}");
        source.upsertAll(Arrays.asList(sent(1, 10), sent(2, 20), sent(3, 30), sent(4, 40), rich,
                msg("{'type':'MESG','message_id':5,'created_at':25,'parent_message_id':2}")), false);
        assertEquals(rich.toJson(), source.getMessage(9).toJson());

        MessageListParams params = new MessageListParams();
        params.setPreviousResultSize(1);
        params.setNextResultSize(2);
        params.setInclusive(true);
        // Around 20 the window takes one earlier message (10), 20 itself and two later ones (30,
        // 40). The reply at 25 is left out by the default filter.
        assertEquals(Arrays.asList(10L, 20L, 30L, 40L), createdAts(source.loadMessages(20, channel, params)));
        params.setReplyTypeFilter(ReplyTypeFilter.ALL);
        // With all replies allowed, 25 counts as one of the two later messages, so 40 drops out.
        assertEquals(Arrays.asList(10L, 20L, 25L, 30L), createdAts(source.loadMessages(20, channel, params)));
        params.setPreviousResultSize(0);
        params.setInclusive(true);
        // With no previous messages, the window starts at 20.
        assertEquals(Arrays.asList(20L, 25L, 30L), createdAts(source.loadMessages(20, channel, params)));
    }
}
