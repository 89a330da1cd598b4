/*
 * Tests message collections against a local chat server with alice as the signed-in user. The
 * helpers connect, fetch the channel, initialize a collection with the cache-then-API policy and
 * page it. Each helper blocks with await until its async callback answers, which keeps the tests
 * sequential. The recorder turns every handler callback into one line of heard, made of the
 * callback, its event source and the texts. Tests wait for exact lines or count them. After each
 * test the shared resender is cancelled and the server closed, so queued messages don't leak into
 * the next test.
 */
package com.sendbird.android;

import static com.sendbird.android.ConnectionTest.await;
import static com.sendbird.android.ConnectionTest.reconnect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.MessageCollectionHandler;
import com.sendbird.android.handlers.MessageCollectionInitHandler;
import com.sendbird.android.handlers.MessageCollectionInitPolicy;
import com.sendbird.android.handlers.MessageContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MessageCollectionTest {
    private final ChatServer server = new ChatServer();
    /**
     * What the collections' handlers heard, one line an event: "callback source texts".
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Connects alice (the other party's data is made first, so no event races a load) and returns
     * the channel.
     */
    static GroupChannel connect(ChatServer server, String url) throws Exception {
        // Connects first, so the fetched channel comes from a live session.
        ConnectionTest.connect(server);
        return channel(url);
    }

    static GroupChannel channel(String url) throws Exception {
        // The fetch answers on another thread, so the reference carries the channel back and await
        // polls until it is set.
        AtomicReference<GroupChannel> channel = new AtomicReference<>();
        GroupChannel.getChannelInternal(url, (groupChannel, e) -> channel.set(groupChannel));
        await(() -> channel.get() != null);
        return channel.get();
    }

    /**
     * Connects alice and initializes a window of the channel that tells its handler's calls.
     */
    private MessageCollection initialized(String url, MessageListParams params) throws Exception {
        MessageCollection collection = new MessageCollection.Builder(connect(server, url), params)
                .setMessageCollectionHandler(recorder()).build();
        initialize(collection);
        return collection;
    }

    /**
     * An unsent message of alice's, as an application would make it.
     */
    static BaseMessage pending(String url, String text) {
        // The request id and the text are the same string, so two pending messages with one text
        // count as the same message, and removal can match by text.
        return BaseMessage.createMessage(JsonParser.parseString("{\"type\":\"MESG\",\"req_id\":\"" + text
                + "\",\"message\":\"" + text + "\",\"sending_status\":\"PENDING\"}"), url, BaseChannel.ChannelType.GROUP);
    }

    @After
    public void stopServer() throws Exception {
        // The resender is a singleton, so messages a test left queued are cancelled here, not in
        // the next test.
        MessageAutoResender.INSTANCE.cancelAll();
        server.close();
    }

    static MessageListParams params(int previous, int next) {
        MessageListParams params = new MessageListParams();
        params.setPreviousResultSize(previous);
        params.setNextResultSize(next);
        // Inclusive windows count the starting message itself. For example, params(2, 2) around m5
        // gives m3, m4, m5, m6, m7.
        params.setInclusive(true);
        return params;
    }

    static String texts(List<BaseMessage> messages) {
        // A null list prints as "null", so an error answer reads as "null" followed by the error
        // code.
        return messages == null ? "null" : messages.stream().map(BaseMessage::getMessage).collect(Collectors.joining(","));
    }

    /**
     * Initializes the collection and returns "cache texts / api texts", in the order heard.
     */
    private static String initialize(MessageCollection collection) throws Exception {
        List<String> results = new ArrayList<>();
        // Both callbacks must answer, even with errors, before await lets initialize return. The
        // results keep the order in which they arrived.
        collection.initialize(MessageCollectionInitPolicy.CACHE_AND_REPLACE_BY_API, new MessageCollectionInitHandler() {
            @Override
            public void onCacheResult(List<BaseMessage> messages, SendBirdException e) {
                // The error code is appended only when there is an error, so a clean result is
                // just the word and the texts.
                results.add("cache " + texts(messages) + (e == null ? "" : " " + e.getCode()));
            }

            @Override
            public void onApiResult(List<BaseMessage> messages, SendBirdException e) {
                results.add("api " + texts(messages) + (e == null ? "" : " " + e.getCode()));
            }
        });
        await(() -> results.size() == 2);
        return String.join(" / ", results);
    }

    private static String load(boolean previous, MessageCollection collection) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        // The load helper uses the same format as initialize: the texts, plus a code only on
        // error.
        BaseChannel.GetMessagesHandler handler = (messages, e) -> result.set(texts(messages) + (e == null ? "" : " " + e.getCode()));
        if (previous) {
            collection.loadPrevious(handler);
        } else {
            collection.loadNext(handler);
        }
        await(() -> result.get() != null);
        return result.get();
    }

    private MessageCollectionHandler recorder() {
        return new MessageCollectionHandler() {
            @Override
            public void onMessagesAdded(MessageContext context, GroupChannel channel, List<BaseMessage> messages) {
                // A typical line is "added EVENT_MESSAGE_RECEIVED m2".
                heard.add("added " + context.getCollectionEventSource() + " " + texts(messages));
            }

            @Override
            public void onMessagesUpdated(MessageContext context, GroupChannel channel, List<BaseMessage> messages) {
                heard.add("updated " + context.getCollectionEventSource() + " " + texts(messages));
            }

            @Override
            public void onMessagesDeleted(MessageContext context, GroupChannel channel, List<BaseMessage> messages) {
                heard.add("deleted " + context.getCollectionEventSource() + " " + texts(messages));
            }

            @Override
            public void onChannelUpdated(GroupChannelContext context, GroupChannel channel) {
                heard.add("channel updated " + context.getCollectionEventSource() + " " + channel.getName());
            }

            @Override
            public void onChannelDeleted(GroupChannelContext context, String channelUrl) {
                heard.add("channel deleted " + context.getCollectionEventSource());
            }

            @Override
            public void onHugeGapDetected() {
                heard.add("huge gap");
            }
        };
    }

    @Test
    public void aWindowShowsTheCacheThenTheServerAndPagesBothWays() throws Exception {
        String url = server.createGroupChannel("chat", "bob", "alice");
        for (int i = 1; i <= 8; i++) {
            server.sendMessage(url, "bob", "m" + i);
        }
        GroupChannel channel = connect(server, url);

        // A window of ten previous messages with no starting point holds all eight messages, since
        // eight is fewer than ten.
        MessageCollection newest = new MessageCollection.Builder(channel, params(10, 0)).build();
        // Only the API half is checked, because the cache may or may not hold earlier copies.
        assertTrue(initialize(newest).endsWith(" / api m1,m2,m3,m4,m5,m6,m7,m8"));
        // Index 4 is m5, whose timestamp becomes the next window's starting point.
        long fifth = newest.getSucceededMessages().get(4).getCreatedAt();
        newest.dispose();

        MessageCollection collection = new MessageCollection.Builder(channel, params(2, 2)).setStartingPoint(fifth).build();
        assertEquals("cache m3,m4,m5,m6,m7 / api m3,m4,m5,m6,m7", initialize(collection));
        assertTrue(collection.hasPrevious());
        assertTrue(collection.hasNext());
        // The first previous page brings m1 and m2. It is full, so hasPrevious stays true until an
        // empty page turns it false.
        assertEquals("m1,m2", load(true, collection));
        assertTrue(collection.hasPrevious());
        assertEquals("", load(true, collection));
        assertFalse(collection.hasPrevious());
        // The next page asks for two messages but finds only m8, so hasNext turns false.
        assertEquals("m8", load(false, collection));
        assertFalse(collection.hasNext());
        // After paging both ways, the window holds every message in order.
        assertEquals("m1,m2,m3,m4,m5,m6,m7,m8", texts(collection.getSucceededMessages()));
        collection.dispose();
    }

    @Test
    public void liveChangesOfTheMessagesAndTheChannelReachTheHandler() throws Exception {
        String url = server.createGroupChannel("chat", "bob", "alice");
        long first = server.sendMessage(url, "bob", "m1");
        // The window starts from m1 alone.
        MessageCollection collection = initialized(url, params(10, 0));

        long second = server.sendMessage(url, "bob", "m2");
        await(() -> heard.contains("added EVENT_MESSAGE_RECEIVED m2"));
        server.updateMessage(url, second, "m2!");
        await(() -> heard.contains("updated EVENT_MESSAGE_UPDATED m2!"));
        // The changelog that initialize asks for may see the deletion before the event does.
        server.deleteMessage(url, first);
        // Either the changelog or the live event may report m1's deletion, so the line is matched
        // by its start and end, not by its source.
        await(() -> heard.stream().anyMatch(line -> line.startsWith("deleted ") && line.endsWith(" m1")));
        server.updateChannel(url, "renamed", null, null);
        await(() -> heard.contains("channel updated EVENT_CHANNEL_CHANGED renamed"));
        // After the update and the deletion, only the edited m2 remains.
        assertEquals("m2!", texts(collection.getSucceededMessages()));
        server.deleteChannel(url);
        await(() -> heard.contains("channel deleted EVENT_CHANNEL_DELETED"));
        collection.dispose();
    }

    private long count(String line) {
        // Counts exact lines, because two windows on one channel each record their own.
        return heard.stream().filter(line::equals).count();
    }

    @Test
    public void theWindowFollowsReactionsRepliesAndPolls() throws Exception {
        String url = server.createGroupChannel("chat", "bob", "alice");
        long asked = server.sendMessage(url, "bob", "lunch?");
        MessageListParams params = params(10, 0);
        // This window asks for poll details, unlike the plain one below.
        params.setMessagePayloadFilter(new MessagePayloadFilter(false, true));
        MessageCollection collection = initialized(url, params);
        // Without poll details in its payload, a window takes no votes and holds no options.
        MessageCollection plain = new MessageCollection.Builder(channel(url), params(10, 0)).setMessageCollectionHandler(recorder()).build();
        initialize(plain);
        // Each window's first changelogs are in: none can bring back a copy older than the events.
        await(() -> collection.lastSyncedToken != null && plain.lastSyncedToken != null);
        long pollId = server.sendPoll(url, "bob", "where?", "noodles", "pizza");
        // Both windows record the poll message, so its line is heard twice.
        await(() -> count("added EVENT_MESSAGE_RECEIVED where?") == 2);

        server.react(url, asked, "bob", "ok", true);
        // Each of the two windows reports the reaction once.
        await(() -> count("updated EVENT_REACTION_UPDATED lunch?") == 2);
        server.reply(url, "bob", asked, "yes");
        // The reply changes the thread info of the question in both windows.
        await(() -> count("updated EVENT_THREAD_INFO_UPDATED lunch?") == 2);
        server.updatePoll(pollId, "where to?");
        await(() -> count("updated EVENT_POLL_UPDATED where?") == 2);
        // Each window keeps the payload it asked for.
        assertNotNull(((UserMessage) collection.getSucceededMessages().get(1)).getPoll().getDetails());
        assertNull(((UserMessage) plain.getSucceededMessages().get(1)).getPoll().getDetails());
        server.vote(pollId, "alice", 2);
        // Only the window that holds poll details takes the vote, so its line is heard once.
        await(() -> count("updated EVENT_POLL_VOTED where?") == 1);
        server.react(url, asked, "bob", "ok", false);
        // Removing the reaction is a second reaction event in both windows, so the count rises
        // from two to four.
        await(() -> count("updated EVENT_REACTION_UPDATED lunch?") == 4);
        // The reaction did not bring another vote line.
        assertEquals(1, count("updated EVENT_POLL_VOTED where?"));

        List<BaseMessage> messages = collection.getSucceededMessages();
        // The reaction was added and then removed, so the list is empty.
        assertEquals(0, messages.get(0).toJson().getAsJsonArray("reactions").size());
        // The one reply counts in the thread info.
        assertEquals(1, messages.get(0).toJson().getAsJsonObject("thread_info").get("reply_count").getAsInt());
        // The held poll, with the update and the vote, replaced the window's copy.
        Poll poll = ((UserMessage) messages.get(1)).getPoll();
        // The window holds the same poll object as the poll store.
        assertSame(PollDataSource.INSTANCE.get(pollId), poll);
        assertEquals("where to?", poll.toJson().get("title").getAsString());
        // Alice's vote shows as one vote on the second option.
        assertEquals(1, poll.getDetails().getAsJsonArray("options").get(1).getAsJsonObject().get("vote_count").getAsInt());
        assertNull(((UserMessage) plain.getSucceededMessages().get(1)).getPoll().getDetails());
        collection.dispose();
        plain.dispose();
    }

    @Test
    public void pendingMessagesShowUntilSentAndFailedOnesUntilRemoved() throws Exception {
        String url = server.createGroupChannel("chat", "bob", "alice");
        server.sendMessage(url, "bob", "m1");
        String other = server.createGroupChannel("other", "bob", "alice");
        MessageCollection collection = initialized(url, params(10, 0));
        // A second window on another channel checks that local events don't cross channels.
        MessageCollection otherWindow = new MessageCollection.Builder(channel(other), params(10, 0))
                .setMessageCollectionHandler(recorder()).build();
        initialize(otherWindow);

        // Registered while online, p1 is added as pending and later updated as sent.
        MessageAutoResender.INSTANCE.register(pending(url, "p1"));
        await(() -> heard.contains("updated EVENT_MESSAGE_SENT p1"));
        // The first line heard is the pending creation, so the other window reported nothing for
        // p1.
        assertEquals("added LOCAL_MESSAGE_PENDING_CREATED p1", heard.get(0));
        assertEquals("m1,p1", texts(collection.getSucceededMessages()));

        // Registered inside reconnect, p2 to p4 stay pending until cancelAll turns them failed.
        reconnect(server, () -> {
            for (String text : new String[]{"p2", "p3", "p4"}) {
                MessageAutoResender.INSTANCE.register(pending(url, text));
            }
            await(() -> heard.contains("added LOCAL_MESSAGE_PENDING_CREATED p4"));
            assertEquals("p2,p3,p4", texts(collection.getPendingMessages()));
            MessageAutoResender.INSTANCE.cancelAll();
            await(() -> heard.contains("updated LOCAL_MESSAGE_CANCELED p4"));
        });
        assertEquals("", texts(collection.getPendingMessages()));
        assertEquals("p2,p3,p4", texts(collection.getFailedMessages()));

        AtomicReference<String> removed = new AtomicReference<>();
        // Only p3 is a failed message here. The copy with text m1 matches no failed message, so
        // the answer lists p3 alone.
        collection.removeFailedMessages(Arrays.asList(pending(url, "p3"), pending(url, "m1")), (requestIds, e) -> removed.set(requestIds + " " + e));
        await(() -> removed.get() != null);
        assertEquals("[p3] null", removed.get());
        assertEquals("p2,p4", texts(collection.getFailedMessages()));
        removed.set(null);
        collection.removeAllFailedMessages(e -> removed.set("all " + e));
        await(() -> removed.get() != null);
        assertEquals("all null", removed.get());
        assertEquals("", texts(collection.getFailedMessages()));
        // Only m1 and p1 reached the server, because the canceled messages were never sent.
        assertEquals(Arrays.asList("m1", "p1"), server.messageTexts(url));
        // The window on the other channel reported no cancellation.
        assertEquals(1, heard.stream().filter("updated LOCAL_MESSAGE_CANCELED p4"::equals).count());
        collection.dispose();
        otherWindow.dispose();
    }

    @Test
    public void aReconnectFillsTheGapOrReportsOneTooLargeToFill() throws Exception {
        String url = server.createGroupChannel("chat", "bob", "alice");
        long first = server.sendMessage(url, "bob", "m1");
        server.sendMessage(url, "bob", "m2");
        // With one next message allowed, the window can fill the gap after a reconnect.
        MessageCollection collection = initialized(url, params(10, 1));

        // The messages and the edit made during the reconnect reach the window through the
        // changelogs and the gap fill.
        reconnect(server, () -> {
            server.sendMessage(url, "bob", "m3");
            server.sendMessage(url, "bob", "m4");
            server.updateMessage(url, first, "m1!");
        });
        await(() -> heard.containsAll(Arrays.asList("channel updated CHANNEL_CHANGELOG chat",
                "updated MESSAGE_CHANGELOG m1!", "added MESSAGE_FILL m3", "added MESSAGE_FILL m4")));
        assertEquals("m1!,m2,m3,m4", texts(collection.getSucceededMessages()));

        reconnect(server, () -> {
            // The loop sends HUGE_GAP + 1 messages, too many to fill, so the window reports a huge
            // gap and keeps its old contents.
            for (int i = 0; i <= ChatServer.HUGE_GAP; i++) {
                server.sendMessage(url, "bob", "n" + i);
            }
        });
        await(() -> heard.contains("huge gap"));
        assertEquals("m1!,m2,m3,m4", texts(collection.getSucceededMessages()));
        collection.dispose();
    }

    @Test
    public void aSentMessageTheGapFillBringsJoinsTheWindow() throws Exception {
        String url = server.createGroupChannel("chat", "bob", "alice");
        server.sendMessage(url, "bob", "m1");
        MessageCollection collection = initialized(url, params(10, 1));
        // m2 comes live, before any gap check: held, not synced. The server keeps p, but its
        // answer is lost, so p stays pending here.
        server.sendMessage(url, "bob", "m2");
        await(() -> heard.contains("added EVENT_MESSAGE_RECEIVED m2"));
        server.setSendAnswersLost("alice", true);
        MessageAutoResender.INSTANCE.register(pending(url, "p"));
        // Waits until the server has stored p, although alice never gets the answer.
        await(() -> server.messageTexts(url).contains("p"));
        // The gap check brings m2 and finds more, the next-gap fill brings p.
        collection.checkHugeGapAndFillGap();
        await(() -> heard.contains("updated EVENT_MESSAGE_SENT p"));
        // The window ends with m1, m2 and p in order.
        assertEquals("m1,m2,p", texts(collection.getSucceededMessages()));
        collection.dispose();
    }

    @Test
    public void aCollectionAnswersLifecycleErrorsAndFallsSilentOnceDisposed() throws Exception {
        String url = server.createGroupChannel("chat", "bob", "alice");
        server.sendMessage(url, "bob", "m1");
        MessageCollection collection = new MessageCollection.Builder(connect(server, url), params(10, 0))
                .setMessageCollectionHandler(recorder()).build();
        AtomicReference<String> removed = new AtomicReference<>();
        // Before initialize, a removal answers with null ids and an error code.
        collection.removeFailedMessages(new ArrayList<>(), (requestIds, e) -> removed.set(requestIds + " " + e.getCode()));
        await(() -> removed.get() != null);
        assertEquals("null 800100", removed.get());
        // Paging either way before initialize answers with the same code.
        assertEquals("null 800100", load(true, collection));
        assertEquals("null 800100", load(false, collection));
        // The first initialize succeeds. A second one, at the next line, fails on both callbacks
        // with the same code.
        assertTrue(initialize(collection).endsWith(" / api m1"));
        assertEquals("cache null 800100 / api null 800100", initialize(collection));

        collection.dispose();
        // After dispose, every call answers with a different code.
        assertEquals("cache null 800600 / api null 800600", initialize(collection));
        assertEquals("null 800600", load(false, collection));
        removed.set(null);
        collection.removeAllFailedMessages(e -> removed.set("all " + e.getCode()));
        await(() -> removed.get() != null);
        assertEquals("all 800600", removed.get());

        List<String> others = new ArrayList<>();
        // This internal handler only shows that m2 arrived, so the assert below cannot pass too
        // early.
        EventController.getInstance().addInternalChannelHandler("test", new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel channel, BaseMessage message) {
                others.add(message.getMessage());
            }
        });
        server.sendMessage(url, "bob", "m2");
        await(() -> !others.isEmpty());
        EventController.getInstance().removeInternalChannelHandler("test");
        // The recorder heard nothing during the whole test, neither before nor after dispose.
        assertEquals(new ArrayList<>(), heard);
    }
}
