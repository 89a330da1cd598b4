package com.sendbird.android;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Hands the socket's events to every channel handler, and the messages this client sent to every
 * message lifecycle handler, on the UI thread. Handlers are kept by id; an id in use is replaced.
 * An event's channel is applied to the channel cache first, so the handlers get the cached
 * instance in its new state; a deleted channel leaves the cache.
 */
final class EventController {
    private static final EventController INSTANCE = new EventController();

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
        String cat = JsonFields.getString(event, "cat", "");
        Logger.d(">> EventController::onEvent() %s", cat);
        if (cat.equals("channel_deleted")) {
            String url = event.get("channel_url").getAsString();
            BaseChannel.ChannelType type = channelType(event);
            ChannelDataSource.getInstance().delete(url);
            dispatch(handler -> handler.onChannelDeleted(url, type));
            return;
        }
        JsonObject channelJson = event.getAsJsonObject("channel");
        BaseChannel channel = ChannelDataSource.getInstance().upsert(channelType(channelJson), channelJson, false);
        switch (cat) {
            case "message_received":
            case "message_updated": {
                BaseMessage message = BaseMessage.createMessage(event.get("message"), channel.getUrl(), channel.getChannelType());
                if (message != null) {
                    dispatch(cat.equals("message_received")
                            ? handler -> handler.onMessageReceived(channel, message)
                            : handler -> handler.onMessageUpdated(channel, message));
                }
                break;
            }
            case "message_deleted":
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
            default:
                Logger.w("-- unknown event %s", cat);
        }
    }

    /**
     * To the handlers registered when the event arrived.
     */
    private void dispatch(final Consumer<SendBird.ChannelHandler> event) {
        final List<SendBird.ChannelHandler> handlers = new ArrayList<>(channelHandlers.values());
        SendBird.runOnUIThread(() -> {
            for (SendBird.ChannelHandler handler : handlers) {
                event.accept(handler);
            }
        });
    }

    private static BaseChannel.ChannelType channelType(JsonObject object) {
        return BaseChannel.ChannelType.valueOf(object.get("channel_type").getAsString().toUpperCase(Locale.US));
    }

    private static User user(JsonObject event, String key) {
        return new User(event.get(key));
    }

    private static List<User> users(JsonArray array) {
        List<User> users = new ArrayList<>();
        for (JsonElement element : array) {
            users.add(new User(element));
        }
        return users;
    }
}
