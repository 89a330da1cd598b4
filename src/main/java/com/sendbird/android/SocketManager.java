package com.sendbird.android;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The socket to the chat server, {wsHost}/v3/ws with the session key. It is connected once the
 * server's first frame, {"cat":"connected","ts"}, has arrived; every later frame is an event for
 * EventController. When the socket is lost, the connection handlers hear reconnect started, and
 * then succeeded, or failed after RECONNECT_ATTEMPTS tries RECONNECT_DELAY_MS apart. Handlers are
 * kept by id (an id in use is replaced) and hear on the UI thread.
 */
final class SocketManager {
    private static final int RECONNECT_ATTEMPTS = 10;
    private static final long RECONNECT_DELAY_MS = 500;
    private static final long CONNECT_TIMEOUT_SECONDS = 10;
    private static final SocketManager INSTANCE = new SocketManager();

    /**
     * Handlers can be added and removed from any thread while notifyHandlers copies the values.
     */
    private final Map<String, SendBird.ConnectionHandler> connectionHandlers = new ConcurrentHashMap<>();
    /**
     * One thread, so reconnect loops run one after another, never side by side.
     */
    private final ExecutorService reconnector = Executors.newSingleThreadExecutor();
    private volatile String wsHost;
    /**
     * Guarded by this object's lock, like generation.
     */
    private WebSocket webSocket;
    /**
     * Counts the connects, so a reconnect that a later connect overtook gives up.
     */
    private int generation;

    private SocketManager() {
    }

    static SocketManager getInstance() {
        return INSTANCE;
    }

    void setWsHost(String wsHost) {
        this.wsHost = wsHost;
    }

    void addInternalConnectionHandler(String id, SendBird.ConnectionHandler handler) {
        connectionHandlers.put(id, handler);
    }

    void removeInternalConnectionHandler(String id) {
        connectionHandlers.remove(id);
    }

    /**
     * Drops the socket held, connects anew and returns the server time of the connected frame.
     */
    long connect() throws SendBirdException {
        int connectGeneration;
        synchronized (this) {
            // Incremented under the lock; a reconnect loop holding an older generation stops at
            // its next open.
            connectGeneration = ++generation;
        }
        return open(connectGeneration);
    }

    private long open(int connectGeneration) throws SendBirdException {
        CompletableFuture<Long> connected = new CompletableFuture<>();
        // The session key is read at each open, so a reconnect uses the key current then.
        Request request = new Request.Builder().url(wsHost + "/v3/ws")
                .header("Session-Key", String.valueOf(APIClient.getInstance().getSessionKey())).build();
        WebSocket socket;
        synchronized (this) {
            // The generation check and the socket swap happen in one locked step, so an overtaken
            // reconnect cannot replace a newer connect's socket.
            if (!isCurrent(connectGeneration)) {
                throw new SendBirdException("A later connect took over.", APIClient.NETWORK_ERROR);
            }
            if (webSocket != null) {
                // Its listener may still report it lost; reconnect ignores that because it is no
                // longer the socket held.
                webSocket.close(1000, null);
            }
            webSocket = socket = APIClient.getInstance().client.newWebSocket(request, new Listener(connected));
        }
        try {
            // Waits up to 10 s for the connected frame; a timeout, an interrupt or a failure
            // before the frame all end in NETWORK_ERROR.
            return connected.get(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            synchronized (this) {
                // Cleared only if still ours; a later connect may have replaced it.
                if (webSocket == socket) {
                    webSocket = null;
                }
            }
            socket.cancel();
            throw new SendBirdException("The socket did not connect: " + e, APIClient.NETWORK_ERROR);
        }
    }

    /**
     * Reconnects when the lost socket is the one held; the auto-resend waits meanwhile.
     */
    private void reconnect(WebSocket lost) {
        final int lostGeneration;
        synchronized (this) {
            // A socket already replaced or already handled is ignored.
            if (lost != webSocket) {
                return;
            }
            // Cleared, so a second loss report for the same socket (onClosing, then onFailure)
            // starts no second reconnect.
            webSocket = null;
            // The reconnect keeps the lost generation rather than taking a new one, so a user's
            // connect() overtakes it.
            lostGeneration = generation;
        }
        Logger.d(">> SocketManager::reconnect()");
        MessageAutoResender.INSTANCE.onDisconnected();
        notifyHandlers(SendBird.ConnectionHandler::onReconnectStarted);
        reconnector.execute(() -> {
            // Each attempt sleeps 500 ms and then waits up to 10 s, so failed is heard after at
            // most 10 x 10.5 s = 105 s.
            for (int attempt = 0; attempt < RECONNECT_ATTEMPTS; attempt++) {
                long ts;
                try {
                    Thread.sleep(RECONNECT_DELAY_MS);
                    ts = open(lostGeneration);
                } catch (InterruptedException e) {
                    return;
                } catch (SendBirdException e) {
                    Logger.d("-- reconnect attempt %s: %s", attempt + 1, e.getMessage());
                    // Overtaken by a later connect: stop without telling the handlers anything.
                    if (!isCurrent(lostGeneration)) {
                        return;
                    }
                    continue;
                }
                notifyHandlers(SendBird.ConnectionHandler::onReconnectSucceeded);
                // ts is the server time of the new socket's connected frame.
                Connection.onConnected(ts);
                return;
            }
            notifyHandlers(SendBird.ConnectionHandler::onReconnectFailed);
        });
    }

    private synchronized boolean isCurrent(int connectGeneration) {
        return connectGeneration == generation;
    }

    /**
     * To the handlers registered when the connection changed.
     */
    private void notifyHandlers(final Consumer<SendBird.ConnectionHandler> event) {
        final List<SendBird.ConnectionHandler> handlers = new ArrayList<>(connectionHandlers.values());
        SendBird.runOnUIThread(() -> {
            for (SendBird.ConnectionHandler handler : handlers) {
                event.accept(handler);
            }
        });
    }

    /**
     * One listener per socket, completing that socket's own connect future.
     */
    private final class Listener extends WebSocketListener {
        private final CompletableFuture<Long> connected;

        Listener(CompletableFuture<Long> connected) {
            this.connected = connected;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            // Every frame must be a JSON object.
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            // A frame without "cat" goes to EventController as an event.
            if (JsonFields.getString(frame, "cat", "").equals("connected")) {
                // A later connected frame on the same socket completes nothing and reaches no
                // event handler.
                connected.complete(frame.get("ts").getAsLong());
            } else {
                EventController.getInstance().onEvent(frame);
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the server's close with a normal close (1000).
            socket.close(1000, null);
            onLost(socket, new IllegalStateException("Closed by the server: " + code));
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            onLost(socket, t);
        }

        private void onLost(WebSocket socket, Throwable cause) {
            // Before the connected frame this fails the connect; after it the socket was lost.
            if (!connected.completeExceptionally(cause)) {
                reconnect(socket);
            }
        }
    }
}
