/*
 * Runs MessageRepository against the in-memory ChatServer to check when a load is served from the
 * channel's cached chunk and when from the server, how message change logs page from a timestamp,
 * and how a load falls back to the cache when the network is lost. Messages are edited on the
 * server only, so a text ending in ! shows that a load reached the server.
 */
package com.sendbird.android;

import static com.sendbird.android.ConnectionTest.await;
import static com.sendbird.android.MessageCollectionTest.connect;
import static com.sendbird.android.MessageCollectionTest.params;
import static com.sendbird.android.MessageCollectionTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.repository.RepositoryMessageLoadResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MessageRepositoryTest {
    /**
     * A fresh server per test, closed again after it.
     */
    private final ChatServer server = new ChatServer();

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void aLoadUsesTheCacheOnlyWhenTheChunkHoldsAWholePageAndElseTheServer() throws Exception {
        String url = server.createGroupChannel("chat", "bob", "alice");
        long first = server.sendMessage(url, "bob", "m1");
        for (int i = 2; i <= 5; i++) {
            server.sendMessage(url, "bob", "m" + i);
        }
        GroupChannel channel = connect(server, url);
        // All five messages, m1 to m5 in order; their created_at values give the chunk edges used
        // below.
        List<BaseMessage> all = new MessageRepository(channel, params(10, 0)).loadPreviousAndNextWithoutCache(Long.MAX_VALUE).getMessages();
        long ts1 = all.get(0).getCreatedAt();
        long ts2 = all.get(1).getCreatedAt();
        long ts3 = all.get(2).getCreatedAt();
        long ts4 = all.get(3).getCreatedAt();
        long ts5 = all.get(4).getCreatedAt();
        server.updateMessage(url, first, "m1!");
        server.updateMessage(url, all.get(4).getMessageId(), "m5!");

        MessageRepository repository = new MessageRepository(channel, params(2, 2));
        // The chunk covers ts1 to ts5, every message.
        channel.messageChunk = new MessageChunk(ts1, ts5);
        assertEquals("m1,m2,m3", texts(repository.loadPrevious(ts3).getMessages()));
        // From ts3, m4 and m5 lie inside the chunk, enough for a next page of 2, so the cache
        // answers with the unedited m5.
        assertEquals("two newer ones make a page", "m3,m4,m5", texts(repository.loadNext(ts3).getMessages()));
        // From ts4 only m5 is newer, fewer than 2, so the server answers and m5 shows its edit.
        assertEquals("one is too few", "m4,m5!", texts(repository.loadNext(ts4).getMessages()));
        channel.messageChunk = new MessageChunk(ts2, ts5);
        // With the chunk from ts2, the previous page of 2 reaches outside it, so the server
        // answers with m1!.
        assertEquals("m1 is outside the chunk", "m1!,m2,m3", texts(repository.loadPrevious(ts3).getMessages()));
        // An empty token is none: the pages go on from the timestamp's page, each change once.
        List<String> pages = new ArrayList<>();
        repository.requestChangeLogs(new TokenDataSource() {
            @Override
            public String getToken() {
                return "";
            }

            @Override
            public long getDefaultTimestamp() {
                return ts5;
            }
        }, (updated, deleted, token) -> pages.add(texts(new ArrayList<>(updated))));
        await(() -> pages.size() == 2);
        // The first page holds both edited messages and the second is empty, which prints as a
        // single space.
        assertEquals("[m1!,m5!, ]", pages.toString());
        // With no newer size, the load to the end stops after its first page.
        assertEquals("m3", texts(CompletableFuture.supplyAsync(() -> new MessageRepository(channel, params(2, 0))
                .loadNextFromCacheUntilEnd(ts3)).get(10, TimeUnit.SECONDS)));

        // alice's requests are now dropped, so the load fails over to the cache and reports
        // fromCache.
        server.setOffline("alice", true);
        RepositoryMessageLoadResult fallback = repository.loadNext(ts4);
        assertTrue(fallback.getFromCache());
        assertEquals("m4,m5!", texts(fallback.getMessages()));
        SendBird.setUseLocalCaching(false);
        // With local caching off there is no cache to fall back on, so the same load throws the
        // network error.
        assertEquals(APIClient.NETWORK_ERROR, assertThrows(SendBirdException.class, () -> repository.loadNext(ts4)).getCode());
    }
}
