/*
 * Checks how messages built from test JSON take in server events (reactions, thread info, a
 * parent, polls), when two messages count as the same, and how a sorted list keeps them. Each
 * event method returns true only when it changed the message, so most steps pair a changing event
 * with one that must be ignored. Messages come from the msg and sent helpers of
 * MessageDataSourceTest.
 */
package com.sendbird.android;

import static com.sendbird.android.MessageDataSourceTest.msg;
import static com.sendbird.android.MessageDataSourceTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessageModelTest {
    /**
     * Lets test JSON use single quotes inside Java strings: every ' becomes " before parsing, so
     * no text here may hold an apostrophe.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    /**
     * An event for message 1, user u1 and key ok, so two events differ only by operation and
     * updated_at.
     */
    private static ReactionEvent reaction(String operation, long updatedAt) {
        return new ReactionEvent(json("{'message_id':1,'key':'ok','user_id':'u1','operation':'" + operation + "','updated_at':" + updatedAt + "}"));
    }

    @Test
    public void eventsChangeAMessageOnlyWhenTheyAreNewerAndDifferent() {
        // The thread_info updated_at of 5 is what the thread events below are measured against.
        BaseMessage message = msg("{'type':'MESG','message_id':1,'created_at':1,'thread_info':{'reply_count':0,'updated_at':5}}");
        assertTrue(message.applyReactionEvent(reaction("ADD", 10)));
        // Same user and key as the ADD at 10, so the newer timestamp alone does not count as a
        // change.
        assertFalse("the same reaction again", message.applyReactionEvent(reaction("ADD", 11)));
        // 9 is before the ADD at 10, so this DELETE is dropped.
        assertFalse("older than the reaction", message.applyReactionEvent(reaction("DELETE", 9)));
        // A DELETE newer than the ADD takes u1's ok reaction away, which leaves the reactions
        // array empty.
        assertTrue(message.applyReactionEvent(reaction("DELETE", 12)));
        assertEquals(0, message.toJson().getAsJsonArray("reactions").size());

        assertFalse(message.hasChildMessages());
        // updated_at 5 equals the message's own, so reply_count 3 is not taken and there are still
        // no children.
        assertFalse(message.applyThreadInfoUpdateEvent(new ThreadInfoUpdateEvent(json("{'target_message_id':1,'thread_info':{'reply_count':3,'updated_at':5}}"))));
        // 6 is newer than 5, so reply_count 3 is taken and hasChildMessages turns true.
        assertTrue(message.applyThreadInfoUpdateEvent(new ThreadInfoUpdateEvent(json("{'target_message_id':1,'thread_info':{'reply_count':3,'updated_at':6}}"))));
        assertTrue(message.hasChildMessages());

        BaseMessage reply = msg("{'type':'MESG','message_id':2,'created_at':2,'parent_message_id':1}");
        assertTrue(reply.applyParentMessage(message));
        assertFalse("the same parent again", reply.applyParentMessage(message));
        // With this filter the parent set above is stripped, so the JSON has no parent_message.
        reply.filterMessagePayload(new MessagePayloadFilter(false, true));
        assertFalse(reply.toJson().has("parent_message"));
    }

    @Test
    public void pollsAreReplacedNotChangedSinceMessagesShareThem() {
        UserMessage message = (UserMessage) msg("{'type':'MESG','message_id':1,'created_at':1,"
                + "'poll':{'id':4,'updated_at':10,'details':{'options':[{'id':1,'text':'A','vote_count':0}]}}}");
        Poll shared = message.getPoll();
        // The poll store keeps the version with updated_at 10; the copy at 9 is older and leaves
        // it in place.
        PollDataSource.INSTANCE.upsert(shared);
        PollDataSource.INSTANCE.upsert(new Poll(json("{'id':4,'updated_at':9}")));
        assertEquals("an older version is ignored", shared, PollDataSource.INSTANCE.get(4));

        PollVoteEvent vote = new PollVoteEvent(json("{'poll_id':4,'updated_vote_counts':[{'option_id':1,'vote_count':2}]}"));
        // Option 1 goes from 0 to 2 votes; the same event again changes no count and returns
        // false.
        assertTrue(message.applyPollVoteEvent(vote));
        assertFalse("no count changes", message.applyPollVoteEvent(vote));
        assertTrue(message.getPoll().toJson().toString().contains("\"vote_count\":2"));
        // The message now holds 2 while the shared poll still shows 0, so the vote put a new poll
        // on the message rather than changing the one other messages share.
        assertTrue(shared.toJson().toString().contains("\"vote_count\":0"));

        // updated_at 10 is not newer than the poll's own 10.
        assertFalse(message.applyPollUpdateEvent(new PollUpdateEvent(json("{'poll':{'id':4,'updated_at':10}}"))));
        message.filterMessagePayload(new MessagePayloadFilter(true, false));
        // The filter drops the details of the message's poll only; the shared poll keeps them.
        assertNull(message.getPoll().getDetails());
        assertNotNull(shared.getDetails());
        assertTrue(message.applyPollUpdateEvent(new PollUpdateEvent(json("{'poll':{'id':4,'updated_at':11}}"))));
    }

    @Test
    public void messagesAreTheSameBySentIdOrByRequestIdWhileUnsent() {
        // With no message_id the request id decides: r1 matches even across MESG and FILE and
        // PENDING and FAILED.
        BaseMessage pending = msg("{'type':'MESG','req_id':'r1','sending_status':'PENDING'}");
        assertEquals(pending, msg("{'type':'FILE','req_id':'r1','sending_status':'FAILED'}"));
        assertNotEquals(pending, sent(7, 0));
        // Once a message has a message_id, that id decides equality.
        assertEquals(msg("{'type':'FILE','message_id':7,'req_id':'r1'}"), sent(7, 0));
        assertNull("not a message type this library has", msg("{'type':'ADMM','message_id':8}"));
    }

    @Test
    public void aSortedListHoldsEachMessageOnceInItsOrder() {
        SortedMessageList list = new SortedMessageList(SortOrder.DESC);
        // The second sent(1, 10) is a duplicate, so 3 of the 4 are inserted.
        assertEquals(3, list.insertAllIfNotExist(Arrays.asList(sent(3, 30), sent(1, 10), sent(2, 20), sent(1, 10))).size());
        assertTrue(list.insertAllIfNotExist(Arrays.asList(sent(2, 20))).isEmpty());
        // DESC puts the newest created_at first: 30, 20, 10.
        assertEquals(Arrays.asList(sent(3, 30), sent(2, 20), sent(1, 10)), list.copyToList());
        assertEquals(30, list.getLatestMessage().getCreatedAt());
        assertEquals(10, list.getOldestMessage().getCreatedAt());
        // At or before 20 with the timestamp counted: the messages at 20 and 10 give 2; after 20
        // without it only the one at 30 gives 1.
        assertEquals(2, list.getCountBefore(20, true));
        assertEquals(1, list.getCountAfter(20, false));
        // Id 9 is not in the list, so only message 3 comes back, and the latest drops to 20.
        assertEquals(Arrays.asList(sent(3, 30)), list.removeAllByMessageId(Arrays.asList(3L, 9L)));
        assertEquals(20, list.getLatestMessage().getCreatedAt());
    }
}
