/*
 * Tests the shared resender singleton against a local chat server. Each test registers pending
 * messages, sometimes inside a reconnect so they queue first. It then waits on the finished list
 * that the hook fills, and checks what the server and the store hold. The hook is set before each
 * test. After each test the hook is cleared, the queue is cancelled and the server closed, so no
 * queue or hook carries into the next test.
 */
package com.sendbird.android;

import static com.sendbird.android.ConnectionTest.await;
import static com.sendbird.android.ConnectionTest.reconnect;
import static com.sendbird.android.MessageCollectionTest.connect;
import static com.sendbird.android.MessageCollectionTest.pending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MessageAutoResenderTest {
    private final ChatServer server = new ChatServer();
    private final MessageAutoResender resender = MessageAutoResender.INSTANCE;
    /**
     * "proceedToNext/channelDeleted" of each finished resend, in order.
     */
    private final List<String> finished = new ArrayList<>();

    @Before
    public void listen() {
        // Each finished resend adds one entry, such as "true/false" for a message sent on a live
        // channel or "true/true" for one whose channel was deleted.
        resender.setHook$sendbird_release((proceedToNext, channelDeleted) -> finished.add(proceedToNext + "/" + channelDeleted));
    }

    @After
    public void stopServer() throws Exception {
        resender.setHook$sendbird_release(null);
        resender.cancelAll();
        server.close();
    }

    @Test
    public void messagesRegisteredOfflineGoOutInOrderOnConnectAndADeletedChannelDropsItsOwn() throws Exception {
        String kept = server.createGroupChannel("kept", "alice", "bob");
        String gone = server.createGroupChannel("gone", "alice", "bob");
        connect(server, kept);
        // The four registrations happen inside reconnect's body, so they wait in the queue until
        // the connection returns.
        reconnect(server, () -> {
            for (String text : new String[]{"a1", "b1", "a2", "b2"}) {
                // Texts starting with "a" go to the kept channel and those starting with "b" go to
                // the gone one, so the order alternates a1, b1, a2, b2.
                assertTrue(resender.register(pending(text.startsWith("a") ? kept : gone, text)));
            }
            // The gone channel is deleted before the queue runs, so b1's resend finds it deleted.
            server.deleteChannel(gone);
        });
        await(() -> finished.size() >= 3);
        // There are three entries for four messages: a1 is sent, b1 reports the deleted channel
        // and takes b2 out with it, and a2 is sent.
        assertEquals(Arrays.asList("true/false", "true/true", "true/false"), finished);
        assertTrue("b2 left with its channel", resender.getRegisteredQueue$sendbird_release().isEmpty());
        assertEquals(Arrays.asList("a1", "a2"), server.messageTexts(kept));
        assertTrue(MessageDataSource.getInstance().loadAllPendingMessages().isEmpty());
    }

    @Test
    public void onlyPendingMessagesAreQueuedOnceAndCancelAllEmptiesTheQueue() throws Exception {
        String url = server.createGroupChannel("chat", "alice", "bob");
        connect(server, url);
        BaseMessage twice = pending(url, "twice");
        reconnect(server, () -> {
            // A message with a server id and no pending status is refused.
            assertFalse(resender.register(MessageDataSourceTest.sent(1, 10)));
            assertTrue(resender.register(twice));
            // A second copy with the same request id is accepted, but the queue keeps only the
            // first object.
            assertTrue(resender.register(pending(url, "twice")));
            assertEquals(Collections.singletonList(twice), new ArrayList<>(resender.getRegisteredQueue$sendbird_release()));
            // Cancelling empties the queue and marks the message that was held as canceled.
            resender.cancelAll();
            assertEquals(BaseMessage.SendingStatus.CANCELED, twice.getSendingStatus());
            // The resender takes registrations again after cancelAll, so "later" is the only text
            // that reaches the server.
            assertTrue(resender.register(pending(url, "later")));
        });
        await(() -> !finished.isEmpty());
        assertEquals(Collections.singletonList("later"), server.messageTexts(url));
    }

    @Test
    public void messagesRegisteredOnlineOneAfterAnotherGoOutOnceEachInOrder() throws Exception {
        String url = server.createGroupChannel("chat", "alice", "bob");
        connect(server, url);
        List<String> sent = new CopyOnWriteArrayList<>();
        // The handler is registered under the key "sent" and removed in finally, so it cannot
        // outlast a failed test.
        EventController.getInstance().addMessageLifecycleHandler("sent", new MessageLifecycleEventHandler() {
            @Override
            public void onSent(BaseChannel channel, BaseMessage message) {
                sent.add(message.getMessage());
            }

            @Override
            public void onUpdated(BaseChannel channel, BaseMessage message) {
            }
        });
        try {
            assertTrue(resender.register(pending(url, "first")));
            await(() -> sent.size() == 1);
            // The second is registered while the first's worker may still be sending it.
            assertTrue(resender.register(pending(url, "second")));
            assertTrue(resender.register(pending(url, "third")));
            await(() -> sent.size() >= 3);
            // Each text was sent once and in the order it was registered, although "second" came
            // in while "first" might still be in flight.
            assertEquals(Arrays.asList("first", "second", "third"), sent);
        } finally {
            EventController.getInstance().removeMessageLifecycleHandler("sent");
        }
    }
}
