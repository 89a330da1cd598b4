/*
 * Provides helpers that other tests reuse: await, which polls while running the main looper;
 * connect, which brings alice online; and reconnect, which takes her offline and back. The tests
 * then cover the session and reconnect lifecycle, loading channels and messages without the cache
 * into the in-memory data sources, a socket message reaching channel handlers after the cached
 * channel was updated, and the rule that decides when a payload may overwrite a cached channel.
 * Each test connects alice first and closes the server afterwards.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sendbird.android.repository.RepositoryMessageLoadResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final ChatServer server = new ChatServer();

    /**
     * Runs the UI thread's posted work until the condition holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most ten seconds, idling the main looper on each round so that
        // callbacks posted there can run and change the condition.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Starts the server and connects alice with local caching on.
     */
    static void connect(ChatServer server) throws Exception {
        server.start();
        // init has to come before the caching switch and connect, which use the hosts it was
        // given.
        SendBird.init(RuntimeEnvironment.getApplication(), server.getApiHost(), server.getWsHost());
        SendBird.setUseLocalCaching(true);
        AtomicReference<User> connected = new AtomicReference<>();
        // The handler sets only the user, so a failed connect leaves it null and the await fails
        // by timing out.
        SendBird.connect("alice", (user, e) -> connected.set(user));
        await(() -> connected.get() != null);
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Takes alice offline, runs the step once the library knows, and returns what the connection
     * handlers heard once it reconnected.
     */
    static List<String> reconnect(ChatServer server, Step whileOffline) throws Exception {
        List<String> heard = new ArrayList<>();
        // The handler is registered before going offline so that the "started" callback cannot be
        // missed; the key "test" is used again to remove it.
        SocketManager.getInstance().addInternalConnectionHandler("test", new SendBird.ConnectionHandler() {
            @Override
            public void onReconnectStarted() {
                heard.add("started");
            }

            @Override
            public void onReconnectSucceeded() {
                heard.add("succeeded");
            }

            @Override
            public void onReconnectFailed() {
                heard.add("failed");
            }
        });
        server.setOffline("alice", true);
        // The step runs only after reconnecting has started, so whatever it does happens while the
        // library treats alice as offline.
        await(() -> heard.contains("started"));
        whileOffline.run();
        server.setOffline("alice", false);
        await(() -> heard.contains("succeeded"));
        SocketManager.getInstance().removeInternalConnectionHandler("test");
        return heard;
    }

    @Before
    public void connectAlice() throws Exception {
        connect(server);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void connectKeepsTheSessionAndReconnectsAfterALostSocket() throws Exception {
        assertTrue(SendBird.getCurrentUser().toString().contains("alice"));
        assertFalse(APIClient.getInstance().getSessionKey().isEmpty());
        assertTrue(DB.getDB().isOpened());
        long connectedAt = Connection.getConnectionConfig().getLastConnectedAt();
        // The changelog base time is taken from the first connection.
        assertEquals(connectedAt, Connection.getChangelogBaseTs());

        // A reconnect with no offline work should report exactly started and then succeeded, with
        // no failure in between.
        assertEquals(Arrays.asList("started", "succeeded"), reconnect(server, () -> {
        }));
        assertTrue(Connection.getConnectionConfig().getLastConnectedAt() > connectedAt);
        assertEquals("the base is the first connection's", connectedAt, Connection.getChangelogBaseTs());

        // Bob's connection is refused by the server, so his connect fails with the client's
        // network error code rather than hanging.
        server.setOffline("bob", true);
        AtomicReference<SendBirdException> error = new AtomicReference<>();
        SendBird.connect("bob", (user, e) -> error.set(e));
        await(() -> error.get() != null);
        assertEquals(APIClient.NETWORK_ERROR, error.get().getCode());
    }

    @Test
    public void channelsAndMessagesComePageByPageIntoTheCache() throws Exception {
        String quiet = server.createGroupChannel("quiet", "alice", "bob");
        String busy = server.createGroupChannel("busy", "bob", "alice");
        server.createGroupChannel("not mine", "bob");
        long first = server.sendMessage(busy, "bob", "one");
        server.sendMessage(busy, "alice", "two");
        server.sendMessage(busy, "bob", "three");
        String fresh = server.createGroupChannel("fresh", "alice");

        // Caching is turned off so that the repository fetches from the server; offsets are then
        // counted in channels, 0 for the first page and 2 for the next.
        SendBird.setUseLocalCaching(false);
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        query.setLimit(2);
        ChannelRepository channels = new ChannelRepository(query);
        Pair<Boolean, List<GroupChannel>> page = channels.load(0);
        // fresh is the newest channel and has no messages, busy's last message is "three", and
        // quiet comes last; the channel of bob's alone is never listed.
        assertEquals(Arrays.asList(fresh, busy), page.second.stream().map(GroupChannel::getUrl).collect(Collectors.toList()));
        // first is whether more pages exist: true after two of three channels, false at 372 after
        // the third.
        assertTrue(page.first);
        page = channels.load(2);
        assertEquals(quiet, page.second.get(0).getUrl());
        assertFalse(page.first);
        channels.dispose();

        // Loading through the repository also filled the channel cache, which is where the last
        // message is read from.
        GroupChannel channel = (GroupChannel) ChannelDataSource.getInstance().getChannelFromCache(busy);
        assertEquals("three", channel.getLastMessage().getMessage());
        SendBird.setUseLocalCaching(true);
        MessageListParams params = new MessageListParams();
        params.setPreviousResultSize(2);
        params.setNextResultSize(1);
        RepositoryMessageLoadResult messages = new MessageRepository(channel, params)
                .loadPreviousAndNextWithoutCache(channel.getLastMessage().getCreatedAt());
        // Anchored at "three"'s timestamp, the two earlier messages come back; "three" itself is
        // not returned and nothing is newer.
        assertEquals(Arrays.asList("one", "two"), messages.getMessages().stream().map(BaseMessage::getMessage).collect(Collectors.toList()));
        // The loaded messages were also stored, so the first one can be found by its id.
        assertEquals("one", MessageDataSource.getInstance().getMessage(first).getMessage());
    }

    @Test
    public void aSocketEventReachesTheHandlersWithTheCachedChannel() throws Exception {
        String url = server.createGroupChannel("chat", "alice", "bob");
        AtomicReference<BaseChannel> channel = new AtomicReference<>();
        List<String> received = new ArrayList<>();
        EventController.getInstance().addInternalChannelHandler("test", new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel eventChannel, BaseMessage message) {
                channel.set(eventChannel);
                // Reading the channel's last message inside the handler shows the cached channel
                // was updated before the handler was called.
                received.add(((GroupChannel) eventChannel).getLastMessage().getMessage() + "/" + message.getMessage());
            }
        });
        server.sendMessage(url, "bob", "hello");
        await(() -> !received.isEmpty());
        EventController.getInstance().removeInternalChannelHandler("test");
        assertEquals(Arrays.asList("hello/hello"), received);
        // The handler is given the cached instance itself, not a copy.
        assertSame(ChannelDataSource.getInstance().getChannelFromCache(url), channel.get());
    }

    @Test
    public void aDirtyPayloadNeverOverwritesACleanCachedChannel() {
        ChannelDataSource source = ChannelDataSource.getInstance();
        // A clean upsert makes the cached instance that every later apply is checked against.
        GroupChannel cached = (GroupChannel) source.upsert(BaseChannel.ChannelType.GROUP, payload("clean"), false);
        // A dirty payload arriving for a clean cached channel is ignored: the same instance is
        // returned with its name unchanged.
        assertSame(cached, source.apply(BaseChannel.ChannelType.GROUP, payload("dirty"), true));
        assertEquals("clean", cached.getName());
        cached.setDirty(true);
        source.apply(BaseChannel.ChannelType.GROUP, payload("dirty"), true);
        assertEquals("dirty data replaces dirty data", "dirty", cached.getName());
        // A clean payload replaces dirty data and clears the flag.
        source.apply(BaseChannel.ChannelType.GROUP, payload("clean again"), false);
        assertFalse(cached.isDirty());
        assertEquals("clean again", cached.getName());
    }

    private static JsonElement payload(String name) {
        // Every payload uses the same url so that each apply targets the one cached channel.
        return JsonParser.parseString("{\"channel_url\":\"apply_rule\",\"name\":\"" + name + "\"}");
    }
}
