/*
 * Runs the channel sync against a local chat server. Alice's channels are fetched in pages of two
 * into the channel store, and later changes arrive through changelogs. The sync manager is a
 * singleton, and it reports pages and errors to a callback on its worker thread. The test thread
 * reads those reports and sets failingPage, so the shared lists are copy-on-write and the field is
 * volatile. reset puts back the callback and page size so that the next test starts with the
 * defaults.
 */
package com.sendbird.android;

import static com.sendbird.android.ConnectionTest.await;
import static com.sendbird.android.ConnectionTest.reconnect;
import static com.sendbird.android.GroupChannelCollectionTest.connect;
import static com.sendbird.android.GroupChannelCollectionTest.urls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.GroupChannelListQuery.Order;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelSyncManagerTest {
    private final ChatServer server = new ChatServer();
    private ChannelSyncManager sync;
    /**
     * The pages the sync fetched, and its errors, as its worker reports them.
     */
    private final List<List<String>> pages = new CopyOnWriteArrayList<>();
    private final List<Exception> errors = new CopyOnWriteArrayList<>();
    /**
     * The page count at which onNext throws to interrupt the sync; 0 never matches, because the
     * count is at least 1 once a page is added.
     */
    private volatile int failingPage;

    /**
     * Five channels of alice's, newest first, and one of bob's alone; alice connects with the
     * cache, and the sync fetches pages of two.
     */
    private List<String> connectWithFiveChannels() throws Exception {
        List<String> made = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Inserting at the front keeps made newest first, the order in which the sync is
            // expected to fetch.
            made.add(0, server.createGroupChannel("c" + i, "alice", "bob"));
        }
        // Alice is not a member of this channel, so it must never show up in pages or in the
        // store.
        server.createGroupChannel("not mine", "bob");
        connect(server, true);
        sync = ChannelSyncManager.INSTANCE;
        // With a limit of 2, five channels come as pages of 2, 2 and 1.
        sync.setChannelQueryLimit$sendbird_release(2);
        sync.setChannelSyncCallback$sendbird_release(new ChannelSyncManager.ChannelSyncCallback() {
            @Override
            public void onNext(List<? extends GroupChannel> channels) {
                pages.add(urls(new ArrayList<>(channels)));
                // The page is recorded before the throw, so pages shows it even though the store
                // does not keep it.
                if (pages.size() == failingPage) {
                    throw new IllegalStateException("page " + failingPage + " not stored");
                }
            }

            @Override
            public void onError(Exception exception) {
                errors.add(exception);
            }
        });
        return made;
    }

    private static List<String> stored() {
        return urls(DB.getDB().getChannelDao().fetchAll());
    }

    private static String changeLogsToken() {
        return LocalCachePrefs.getString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN");
    }

    @After
    public void reset() throws Exception {
        sync.setChannelSyncCallback$sendbird_release(null);
        // The singleton keeps these settings across tests, so they are restored here.
        sync.setChannelQueryLimit$sendbird_release(ChannelSyncManager.DEFAULT_CHANNEL_QUERY_LIMIT);
        server.close();
    }

    @Test
    public void everyChannelIsStoredPageByPageAndLaterChangesComeByChangeLogs() throws Exception {
        List<String> made = connectWithFiveChannels();
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        query.setLimit(2);
        // Building the repository is what starts the sync here; disposing it at once does not stop
        // the sync, as the awaited completion shows.
        new ChannelRepository(query).dispose();
        await(sync::isSyncCompleted);
        // made is [c4, c3, c2, c1, c0], so the pages are [c4, c3], [c2, c1] and [c0].
        assertEquals(Arrays.asList(made.subList(0, 2), made.subList(2, 4), made.subList(4, 5)), pages);
        assertEquals(new HashSet<>(made), new HashSet<>(stored()));
        // The changelog token appears only after the full sync, and it is saved so that later
        // changes can be told apart from it.
        await(() -> !changeLogsToken().isEmpty());
        String token = changeLogsToken();

        reconnect(server, () -> {
            server.updateChannel(made.get(1), "renamed", null, null);
            server.deleteChannel(made.get(2));
        });
        // Waits both for the deletion to reach the store and for a new token, so the rename is
        // checked only after the changelogs have been applied.
        await(() -> !stored().contains(made.get(2)) && !token.equals(changeLogsToken()));
        assertEquals("renamed", DB.getDB().getChannelDao().fetchAll().stream()
                .filter(channel -> channel.getUrl().equals(made.get(1))).findFirst().get().getName());
    }

    @Test
    public void anInterruptedSyncResumesFromItsStoredTokenAndCompletionSetsItsKeys() throws Exception {
        // The second page's callback throws, which leaves the sync incomplete after one stored
        // page.
        failingPage = 2;
        List<String> made = connectWithFiveChannels();
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        query.setLimit(2);
        new ChannelRepository(query).dispose();
        await(() -> !errors.isEmpty());
        assertFalse(sync.isSyncCompleted());
        assertEquals("only the first page is stored", new HashSet<>(made.subList(0, 2)), new HashSet<>(stored()));

        pages.clear();
        failingPage = 0;
        // Disposing the sync lets the next repository start it again, and it resumes from the
        // stored token rather than from the first page.
        sync.dispose();
        new ChannelRepository(query).dispose();
        // The completion's last key; the others are written before it.
        await(() -> sync.getLastSyncedTs$sendbird_release() != null);
        assertTrue(sync.isSyncCompleted());
        // The page that failed is fetched again and the first page is not, so the resumed run
        // sends only two pages.
        assertEquals(Arrays.asList(made.subList(2, 4), made.subList(4, 5)), pages);
        assertEquals(new HashSet<>(made), new HashSet<>(stored()));
        // The order whose sync finished is saved under its numeric value; -1 would mean the key
        // was never written.
        assertEquals(Order.LATEST_LAST_MESSAGE.getValue(), LocalCachePrefs.getInt("KEY_FASTEST_COMPLETED_ORDER", -1));
        // The saved sync time is the last connection time, not the time the sync finished.
        assertEquals(Connection.getConnectionConfig().getLastConnectedAt(), (long) sync.getLastSyncedTs$sendbird_release());
        await(() -> !changeLogsToken().isEmpty());
    }
}
