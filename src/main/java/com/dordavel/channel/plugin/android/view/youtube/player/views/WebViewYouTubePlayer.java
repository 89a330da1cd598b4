/*
 * Implements YouTubePlayer on a WebView by loading a bundled HTML player page and driving it with
 * javascript: URLs. initialize must run first: it enables JavaScript, exposes a
 * YouTubePlayerBridge under the name "YouTubePlayerBridge", injects the player options into the
 * HTML template and loads it with the options' origin as base URL. The bridge callback
 * onYouTubeIFrameAPIReady then passes this player to the init listener. Every command is posted
 * through a main-looper Handler, so loadUrl runs on the main thread whichever thread calls it;
 * destroy drops queued commands and listeners.
 */
package com.dordavel.channel.plugin.android.view.youtube.player.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.view.youtube.player.YouTubePlayer;
import com.dordavel.channel.plugin.android.view.youtube.player.YouTubePlayerBridge;
import com.dordavel.channel.plugin.android.view.youtube.player.listener.YouTubePlayerListener;
import com.dordavel.channel.plugin.android.view.youtube.player.option.IFramePlayerOptions;
import com.dordavel.channel.plugin.android.view.youtube.player.util.Utils;
import rx.functions.Action1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class WebViewYouTubePlayer extends WebView implements YouTubePlayer, YouTubePlayerBridge.YouTubePlayerBridgeCallbacks {

    /**
     * When true, onWindowVisibilityChanged keeps GONE and INVISIBLE away from the WebView, so
     * hiding the window is not passed on to it.
     */
    private boolean isBackgroundPlaybackEnabled = false;

    /**
     * A HashSet, so adding the same listener twice returns false and keeps one entry.
     */
    private Set<YouTubePlayerListener> youTubePlayerListeners;
    private Handler mainThreadHandler;
    private Action1<YouTubePlayer> youTubePlayerInitListener;

    public boolean isBackgroundPlaybackEnabled() {
        return isBackgroundPlaybackEnabled;
    }

    public void setBackgroundPlaybackEnabled(boolean backgroundPlaybackEnabled) {
        isBackgroundPlaybackEnabled = backgroundPlaybackEnabled;
    }

    public WebViewYouTubePlayer(Context context) { super(context); init(); }

    public WebViewYouTubePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebViewYouTubePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        youTubePlayerListeners = new HashSet<>();
        // Built on the main looper, so every command posted through it reaches loadUrl on the UI
        // thread.
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public void initialize(Action1<YouTubePlayer> initListener, IFramePlayerOptions playerOptions) throws IOException {
        youTubePlayerInitListener = initListener;
        // Null options fall back to IFramePlayerOptions.DEFAULT.
        initWebView(playerOptions == null ? IFramePlayerOptions.DEFAULT : playerOptions);
    }

    @Override
    public YouTubePlayer getInstance() {
        return this;
    }

    @Override
    public void onYouTubeIFrameAPIReady() {
        if(youTubePlayerInitListener != null){
            youTubePlayerInitListener.call(this);
        }
    }

    @Override
    public void loadVideo(String videoId, float startSeconds) {
        if (videoId != null) {
            // Null ids are ignored. For example loadVideo("abc", 12.5f) loads
            // "javascript:loadVideo('abc', 12.500000)"; Locale.ENGLISH keeps the decimal point a
            // '.', so the page can read the number.
            mainThreadHandler.post(() -> loadUrl(String.format(Locale.ENGLISH, "javascript:loadVideo('%s', %f)", videoId, startSeconds)));
        }
    }

    @Override
    public void cueVideo(String videoId, float startSeconds) {
        if (videoId != null) {
            mainThreadHandler.post(() -> loadUrl(String.format(Locale.ENGLISH, "javascript:cueVideo('%s', %f)", videoId, startSeconds)));
        }
    }

    @Override
    public void play() {
        mainThreadHandler.post(() -> loadUrl("javascript:playVideo()"));
    }

    @Override
    public void pause() {
        mainThreadHandler.post(()-> loadUrl("javascript:pauseVideo()"));
    }

    @Override
    public void mute() {
        mainThreadHandler.post(() -> loadUrl("javascript:mute()"));
    }

    @Override
    public void unMute() {
        mainThreadHandler.post(() -> loadUrl("javascript:unMute()"));
    }

    @Override
    public void setVolume(int volumePercent) {
        // The range check runs on the caller's thread before anything is posted; both 0 and 100
        // are accepted.
        if (volumePercent < 0 || volumePercent > 100) throw new IllegalArgumentException("Volume must be between 0 and 100");
        mainThreadHandler.post(() -> loadUrl(String.format(Locale.ENGLISH, "javascript:setVolume(%d)", volumePercent)));
    }

    @Override
    public void seekTo(float time) {
        mainThreadHandler.post(() -> loadUrl(String.format(Locale.ENGLISH, "javascript:seekTo(%f)", time)));
    }

    @Override
    public void destroy() {
        youTubePlayerListeners.clear();
        // A null token removes every pending post, so no queued command runs after the WebView is
        // destroyed.
        mainThreadHandler.removeCallbacksAndMessages(null);
        super.destroy();
    }

    @Override
    public Collection<YouTubePlayerListener> getListeners() {
        // Returns a copy, so callers can iterate it while listeners are added or removed.
        return new HashSet<>(youTubePlayerListeners);
    }

    @Override
    public boolean addListener(YouTubePlayerListener listener) {
        return youTubePlayerListeners.add(listener);
    }

    @Override
    public boolean removeListener(YouTubePlayerListener listener) {
        return youTubePlayerListeners.remove(listener);
    }

    private void initWebView(IFramePlayerOptions playerOptions) throws IOException {

        getSettings().setJavaScriptEnabled(true);

        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // setMediaPlaybackRequiresUserGesture exists only from API 17, and false lets the player
        // start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        addJavascriptInterface(new YouTubePlayerBridge(this), "YouTubePlayerBridge");

        InputStream rawHTMLInputStream = getResources().openRawResource(R.raw.ch_plugin_ayp_youtube_player);
        String rawHTMLData = Utils.readHTMLFromUTF8File(rawHTMLInputStream);
        // The "<<injectedPlayerVars>>" placeholder in the HTML template is replaced with
        // playerOptions.toString().
        String data = rawHTMLData.replace("<<injectedPlayerVars>>", playerOptions.toString());

        // The origin from the options becomes the page's base URL, so the player page loads under
        // that origin instead of a blank one.
        loadDataWithBaseURL(playerOptions.getOrigin(), data, "text/html", "utf-8", null);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                Bitmap result = super.getDefaultVideoPoster();

                // When the platform has no default poster, a 1x1 bitmap is returned instead of
                // null.
                if (result == null) {
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                }
                return result;
            }
        });
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        if (isBackgroundPlaybackEnabled && (visibility == GONE || visibility == INVISIBLE)) {
            return;
        }
        super.onWindowVisibilityChanged(visibility);
    }
}
