/*
 * Connects one user through the Sendbird SDK to a local ChatServer and prints every callback of a
 * group-channel collection and a message collection, so the printed lines are the outcome. The
 * test seeds three channels, pages the channel list two at a time, and opens a message window on
 * one channel. It then drops and restores the connection while the server renames a channel and a
 * pending message is registered for resending, and lets the other member act through the server.
 * Each step waits with awaitPrinted until a line containing an expected fragment appears. The
 * printed list is copy-on-write, so callbacks can append while a wait reads it.
 */
package com.sendbird.android;

import static com.sendbird.android.ConnectionTest.await;

import com.google.gson.JsonParser;
import com.sendbird.android.handlers.GroupChannelCollectionHandler;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.MessageCollectionHandler;
import com.sendbird.android.handlers.MessageCollectionInitHandler;
import com.sendbird.android.handlers.MessageCollectionInitPolicy;
import com.sendbird.android.handlers.MessageContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import chatserver.ChatServer;

/**
 * Alice's chat screens against the stand-in chat server: her channel list and the message window
 * of one channel, their live updates, the changes missed while offline, and a message sent while
 * offline that the library resends on reconnect. Bob acts through the server.
 * Run: mvn -q test -Dtest=ChatExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    /**
     * Every line printed so far, so the example can wait for the one that a step brings.
     */
    private final List<String> printed = new CopyOnWriteArrayList<>();

    /**
     * The line is printed before it is recorded, so a waiting step sees it only after it is
     * already on the console.
     */
    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    /**
     * Matches any line printed so far, not just new ones, so a fragment that appeared in an
     * earlier step ends the wait at once; each wait uses a fragment only its own step produces.
     */
    private void awaitPrinted(String part) throws InterruptedException {
        await(() -> printed.stream().anyMatch(line -> line.contains(part)));
    }

    /**
     * For example Lunch with last message "noodles at 12" and Travel with none gives "[Lunch
     * (noodles at 12), Travel]".
     */
    private static String names(List<GroupChannel> channels) {
        return channels.stream().map(channel -> channel.getName()
                + (channel.getLastMessage() != null ? " (" + channel.getLastMessage().getMessage() + ")" : ""))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Succeeded messages print text alone and others add their status, e.g. "[on my way PENDING]".
     * A null list prints "null".
     */
    private static String texts(List<BaseMessage> messages) {
        return messages == null ? "null" : messages.stream()
                .map(message -> message.getMessage() + (message.getSendingStatus() == BaseMessage.SendingStatus.SUCCEEDED ? "" : " " + message.getSendingStatus()))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Every event prints its collection event source, which the waits in run match on, e.g. "by
     * EVENT_CHANNEL_FROZEN".
     */
    private final GroupChannelCollectionHandler listHandler = new GroupChannelCollectionHandler() {
        @Override
        public void onChannelsAdded(GroupChannelContext context, List<GroupChannel> channels) {
            print("list: added " + names(channels) + " by " + context.getCollectionEventSource());
        }

        @Override
        public void onChannelsUpdated(GroupChannelContext context, List<GroupChannel> channels) {
            print("list: updated " + names(channels) + " by " + context.getCollectionEventSource());
        }

        @Override
        public void onChannelsDeleted(GroupChannelContext context, List<String> urls) {
            print("list: deleted " + urls + " by " + context.getCollectionEventSource());
        }
    };

    /**
     * Same pattern for the message window: each change prints its messages and its event source.
     */
    private final MessageCollectionHandler windowHandler = new MessageCollectionHandler() {
        @Override
        public void onMessagesAdded(MessageContext context, GroupChannel channel, List<BaseMessage> messages) {
            print("window: added " + texts(messages) + " by " + context.getCollectionEventSource());
        }

        @Override
        public void onMessagesUpdated(MessageContext context, GroupChannel channel, List<BaseMessage> messages) {
            print("window: updated " + texts(messages) + " by " + context.getCollectionEventSource());
        }

        @Override
        public void onMessagesDeleted(MessageContext context, GroupChannel channel, List<BaseMessage> messages) {
            print("window: deleted " + texts(messages) + " by " + context.getCollectionEventSource());
        }

        @Override
        public void onChannelUpdated(GroupChannelContext context, GroupChannel channel) {
            print("window: channel " + channel.getName() + " updated by " + context.getCollectionEventSource());
        }

        @Override
        public void onChannelDeleted(GroupChannelContext context, String channelUrl) {
            print("window: channel deleted " + channelUrl);
        }

        @Override
        public void onHugeGapDetected() {
            print("window: huge gap");
        }
    };

    @Test
    public void run() throws Exception {
        ChatServer server = new ChatServer();
        server.start();
        server.createUser("bob", "Bob");
        String lunch = server.createGroupChannel("Lunch", "bob", "alice");
        server.sendMessage(lunch, "bob", "hungry?");
        server.sendMessage(lunch, "bob", "noodles at 12");
        String books = server.createGroupChannel("Books", "bob", "alice");
        server.sendMessage(books, "bob", "finished the novel");
        String travel = server.createGroupChannel("Travel", "bob", "alice");

        // The server has to be started first so its API and WebSocket hosts exist to pass in.
        SendBird.init(RuntimeEnvironment.getApplication(), server.getApiHost(), server.getWsHost());
        SendBird.setUseLocalCaching(true);
        AtomicReference<User> alice = new AtomicReference<>();
        SendBird.connect("alice", (user, e) -> alice.set(user));
        // connect reports back asynchronously, so the test polls until the callback has stored the
        // user.
        await(() -> alice.get() != null);
        print("connected: " + alice.get());

        // The channel list, two at a time, newest activity first.
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        // Three channels are seeded, so with a limit of 2 the loop needs two loadMore calls if all
        // three are returned.
        query.setLimit(2);
        GroupChannelCollection list = new GroupChannelCollection.Builder(query).setGroupChannelCollectionHandler(listHandler).build();
        while (list.hasMore()) {
            // A fresh holder for each page, so the wait cannot be satisfied by the previous page.
            AtomicReference<List<GroupChannel>> page = new AtomicReference<>();
            list.loadMore((channels, e) -> page.set(channels));
            await(() -> page.get() != null);
            print("list: page " + names(page.get()) + ", hasMore " + list.hasMore());
        }
        // get() throws if the paged list holds no channel with Lunch's URL.
        GroupChannel lunchChannel = list.getChannelList().stream().filter(channel -> channel.getUrl().equals(lunch)).findFirst().get();

        // The message window of Lunch, from its newest message.
        MessageListParams params = new MessageListParams();
        params.setPreviousResultSize(10);
        params.setNextResultSize(10);
        // Long.MAX_VALUE as the starting point places the window at the newest message, with up to
        // 10 messages on each side.
        MessageCollection window = new MessageCollection.Builder(lunchChannel, params)
                .setStartingPoint(Long.MAX_VALUE).setMessageCollectionHandler(windowHandler).build();
        // The harmless mistake: paging before initialize.
        window.loadPrevious((messages, e) -> print("window: loadPrevious before initialize -> " + e.getCode() + " " + e.getMessage()));
        awaitPrinted("window: loadPrevious");
        window.initialize(MessageCollectionInitPolicy.CACHE_AND_REPLACE_BY_API, new MessageCollectionInitHandler() {
            @Override
            public void onCacheResult(List<BaseMessage> cachedList, SendBirdException e) {
                print("window: from the cache " + texts(cachedList));
            }

            @Override
            public void onApiResult(List<BaseMessage> apiResultList, SendBirdException e) {
                print("window: from the server " + texts(apiResultList) + ", hasPrevious " + window.hasPrevious());
            }
        });
        awaitPrinted("window: from the server");

        // Alice loses the network and writes a message; meanwhile Bob renames Books.
        ConnectionTest.reconnect(server, () -> {
            print("connection: lost");
            server.updateChannel(books, "Book club", null, null);
            // Builds a locally pending message from raw JSON with a request id and PENDING status,
            // stamped with the current time, and registers it for resending; the registration
            // result is printed.
            BaseMessage pending = BaseMessage.createMessage(JsonParser.parseString("{\"type\":\"MESG\",\"req_id\":\"alice-1\","
                    + "\"message\":\"on my way\",\"created_at\":" + System.currentTimeMillis() + ",\"sending_status\":\"PENDING\"}"),
                    lunch, BaseChannel.ChannelType.GROUP);
            print("resender: registered while offline " + MessageAutoResender.INSTANCE.register(pending));
        });
        print("connection: back");
        awaitPrinted("Book club");
        // The resent message, as sent, or first from the gap fill when that reached the server later.
        awaitPrinted("[on my way] by");
        // The window's own look at its channel after the reconnect.
        awaitPrinted("window: channel Lunch updated by CHANNEL_CHANGELOG");

        // Back online, Bob acts while alice watches.
        long seeYou = server.sendMessage(lunch, "bob", "see you there");
        awaitPrinted("window: added [see you there]");
        awaitPrinted("Lunch (see you there)");
        // Bob reacts to it and replies to it.
        server.react(lunch, seeYou, "bob", "thumbs_up", true);
        awaitPrinted("by EVENT_REACTION_UPDATED");
        server.reply(lunch, "bob", seeYou, "bring cash");
        awaitPrinted("by EVENT_THREAD_INFO_UPDATED");
        // get() throws if the window does not yet hold the message among its succeeded messages.
        BaseMessage seen = window.getSucceededMessages().stream().filter(message -> message.getMessageId() == seeYou).findFirst().get();
        print("window: [see you there] has reactions " + seen.toJson().get("reactions") + " and thread " + seen.toJson().get("thread_info"));
        server.createGroupChannel("Movies", "bob", "alice");
        awaitPrinted("list: added [Movies]");
        server.deleteChannel(travel);
        awaitPrinted("list: deleted");
        // Lunch is frozen, Bob muted in it and its topic set in its metadata.
        server.freezeChannel(lunch, true);
        awaitPrinted("by EVENT_CHANNEL_FROZEN");
        server.muteUser(lunch, "bob", true);
        awaitPrinted("by EVENT_USER_MUTED");
        server.setMetaData(lunch, "topic", "noodles");
        awaitPrinted("by EVENT_CHANNEL_METADATA_CREATED");

        // The server's stored texts, the list and the window are printed last, so the final states
        // can be compared.
        print("server: Lunch holds " + server.messageTexts(lunch));
        print("list: now " + names(list.getChannelList()));
        print("window: now " + texts(window.getSucceededMessages()) + ", pending " + texts(window.getPendingMessages()));

        // Both collections are disposed before the server closes.
        window.dispose();
        list.dispose();
        server.close();
    }
}
