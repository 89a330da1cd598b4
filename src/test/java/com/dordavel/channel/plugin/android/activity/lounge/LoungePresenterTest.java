/*
 * These tests run LoungePresenter against a local PluginServer under Robolectric. setUp creates a
 * channel and a user on the server, points Api at it, and seeds the language, socket, channel and
 * user chat stores before it builds the presenter with a RecordingView. RecordingView turns each
 * view callback into a string in calls and keeps the latest chat list in chats. Each test starts
 * presenter work, waits with await, which sleeps and drains the main looper so posted callbacks
 * run, and then compares the recorded strings. tearDown releases the presenter before it closes
 * the server, so no callback lands on a stopped server.
 */
package com.dordavel.channel.plugin.android.activity.lounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordavel.channel.plugin.android.activity.common.userchat.model.ChatItem;
import com.dordavel.channel.plugin.android.activity.common.userchat.model.UserChatItem;
import com.dordavel.channel.plugin.android.activity.lounge.contract.LoungeContract;
import com.dordavel.channel.plugin.android.activity.lounge.enumerate.PreviewState;
import com.dordavel.channel.plugin.android.bind.BindAction;
import com.dordavel.channel.plugin.android.enumerate.FetchState;
import com.dordavel.channel.plugin.android.enumerate.SocketStatus;
import com.dordavel.channel.plugin.android.global.Api;
import com.dordavel.channel.plugin.android.open.option.Language;
import com.dordavel.channel.plugin.android.store.ChannelStore;
import com.dordavel.channel.plugin.android.store.SettingsStore;
import com.dordavel.channel.plugin.android.store.SocketStore;
import com.dordavel.channel.plugin.android.store.UserChatStore;
import com.dordavel.channel.plugin.android.util.ResUtils;

import io.channel.plugin.android.model.api.Channel;
import io.channel.plugin.android.model.api.LoungeMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import pluginserver.PluginServer;
import pluginserver.PluginServer.Media;

@RunWith(RobolectricTestRunner.class)
public class LoungePresenterTest {

    private final PluginServer server = new PluginServer();
    /**
     * Every view callback, in arrival order, as one string each. RecordingView and the filtering
     * helpers share it.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * The last list passed to onChatsChange, held as the same list object. It stays null until the
     * view first receives a list.
     */
    private List<ChatItem> chats;
    private String channelId;
    private LoungePresenter presenter;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The channel id is reused later to attach lounge media and a messenger connection to this
        // channel.
        channelId = server.createChannel("Moon Bakery", "https://moon.example");
        Api.setApiHost(server.getApiHost());
        // Requests carry user-1's session token, so the server answers as that user. Tests swap in
        // "unknown" to make a request fail.
        Api.setSessionToken(server.createUser(channelId, "user-1"));
        ResUtils.setContext(RuntimeEnvironment.getApplication());
        SettingsStore.get().language.set(Language.ENGLISH);
        // READY is the default socket state here; the first test sets CONNECTING before init to
        // see the failed preview.
        SocketStore.get().socketState.set(SocketStatus.READY);
        // The three-argument constructor leaves the homepage null and the channel's own colours at
        // their null defaults.
        ChannelStore.get().channelState.set(new Channel(channelId, "Moon Bakery", null));
        // Empties the chats and sessions in the store so each test starts with none.
        UserChatStore.get().userChats.set(Collections.emptyList());
        UserChatStore.get().sessions.set(Collections.emptyList());
        // The server later reports this name as the user's lounge page.
        presenter = new LoungePresenter(new RecordingView(), "HomeActivity");
    }

    @After
    public void tearDown() throws Exception {
        // The presenter is released first, so pending requests stop reporting before the server
        // goes away.
        presenter.release();
        server.close();
    }

    @Test
    public void initShowsFailedAtOnceThenBindsPreviewLanguageAndFetchEvents() throws Exception {
        // While the socket is only connecting, init reports the preview FAILED at once, then
        // LOADING, then the store's language. calls("") skips the chat and read state entries.
        SocketStore.get().socketState.set(SocketStatus.CONNECTING);
        presenter.init();
        assertEquals(List.of("preview FAILED", "preview LOADING", "language ENGLISH"), calls(""));

        server.addUserChat("user-1", "Order");
        // Moving the socket to READY lets the lounge fetch run and pick up the new chat. The third
        // preview entry is then READY.
        SocketStore.get().socketState.set(SocketStatus.READY);
        await(() -> chats.size() == 1);
        assertEquals("preview READY", calls("preview").get(2));
        assertEquals("HomeActivity", server.loungePage("user-1"));
    }

    @Test
    public void fetchLoungeDataListsTheNewestChatsAndFetchesOnlyInstagramMedia() throws Exception {
        // Four chats are created in order, and only First receives a message. The expected list
        // holds three of them: First with 1 unread, then Fourth and Third, with Second left out.
        String first = server.addUserChat("user-1", "First");
        for (String name : new String[] {"Second", "Third", "Fourth"}) {
            server.addUserChat("user-1", name);
        }
        server.receiveMessage(first);
        // Youtube media is set but never asked for, so calls("media") records only instagram
        // entries.
        server.setLoungeMedia(channelId, "youtube", new Media("https://v.example/1", null, "Video"));
        server.setLoungeMedia(channelId, "instagram", new Media("https://i.example/1", "https://i.example/1.jpg", "Bread"),
            new Media("https://i.example/2", "https://i.example/2.jpg", "Cake"));

        presenter.fetchLoungeData();
        await(() -> calls("media").contains("media instagram COMPLETE"));

        assertEquals("[First:1, Fourth:0, Third:0]", names(chats));
        assertEquals(List.of("media instagram LOADING", "media instagram COMPLETE"), calls("media"));
        // Each instagram item is recorded as caption and url, in the order the server holds them.
        assertEquals(List.of("instagram [Bread https://i.example/1, Cake https://i.example/2]"), calls("instagram"));
    }

    @Test
    public void instagramMediaIsEmptyWithoutItemsAndFailedOnAnError() throws Exception {
        // No items for the type makes the fetch end EMPTY, and the instagram callback is never
        // called.
        server.setLoungeMedia(channelId, "instagram");
        presenter.fetchLoungeMediaData("instagram");
        await(() -> calls("media").size() == 2);
        assertEquals(List.of("media instagram LOADING", "media instagram EMPTY"), calls("media"));

        // With the store pointing at a channel the server does not know, the media request fails
        // and ends FAILED.
        ChannelStore.get().channelState.set(new Channel("no-such-channel", "Gone", null));
        presenter.fetchLoungeMediaData("instagram");
        await(() -> calls("media").size() == 4);
        assertEquals("media instagram FAILED", calls("media").get(3));
        assertTrue(calls("instagram").isEmpty());
    }

    @Test
    public void aNewLoungeFetchCancelsAPendingMediaRequest() throws Exception {
        server.setLoungeMedia(channelId, "instagram", new Media("https://i.example/1", null, "Bread"));
        // Each server answer is held for 300 ms, so the first media request is still pending when
        // fetchLoungeData starts its own.
        server.setDelay(300);
        presenter.fetchLoungeMediaData("instagram");
        presenter.fetchLoungeData();

        await(() -> calls("media").contains("media instagram COMPLETE"));
        // Two LOADING entries but a single COMPLETE: the cancelled request reports nothing after
        // it is replaced.
        assertEquals(List.of("media instagram LOADING", "media instagram LOADING", "media instagram COMPLETE"),
            calls("media"));
    }

    @Test
    public void readAllChatsRunsOnceAtATimeWithBothBindersReading() throws Exception {
        server.addUserChat("user-1", "Order");
        // Refund receives a message, so it starts with 1 unread and the read state is false.
        server.receiveMessage(server.addUserChat("user-1", "Refund"));
        fetchChats(2);
        assertEquals("[Refund:1, Order:0]", names(chats));
        assertEquals("read false", last("read"));

        // The delay keeps the read-all request pending while the immediate effects are checked.
        server.setDelay(300);
        // The list and the read state change as soon as readAllChats is called, before the server
        // answers.
        presenter.readAllChats();
        assertEquals("[Refund:0, Order:0]", names(chats));
        assertEquals("read true", last("read"));
        // A second call while READ_CHATS is running adds no chat list update.
        int chatCalls = calls("chats").size();
        presenter.readAllChats();
        assertEquals(chatCalls, calls("chats").size());

        // Once the action is over, the server's unread count for Refund is 0 too, and a new call
        // starts the action again.
        await(() -> !presenter.isRunning(BindAction.READ_CHATS));
        assertEquals(0, server.unread(chats.get(0).getId()));
        assertEquals("[Refund:0, Order:0]", names(chats));
        presenter.readAllChats();
        assertTrue(presenter.isRunning(BindAction.READ_CHATS));
    }

    @Test
    public void aFailedReadAllLeavesTheReadingStateToo() throws Exception {
        server.receiveMessage(server.addUserChat("user-1", "Refund"));
        fetchChats(1);

        // The unknown token makes the read request fail. The read state first turns true and then
        // returns to false, and Refund keeps its 1 unread.
        Api.setSessionToken("unknown");
        presenter.readAllChats();
        assertEquals("read true", last("read"));
        await(() -> !presenter.isRunning(BindAction.READ_CHATS));
        assertEquals("[Refund:1]", names(chats));
        assertEquals("read false", last("read"));
    }

    @Test
    public void leaveChatShowsProgressAndDropsTheChatOnSuccess() throws Exception {
        server.addUserChat("user-1", "Order");
        server.addUserChat("user-1", "Refund");
        fetchChats(2);
        ChatItem refund = chats.get(0);

        presenter.leaveChat(refund);
        // The progress message is shown at once, in English from the settings store.
        assertEquals("progress Leaving the chat…", last(""));
        await(() -> calls("").contains("hideProgress"));
        // On success the chat leaves the list and the server records the chat as left.
        assertEquals("[Order:0]", names(chats));
        assertTrue(server.hasLeft(refund.getId()));
    }

    @Test
    public void aFailedLeaveHidesTheProgressAndKeepsTheChat() throws Exception {
        server.addUserChat("user-1", "Order");
        fetchChats(1);

        // With an unknown token the leave fails: progress is still hidden, the chat stays listed
        // and the server does not record it as left.
        Api.setSessionToken("unknown");
        presenter.leaveChat(chats.get(0));
        await(() -> calls("").contains("hideProgress"));
        assertEquals("[Order:0]", names(chats));
        assertFalse(server.hasLeft(chats.get(0).getId()));
    }

    @Test
    public void fetchConnectHandsTheUriToTheView() throws Exception {
        server.connectMessenger(channelId, "https://messenger.example/moon");
        presenter.fetchConnect("lounge");
        await(() -> !calls("connect").isEmpty());
        // The view gets the connected uri with openFrom set from the argument ("lounge") and
        // userId set to the current user.
        assertEquals(List.of("connect https://messenger.example/moon?openFrom=lounge&userId=user-1"), calls("connect"));
    }

    @Test
    public void releaseStopsEveryCallback() throws Exception {
        server.addUserChat("user-1", "Order");
        server.setLoungeMedia(channelId, "instagram", new Media("https://i.example/1", null, "Bread"));
        presenter.init();
        // A 200 ms delay keeps the fetch and the read-all request pending when release runs.
        server.setDelay(200);
        presenter.fetchLoungeData();
        presenter.readAllChats();
        presenter.release();
        // Only callbacks arriving after release count, so earlier entries are cleared.
        calls.clear();

        // Language, sessions and socket changes would each reach the view before release. Sleeping
        // 600 ms and draining the looper lets any late answer arrive, and none may be recorded.
        SettingsStore.get().language.set(Language.KOREAN);
        UserChatStore.get().sessions.set(Collections.emptyList());
        SocketStore.get().socketState.set(SocketStatus.CONNECTING);
        SocketStore.get().socketState.set(SocketStatus.READY);
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), calls);
    }

    private void fetchChats(int count) throws Exception {
        presenter.fetchLoungeData();
        await(() -> chats.size() == count);
    }

    /** The view's calls that start with prefix; "" gives all but the chat list and read state ones. */
    private List<String> calls(String prefix) {
        List<String> matching = new ArrayList<>();
        for (String call : calls) {
            // An empty prefix selects by exclusion; any other prefix selects calls that start with
            // it.
            if (prefix.isEmpty() ? !call.startsWith("chats") && !call.startsWith("read") : call.startsWith(prefix)) {
                matching.add(call);
            }
        }
        return matching;
    }

    private String last(String prefix) {
        List<String> matching = calls(prefix);
        // Throws when no call matches, since index -1 is read.
        return matching.get(matching.size() - 1);
    }

    private static String names(List<ChatItem> items) {
        List<String> names = new ArrayList<>();
        for (ChatItem item : items) {
            // Every item is cast to UserChatItem and written as name:unread, as in "Refund:1".
            names.add(((UserChatItem) item).getName() + ":" + ((UserChatItem) item).getUnread());
        }
        return names.toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each 10 ms sleep, up to 500 times, so a condition that
        // already holds returns at once. Each round idles the main looper so Robolectric runs
        // posted callbacks.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test with "timed out" if the condition still does not hold.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The class is an inner class, so it writes straight into the test's calls and chats fields.
     */
    private class RecordingView implements LoungeContract.View {
        @Override
        public void onReadStateChange(boolean isAllRead) {
            calls.add("read " + isAllRead);
        }

        @Override
        public void onChatsChange(List<ChatItem> items) {
            chats = items;
            calls.add("chats " + names(items));
        }

        @Override
        public void onLoungeMediaStateChange(String type, FetchState state) {
            calls.add("media " + type + " " + state);
        }

        @Override
        public void onFetchLoungeMediaInstagram(List<LoungeMedia> media) {
            List<String> items = new ArrayList<>();
            for (LoungeMedia item : media) {
                items.add(item.getCaption() + " " + item.getUrl());
            }
            calls.add("instagram " + items);
        }

        @Override
        public void onPreviewStateChange(PreviewState state) {
            calls.add("preview " + state);
        }

        @Override
        public void onLanguageChange(Language language) {
            calls.add("language " + language);
        }

        @Override
        public void showProgress(String message) {
            calls.add("progress " + message);
        }

        @Override
        public void hideProgress() {
            calls.add("hideProgress");
        }

        @Override
        public void onConnectFetch(String uri) {
            calls.add("connect " + uri);
        }
    }
}
