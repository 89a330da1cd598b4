package com.sendbird.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The chat server's REST API: paths under /v3 of the API host, JSON in snake_case, and every call
 * but login with the header "Session-Key" that login gave. A call that fails throws
 * SendBirdException, with the server's code when it answered with an error ({"code","message"}),
 * or NETWORK_ERROR when no answer came.
 */
final class APIClient {
    static final int NETWORK_ERROR = 800120;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * The one instance shares the HTTP client, the host and the session key across the SDK.
     */
    private static final APIClient INSTANCE = new APIClient();

    final OkHttpClient client = new OkHttpClient();
    /**
     * Runs the calls whose callers get their result through a handler.
     */
    final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * These are volatile because they are written on one thread and read by the executor's workers
     * and by blocking callers on others.
     */
    private volatile String apiHost;
    private volatile String sessionKey;

    private APIClient() {
    }

    static APIClient getInstance() {
        return INSTANCE;
    }

    void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    /**
     * Null until a login succeeded.
     */
    String getSessionKey() {
        return sessionKey;
    }

    /**
     * Makes the user if new and keeps the session key: {"user","session_key","ts"}.
     */
    JsonObject login(String userId) throws SendBirdException {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", userId);
        JsonObject answer = post(url("login"), body);
        // The key is kept only after a 200 answer, since post throws otherwise. Every later call
        // sends it.
        sessionKey = answer.get("session_key").getAsString();
        return answer;
    }

    /**
     * The URL of /v3 followed by the segments, each encoded as one path segment.
     */
    HttpUrl.Builder url(String... segments) {
        // apiHost must already be set to an http or https URL, or HttpUrl.get throws.
        // addPathSegment escapes '/' and '?', so a channel URL stays one segment:
        // /v3/group_channels/<url>/messages.
        HttpUrl.Builder url = HttpUrl.get(apiHost).newBuilder().addPathSegment("v3");
        for (String segment : segments) {
            url.addPathSegment(segment);
        }
        return url;
    }

    static String channelsPath(BaseChannel.ChannelType type) {
        return type == BaseChannel.ChannelType.OPEN ? "open_channels" : "group_channels";
    }

    /**
     * Adds the message list's sizes and its reply filter to a message request.
     */
    static HttpUrl.Builder addMessageListParams(HttpUrl.Builder url, MessageListParams params) {
        // reply_type is "all" only for ReplyTypeFilter.ALL; every other filter sends "none".
        return url.addQueryParameter("prev_limit", String.valueOf(params.getPreviousResultSize()))
                .addQueryParameter("next_limit", String.valueOf(params.getNextResultSize()))
                .addQueryParameter("reply_type", params.replyTypeFilter == ReplyTypeFilter.ALL ? "all" : "none");
    }

    JsonObject get(HttpUrl.Builder url) throws SendBirdException {
        return call(new Request.Builder().url(url.build()));
    }

    JsonObject post(HttpUrl.Builder url, JsonObject body) throws SendBirdException {
        return call(new Request.Builder().url(url.build()).post(RequestBody.create(body.toString(), JSON)));
    }

    private JsonObject call(Request.Builder request) throws SendBirdException {
        // Before login there is no key, so the login request itself goes out without the header.
        if (sessionKey != null) {
            request.header("Session-Key", sessionKey);
        }
        JsonObject answer;
        int status;
        try (Response response = client.newCall(request.build()).execute()) {
            status = response.code();
            // A body that is not a JSON object, such as an HTML error page, throws a
            // RuntimeException here. It ends as NETWORK_ERROR whatever the status was.
            answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // valueOf turns a null exception message into the text "null" rather than passing
            // null.
            throw new SendBirdException(String.valueOf(e.getMessage()), NETWORK_ERROR);
        }
        if (status != 200) {
            // The HTTP status is the fallback code, so an error body without "code" gives e.g.
            // 503. Without "message" the text is empty.
            throw new SendBirdException(JsonFields.getString(answer, "message", ""), JsonFields.getInt(answer, "code", status));
        }
        return answer;
    }

    /**
     * Asks the server about the gap around a message window (GapCheckParams): is_huge_gap, or else
     * up to the params' previous and next sizes of messages before and after the synced window
     * (prev_messages, next_messages, oldest first) and whether more are missing there
     * (prev_hasmore, next_hasmore).
     */
    JsonElement checkHugeGapOrGetMessages(MessageListParams params, GapCheckParams gap) throws SendBirdException {
        HttpUrl.Builder url = url(channelsPath(gap.channelType), gap.channelUrl, "messages", "gap")
                .addQueryParameter("prev_start_ts", String.valueOf(gap.prevStartTs))
                .addQueryParameter("prev_end_ts", String.valueOf(gap.prevEndTs))
                .addQueryParameter("prev_cache_count", String.valueOf(gap.prevCacheCount))
                .addQueryParameter("next_start_ts", String.valueOf(gap.nextStartTs))
                .addQueryParameter("next_end_ts", String.valueOf(gap.nextEndTs))
                .addQueryParameter("next_cache_count", String.valueOf(gap.nextCacheCount));
        return get(addMessageListParams(url, params));
    }
}
