/*
 * A singleton that takes each parsed socket event, updates the channel and poll caches it touches,
 * and then fans the event out to the registered channel handlers through dispatch. Both handler
 * maps are read by taking a snapshot of their values at the moment of the call, so registering or
 * removing a handler never races with a delivery in progress. Parsing work is split between the
 * caller's thread and the UI thread: cache updates happen at once, while message, user and map
 * payloads are mostly parsed inside the per-handler lambdas, so each handler gets fresh objects.
 */
package com.sendbird.android;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Hands the socket's events to every channel handler, and the messages this client sent to every
 * message lifecycle handler, on the UI thread. Handlers are kept by id; an id in use is replaced.
 * An event's channel (each channel of a member count event) is applied to the channel cache
 * first, so the handlers get the cached instance in its new state; a deleted channel leaves the
 * cache. Likewise a poll event reaches PollDataSource first (an update replaces the poll held, a
 * vote is counted in it), since a message window takes the poll held there as the latest. A
 * received or updated message is parsed for each handler, so that none changes another's copy.
 */
final class EventController {
    /**
     * The only instance, since the constructor is private; both handler maps live here and are
     * shared by every caller.
     */
    private static final EventController INSTANCE = new EventController();

    /**
     * Concurrent maps, because handlers are added and removed from any thread while dispatch
     * copies the values; as with any ConcurrentHashMap, a null id or handler throws.
     */
    private final Map<String, SendBird.ChannelHandler> channelHandlers = new ConcurrentHashMap<>();
    private final Map<String, MessageLifecycleEventHandler> messageLifecycleHandlers = new ConcurrentHashMap<>();

    private EventController() {
    }

    static EventController getInstance() {
        return INSTANCE;
    }

    void addInternalChannelHandler(String id, SendBird.ChannelHandler handler) {
        channelHandlers.put(id, handler);
    }

    void removeInternalChannelHandler(String id) {
        channelHandlers.remove(id);
    }

    void addMessageLifecycleHandler(String id, MessageLifecycleEventHandler handler) {
        messageLifecycleHandlers.put(id, handler);
    }

    void removeMessageLifecycleHandler(String id) {
        messageLifecycleHandlers.remove(id);
    }

    void onMessageSent(final BaseChannel channel, final BaseMessage message) {
        // The snapshot is taken before posting, so a handler added after this call misses this
        // message, and one removed meanwhile still gets it.
        final List<MessageLifecycleEventHandler> handlers = new ArrayList<>(messageLifecycleHandlers.values());
        SendBird.runOnUIThread(() -> {
            for (MessageLifecycleEventHandler handler : handlers) {
                handler.onSent(channel, message);
            }
        });
    }

    /**
     * One socket event, {"cat", ...} as the chat server's protocol describes it.
     */
    void onEvent(JsonObject event) {
        // An event without "cat" reads as "", which matches no case and ends as an unknown event,
        // after its channel, if any, is upserted.
        String cat = JsonFields.getString(event, "cat", "");
        Logger.d(">> EventController::onEvent() %s", cat);
        // This event carries the URL and type at its top level rather than a "channel" object. The
        // cache drops the channel before the handlers are posted to, so a handler reading the
        // cache no longer finds it.
        if (cat.equals("channel_deleted")) {
            String url = event.get("channel_url").getAsString();
            BaseChannel.ChannelType type = channelType(event);
            ChannelDataSource.getInstance().delete(url);
            dispatch(handler -> handler.onChannelDeleted(url, type));
            return;
        }
        if (cat.equals("member_count_changed")) {
            List<GroupChannel> channels = new ArrayList<>();
            for (JsonElement element : event.getAsJsonArray("channels")) {
                // Each listed channel is upserted as a group channel and the cached instance is
                // kept, so the handlers get the same objects the cache holds.
                channels.add((GroupChannel) ChannelDataSource.getInstance().upsert(BaseChannel.ChannelType.GROUP, element, false));
            }
            dispatch(handler -> handler.onChannelMemberCountChanged(channels));
            return;
        }
        // Events other than the two above need a channel object; without one they are logged and
        // dropped.
        if (!JsonFields.has(event, "channel")) {
            Logger.w("-- unknown event %s", cat);
            return;
        }
        JsonObject channelJson = event.getAsJsonObject("channel");
        // The upsert happens before the switch, so even a category that falls to default still
        // refreshes the cached channel.
        BaseChannel channel = ChannelDataSource.getInstance().upsert(channelType(channelJson), channelJson, false);
        switch (cat) {
            case "message_received":
            case "message_updated": {
                // Each handler its own copy: a message window trims the messages it reports to its payload filter.
                Supplier<BaseMessage> message = () -> BaseMessage.createMessage(event.get("message"), channel.getUrl(), channel.getChannelType());
                // A payload that createMessage rejects (unknown type or malformed) means no
                // handler is called.
                if (message.get() != null) {
                    dispatch(cat.equals("message_received")
                            ? handler -> handler.onMessageReceived(channel, message.get())
                            : handler -> handler.onMessageUpdated(channel, message.get()));
                }
                break;
            }
            case "message_deleted":
                // The id is read inside the lambda, on the UI thread, once per handler, not when
                // the event arrives.
                dispatch(handler -> handler.onMessageDeleted(channel, event.get("message_id").getAsLong()));
                break;
            case "channel_changed":
                dispatch(handler -> handler.onChannelChanged(channel));
                break;
            case "user_received_invitation":
                // One inviter and the invitees, in the order of the handler's types.
                dispatch(handler -> handler.onUserReceivedInvitation((GroupChannel) channel, user(event, "inviter"), users(event.getAsJsonArray("invitees"))));
                break;
            case "user_declined_invitation":
                dispatch(handler -> handler.onUserDeclinedInvitation((GroupChannel) channel, user(event, "invitee"), user(event, "inviter")));
                break;
            case "user_left":
                dispatch(handler -> handler.onUserLeft((GroupChannel) channel, user(event, "user")));
                break;
            case "user_banned":
                dispatch(handler -> handler.onUserBanned(channel, user(event, "user")));
                break;
            case "user_unbanned":
                dispatch(handler -> handler.onUserUnbanned(channel, user(event, "user")));
                break;
            case "user_joined":
                dispatch(handler -> handler.onUserJoined((GroupChannel) channel, user(event, "user")));
                break;
            case "user_muted":
                dispatch(handler -> handler.onUserMuted(channel, user(event, "user")));
                break;
            case "user_unmuted":
                dispatch(handler -> handler.onUserUnmuted(channel, user(event, "user")));
                break;
            case "channel_frozen":
                dispatch(handler -> handler.onChannelFrozen(channel));
                break;
            case "channel_unfrozen":
                dispatch(handler -> handler.onChannelUnfrozen(channel));
                break;
            case "channel_hidden":
                dispatch(handler -> handler.onChannelHidden((GroupChannel) channel));
                break;
            case "operator_updated":
                dispatch(handler -> handler.onOperatorUpdated(channel));
                break;
            case "typing_status_updated":
                dispatch(handler -> handler.onTypingStatusUpdated((GroupChannel) channel));
                break;
            case "read_receipt_updated":
                dispatch(handler -> handler.onReadReceiptUpdated((GroupChannel) channel));
                break;
            case "delivery_receipt_updated":
                dispatch(handler -> handler.onDeliveryReceiptUpdated((GroupChannel) channel));
                break;
            case "mention_received": {
                // Unlike received or updated messages, a mention is parsed once here and the same
                // instance goes to every handler.
                BaseMessage message = BaseMessage.createMessage(event.get("message"), channel.getUrl(), channel.getChannelType());
                if (message != null) {
                    dispatch(handler -> handler.onMentionReceived(channel, message));
                }
                break;
            }
            case "reaction_updated": {
                ReactionEvent reaction = new ReactionEvent(event);
                // The reaction event is only handed on; applying it to a message is left to
                // whoever receives it, for example BaseMessage.applyReactionEvent.
                dispatch(handler -> handler.onReactionUpdated(channel, reaction));
                break;
            }
            case "thread_info_updated": {
                ThreadInfoUpdateEvent threadInfo = new ThreadInfoUpdateEvent(event);
                dispatch(handler -> handler.onThreadInfoUpdated(channel, threadInfo));
                break;
            }
            case "poll_updated": {
                PollUpdateEvent update = new PollUpdateEvent(event);
                // The poll held is replaced before dispatch, so a handler reading PollDataSource
                // already sees the update.
                PollDataSource.INSTANCE.upsert(update.getPoll());
                dispatch(handler -> handler.onPollUpdated(update));
                break;
            }
            case "poll_voted": {
                PollVoteEvent vote = new PollVoteEvent(event);
                Poll stored = PollDataSource.INSTANCE.get(vote.getPollId());
                // A vote for a poll not held leaves the cache unchanged: stored is null, so voted
                // is null and nothing is upserted, yet the handlers still get the vote.
                Poll voted = stored == null ? null : stored.withVotes(vote);
                if (voted != null) {
                    PollDataSource.INSTANCE.upsert(voted);
                }
                dispatch(handler -> handler.onPollVoted(vote));
                break;
            }
            case "metadata_created":
                // The map is built for each handler, and its LinkedHashMap keeps the keys in the
                // order the event lists them.
                dispatch(handler -> handler.onMetaDataCreated(channel, map(event, "metadata", JsonElement::getAsString)));
                break;
            case "metadata_updated":
                dispatch(handler -> handler.onMetaDataUpdated(channel, map(event, "metadata", JsonElement::getAsString)));
                break;
            case "metadata_deleted":
                dispatch(handler -> handler.onMetaDataDeleted(channel, keys(event)));
                break;
            case "meta_counters_created":
                // Meta counter values are read as ints, where metadata values are read as strings.
                dispatch(handler -> handler.onMetaCountersCreated(channel, map(event, "meta_counters", JsonElement::getAsInt)));
                break;
            case "meta_counters_updated":
                dispatch(handler -> handler.onMetaCountersUpdated(channel, map(event, "meta_counters", JsonElement::getAsInt)));
                break;
            case "meta_counters_deleted":
                dispatch(handler -> handler.onMetaCountersDeleted(channel, keys(event)));
                break;
            default:
                Logger.w("-- unknown event %s", cat);
        }
    }

    /**
     * To the handlers registered when the event arrived.
     */
    private void dispatch(final Consumer<SendBird.ChannelHandler> event) {
        // All handlers run in one UI task, in the map's iteration order, which need not be the
        // order they were added.
        final List<SendBird.ChannelHandler> handlers = new ArrayList<>(channelHandlers.values());
        SendBird.runOnUIThread(() -> {
            for (SendBird.ChannelHandler handler : handlers) {
                event.accept(handler);
            }
        });
    }

    private static BaseChannel.ChannelType channelType(JsonObject object) {
        // Locale.US keeps the upper-casing the same on every device locale, so "group" always
        // becomes "GROUP"; a name that matches no constant makes valueOf throw.
        return BaseChannel.ChannelType.valueOf(object.get("channel_type").getAsString().toUpperCase(Locale.US));
    }

    private static User user(JsonObject event, String key) {
        return new User(event.get(key));
    }

    /**
     * The event's object under the key, its values read by value.
     */
    private static <T> Map<String, T> map(JsonObject event, String key, Function<JsonElement, T> value) {
        Map<String, T> map = new LinkedHashMap<>();
        // A missing key makes getAsJsonObject fail, and each value is converted with the given
        // function, string for metadata and int for counters.
        for (Map.Entry<String, JsonElement> entry : event.getAsJsonObject(key).entrySet()) {
            map.put(entry.getKey(), value.apply(entry.getValue()));
        }
        return map;
    }

    /**
     * The deleted keys of a metadata or meta counter event.
     */
    private static List<String> keys(JsonObject event) {
        List<String> keys = new ArrayList<>();
        // The keys keep the order of the event's array.
        for (JsonElement key : event.getAsJsonArray("keys")) {
            keys.add(key.getAsString());
        }
        return keys;
    }

    private static List<User> users(JsonArray array) {
        List<User> users = new ArrayList<>();
        for (JsonElement element : array) {
            // Each element becomes a User in array order, so the invitees reach the handler as the
            // server listed them.
            users.add(new User(element));
        }
        return users;
    }
}
