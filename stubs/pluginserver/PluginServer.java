/*
 * Stand-in for the support plug-in's service (what the plug-in's lounge, marketing and user calls
 * need): channels with their lounge media and messenger connection, users booted in a channel, their
 * user chats with a read state, marketing events and popup closes, all kept in memory and every
 * answer computed from that state. It runs on mockwebserver, bound to 127.0.0.1 on a free port;
 * point the plug-in's API host at getApiHost(). Examples and tests set the state up and read what
 * the plug-in did through its public methods.
 *
 * Protocol (JSON, camelCase keys as the plug-in's models name their fields). Every call carries the
 * header "X-Session-Token" with the token that createUser returned; it names the user, and the user
 * belongs to one channel. A failed call answers a non-2xx status with {"message":M,"status":S}: 400
 * a missing parameter or malformed body, 401 a missing or unknown token, 403 another channel than
 * the user's, 404 an unknown endpoint, channel or user chat (one left, or another user's).
 *
 * Objects. channel {"id","name","homepageUrl"}. user chat {"id","name","updatedAt"}: updatedAt is
 * server milliseconds, strictly increasing, of its creation or its latest message. session
 * {"id","unread","readAt"}: the user's read state of one user chat, under that chat's id; unread
 * counts the messages received since readAt (0 when never read). media {"id","type","url",
 * "thumbnailUrl","caption"}.
 *
 * Endpoints:
 * - GET channels/{channelId}/lounge ?topActivityName= (optional, kept as the user's lounge page) ->
 *   {"channel","loungeMediaTypes":[type],"userChats":[user chat],"sessions":[session]}: the media
 *   types the channel has set, in the order first set (one may have no media); the user's user chats
 *   not left, newest updatedAt first, and their sessions in the same order.
 * - GET channels/{channelId}/lounge-media ?types=a,b (required) -> {"loungeMedia":[media]}: the
 *   channel's media of the types named, in that type order, each type's media in the order set;
 *   empty when none. Any user may ask for any channel's media.
 * - POST user-chats/read-all (body ignored) -> {"sessions":[session]}: every session of the user is
 *   read now (unread 0, readAt now), newest chat first.
 * - DELETE user-chats/{id} -> 204, no body: the user leaves the chat; it is no longer listed, and a
 *   second leave answers 404.
 * - GET messenger-connect ?openFrom= (required) -> {"uri"}: the messenger URL connected to the
 *   user's channel with the query parameters openFrom and userId added; {} when none is connected.
 * - POST marketing/{type}/{id}/view, POST marketing/{type}/{id}/click {"url"?} -> 204: records the
 *   event for the marketing of that type and id (any), with the clicked url or none.
 * - POST users/me/popup/close {"chatId"?} -> 204: records that the user closed the in-app popup, of
 *   the user chat named (404 when it is not the user's) or of none.
 */
package pluginserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class PluginServer implements Closeable {

  /** A lounge media item as the channel sets it; the server gives it its id. */
  public record Media(String url, String thumbnailUrl, String caption) {
  }

  /** One marketing event a user sent: event is "view" or "click"; url is null for a view. */
  public record MarketingEvent(String userId, String marketingType, String marketingId, String event, String url) {
  }

  // Kept here because java.util.logging holds loggers weakly: quiets a line per request.
  private static final Logger MOCK_WEB_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

  private final MockWebServer server = new MockWebServer();
  private final Map<String, Channel> channels = new HashMap<>();
  private final Map<String, User> users = new HashMap<>();
  private final Map<String, User> usersByToken = new HashMap<>();
  private final Map<String, UserChat> userChats = new HashMap<>();
  private final List<MarketingEvent> marketingEvents = new ArrayList<>();
  private volatile long delayMillis;
  private long lastTime;
  private long lastId;

  /** Binds 127.0.0.1 on a free port. */
  public void start() throws IOException {
    MOCK_WEB_SERVER_LOG.setLevel(Level.SEVERE);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return PluginServer.this.dispatch(request).setHeadersDelay(delayMillis, TimeUnit.MILLISECONDS);
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 0);
  }

  public String getApiHost() {
    return "http://127.0.0.1:" + server.getPort();
  }

  @Override
  public void close() throws IOException {
    server.shutdown();
  }

  // ---------------------------------------------------------------------------------------------
  // The service's side
  // ---------------------------------------------------------------------------------------------

  /** Returns the channel's id. */
  public synchronized String createChannel(String name, String homepageUrl) {
    Channel channel = new Channel("channel-" + (++lastId), name, homepageUrl);
    channels.put(channel.id, channel);
    return channel.id;
  }

  /** Sets (or replaces) the channel's media of a type; the type is listed in its lounge even when empty. */
  public synchronized void setLoungeMedia(String channelId, String type, Media... items) {
    List<JsonObject> media = new ArrayList<>();
    for (Media item : items) {
      JsonObject json = new JsonObject();
      json.addProperty("id", "media-" + (++lastId));
      json.addProperty("type", type);
      json.addProperty("url", item.url());
      json.addProperty("thumbnailUrl", item.thumbnailUrl());
      json.addProperty("caption", item.caption());
      media.add(json);
    }
    existing(channelId).media.put(type, media);
  }

  /** Connects a messenger, reached at messengerUrl, to the channel; null disconnects it. */
  public synchronized void connectMessenger(String channelId, String messengerUrl) {
    existing(channelId).messengerUrl = messengerUrl;
  }

  /** A user booted in the channel. Returns the token the plug-in sends as X-Session-Token. */
  public synchronized String createUser(String channelId, String userId) {
    User user = new User(userId, existing(channelId), UUID.randomUUID().toString());
    users.put(userId, user);
    usersByToken.put(user.token, user);
    return user.token;
  }

  /** A user chat of the user, read and newest. Returns its id. */
  public synchronized String addUserChat(String userId, String name) {
    UserChat chat = new UserChat("userchat-" + (++lastId), user(userId), name, now());
    userChats.put(chat.id, chat);
    return chat.id;
  }

  /** A message arrives in the user chat: one more unread, and the chat becomes the newest. */
  public synchronized void receiveMessage(String chatId) {
    UserChat chat = chat(chatId);
    chat.unread++;
    chat.updatedAt = now();
  }

  /** Holds each later answer back by this long (0 answers at once), so a request can be in flight. */
  public void setDelay(long millis) {
    delayMillis = millis;
  }

  public synchronized int unread(String chatId) {
    return chat(chatId).unread;
  }

  public synchronized boolean hasLeft(String chatId) {
    return chat(chatId).left;
  }

  /** The topActivityName of the user's latest lounge fetch, null before one. */
  public synchronized String loungePage(String userId) {
    return user(userId).loungePage;
  }

  /** All marketing events, oldest first. */
  public synchronized List<MarketingEvent> marketingEvents() {
    return new ArrayList<>(marketingEvents);
  }

  /** The user's popup closes, oldest first: each the user chat id it named, or null. */
  public synchronized List<String> popupCloses(String userId) {
    return new ArrayList<>(user(userId).popupCloses);
  }

  // ---------------------------------------------------------------------------------------------
  // REST
  // ---------------------------------------------------------------------------------------------

  private synchronized MockResponse dispatch(RecordedRequest request) {
    try {
      String token = request.getHeader("X-Session-Token");
      User user = token == null ? null : usersByToken.get(token);
      if (user == null) {
        throw new ApiError(401, "Missing or unknown session token.");
      }
      String bodyText = request.getBody().readUtf8();
      JsonObject body = bodyText.isBlank() ? new JsonObject() : JsonParser.parseString(bodyText).getAsJsonObject();
      return route(request.getMethod(), request.getRequestUrl(), body, user);
    } catch (ApiError e) {
      return error(e.status, e.getMessage());
    } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
      return error(400, "Malformed request body.");
    }
  }

  private MockResponse route(String method, HttpUrl url, JsonObject body, User user) {
    List<String> path = url.pathSegments();
    String first = path.get(0);
    int size = path.size();
    if (method.equals("GET") && first.equals("channels") && size == 3 && path.get(2).equals("lounge")) {
      return ok(lounge(existing(path.get(1)), user, url.queryParameter("topActivityName")));
    }
    if (method.equals("GET") && first.equals("channels") && size == 3 && path.get(2).equals("lounge-media")) {
      return ok(loungeMedia(existing(path.get(1)), required(url, "types").split(",")));
    }
    if (method.equals("POST") && path.equals(List.of("user-chats", "read-all"))) {
      return ok(readAll(user));
    }
    if (method.equals("DELETE") && first.equals("user-chats") && size == 2) {
      userChat(user, path.get(1)).left = true;
      return noContent();
    }
    if (method.equals("GET") && path.equals(List.of("messenger-connect"))) {
      return ok(connect(user, required(url, "openFrom")));
    }
    if (method.equals("POST") && first.equals("marketing") && size == 4 && List.of("view", "click").contains(path.get(3))) {
      String clicked = path.get(3).equals("click") ? string(body, "url") : null;
      marketingEvents.add(new MarketingEvent(user.id, path.get(1), path.get(2), path.get(3), clicked));
      return noContent();
    }
    if (method.equals("POST") && path.equals(List.of("users", "me", "popup", "close"))) {
      String chatId = string(body, "chatId");
      user.popupCloses.add(chatId == null ? null : userChat(user, chatId).id);
      return noContent();
    }
    throw new ApiError(404, "Unknown endpoint.");
  }

  private JsonObject lounge(Channel channel, User user, String topActivityName) {
    if (channel != user.channel) {
      throw new ApiError(403, "The user is not in this channel.");
    }
    user.loungePage = topActivityName;
    List<UserChat> chats = chats(user);
    JsonArray chatsJson = new JsonArray();
    for (UserChat chat : chats) {
      JsonObject json = new JsonObject();
      json.addProperty("id", chat.id);
      json.addProperty("name", chat.name);
      json.addProperty("updatedAt", chat.updatedAt);
      chatsJson.add(json);
    }
    JsonObject channelJson = new JsonObject();
    channelJson.addProperty("id", channel.id);
    channelJson.addProperty("name", channel.name);
    channelJson.addProperty("homepageUrl", channel.homepageUrl);
    JsonArray types = new JsonArray();
    channel.media.keySet().forEach(types::add);
    JsonObject answer = new JsonObject();
    answer.add("channel", channelJson);
    answer.add("loungeMediaTypes", types);
    answer.add("userChats", chatsJson);
    answer.add("sessions", sessions(chats));
    return answer;
  }

  private static JsonObject loungeMedia(Channel channel, String[] types) {
    JsonArray media = new JsonArray();
    for (String type : types) {
      channel.media.getOrDefault(type, Collections.emptyList()).forEach(item -> media.add(item.deepCopy()));
    }
    JsonObject answer = new JsonObject();
    answer.add("loungeMedia", media);
    return answer;
  }

  private JsonObject readAll(User user) {
    List<UserChat> chats = chats(user);
    long time = now();
    for (UserChat chat : chats) {
      chat.unread = 0;
      chat.readAt = time;
    }
    JsonObject answer = new JsonObject();
    answer.add("sessions", sessions(chats));
    return answer;
  }

  private static JsonObject connect(User user, String openFrom) {
    JsonObject answer = new JsonObject();
    HttpUrl messenger = user.channel.messengerUrl == null ? null : HttpUrl.parse(user.channel.messengerUrl);
    if (messenger != null) {
      answer.addProperty("uri", messenger.newBuilder()
          .addQueryParameter("openFrom", openFrom)
          .addQueryParameter("userId", user.id)
          .toString());
    }
    return answer;
  }

  // ---------------------------------------------------------------------------------------------
  // State
  // ---------------------------------------------------------------------------------------------

  private long now() {
    lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
    return lastTime;
  }

  private Channel existing(String channelId) {
    Channel channel = channels.get(channelId);
    if (channel == null) {
      throw new ApiError(404, "Channel not found.");
    }
    return channel;
  }

  private User user(String userId) {
    User user = users.get(userId);
    if (user == null) {
      throw new IllegalArgumentException("No user " + userId + ".");
    }
    return user;
  }

  private UserChat chat(String chatId) {
    UserChat chat = userChats.get(chatId);
    if (chat == null) {
      throw new IllegalArgumentException("No user chat " + chatId + ".");
    }
    return chat;
  }

  /** The user's chats that are not left, newest first. */
  private List<UserChat> chats(User user) {
    List<UserChat> chats = new ArrayList<>();
    for (UserChat chat : userChats.values()) {
      if (chat.user == user && !chat.left) {
        chats.add(chat);
      }
    }
    chats.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));
    return chats;
  }

  private UserChat userChat(User user, String chatId) {
    UserChat chat = userChats.get(chatId);
    if (chat == null || chat.user != user || chat.left) {
      throw new ApiError(404, "User chat not found.");
    }
    return chat;
  }

  private static final class Channel {
    final String id;
    final String name;
    final String homepageUrl;
    final Map<String, List<JsonObject>> media = new LinkedHashMap<>();
    String messengerUrl;

    Channel(String id, String name, String homepageUrl) {
      this.id = id;
      this.name = name;
      this.homepageUrl = homepageUrl;
    }
  }

  private static final class User {
    final String id;
    final Channel channel;
    final String token;
    final List<String> popupCloses = new ArrayList<>();
    String loungePage;

    User(String id, Channel channel, String token) {
      this.id = id;
      this.channel = channel;
      this.token = token;
    }
  }

  private static final class UserChat {
    final String id;
    final User user;
    final String name;
    long updatedAt;
    long readAt;
    int unread;
    boolean left;

    UserChat(String id, User user, String name, long updatedAt) {
      this.id = id;
      this.user = user;
      this.name = name;
      this.updatedAt = updatedAt;
    }
  }

  private static final class ApiError extends RuntimeException {
    final int status;

    ApiError(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // JSON
  // ---------------------------------------------------------------------------------------------

  private static JsonArray sessions(List<UserChat> chats) {
    JsonArray sessions = new JsonArray();
    for (UserChat chat : chats) {
      JsonObject json = new JsonObject();
      json.addProperty("id", chat.id);
      json.addProperty("unread", chat.unread);
      json.addProperty("readAt", chat.readAt);
      sessions.add(json);
    }
    return sessions;
  }

  private static MockResponse ok(JsonObject body) {
    return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
  }

  private static MockResponse noContent() {
    return new MockResponse().setResponseCode(204);
  }

  private static MockResponse error(int status, String message) {
    JsonObject body = new JsonObject();
    body.addProperty("message", message);
    body.addProperty("status", status);
    return ok(body).setResponseCode(status);
  }

  private static String required(HttpUrl url, String name) {
    String value = url.queryParameter(name);
    if (value == null || value.isEmpty()) {
      throw new ApiError(400, name + " is required.");
    }
    return value;
  }

  private static String string(JsonObject object, String name) {
    return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
  }
}
