package com.dordavel.channel.plugin.android.view.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.dordavel.channel.plugin.android.view.youtube.player.listener.YouTubePlayerListener;

import java.util.Collection;

/**
 * The object the player page calls back, as "YouTubePlayerBridge". The page calls it on the
 * WebView's bridge thread; each call is handed on from the main thread.
 */
public class YouTubePlayerBridge {

    public interface YouTubePlayerBridgeCallbacks {
        YouTubePlayer getInstance();

        Collection<YouTubePlayerListener> getListeners();

        void onYouTubeIFrameAPIReady();
    }

    private final YouTubePlayerBridgeCallbacks callbacks;
    /**
     * The handler is bound to the main looper, so every callback reaches the main thread, as
     * YouTubePlayerListener requires.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public YouTubePlayerBridge(YouTubePlayerBridgeCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Called once the page's player is ready to take commands.
     */
    @JavascriptInterface
    public void sendYouTubeIFrameAPIReady() {
        // Only @JavascriptInterface methods can be reached from the page. This object exposes just
        // these three.
        mainThreadHandler.post(callbacks::onYouTubeIFrameAPIReady);
    }

    @JavascriptInterface
    public void sendStateChange(String state) {
        mainThreadHandler.post(() -> {
            // Listeners and the player are read when the post runs, not when the page called. A
            // listener added in between still hears the event.
            for (YouTubePlayerListener listener : callbacks.getListeners()) {
                listener.onStateChange(callbacks.getInstance(), state);
            }
        });
    }

    @JavascriptInterface
    public void sendError(String error) {
        mainThreadHandler.post(() -> {
            for (YouTubePlayerListener listener : callbacks.getListeners()) {
                listener.onError(callbacks.getInstance(), error);
            }
        });
    }
}
