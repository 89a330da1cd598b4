package com.dordavel.channel.plugin.android.global;

import android.os.Handler;
import android.os.Looper;

import com.dordavel.channel.plugin.android.network.RestRequest;
import com.dordavel.channel.plugin.android.store.UserChatStore;
import com.google.gson.Gson;

import io.channel.plugin.android.model.repo.LoungeMediaRepo;
import io.channel.plugin.android.model.repo.LoungeRepo;
import io.channel.plugin.android.model.repo.MessengerConnectRepo;
import io.channel.plugin.android.model.repo.SessionsRepo;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rx.Emitter;
import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * The plug-in's API calls. Each sends its request on a background thread once it is started and
 * hands the answer, or the failure, on on the main thread. The host sets the API host and the
 * user's session token before the first call.
 */
public class Api {

    /**
     * One shared client, so every call reuses the same connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Posts each delivery to the main looper, so answers reach the UI thread in the order they
     * arrive.
     */
    private static final Scheduler mainThread =
        Schedulers.from(runnable -> new Handler(Looper.getMainLooper()).post(runnable));

    /**
     * These are set from the host's thread and read on whichever thread builds a request, hence
     * volatile. url() parses apiHost at once, so it must be set before any request is made.
     */
    private static volatile String apiHost;
    private static volatile String sessionToken;

    /**
     * The API's base URL, such as "https://api.example.com".
     */
    public static void setApiHost(String host) {
        apiHost = host;
    }

    /**
     * The token that names the user; every call sends it.
     */
    public static void setSessionToken(String token) {
        sessionToken = token;
    }

    public static RestRequest<LoungeRepo> getLounge(String channelId, String topActivityName) {
        HttpUrl.Builder url = url("channels/" + channelId + "/lounge");
        if (topActivityName != null) {
            url.addQueryParameter("topActivityName", topActivityName);
        }
        return new RestRequest<>(answer("GET", url, null, LoungeRepo.class));
    }

    public static RestRequest<LoungeMediaRepo> getLoungeMedia(String channelId, List<String> types) {
        // The types go as one comma-joined value. For example, "image" and "video" give
        // "image,video", and an empty list sends an empty value.
        HttpUrl.Builder url = url("channels/" + channelId + "/lounge-media")
            .addQueryParameter("types", String.join(",", types));
        return new RestRequest<>(answer("GET", url, null, LoungeMediaRepo.class));
    }

    /**
     * Marks every user chat read; the sessions of the answer replace the store's.
     */
    public static RestRequest<SessionsRepo> readAll() {
        // doOnNext follows observeOn in answer, so the store is updated on the main thread. It
        // happens only once the request is started.
        return new RestRequest<>(answer("POST", url("user-chats/read-all"), Collections.emptyMap(), SessionsRepo.class)
            .doOnNext(repo -> UserChatStore.get().sessions.set(repo.getSessions())));
    }

    public static RestRequest<Void> leaveUserChat(String sessionId) {
        // A DELETE may go without a body, so none is sent.
        return new RestRequest<>(answer("DELETE", url("user-chats/" + sessionId), null, Void.class));
    }

    public static RestRequest<MessengerConnectRepo> getMessengerConnect2(String openFrom) {
        // A null openFrom sends the parameter name with no value.
        HttpUrl.Builder url = url("messenger-connect").addQueryParameter("openFrom", openFrom);
        return new RestRequest<>(answer("GET", url, null, MessengerConnectRepo.class));
    }

    public static RestRequest<Void> sendMarketingView(String type, String id) {
        // Collections.emptyMap() sends {} because OkHttp refuses a POST without a body.
        return new RestRequest<>(answer("POST", url("marketing/" + type + "/" + id + "/view"), Collections.emptyMap(), Void.class));
    }

    /**
     * Reports a click on a marketing message; a null url reports a click on no link.
     */
    public static RestRequest<Void> sendMarketingClick(String type, String id, String url) {
        // Gson drops null map values by default, so a null url sends {}.
        return new RestRequest<>(answer("POST", url("marketing/" + type + "/" + id + "/click"),
            Collections.singletonMap("url", url), Void.class));
    }

    public static RestRequest<Void> closePopup() {
        return new RestRequest<>(answer("POST", url("users/me/popup/close"), Collections.emptyMap(), Void.class));
    }

    private static HttpUrl.Builder url(String path) {
        // addPathSegments splits the path on '/' and encodes each segment.
        return HttpUrl.get(apiHost).newBuilder().addPathSegments(path);
    }

    /**
     * Sends method to url with body as JSON (null sends none; a POST needs one) once subscribed,
     * and maps the JSON answer to type: null when the answer has no body. A status other than 2xx
     * fails with the server's message; unsubscribing cancels the request.
     */
    private static <T> Observable<T> answer(String method, HttpUrl.Builder url, Object body, Class<T> type) {
        // Built when the RestRequest is made, so it carries the token set at that moment, not at
        // subscription.
        HttpUrl address = url.build();
        Request.Builder request = new Request.Builder()
            .url(address)
            .method(method, body == null ? null : RequestBody.create(gson.toJson(body), JSON));
        if (sessionToken != null) {
            request.header("X-Session-Token", sessionToken);
        }
        // Nothing is sent until subscribed. Each subscription sends the request again.
        return Observable.<T>create(emitter -> {
            Call call = client.newCall(request.build());
            // Unsubscribing cancels the call, which makes the blocking execute below end with an
            // IOException.
            emitter.setCancellation(call::cancel);
            // Try-with-resources closes the response, releasing its connection even when reading
            // or parsing throws.
            try (Response response = call.execute()) {
                // The body is read before the status check so a failure can carry the server's
                // message.
                String text = response.body().string();
                if (!response.isSuccessful()) {
                    throw new IOException(method + " " + address + " answered " + response.code() + ": " + text);
                }
                // An empty body gives null, as for the Void answers.
                emitter.onNext(text.isEmpty() ? null : gson.fromJson(text, type));
                emitter.onCompleted();
            } catch (IOException | RuntimeException e) {
                emitter.onError(e);
            }
        }, Emitter.BackpressureMode.BUFFER)
            .subscribeOn(Schedulers.io())
            .observeOn(mainThread);
    }
}
