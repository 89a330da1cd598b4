/*
 * Drives GroupChannelCollection end to end against a local chat server, with the cache on and off.
 * The tests cover paging through loadMore, live events and post-reconnect changelogs merged into
 * the list, cache listings limited to synced channels until the sync completes, events judged
 * against the loaded range of each collection, and disposal errors. The handler built by recorder
 * writes one line per callback into heard, and tests clear heard between phases so that each phase
 * can match exact lines. The static helpers are shared with the sync manager tests, and the
 * teardown turns the singleton sync back on, since a test may have disabled it.
 */
package com.sendbird.android;

import static com.sendbird.android.ConnectionTest.await;
import static com.sendbird.android.ConnectionTest.reconnect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sendbird.android.handlers.GroupChannelCollectionHandler;
import com.sendbird.android.handlers.GroupChannelContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class GroupChannelCollectionTest {
    private final ChatServer server = new ChatServer();
    /**
     * What the collection's handler heard, one "source kind urls" line a callback.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Each line is the event source, the kind of change and the urls, the list printed as "[u1,
     * u2]"; the awaits match these strings exactly.
     */
    static GroupChannelCollectionHandler recorder(List<String> heard) {
        return new GroupChannelCollectionHandler() {
            @Override
            public void onChannelsAdded(GroupChannelContext context, List<GroupChannel> channels) {
                heard.add(context.getCollectionEventSource() + " added " + urls(channels));
            }

            @Override
            public void onChannelsUpdated(GroupChannelContext context, List<GroupChannel> channels) {
                heard.add(context.getCollectionEventSource() + " updated " + urls(channels));
            }

            @Override
            public void onChannelsDeleted(GroupChannelContext context, List<String> deletedChannelUrls) {
                heard.add(context.getCollectionEventSource() + " deleted " + deletedChannelUrls);
            }
        };
    }

    static List<String> urls(List<GroupChannel> channels) {
        return channels.stream().map(GroupChannel::getUrl).collect(Collectors.toList());
    }

    /**
     * Same as the connection test's connect, except that caching is chosen by the caller;
     * different tests need it on or off.
     */
    static void connect(ChatServer server, boolean caching) throws Exception {
        server.start();
        SendBird.init(RuntimeEnvironment.getApplication(), server.getApiHost(), server.getWsHost());
        SendBird.setUseLocalCaching(caching);
        AtomicReference<User> connected = new AtomicReference<>();
        SendBird.connect("alice", (user, e) -> connected.set(user));
        await(() -> connected.get() != null);
    }

    /**
     * The next page as the handler gets it.
     */
    static List<GroupChannel> loadMore(GroupChannelCollection collection) throws Exception {
        AtomicReference<List<GroupChannel>> page = new AtomicReference<>();
        // Only the channels are recorded, so a load that fails shows up as a timeout in the await.
        collection.loadMore((channels, e) -> page.set(channels));
        await(() -> page.get() != null);
        return page.get();
    }

    /**
     * Waits until the handler heard the line.
     */
    private void awaitHeard(String line) throws Exception {
        await(() -> heard.contains(line));
    }

    @After
    public void stopServer() throws Exception {
        // A test may leave the singleton sync disabled, and that would carry over into the next
        // test.
        ChannelSyncManager.INSTANCE.setDisabled$sendbird_release(false);
        server.close();
    }

    @Test
    public void theChannelListPagesInOrderAndFollowsEventsAndChangeLogsWithTheCache() throws Exception {
        channelListJob(true);
    }

    @Test
    public void theChannelListPagesInOrderAndFollowsEventsAndChangeLogsWithoutTheCache() throws Exception {
        channelListJob(false);
    }

    private void channelListJob(boolean caching) throws Exception {
        List<String> made = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // made ends newest first, [c4, c3, c2, c1, c0], which is the order the list is
            // expected to load in.
            made.add(0, server.createGroupChannel("c" + i, "bob", "alice"));
        }
        server.createGroupChannel("not mine", "bob");
        connect(server, caching);

        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        query.setLimit(2);
        GroupChannelCollection collection = new GroupChannelCollection.Builder(query).setGroupChannelCollectionHandler(recorder(heard)).build();
        List<String> loaded = new ArrayList<>();
        // The loop stops when hasMore turns false, so each channel must appear exactly once across
        // pages of at most two.
        while (collection.hasMore()) {
            List<GroupChannel> page = loadMore(collection);
            assertTrue(page.size() <= 2);
            loaded.addAll(urls(page));
            // The first page's changelogs, applied before the next page asks again.
            await(() -> !collection.changeLogsToken.get().isEmpty());
        }
        assertEquals("newest first, each once", made, loaded);
        assertEquals(made, urls(collection.getChannelList()));
        heard.clear();

        String fresh = server.createGroupChannel("fresh", "bob", "alice");
        // A channel created after loading arrives through the channel-changed event as an
        // addition.
        awaitHeard("EVENT_CHANNEL_CHANGED added [" + fresh + "]");
        // A message moves the oldest channel, made[4], to the front as an update rather than as an
        // addition.
        server.sendMessage(made.get(4), "bob", "hi");
        awaitHeard("EVENT_CHANNEL_CHANGED updated [" + made.get(4) + "]");
        server.deleteChannel(made.get(0));
        awaitHeard("EVENT_CHANNEL_DELETED deleted [" + made.get(0) + "]");
        // made[4] leads with the newest message, followed by fresh and the three remaining
        // channels; made[0] is gone.
        assertEquals(Arrays.asList(made.get(4), fresh, made.get(1), made.get(2), made.get(3)), urls(collection.getChannelList()));

        String[] missed = new String[1];
        heard.clear();
        // All three changes happen while alice is offline, so they can reach the list only through
        // changelogs after the reconnect.
        reconnect(server, () -> {
            missed[0] = server.createGroupChannel("missed", "bob", "alice");
            server.updateChannel(made.get(2), "renamed", null, null);
            server.deleteChannel(made.get(3));
        });
        awaitHeard("CHANNEL_CHANGELOG added [" + missed[0] + "]");
        awaitHeard("CHANNEL_CHANGELOG deleted [" + made.get(3) + "]");
        // The update line is matched loosely because it may list other channels along with
        // made[2].
        assertTrue(heard.toString(), heard.stream().anyMatch(line -> line.startsWith("CHANNEL_CHANGELOG updated") && line.contains(made.get(2))));
        // missed goes in front, made[3] is removed, and made[2] keeps its place at index 4, now
        // under its new name.
        assertEquals(Arrays.asList(missed[0], made.get(4), fresh, made.get(1), made.get(2)), urls(collection.getChannelList()));
        assertEquals("renamed", collection.getChannelList().get(4).getName());
        // Building and using a collection leaves the caching switch where connect set it.
        assertEquals(caching, SendBird.isUsingLocalCaching());
        collection.dispose();
    }

    @Test
    public void theFirstChangeLogsOfAPageStartAtItsOldestChannel() throws Exception {
        List<String> made = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            made.add(0, server.createGroupChannel("c" + i, "bob", "alice"));
        }
        // With the sync off, only the collection's changelogs bring what the cache missed.
        ChannelSyncManager.INSTANCE.setDisabled$sendbird_release(true);
        connect(server, true);
        // Fills the cache with a direct query and marks the sync complete, so the collection
        // serves its first page from the cache.
        ChannelDataSource.getInstance().upsertAll(GroupChannel.createMyGroupChannelListQuery().nextBlocking());
        LocalCachePrefs.putBoolean("KEY_CHANNEL_SYNC_COMPLETE", true);
        // Only the oldest channel, made[2], is renamed while offline, and so the cached copy goes
        // stale.
        reconnect(server, () -> server.updateChannel(made.get(2), "renamed offline", null, null));
        // The newest channel's last message is later than the rename.
        server.sendMessage(made.get(0), "bob", "hi");
        await(() -> ((GroupChannel) ChannelDataSource.getInstance().getChannelFromCache(made.get(0))).getLastMessage() != null);
        // Built with the default builder; the cached channels still come newest first, as made.
        GroupChannelCollection collection = new GroupChannelCollection.Builder().setGroupChannelCollectionHandler(recorder(heard)).build();
        assertEquals(made, urls(loadMore(collection)));
        await(() -> !collection.changeLogsToken.get().isEmpty());
        // Changelogs starting from the newest channel's last message would miss the rename, which
        // happened earlier; finding it shows they start from the page's oldest channel.
        assertEquals("renamed offline", collection.getChannelList().get(2).getName());
        collection.dispose();
    }

    @Test
    public void theCacheListsOnlySyncedChannelsUntilTheSyncCompletesThenAllInTheQueryOrder() throws Exception {
        Map<String, String> urls = new HashMap<>();
        for (String name : Arrays.asList("d", "b", "empty", "a", "c")) {
            // Creating d, b, empty, a and c in that order makes the alphabetical result differ
            // from creation order; every channel except empty gets one message.
            urls.put(name, server.createGroupChannel(name, "alice"));
            if (!name.equals("empty")) {
                server.sendMessage(urls.get(name), "alice", name);
            }
        }
        connect(server, true);
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        query.setOrder(GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL);
        query.setIncludeEmpty(false);
        query.setLimit(3);
        // Disabling the sync around construction keeps the repository from starting a sync that
        // would complete before the partial state is set up.
        ChannelSyncManager.INSTANCE.setDisabled$sendbird_release(true);
        ChannelRepository repository = new ChannelRepository(query);
        ChannelSyncManager.INSTANCE.setDisabled$sendbird_release(false);
        // What a sync that stopped after its first page leaves: every channel fetched, three synced.
        GroupChannelListQuery all = GroupChannel.createMyGroupChannelListQuery();
        all.setLimit(5);
        List<GroupChannel> channels = all.nextBlocking();
        ChannelDataSource.getInstance().upsertAll(channels);
        // Marks only d, empty and b as synced for the query's order, as if the sync had stopped
        // early.
        ChannelSyncManager.INSTANCE.updateSyncedChannels$sendbird_release(query.getOrder(), channels.stream()
                .filter(channel -> Arrays.asList("d", "empty", "b").contains(channel.getName())).collect(Collectors.toList()), null);
        Pair<Boolean, List<GroupChannel>> page = repository.load(0);
        // Only synced channels are listed, and empty is dropped because the query excludes empty
        // channels, which leaves b and d in name order.
        assertEquals(Arrays.asList(urls.get("b"), urls.get("d")), urls(page.second));
        assertTrue("more may come while the sync runs", page.first);

        // Running the sync to completion lifts the synced-only limit, and the query's own order
        // and page size apply.
        ChannelSyncManager.INSTANCE.syncChannels$sendbird_release();
        await(ChannelSyncManager.INSTANCE::isSyncCompleted);
        page = repository.load(0);
        // a, b and c fill the first page of three; d comes alone at offset 3 with nothing after
        // it.
        assertEquals(Arrays.asList(urls.get("a"), urls.get("b"), urls.get("c")), urls(page.second));
        assertTrue(page.first);
        page = repository.load(3);
        assertEquals(Arrays.asList(urls.get("d")), urls(page.second));
        assertFalse(page.first);
        repository.dispose();
    }

    /**
     * Two collections of the query, heard into heard and other, both built within one millisecond.
     */
    private GroupChannelCollection[] buildTwoInOneMillisecond(GroupChannelListQuery query, List<String> other) {
        // Keeps building pairs until both are made within one reading of the millisecond clock,
        // disposing each pair that misses; the event must still reach both collections.
        while (true) {
            long millisecond = System.currentTimeMillis();
            GroupChannelCollection[] built = {new GroupChannelCollection.Builder(query).setGroupChannelCollectionHandler(recorder(heard)).build(),
                    new GroupChannelCollection.Builder(query).setGroupChannelCollectionHandler(recorder(other)).build()};
            if (System.currentTimeMillis() == millisecond) {
                return built;
            }
            built[0].dispose();
            built[1].dispose();
        }
    }

    @Test
    public void anEventCountsByTheLoadedRangeAndReachesEveryCollection() throws Exception {
        List<String> made = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            made.add(0, server.createGroupChannel("c" + i, "bob", "alice"));
        }
        connect(server, false);
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        query.setLimit(2);
        List<String> other = new ArrayList<>();
        GroupChannelCollection[] built = buildTwoInOneMillisecond(query, other);
        GroupChannelCollection collection = built[0];
        // Only the two newest channels, made[0] and made[1], are loaded.
        assertEquals(made.subList(0, 2), urls(loadMore(collection)));
        await(() -> !collection.changeLogsToken.get().isEmpty());
        heard.clear();

        // A metadata change to made[3], outside the loaded range, must produce no callback; 678
        // checks that heard holds only the two expected lines.
        server.setMetaData(made.get(3), "key", "beyond the loaded page");
        // A new message makes made[2] the newest, so it enters the loaded range as an addition.
        server.sendMessage(made.get(2), "bob", "now the newest");
        awaitHeard("EVENT_CHANNEL_CHANGED added [" + made.get(2) + "]");
        // Leaving made[3] is outside the loaded range and is not heard; leaving made[0] removes it
        // as a deletion.
        server.leaveChannel(made.get(3), "alice");
        server.leaveChannel(made.get(0), "alice");
        awaitHeard("EVENT_USER_LEFT deleted [" + made.get(0) + "]");
        assertEquals(Arrays.asList("EVENT_CHANNEL_CHANGED added [" + made.get(2) + "]", "EVENT_USER_LEFT deleted [" + made.get(0) + "]"), heard);
        assertEquals(Arrays.asList(made.get(2), made.get(1)), urls(collection.getChannelList()));
        // The second collection never loaded a page, yet it still takes the channel because the
        // query accepts it.
        assertTrue("an empty list takes what the query accepts", other.contains("EVENT_CHANNEL_CHANGED added [" + made.get(2) + "]"));
        collection.dispose();
        built[1].dispose();
    }

    @Test
    public void theChannelListFollowsEachChannelEventWithItsSource() throws Exception {
        String url = server.createGroupChannel("c", "bob", "alice");
        String other = server.createGroupChannel("d", "bob", "alice");
        connect(server, false);
        GroupChannelCollection collection = new GroupChannelCollection.Builder(GroupChannel.createMyGroupChannelListQuery())
                .setGroupChannelCollectionHandler(recorder(heard)).build();
        loadMore(collection);
        await(() -> !collection.changeLogsToken.get().isEmpty());

        // Updated in place, each by its own source.
        Map<String, Runnable> events = new LinkedHashMap<>();
        events.put("EVENT_USER_MUTED", () -> server.muteUser(url, "bob", true));
        events.put("EVENT_USER_UNMUTED", () -> server.muteUser(url, "bob", false));
        events.put("EVENT_CHANNEL_FROZEN", () -> server.freezeChannel(url, true));
        events.put("EVENT_CHANNEL_UNFROZEN", () -> server.freezeChannel(url, false));
        events.put("EVENT_CHANNEL_HIDDEN", () -> server.hideChannel(url, "alice"));
        events.put("EVENT_OPERATOR_UPDATED", () -> server.setOperators(url, "bob"));
        events.put("EVENT_TYPING_STATUS_UPDATED", () -> server.setTyping(url, "bob", true));
        events.put("EVENT_READ_RECEIPT_UPDATED", () -> server.markAsRead(url, "bob"));
        events.put("EVENT_DELIVERY_RECEIPT_UPDATED", () -> server.markAsDelivered(url, "bob"));
        events.put("EVENT_USER_JOINED", () -> server.joinChannel(url, "carol"));
        // No action is needed: heard is not cleared between steps, so the member-count line from
        // the join just before satisfies this await.
        events.put("EVENT_CHANNEL_MEMBER_COUNT_CHANGED", () -> { });
        events.put("EVENT_USER_BANNED", () -> server.banUser(url, "carol"));
        events.put("EVENT_USER_UNBANNED", () -> server.unbanUser(url, "carol"));
        events.put("EVENT_MENTION", () -> server.sendMessage(url, "bob", "@alice", "alice"));
        events.put("EVENT_CHANNEL_METADATA_CREATED", () -> server.setMetaData(url, "k", "1"));
        events.put("EVENT_CHANNEL_METADATA_UPDATED", () -> server.setMetaData(url, "k", "2"));
        events.put("EVENT_CHANNEL_METADATA_DELETED", () -> server.deleteMetaData(url, "k"));
        events.put("EVENT_CHANNEL_METACOUNTER_CREATED", () -> server.setMetaCounter(url, "k", 1));
        events.put("EVENT_CHANNEL_METACOUNTER_UPDATED", () -> server.setMetaCounter(url, "k", 2));
        events.put("EVENT_CHANNEL_METACOUNTER_DELETED", () -> server.deleteMetaCounter(url, "k"));
        for (Map.Entry<String, Runnable> event : events.entrySet()) {
            event.getValue().run();
            awaitHeard(event.getKey() + " updated [" + url + "]");
        }

        // A member count event updates all its channels at once; one without a channel is passed over.
        heard.clear();
        String channels = collection.getChannelList().stream().map(channel -> channel.toJson().toString()).collect(Collectors.joining(","));
        // An event with an unknown category must be passed over without any callback.
        EventController.getInstance().onEvent(JsonParser.parseString("{\"cat\":\"unknown\"}").getAsJsonObject());
        // A member-count event that carries every listed channel's JSON gives one update naming
        // all of them in list order, and the order does not change.
        EventController.getInstance().onEvent(JsonParser.parseString("{\"cat\":\"member_count_changed\",\"channels\":[" + channels + "]}").getAsJsonObject());
        awaitHeard("EVENT_CHANNEL_MEMBER_COUNT_CHANGED updated " + urls(collection.getChannelList()));
        assertEquals(Arrays.asList(url, other), urls(collection.getChannelList()));
        collection.dispose();
    }

    @Test
    public void aDisposedCollectionAnswers800600AndAWindowNotInitialized800100() throws Exception {
        String url = server.createGroupChannel("c", "bob", "alice");
        connect(server, false);
        GroupChannelCollection collection = new GroupChannelCollection.Builder(GroupChannel.createMyGroupChannelListQuery())
                .setGroupChannelCollectionHandler(recorder(heard)).build();
        GroupChannel channel = loadMore(collection).get(0);
        // After dispose, loadMore answers 800600, the list is emptied, and hasMore is false.
        collection.dispose();
        AtomicReference<SendBirdException> error = new AtomicReference<>();
        collection.loadMore((channels, e) -> error.set(e));
        await(() -> error.get() != null);
        assertEquals(800600, error.get().getCode());
        assertTrue(collection.getChannelList().isEmpty());
        assertFalse(collection.hasMore());

        heard.clear();
        List<String> live = new ArrayList<>();
        GroupChannelCollection other = new GroupChannelCollection.Builder(GroupChannel.createMyGroupChannelListQuery())
                .setGroupChannelCollectionHandler(recorder(live)).build();
        // The await on the live collection makes sure the event was delivered before checking that
        // the disposed one heard nothing.
        server.sendMessage(url, "bob", "hi");
        await(() -> !live.isEmpty());
        assertEquals("a disposed collection hears nothing", Collections.emptyList(), heard);
        other.dispose();

        MessageCollection window = new MessageCollection.Builder(channel, new MessageListParams()).build();
        // Before any load the window throws 800100; after the dispose at the end of the first
        // round it throws 800600.
        for (int code : new int[]{800100, 800600}) {
            try {
                window.throwIfNotLive();
                fail();
            } catch (SendBirdException e) {
                assertEquals(code, e.getCode());
            }
            window.dispose();
        }
    }

    @Test
    public void aCleanEphemeralPayloadKeepsTheLocalLastMessageAndUnreadCount() {
        ChannelDataSource source = ChannelDataSource.getInstance();
        // A clean upsert leaves a local last message "local" and an unread count of 3.
        GroupChannel cached = (GroupChannel) source.upsert(BaseChannel.ChannelType.GROUP, payload("local", 3), false);
        // For an ephemeral channel, a clean payload keeps the local last message and unread count
        // in place of the server's.
        source.apply(BaseChannel.ChannelType.GROUP, payload("server", 0), false);
        assertEquals("local", cached.getLastMessage().getMessage());
        assertEquals(3, cached.getUnreadMessageCount());
        cached.setDirty(true);
        // Once the cached channel is dirty, a dirty payload replaces both values.
        source.apply(BaseChannel.ChannelType.GROUP, payload("server", 0), true);
        assertEquals("a dirty payload takes the server's", "server", cached.getLastMessage().getMessage());
        assertEquals(0, cached.getUnreadMessageCount());
    }

    private static JsonElement payload(String lastMessage, int unread) {
        // Every payload shares the url "ephemeral" and message id 1, so each apply targets the
        // same cached channel.
        return JsonParser.parseString(("{'channel_url':'ephemeral','is_ephemeral':true,'unread_message_count':" + unread
                + ",'last_message':{'type':'MESG','message_id':1,'message':'" + lastMessage + "'}}").replace('\'', '"'));
    }
}
