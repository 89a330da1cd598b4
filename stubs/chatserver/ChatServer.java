/*
 * Stand-in for the chat service that the chat library (com.sendbird.android) talks to: users and
 * sessions, group and open channels with members, messages, changelogs and a socket that pushes
 * events, all kept in memory and every answer computed from that state. It runs on mockwebserver,
 * bound to 127.0.0.1 on a free port; point the library's API host at getApiHost() and its socket
 * host at getWsHost(). Examples and tests act as the other party through its public methods.
 *
 * Protocol (JSON, snake_case). Every call but login carries the header "Session-Key". A failed call
 * answers HTTP 400 {"error":true,"code":C,"message":M}: 400111 bad request or unknown endpoint,
 * 400302 unknown session key, 400201 channel not found (never made or deleted), 400108 the session's
 * user is not a member (joined or invited) of the group channel, 900020 a send to a channel that is
 * gone, 900500 a send to a group channel the sender has not joined, 900041 a send by a muted
 * member, 900050 a send to a frozen channel by one of its non-operators. While a user is set offline
 * (setOffline) the server closes the user's sockets (code 1001) and drops each later connection of
 * the user unanswered, so the client sees an I/O error, as on a lost network. While a user's send
 * answers are lost (setSendAnswersLost) the server keeps each message the user sends but drops the
 * answer, as on a network lost right after the send went out.
 *
 * Objects. user {"user_id","nickname","profile_url"}; member = user + "state" ("joined"|"invited").
 * group channel, as its viewer (the session's user or the socket's) sees it: {"channel_url",
 * "channel_type":"group","name","cover_url","custom_type","data","created_at","members":[member],
 * "member_count","my_member_state":"joined"|"invited"|"none","last_message" (absent when there is
 * none),"unread_message_count","unread_mention_count","metadata":{},"is_distinct","is_public",
 * "is_super","is_broadcast","is_ephemeral","freeze"} (the first five flags are always false: the
 * stand-in makes no such channels). Unread counts grow by the messages (and mentions of the viewer)
 * that others send while the viewer is joined; markAsRead sets them to 0. open channel {"channel_url",
 * "channel_type":"open","name","cover_url","custom_type","data","created_at"}. message
 * {"message_id","req_id","type":"MESG"|"FILE","channel_url","channel_type","message","custom_type",
 * "data","created_at","updated_at" (0 until edited),"user","parent_message_id" (0 for none),
 * "mentioned_users":[user],"file":{"url","name","type","size"} (FILE only),"reactions":[{"key",
 * "user_ids","updated_at"}],"thread_info":{"reply_count","updated_at"} (once replied to),"poll"}
 * (a poll's message only). poll {"id","title","updated_at","details":{"options":[{"id" (1, 2, ...),
 * "text","vote_count"}]}}. Times are server milliseconds, strictly increasing, so no two messages
 * share created_at.
 *
 * Endpoints (paths under /v3):
 * - POST login {"user_id","nickname"?}: makes the user if new -> {"user","session_key","ts"(now)}.
 * - GET ws: WebSocket upgrade with the Session-Key header. The first frame is {"cat":"connected",
 *   "ts"}; the socket gets every event pushed after it. Frames that the client sends are ignored.
 * - GET my_group_channels ?order=latest_last_message(default)|chronological|
 *   channel_name_alphabetical|metadata_value_alphabetical &metadata_order_key= &limit=(20, 1..100)
 *   &token= &show_empty=true|false -> {"channels":[group channel],"next":token or "" at the end},
 *   without the channels the viewer hid (hideChannel) until their next message. Orders, ties by channel_url
 *   ascending: latest_last_message by last message created_at (created_at when empty) descending;
 *   chronological by created_at descending; name ascending; metadata value of the key ascending,
 *   channels without the key last. The token holds the last channel's sort key, so a page continues
 *   after it even when channels changed in between.
 * - GET my_group_channels/changelogs ?token=|change_ts= &limit=(100) -> {"updated":[group channel],
 *   "deleted":[channel_url],"next":token,"has_more"}. The session user's channels that changed
 *   (made, invited to, renamed, metadata, frozen, read, a new, edited or deleted last message,
 *   members) at or
 *   after change_ts, or after token: each once, in its state now, ordered by its latest change, up
 *   to limit a page. A channel deleted, or one the user left, was banned from or declined, is in
 *   "deleted". "next" is never empty: asking with it later gives the changes after this page.
 * - GET group_channels/{url}, GET open_channels/{url} -> channel (400201, 400108).
 * - GET group_channels/{url}/messages ?message_ts=(max) &prev_limit=(0) &next_limit=(0)
 *   &include=false &message_type=MESG|FILE &reply_type=all|none -> {"messages":[message]}: the
 *   prev_limit newest with created_at < ts, those at ts when include (not counted in a limit), the
 *   next_limit oldest after ts; ascending. reply_type=none leaves out replies (parent_message_id > 0).
 * - GET group_channels/{url}/messages/changelogs ?token=|change_ts= &limit=(100) -> {"updated":
 *   [message],"deleted":[message_id],"next","has_more"}: edits, deletions, reactions, replies (to the
 *   parent), poll updates and votes, as above (new messages are not changes).
 * - GET group_channels/{url}/messages/gap ?prev_start_ts &prev_end_ts &prev_cache_count
 *   &next_start_ts &next_end_ts &next_cache_count &prev_limit &next_limit (+ the message filters of
 *   /messages) -> {"is_huge_gap":true} when the messages missing from the cache, (count in
 *   [prev_start_ts, prev_end_ts] - prev_cache_count) + (count in [next_start_ts, next_end_ts] -
 *   next_cache_count), each side at least 0, exceed HUGE_GAP; else {"is_huge_gap":false,
 *   "prev_messages": the prev_limit newest in [prev_start_ts, prev_end_ts),"prev_hasmore": more
 *   older ones in that range,"next_messages": the next_limit oldest in (next_start_ts, next_end_ts],
 *   "next_hasmore"}, both lists ascending.
 * - POST group_channels/{url}/messages, POST open_channels/{url}/messages {"message_type":"MESG"
 *   (default)|"FILE","req_id","message","custom_type","data","parent_message_id",
 *   "mentioned_user_ids":[],"file":{"url","name","type","size"}} -> message. The server sets
 *   message_id and created_at and echoes req_id; parent_message_id, when not 0, names a message of
 *   the channel (else 400111); a second send with a req_id the sender already used
 *   in the channel answers the stored message again. Any user may send to an open channel.
 *
 * Socket events, one JSON object a frame, to every socket of the users named; "channel" is the group
 * channel as that socket's user sees it. A send made over REST is not echoed to the sending session.
 * - {"cat":"message_received","channel","message"} to members; then channel_changed.
 * - {"cat":"message_updated","channel","message"}, {"cat":"message_deleted","channel",
 *   "message_id"} to members; then channel_changed when the last message changed.
 * - {"cat":"channel_changed","channel"} to members: name, custom type, data, last message.
 * - {"cat":"mention_received","channel","message"} to each joined member the message mentions.
 * - {"cat":"reaction_updated","channel","message_id","key","user_id","operation":"ADD"|"DELETE",
 *   "updated_at"}, {"cat":"thread_info_updated","channel","target_message_id","thread_info"} after a
 *   reply, {"cat":"poll_updated","channel","poll"}, {"cat":"poll_voted","channel","poll_id",
 *   "updated_vote_counts":[{"option_id","vote_count"}]} to members.
 * - {"cat":"metadata_created"|"metadata_updated","channel","metadata":{key:value}},
 *   {"cat":"metadata_deleted","channel","keys":[key]}, and the same for meta counters
 *   ("meta_counters_created" ... with "meta_counters":{key:number}) to members.
 * - {"cat":"user_muted"|"user_unmuted"|"user_joined"|"user_unbanned","channel","user"} to members.
 * - {"cat":"channel_frozen"|"channel_unfrozen"|"operator_updated"|"typing_status_updated"|
 *   "read_receipt_updated"|"delivery_receipt_updated","channel"} to members; {"cat":"channel_hidden",
 *   "channel"} to the member who hid it.
 * - {"cat":"member_count_changed","channels":[group channel]} to the other members when a user joins.
 * - {"cat":"user_received_invitation","channel","inviter":user,"invitees":[user]} to members.
 * - {"cat":"user_declined_invitation","channel","inviter","invitee"}, {"cat":"user_left","channel",
 *   "user"}, {"cat":"user_banned","channel","user"} to members and the user who is gone (whose
 *   channel shows "my_member_state":"none").
 * - {"cat":"channel_deleted","channel_url","channel_type"} to the former members.
 */
package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public class ChatServer implements Closeable {

  /** More missing messages than this makes the gap check answer is_huge_gap. */
  public static final int HUGE_GAP = 300;

  // Kept here because java.util.logging holds loggers weakly: quiets a line per request.
  private static final Logger MOCK_WEB_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

  private final MockWebServer server = new MockWebServer();
  private final Map<String, User> users = new HashMap<>();
  private final Map<String, String> sessions = new HashMap<>();
  private final Set<String> offlineUsers = new HashSet<>();
  private final Set<String> sendAnswersLost = new HashSet<>();
  private final Map<WebSocket, Socket> sockets = new LinkedHashMap<>();
  private final Map<String, Channel> channels = new LinkedHashMap<>();
  private final List<Change> changes = new ArrayList<>();
  private long lastTime;
  private long lastMessageId;
  private long lastChannelNumber;
  private long lastPollId;
  private final Map<Long, Poll> polls = new HashMap<>();

  /** Binds 127.0.0.1 on a free port. */
  public void start() throws IOException {
    MOCK_WEB_SERVER_LOG.setLevel(Level.SEVERE);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return ChatServer.this.dispatch(request);
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 0);
  }

  public String getApiHost() {
    return "http://127.0.0.1:" + server.getPort();
  }

  public String getWsHost() {
    return "ws://127.0.0.1:" + server.getPort();
  }

  @Override
  public void close() throws IOException {
    synchronized (this) {
      for (WebSocket webSocket : sockets.keySet()) {
        webSocket.close(1001, "Server stopped.");
      }
      sockets.clear();
    }
    server.shutdown();
  }

  // ---------------------------------------------------------------------------------------------
  // The other party
  // ---------------------------------------------------------------------------------------------

  public synchronized void createUser(String userId, String nickname) {
    user(userId).nickname = nickname;
  }

  /** A group channel whose members have all joined; the first one made it. Returns its URL. */
  public synchronized String createGroupChannel(String name, String... userIds) {
    Channel channel = newChannel("group_channel_", false, name);
    for (String userId : userIds) {
      channel.members.put(userId, new Member(user(userId), "joined", userIds[0]));
    }
    channelChanged(channel);
    return channel.url;
  }

  public synchronized String createOpenChannel(String name) {
    return newChannel("open_channel_", true, name).url;
  }

  /** Sets the fields that are not null. */
  public synchronized void updateChannel(String channelUrl, String name, String customType, String data) {
    Channel channel = existing(channelUrl);
    channel.name = name != null ? name : channel.name;
    channel.customType = customType != null ? customType : channel.customType;
    channel.data = data != null ? data : channel.data;
    channelChanged(channel);
  }

  public synchronized void setMetaData(String channelUrl, String key, String value) {
    setMeta(existing(channelUrl), "metadata", key, value);
  }

  public synchronized void deleteMetaData(String channelUrl, String key) {
    setMeta(existing(channelUrl), "metadata", key, null);
  }

  public synchronized void setMetaCounter(String channelUrl, String key, int value) {
    setMeta(existing(channelUrl), "meta_counters", key, value);
  }

  public synchronized void deleteMetaCounter(String channelUrl, String key) {
    setMeta(existing(channelUrl), "meta_counters", key, null);
  }

  /** Mutes or unmutes a member: a muted member's sends answer 900041. */
  public synchronized void muteUser(String channelUrl, String userId, boolean muted) {
    Channel channel = existing(channelUrl);
    member(channel, userId);
    mark(channel.muted, userId, muted);
    pushChannelEvent(channel, muted ? "user_muted" : "user_unmuted", userEvent(userId), null, null);
  }

  /** While frozen, only the channel's operators may send (others' sends answer 900050). */
  public synchronized void freezeChannel(String channelUrl, boolean frozen) {
    Channel channel = existing(channelUrl);
    channel.frozen = frozen;
    changed(channel, null);
    pushChannelEvent(channel, frozen ? "channel_frozen" : "channel_unfrozen", null, null, null);
  }

  /** Leaves the channel out of the member's channel list until its next message. */
  public synchronized void hideChannel(String channelUrl, String userId) {
    Channel channel = existing(channelUrl);
    member(channel, userId);
    channel.hiddenBy.add(userId);
    push(userId, null, frame(channel, "channel_hidden", null, userId));
  }

  public synchronized void setOperators(String channelUrl, String... userIds) {
    Channel channel = existing(channelUrl);
    channel.operators.clear();
    channel.operators.addAll(Arrays.asList(userIds));
    pushChannelEvent(channel, "operator_updated", null, null, null);
  }

  /** A member starts (true) or stops typing. */
  public synchronized void setTyping(String channelUrl, String userId, boolean typing) {
    Channel channel = existing(channelUrl);
    member(channel, userId);
    mark(channel.typing, userId, typing);
    pushChannelEvent(channel, "typing_status_updated", null, null, null);
  }

  /** A member reads the channel: the member's unread counts drop to 0. */
  public synchronized void markAsRead(String channelUrl, String userId) {
    Channel channel = existing(channelUrl);
    Member member = member(channel, userId);
    member.unread = 0;
    member.mentions = 0;
    changed(channel, null);
    pushChannelEvent(channel, "read_receipt_updated", null, null, null);
  }

  /** The channel's messages so far have reached a member's device. */
  public synchronized void markAsDelivered(String channelUrl, String userId) {
    Channel channel = existing(channelUrl);
    member(channel, userId).deliveredAt = now();
    pushChannelEvent(channel, "delivery_receipt_updated", null, null, null);
  }

  /** The user (new, or invited) joins; the other members also hear the member count change. */
  public synchronized void joinChannel(String channelUrl, String userId) {
    Channel channel = existing(channelUrl);
    Member member = channel.members.get(userId);
    if (channel.banned.contains(userId) || (member != null && member.state.equals("joined"))) {
      throw new IllegalStateException(userId + " is banned from or has joined " + channelUrl);
    }
    channel.members.put(userId, new Member(user(userId), "joined", member == null ? userId : member.inviterId));
    changed(channel, null);
    pushChannelEvent(channel, "user_joined", userEvent(userId), null, null);
    for (String memberId : channel.members.keySet()) {
      if (!memberId.equals(userId)) {
        JsonObject event = new JsonObject();
        event.addProperty("cat", "member_count_changed");
        JsonArray views = new JsonArray();
        views.add(json(channel, memberId));
        event.add("channels", views);
        push(memberId, null, event.toString());
      }
    }
  }

  public synchronized void unbanUser(String channelUrl, String userId) {
    Channel channel = existing(channelUrl);
    if (!channel.banned.remove(userId)) {
      throw new IllegalStateException(userId + " is not banned from " + channelUrl);
    }
    pushChannelEvent(channel, "user_unbanned", userEvent(userId), null, null);
  }

  public synchronized void inviteUser(String channelUrl, String inviterId, String inviteeId) {
    Channel channel = existing(channelUrl);
    if (channel.banned.contains(inviteeId) || channel.members.containsKey(inviteeId)) {
      throw new IllegalStateException(inviteeId + " is banned from or already in " + channelUrl);
    }
    Member invitee = new Member(user(inviteeId), "invited", inviterId);
    channel.members.put(inviteeId, invitee);
    changed(channel, null);
    JsonObject event = new JsonObject();
    event.add("inviter", json(user(inviterId)));
    JsonArray invitees = new JsonArray();
    invitees.add(json(invitee.user));
    event.add("invitees", invitees);
    pushChannelEvent(channel, "user_received_invitation", event, null, null);
  }

  public synchronized void declineInvitation(String channelUrl, String userId) {
    Channel channel = existing(channelUrl);
    Member member = channel.members.get(userId);
    if (member == null || !member.state.equals("invited")) {
      throw new IllegalStateException(userId + " is not invited to " + channelUrl);
    }
    JsonObject event = new JsonObject();
    event.add("inviter", json(user(member.inviterId)));
    event.add("invitee", json(member.user));
    removeMember(channel, userId, "user_declined_invitation", event);
  }

  public synchronized void leaveChannel(String channelUrl, String userId) {
    removeMember(existing(channelUrl), userId, "user_left", userEvent(userId));
  }

  public synchronized void banUser(String channelUrl, String userId) {
    Channel channel = existing(channelUrl);
    channel.banned.add(userId);
    removeMember(channel, userId, "user_banned", userEvent(userId));
  }

  public synchronized void deleteChannel(String channelUrl) {
    Channel channel = existing(channelUrl);
    channels.remove(channelUrl);
    changed(channel, null);
    JsonObject event = new JsonObject();
    event.addProperty("cat", "channel_deleted");
    event.addProperty("channel_url", channelUrl);
    event.addProperty("channel_type", channel.type());
    for (String userId : channel.members.keySet()) {
      push(userId, null, event.toString());
    }
  }

  /** A user message from userId, pushed to every member, mentioning the users named. Returns its message_id. */
  public synchronized long sendMessage(String channelUrl, String userId, String text, String... mentionedUserIds) {
    JsonObject body = new JsonObject();
    body.addProperty("message", text);
    JsonArray mentioned = new JsonArray();
    Arrays.stream(mentionedUserIds).forEach(mentioned::add);
    body.add("mentioned_user_ids", mentioned);
    return send(existing(channelUrl), user(userId), body, null, null).id;
  }

  /** A reply from userId to a message of the channel; the parent's thread info follows. Returns its message_id. */
  public synchronized long reply(String channelUrl, String userId, long parentMessageId, String text) {
    JsonObject body = new JsonObject();
    body.addProperty("message", text);
    body.addProperty("parent_message_id", parentMessageId);
    return send(existing(channelUrl), user(userId), body, null, null).id;
  }

  /** A user message from userId carrying a new poll whose options have the ids 1, 2, ... Returns the poll's id. */
  public synchronized long sendPoll(String channelUrl, String userId, String title, String... options) {
    Poll poll = new Poll();
    poll.id = ++lastPollId;
    poll.title = title;
    poll.updatedAt = now();
    poll.options.addAll(Arrays.asList(options));
    JsonObject body = new JsonObject();
    body.addProperty("message", title);
    poll.message = send(existing(channelUrl), user(userId), body, null, poll);
    polls.put(poll.id, poll);
    return poll.id;
  }

  /** Renames the poll; its channel's members get the whole poll. */
  public synchronized void updatePoll(long pollId, String title) {
    Poll poll = poll(pollId);
    poll.title = title;
    poll.updatedAt = now();
    JsonObject event = new JsonObject();
    event.add("poll", json(poll));
    changedMessage(poll.message, "poll_updated", event);
  }

  /** The member's votes in the poll become the options named (none takes them back). */
  public synchronized void vote(long pollId, String userId, long... optionIds) {
    Poll poll = poll(pollId);
    member(poll.message.channel, userId);
    Set<Long> votes = new HashSet<>();
    for (long optionId : optionIds) {
      if (optionId < 1 || optionId > poll.options.size()) {
        throw new IllegalArgumentException("No option " + optionId + " in poll " + pollId);
      }
      votes.add(optionId);
    }
    poll.votes.put(userId, votes);
    JsonObject event = new JsonObject();
    event.addProperty("poll_id", pollId);
    JsonArray counts = new JsonArray();
    for (long optionId = 1; optionId <= poll.options.size(); optionId++) {
      JsonObject count = new JsonObject();
      count.addProperty("option_id", optionId);
      count.addProperty("vote_count", poll.voteCount(optionId));
      counts.add(count);
    }
    event.add("updated_vote_counts", counts);
    changedMessage(poll.message, "poll_voted", event);
  }

  /** A member adds (true) or removes a reaction, by its key, to a message. */
  public synchronized void react(String channelUrl, long messageId, String userId, String key, boolean add) {
    Channel channel = existing(channelUrl);
    member(channel, userId);
    Message message = channel.message(messageId);
    Reaction reaction = message.reactions.computeIfAbsent(key, k -> new Reaction());
    boolean changed = add ? reaction.userIds.add(userId) : reaction.userIds.remove(userId);
    if (reaction.userIds.isEmpty()) {
      message.reactions.remove(key);
    }
    if (!changed) {
      throw new IllegalStateException(userId + (add ? " has reacted with " : " has not reacted with ") + key);
    }
    reaction.updatedAt = now();
    JsonObject event = new JsonObject();
    event.addProperty("message_id", messageId);
    event.addProperty("key", key);
    event.addProperty("user_id", userId);
    event.addProperty("operation", add ? "ADD" : "DELETE");
    event.addProperty("updated_at", reaction.updatedAt);
    changedMessage(message, "reaction_updated", event);
  }

  public synchronized void updateMessage(String channelUrl, long messageId, String text) {
    Channel channel = existing(channelUrl);
    Message message = channel.message(messageId);
    message.text = text;
    message.updatedAt = now();
    changedMessage(channel, message, "message_updated");
  }

  public synchronized void deleteMessage(String channelUrl, long messageId) {
    Channel channel = existing(channelUrl);
    Message message = channel.message(messageId);
    channel.messages.remove(message);
    changedMessage(channel, message, "message_deleted");
  }

  /** The texts of a channel's messages, oldest first. */
  public synchronized List<String> messageTexts(String channelUrl) {
    List<String> texts = new ArrayList<>();
    for (Message message : existing(channelUrl).messages) {
      texts.add(message.text);
    }
    return texts;
  }

  /**
   * Offline: the user's sockets are closed and each later request of the user (REST or socket) is
   * dropped unanswered, as on a lost network, until the user is set back online.
   */
  public synchronized void setOffline(String userId, boolean offline) {
    if (!offline) {
      offlineUsers.remove(userId);
      return;
    }
    offlineUsers.add(userId);
    sockets.entrySet().removeIf(entry -> {
      if (!entry.getValue().userId.equals(userId)) {
        return false;
      }
      entry.getKey().close(1001, "Offline.");
      return true;
    });
  }

  /** While lost, the user's sends are carried out but left unanswered. */
  public synchronized void setSendAnswersLost(String userId, boolean lost) {
    if (lost) {
      sendAnswersLost.add(userId);
    } else {
      sendAnswersLost.remove(userId);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // REST and socket
  // ---------------------------------------------------------------------------------------------

  private synchronized MockResponse dispatch(RecordedRequest request) {
    try {
      HttpUrl url = request.getRequestUrl();
      List<String> path = url.pathSegments();
      if (path.size() < 2 || !path.get(0).equals("v3")) {
        throw new ApiError(400111, "Unknown endpoint.");
      }
      path = path.subList(1, path.size());
      boolean post = request.getMethod().equals("POST");
      JsonObject body = post ? JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject() : null;
      if (path.equals(List.of("login")) && post) {
        String userId = body.has("user_id") ? body.get("user_id").getAsString() : "";
        if (userId.isEmpty()) {
          throw new ApiError(400111, "user_id is required.");
        }
        if (offlineUsers.contains(userId)) {
          return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        }
        User user = user(userId);
        if (body.has("nickname")) {
          user.nickname = body.get("nickname").getAsString();
        }
        String sessionKey = UUID.randomUUID().toString();
        sessions.put(sessionKey, userId);
        JsonObject answer = new JsonObject();
        answer.add("user", json(user));
        answer.addProperty("session_key", sessionKey);
        answer.addProperty("ts", now());
        return ok(answer);
      }
      String sessionKey = request.getHeader("Session-Key");
      String viewer = sessionKey == null ? null : sessions.get(sessionKey);
      if (viewer == null) {
        throw new ApiError(400302, "Invalid session key.");
      }
      if (offlineUsers.contains(viewer)) {
        return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
      }
      return route(path, post, body, url, viewer, sessionKey);
    } catch (ApiError e) {
      return error(e.code, e.getMessage());
    } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException | ClassCastException e) {
      return error(400111, "Malformed request body.");
    }
  }

  private MockResponse route(List<String> path, boolean post, JsonObject body, HttpUrl url, String viewer, String sessionKey) {
    String first = path.get(0);
    if (path.equals(List.of("ws")) && !post) {
      return new MockResponse().withWebSocketUpgrade(new Socket(viewer, sessionKey));
    }
    if (first.equals("my_group_channels") && !post) {
      if (path.size() == 1) {
        return ok(myGroupChannels(url, viewer));
      }
      if (path.size() == 2 && path.get(1).equals("changelogs")) {
        return ok(changeLogs(url, null, viewer));
      }
    }
    if ((first.equals("group_channels") || first.equals("open_channels")) && path.size() >= 2) {
      Channel channel = channels.get(path.get(1));
      boolean open = first.equals("open_channels");
      if (path.size() == 3 && path.get(2).equals("messages") && post) {
        MockResponse sent = ok(json(resend(channel, open, user(viewer), body, sessionKey)));
        return sendAnswersLost.contains(viewer) ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) : sent;
      }
      if (channel == null || channel.open != open) {
        throw new ApiError(400201, "Channel not found.");
      }
      if (!open && !channel.members.containsKey(viewer)) {
        throw new ApiError(400108, "Not a member of the channel.");
      }
      if (path.size() == 2 && !post) {
        return ok(json(channel, viewer));
      }
      if (!open && !post && path.size() >= 3 && path.get(2).equals("messages")) {
        if (path.size() == 3) {
          JsonObject answer = new JsonObject();
          answer.add("messages", json(messagesAround(channel, url)));
          return ok(answer);
        }
        if (path.size() == 4 && path.get(3).equals("changelogs")) {
          return ok(changeLogs(url, channel, viewer));
        }
        if (path.size() == 4 && path.get(3).equals("gap")) {
          return ok(gap(channel, url));
        }
      }
    }
    throw new ApiError(400111, "Unknown endpoint.");
  }

  private JsonObject myGroupChannels(HttpUrl url, String viewer) {
    String order = param(url, "order", "latest_last_message");
    if (!List.of("latest_last_message", "chronological", "channel_name_alphabetical", "metadata_value_alphabetical").contains(order)) {
      throw new ApiError(400111, "Unknown order " + order + ".");
    }
    String metaDataKey = param(url, "metadata_order_key", "");
    int limit = (int) Math.max(1, Math.min(100, number(url, "limit", 20)));
    boolean showEmpty = !param(url, "show_empty", "true").equals("false");

    Comparator<SortKey> comparator = SortKey.comparator(order);
    List<SortKey> keys = new ArrayList<>();
    for (Channel channel : channels.values()) {
      Member member = channel.members.get(viewer);
      if (channel.open || member == null || channel.hiddenBy.contains(viewer) || (!showEmpty && channel.messages.isEmpty())) {
        continue;
      }
      keys.add(SortKey.of(channel, order, metaDataKey));
    }
    keys.sort(comparator);
    String token = param(url, "token", "");
    SortKey after = token.isEmpty() ? null : SortKey.parse(token);
    JsonArray page = new JsonArray();
    String next = "";
    for (SortKey key : keys) {
      if (after != null && comparator.compare(key, after) <= 0) {
        continue;
      }
      if (page.size() == limit) {
        next = after.token();
        break;
      }
      page.add(json(channels.get(key.url), viewer));
      after = key;
    }
    JsonObject answer = new JsonObject();
    answer.add("channels", page);
    answer.addProperty("next", next);
    return answer;
  }

  /** Changelogs of the viewer's group channels (channel null) or of one channel's messages. */
  private JsonObject changeLogs(HttpUrl url, Channel channel, String viewer) {
    String token = param(url, "token", "");
    long afterSeq = token.isEmpty() ? -1 : number(url, "token", 0);
    long fromTs = token.isEmpty() ? number(url, "change_ts", 0) : Long.MIN_VALUE;
    int limit = (int) Math.max(1, number(url, "limit", 100));
    List<Change> relevant = new ArrayList<>();
    Map<Object, Long> latestSeq = new HashMap<>();
    for (Change change : changes) {
      if (change.seq > afterSeq && change.time >= fromTs && (channel == null
          ? change.messageId == 0 && change.audience.contains(viewer)
          : change.messageId != 0 && change.channelUrl.equals(channel.url))) {
        relevant.add(change);
        latestSeq.put(change.key(), change.seq);
      }
    }
    // Each channel or message is listed once, where its latest change stands.
    List<Change> page = new ArrayList<>();
    boolean hasMore = false;
    long next = changes.size() - 1;
    for (Change change : relevant) {
      if (latestSeq.get(change.key()) != change.seq) {
        continue;
      }
      if (page.size() == limit) {
        hasMore = true;
        next = page.get(limit - 1).seq;
        break;
      }
      page.add(change);
    }
    JsonArray updated = new JsonArray();
    JsonArray deleted = new JsonArray();
    for (Change change : page) {
      if (channel == null) {
        Channel now = channels.get(change.channelUrl);
        if (now != null && now.members.containsKey(viewer)) {
          updated.add(json(now, viewer));
        } else {
          deleted.add(change.channelUrl);
        }
      } else {
        Message message = channel.findMessage(change.messageId);
        if (message != null) {
          updated.add(json(message));
        } else {
          deleted.add(change.messageId);
        }
      }
    }
    JsonObject answer = new JsonObject();
    answer.add("updated", updated);
    answer.add("deleted", deleted);
    answer.addProperty("next", String.valueOf(next));
    answer.addProperty("has_more", hasMore);
    return answer;
  }

  private List<Message> messagesAround(Channel channel, HttpUrl url) {
    long ts = number(url, "message_ts", Long.MAX_VALUE);
    boolean include = param(url, "include", "false").equals("true");
    List<Message> filtered = filtered(channel, url);
    List<Message> before = select(filtered, m -> m.createdAt < ts);
    List<Message> result = new ArrayList<>(before.subList(Math.max(0, before.size() - (int) number(url, "prev_limit", 0)), before.size()));
    if (include) {
      result.addAll(select(filtered, m -> m.createdAt == ts));
    }
    List<Message> after = select(filtered, m -> m.createdAt > ts);
    result.addAll(after.subList(0, Math.min(after.size(), (int) number(url, "next_limit", 0))));
    return result;
  }

  private JsonObject gap(Channel channel, HttpUrl url) {
    long prevStart = number(url, "prev_start_ts", 0);
    long prevEnd = number(url, "prev_end_ts", 0);
    long nextStart = number(url, "next_start_ts", 0);
    long nextEnd = number(url, "next_end_ts", 0);
    List<Message> filtered = filtered(channel, url);
    int prevMissing = select(filtered, m -> prevStart <= m.createdAt && m.createdAt <= prevEnd).size() - (int) number(url, "prev_cache_count", 0);
    int nextMissing = select(filtered, m -> nextStart <= m.createdAt && m.createdAt <= nextEnd).size() - (int) number(url, "next_cache_count", 0);
    JsonObject answer = new JsonObject();
    answer.addProperty("is_huge_gap", Math.max(0, prevMissing) + Math.max(0, nextMissing) > HUGE_GAP);
    if (answer.get("is_huge_gap").getAsBoolean()) {
      return answer;
    }
    List<Message> prev = select(filtered, m -> prevStart <= m.createdAt && m.createdAt < prevEnd);
    int prevLimit = (int) number(url, "prev_limit", 0);
    answer.add("prev_messages", json(prev.subList(Math.max(0, prev.size() - prevLimit), prev.size())));
    answer.addProperty("prev_hasmore", prev.size() > prevLimit);
    List<Message> next = select(filtered, m -> nextStart < m.createdAt && m.createdAt <= nextEnd);
    int nextLimit = (int) number(url, "next_limit", 0);
    answer.add("next_messages", json(next.subList(0, Math.min(next.size(), nextLimit))));
    answer.addProperty("next_hasmore", next.size() > nextLimit);
    return answer;
  }

  /** The messages of the channel that pass the message filters of the request, oldest first. */
  private static List<Message> filtered(Channel channel, HttpUrl url) {
    String type = param(url, "message_type", "");
    boolean noReplies = param(url, "reply_type", "all").equals("none");
    return select(channel.messages, m -> (type.isEmpty() || m.type.equals(type)) && !(noReplies && m.parentId > 0));
  }

  private Message resend(Channel channel, boolean open, User sender, JsonObject body, String sessionKey) {
    if (channel == null || channel.open != open) {
      throw new ApiError(900020, "Channel not found.");
    }
    Member member = channel.members.get(sender.id);
    if (!open && (member == null || !member.state.equals("joined"))) {
      throw new ApiError(900500, "The sender is not a member of the channel.");
    }
    String requestId = string(body, "req_id");
    for (Message message : channel.messages) {
      if (!requestId.isEmpty() && message.requestId.equals(requestId) && message.sender == sender) {
        return message;
      }
    }
    return send(channel, sender, body, sessionKey, null);
  }

  /** Stores a message sent by sender and pushes it, except to the sending session's sockets. */
  private Message send(Channel channel, User sender, JsonObject body, String sessionKey, Poll poll) {
    Message message = new Message();
    message.id = ++lastMessageId;
    message.channel = channel;
    message.sender = sender;
    message.type = body.has("message_type") ? body.get("message_type").getAsString() : "MESG";
    if (!message.type.equals("MESG") && !message.type.equals("FILE")) {
      throw new ApiError(400111, "Unknown message_type " + message.type + ".");
    }
    if (channel.muted.contains(sender.id)) {
      throw new ApiError(900041, "The sender is muted.");
    }
    if (channel.frozen && !channel.operators.contains(sender.id)) {
      throw new ApiError(900050, "The channel is frozen.");
    }
    message.requestId = string(body, "req_id");
    message.text = string(body, "message");
    message.customType = string(body, "custom_type");
    message.data = string(body, "data");
    message.parentId = body.has("parent_message_id") ? body.get("parent_message_id").getAsLong() : 0;
    Message parent = channel.findMessage(message.parentId);
    if (message.parentId != 0 && parent == null) {
      throw new ApiError(400111, "No parent message " + message.parentId + ".");
    }
    message.poll = poll;
    if (body.has("mentioned_user_ids")) {
      for (JsonElement userId : body.getAsJsonArray("mentioned_user_ids")) {
        message.mentioned.add(user(userId.getAsString()));
      }
    }
    if (message.type.equals("FILE")) {
      JsonObject file = body.has("file") ? body.getAsJsonObject("file") : new JsonObject();
      message.file = new JsonObject();
      message.file.addProperty("url", string(file, "url"));
      message.file.addProperty("name", string(file, "name"));
      message.file.addProperty("type", string(file, "type"));
      message.file.addProperty("size", file.has("size") ? file.get("size").getAsLong() : 0);
    }
    message.createdAt = now();
    channel.messages.add(message);
    for (Member member : channel.members.values()) {
      if (member.user != sender && member.state.equals("joined")) {
        member.unread++;
        member.mentions += message.mentioned.contains(member.user) ? 1 : 0;
      }
    }
    if (!channel.open) {
      JsonObject event = new JsonObject();
      event.add("message", json(message));
      pushChannelEvent(channel, "message_received", event, null, sessionKey);
      for (User mentioned : message.mentioned) {
        Member member = channel.members.get(mentioned.id);
        if (mentioned != sender && member != null && member.state.equals("joined")) {
          push(mentioned.id, null, frame(channel, "mention_received", event, mentioned.id));
        }
      }
      channel.hiddenBy.clear();
      channelChanged(channel);
      if (parent != null) {
        parent.threadUpdatedAt = message.createdAt;
        JsonObject thread = new JsonObject();
        thread.addProperty("target_message_id", parent.id);
        thread.add("thread_info", threadInfo(parent));
        changedMessage(parent, "thread_info_updated", thread);
      }
    }
    return message;
  }

  private void changedMessage(Channel channel, Message message, String cat) {
    JsonObject event = new JsonObject();
    if (cat.equals("message_deleted")) {
      event.addProperty("message_id", message.id);
    } else {
      event.add("message", json(message));
    }
    changedMessage(message, cat, event);
    Message last = channel.messages.isEmpty() ? null : channel.messages.get(channel.messages.size() - 1);
    if (last == message || last == null || last.createdAt < message.createdAt) {
      channelChanged(channel);
    }
  }

  /** A change of a message: for the message changelogs, and pushed to its channel's members. */
  private void changedMessage(Message message, String cat, JsonObject event) {
    changed(message.channel, null).messageId = message.id;
    pushChannelEvent(message.channel, cat, event, null, null);
  }

  private void removeMember(Channel channel, String userId, String cat, JsonObject event) {
    if (channel.members.remove(userId) == null) {
      throw new IllegalStateException(userId + " is not in " + channel.url);
    }
    changed(channel, userId);
    pushChannelEvent(channel, cat, event, userId, null);
  }

  private void channelChanged(Channel channel) {
    changed(channel, null);
    pushChannelEvent(channel, "channel_changed", null, null, null);
  }

  /** Records a change of the channel seen by its members and by the user also named (or null). */
  private Change changed(Channel channel, String alsoSeenBy) {
    Change change = new Change();
    change.seq = changes.size();
    change.time = now();
    change.channelUrl = channel.url;
    change.audience = new HashSet<>(channel.members.keySet());
    if (alsoSeenBy != null) {
      change.audience.add(alsoSeenBy);
    }
    changes.add(change);
    return change;
  }

  /** Pushes the event to the channel's members, the user also named (or null) too. */
  private void pushChannelEvent(Channel channel, String cat, JsonObject fields, String alsoTo, String exceptSession) {
    Set<String> userIds = new HashSet<>(channel.members.keySet());
    if (alsoTo != null) {
      userIds.add(alsoTo);
    }
    for (String userId : userIds) {
      push(userId, exceptSession, frame(channel, cat, fields, userId));
    }
  }

  /** A channel event as the user sees it. */
  private String frame(Channel channel, String cat, JsonObject fields, String userId) {
    JsonObject event = new JsonObject();
    event.addProperty("cat", cat);
    event.add("channel", json(channel, userId));
    if (fields != null) {
      for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
        event.add(field.getKey(), field.getValue());
      }
    }
    return event.toString();
  }

  private JsonObject userEvent(String userId) {
    JsonObject event = new JsonObject();
    event.add("user", json(user(userId)));
    return event;
  }

  /** Puts the user in the set, or takes the user out. */
  private static void mark(Set<String> set, String userId, boolean in) {
    if (in) {
      set.add(userId);
    } else {
      set.remove(userId);
    }
  }

  private static Member member(Channel channel, String userId) {
    Member member = channel.members.get(userId);
    if (member == null) {
      throw new IllegalStateException(userId + " is not in " + channel.url);
    }
    return member;
  }

  /**
   * Sets (a value) or deletes (null) a key of the channel's metadata or meta counters, the kind,
   * and pushes the kind's created, updated or deleted event.
   */
  private <T> void setMeta(Channel channel, String kind, String key, T value) {
    @SuppressWarnings("unchecked")
    Map<String, T> map = (Map<String, T>) (kind.equals("metadata") ? channel.metadata : channel.metaCounters);
    T old = value == null ? map.remove(key) : map.put(key, value);
    if (value == null && old == null) {
      throw new IllegalArgumentException("No " + kind + " " + key + " in " + channel.url);
    }
    JsonObject event = new JsonObject();
    if (value == null) {
      JsonArray keys = new JsonArray();
      keys.add(key);
      event.add("keys", keys);
    } else {
      JsonObject entries = new JsonObject();
      entries.add(key, new Gson().toJsonTree(value));
      event.add(kind, entries);
    }
    if (kind.equals("metadata")) {
      changed(channel, null);
    }
    pushChannelEvent(channel, kind + (value == null ? "_deleted" : old == null ? "_created" : "_updated"), event, null, null);
  }

  private void push(String userId, String exceptSession, String frame) {
    for (Map.Entry<WebSocket, Socket> entry : sockets.entrySet()) {
      Socket socket = entry.getValue();
      if (socket.userId.equals(userId) && !socket.sessionKey.equals(exceptSession)) {
        entry.getKey().send(frame);
      }
    }
  }

  /** One connected socket of a session. */
  private final class Socket extends WebSocketListener {
    final String userId;
    final String sessionKey;

    Socket(String userId, String sessionKey) {
      this.userId = userId;
      this.sessionKey = sessionKey;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
      synchronized (ChatServer.this) {
        if (offlineUsers.contains(userId)) {
          webSocket.close(1001, "Offline.");
          return;
        }
        sockets.put(webSocket, this);
        JsonObject connected = new JsonObject();
        connected.addProperty("cat", "connected");
        connected.addProperty("ts", now());
        webSocket.send(connected.toString());
      }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
      webSocket.close(code, null);
      onClosed(webSocket, code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
      synchronized (ChatServer.this) {
        sockets.remove(webSocket);
      }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
      onClosed(webSocket, 1006, null);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // State
  // ---------------------------------------------------------------------------------------------

  private long now() {
    lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
    return lastTime;
  }

  private User user(String userId) {
    return users.computeIfAbsent(userId, User::new);
  }

  private Channel existing(String channelUrl) {
    Channel channel = channels.get(channelUrl);
    if (channel == null) {
      throw new IllegalArgumentException("No channel " + channelUrl);
    }
    return channel;
  }

  private Poll poll(long pollId) {
    Poll poll = polls.get(pollId);
    if (poll == null) {
      throw new IllegalArgumentException("No poll " + pollId);
    }
    return poll;
  }

  private Channel newChannel(String prefix, boolean open, String name) {
    Channel channel = new Channel();
    channel.url = prefix + ++lastChannelNumber;
    channel.open = open;
    channel.name = name == null ? "" : name;
    channel.createdAt = now();
    channels.put(channel.url, channel);
    return channel;
  }

  private static final class User {
    final String id;
    String nickname;

    User(String id) {
      this.id = id;
      this.nickname = id;
    }
  }

  private static final class Member {
    final User user;
    final String state;
    final String inviterId;
    int unread;
    int mentions;
    long deliveredAt;

    Member(User user, String state, String inviterId) {
      this.user = user;
      this.state = state;
      this.inviterId = inviterId;
    }
  }

  private static final class Channel {
    String url;
    boolean open;
    String name;
    String coverUrl = "";
    String customType = "";
    String data = "";
    long createdAt;
    final Map<String, Member> members = new LinkedHashMap<>();
    final Map<String, String> metadata = new TreeMap<>();
    final Set<String> banned = new HashSet<>();
    final Map<String, Integer> metaCounters = new TreeMap<>();
    final Set<String> muted = new HashSet<>();
    final Set<String> operators = new HashSet<>();
    final Set<String> hiddenBy = new HashSet<>();
    final Set<String> typing = new HashSet<>();
    boolean frozen;
    /** Oldest first: created_at only grows. */
    final List<Message> messages = new ArrayList<>();

    String type() {
      return open ? "open" : "group";
    }

    Message findMessage(long messageId) {
      for (Message message : messages) {
        if (message.id == messageId) {
          return message;
        }
      }
      return null;
    }

    Message message(long messageId) {
      Message message = findMessage(messageId);
      if (message == null) {
        throw new IllegalArgumentException("No message " + messageId + " in " + url);
      }
      return message;
    }
  }

  private static final class Message {
    long id;
    Channel channel;
    User sender;
    String type;
    String requestId;
    String text;
    String customType;
    String data;
    long parentId;
    final List<User> mentioned = new ArrayList<>();
    JsonObject file;
    long createdAt;
    long updatedAt;
    final Map<String, Reaction> reactions = new LinkedHashMap<>();
    /** When the last reply came; 0 while there is none. */
    long threadUpdatedAt;
    Poll poll;
  }

  private static final class Reaction {
    final Set<String> userIds = new LinkedHashSet<>();
    long updatedAt;
  }

  private static final class Poll {
    long id;
    String title;
    long updatedAt;
    Message message;
    final List<String> options = new ArrayList<>();
    /** Each voter's option ids. */
    final Map<String, Set<Long>> votes = new HashMap<>();

    int voteCount(long optionId) {
      return (int) votes.values().stream().filter(optionIds -> optionIds.contains(optionId)).count();
    }
  }

  /** A change of a channel (messageId 0) or of one of its messages, for the changelogs. */
  private static final class Change {
    long seq;
    long time;
    String channelUrl;
    long messageId;
    Set<String> audience;

    Object key() {
      return messageId != 0 ? (Object) messageId : channelUrl;
    }
  }

  /** Where a channel sorts in a channel list order; a page token is the key of its last channel. */
  private static final class SortKey {
    final long time;
    final String text;
    final String url;

    SortKey(long time, String text, String url) {
      this.time = time;
      this.text = text;
      this.url = url;
    }

    static SortKey of(Channel channel, String order, String metaDataKey) {
      Message last = channel.messages.isEmpty() ? null : channel.messages.get(channel.messages.size() - 1);
      long time = order.equals("latest_last_message") && last != null ? last.createdAt : channel.createdAt;
      String text = order.equals("metadata_value_alphabetical") ? channel.metadata.get(metaDataKey) : channel.name;
      return new SortKey(time, text, channel.url);
    }

    static Comparator<SortKey> comparator(String order) {
      Comparator<SortKey> first;
      if (order.endsWith("_alphabetical")) {
        first = Comparator.comparing((SortKey key) -> key.text, Comparator.nullsLast(Comparator.naturalOrder()));
      } else {
        first = Comparator.comparingLong((SortKey key) -> key.time).reversed();
      }
      return first.thenComparing(key -> key.url);
    }

    String token() {
      JsonArray key = new JsonArray();
      key.add(time);
      key.add(text);
      key.add(url);
      return Base64.getUrlEncoder().encodeToString(key.toString().getBytes(StandardCharsets.UTF_8));
    }

    static SortKey parse(String token) {
      try {
        JsonArray key = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8)).getAsJsonArray();
        return new SortKey(key.get(0).getAsLong(), key.get(1).isJsonNull() ? null : key.get(1).getAsString(), key.get(2).getAsString());
      } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException | JsonParseException e) {
        throw new ApiError(400111, "Invalid token.");
      }
    }
  }

  private static final class ApiError extends RuntimeException {
    final int code;

    ApiError(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // JSON
  // ---------------------------------------------------------------------------------------------

  private static JsonObject json(User user) {
    JsonObject json = new JsonObject();
    json.addProperty("user_id", user.id);
    json.addProperty("nickname", user.nickname);
    json.addProperty("profile_url", "");
    return json;
  }

  private JsonObject json(Channel channel, String viewer) {
    JsonObject json = new JsonObject();
    json.addProperty("channel_url", channel.url);
    json.addProperty("channel_type", channel.type());
    json.addProperty("name", channel.name);
    json.addProperty("cover_url", channel.coverUrl);
    json.addProperty("custom_type", channel.customType);
    json.addProperty("data", channel.data);
    json.addProperty("created_at", channel.createdAt);
    if (channel.open) {
      return json;
    }
    JsonArray members = new JsonArray();
    for (Member member : channel.members.values()) {
      JsonObject memberJson = json(member.user);
      memberJson.addProperty("state", member.state);
      members.add(memberJson);
    }
    json.add("members", members);
    json.addProperty("member_count", channel.members.size());
    Member me = channel.members.get(viewer);
    json.addProperty("my_member_state", me == null ? "none" : me.state);
    if (!channel.messages.isEmpty()) {
      json.add("last_message", json(channel.messages.get(channel.messages.size() - 1)));
    }
    json.addProperty("unread_message_count", me == null ? 0 : me.unread);
    json.addProperty("unread_mention_count", me == null ? 0 : me.mentions);
    JsonObject metadata = new JsonObject();
    channel.metadata.forEach(metadata::addProperty);
    json.add("metadata", metadata);
    for (String flag : Arrays.asList("is_distinct", "is_public", "is_super", "is_broadcast", "is_ephemeral")) {
      json.addProperty(flag, false);
    }
    json.addProperty("freeze", channel.frozen);
    return json;
  }

  private static JsonObject json(Message message) {
    JsonObject json = new JsonObject();
    json.addProperty("message_id", message.id);
    json.addProperty("req_id", message.requestId);
    json.addProperty("type", message.type);
    json.addProperty("channel_url", message.channel.url);
    json.addProperty("channel_type", message.channel.type());
    json.addProperty("message", message.text);
    json.addProperty("custom_type", message.customType);
    json.addProperty("data", message.data);
    json.addProperty("created_at", message.createdAt);
    json.addProperty("updated_at", message.updatedAt);
    json.add("user", json(message.sender));
    json.addProperty("parent_message_id", message.parentId);
    JsonArray mentioned = new JsonArray();
    for (User user : message.mentioned) {
      mentioned.add(json(user));
    }
    json.add("mentioned_users", mentioned);
    if (message.file != null) {
      json.add("file", message.file.deepCopy());
    }
    JsonArray reactions = new JsonArray();
    message.reactions.forEach((key, reaction) -> {
      JsonObject reactionJson = new JsonObject();
      reactionJson.addProperty("key", key);
      JsonArray userIds = new JsonArray();
      reaction.userIds.forEach(userIds::add);
      reactionJson.add("user_ids", userIds);
      reactionJson.addProperty("updated_at", reaction.updatedAt);
      reactions.add(reactionJson);
    });
    json.add("reactions", reactions);
    if (message.threadUpdatedAt != 0) {
      json.add("thread_info", threadInfo(message));
    }
    if (message.poll != null) {
      json.add("poll", json(message.poll));
    }
    return json;
  }

  private static JsonObject threadInfo(Message parent) {
    JsonObject json = new JsonObject();
    json.addProperty("reply_count", select(parent.channel.messages, m -> m.parentId == parent.id).size());
    json.addProperty("updated_at", parent.threadUpdatedAt);
    return json;
  }

  private static JsonObject json(Poll poll) {
    JsonObject json = new JsonObject();
    json.addProperty("id", poll.id);
    json.addProperty("title", poll.title);
    json.addProperty("updated_at", poll.updatedAt);
    JsonArray options = new JsonArray();
    for (int i = 0; i < poll.options.size(); i++) {
      JsonObject option = new JsonObject();
      option.addProperty("id", i + 1);
      option.addProperty("text", poll.options.get(i));
      option.addProperty("vote_count", poll.voteCount(i + 1));
      options.add(option);
    }
    JsonObject details = new JsonObject();
    details.add("options", options);
    json.add("details", details);
    return json;
  }

  private static JsonArray json(Collection<Message> messages) {
    JsonArray array = new JsonArray();
    for (Message message : messages) {
      array.add(json(message));
    }
    return array;
  }

  private static MockResponse ok(JsonObject body) {
    return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
  }

  private static MockResponse error(int code, String message) {
    JsonObject body = new JsonObject();
    body.addProperty("error", true);
    body.addProperty("code", code);
    body.addProperty("message", message);
    return ok(body).setResponseCode(400);
  }

  private static String string(JsonObject object, String name) {
    return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
  }

  private static String param(HttpUrl url, String name, String defaultValue) {
    String value = url.queryParameter(name);
    return value == null ? defaultValue : value;
  }

  private static long number(HttpUrl url, String name, long defaultValue) {
    String value = url.queryParameter(name);
    try {
      return value == null || value.isEmpty() ? defaultValue : Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new ApiError(400111, name + " must be a number.");
    }
  }

  private static List<Message> select(List<Message> messages, Predicate<Message> predicate) {
    List<Message> selected = new ArrayList<>();
    for (Message message : messages) {
      if (predicate.test(message)) {
        selected.add(message);
      }
    }
    return selected;
  }
}
