/*
 * Exercises WebViewYouTubePlayer under Robolectric by reading what its ShadowWebView records: the
 * player page loaded with a base URL, the javascript: URL each control call loads, and the object
 * registered as the JavaScript interface. Setup initializes the player with a listener that
 * records whether the ready callback received this same player. Calls into the player and
 * callbacks from the bridge are both expected to be posted to the main looper, so tests check the
 * state before and after idling it.
 */
package com.dordavel.channel.plugin.android.view.youtube.player.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordavel.channel.plugin.android.view.youtube.player.YouTubePlayer;
import com.dordavel.channel.plugin.android.view.youtube.player.YouTubePlayerBridge;
import com.dordavel.channel.plugin.android.view.youtube.player.listener.YouTubePlayerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewYouTubePlayerTest {

    private WebViewYouTubePlayer player;
    private ShadowWebView webView;
    /**
     * Callbacks append here in arrival order, so one list comparison checks both content and
     * order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        player = new WebViewYouTubePlayer(RuntimeEnvironment.getApplication());
        webView = shadowOf(player);
        player.initialize(ready -> events.add("ready " + (ready == player)), null);
    }

    /**
     * Asserts the call loaded nothing synchronously, comparing the last URL by reference, then
     * idles the main looper and returns the URL the posted work loaded.
     */
    private String run(Runnable call) {
        String before = webView.getLastLoadedUrl();
        call.run();
        assertSame(before, webView.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return webView.getLastLoadedUrl();
    }

    @Test
    public void loadsThePlayerPageAndTalksThroughTheBridge() {
        ShadowWebView.LoadDataWithBaseURL page = webView.getLastLoadDataWithBaseURL();
        assertEquals("https://www.youtube.com", page.baseUrl);
        // The player variables are substituted into the page template, so no placeholder remains
        // and autoplay is off.
        assertTrue(page.data.contains("playerVars: {\"autoplay\": 0"));
        assertFalse(page.data.contains("<<injectedPlayerVars>>"));
        assertTrue(page.data.contains("function loadVideo(videoId, startSeconds)"));
        assertTrue(page.data.contains("function cueVideo(videoId, startSeconds)"));

        player.addListener(new YouTubePlayerListener() {
            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, String state) {
                events.add(state + " " + (youTubePlayer == player));
            }

            @Override
            public void onError(YouTubePlayer youTubePlayer, String error) {
                events.add("error " + error);
            }
        });
        // Calling the bridge's methods directly acts like the page's script calling back into
        // Java.
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) webView.getJavascriptInterface("YouTubePlayerBridge");
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendStateChange("PLAYING");
        bridge.sendError("100");
        // Nothing is delivered before the looper runs, showing the bridge posts each callback to
        // the main thread.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ready true", "PLAYING true", "error 100"), events);

        // Float arguments are written with six decimal places, so 12.5 becomes 12.500000.
        assertEquals("javascript:loadVideo('abc123', 12.500000)", run(() -> player.loadVideo("abc123", 12.5f)));
    }

    @Test
    public void postsEachCallToTheMainThread() {
        assertEquals("javascript:cueVideo('abc123', 0.000000)", run(() -> player.cueVideo("abc123", 0f)));
        assertEquals("javascript:playVideo()", run(player::play));
        assertEquals("javascript:pauseVideo()", run(player::pause));
        assertEquals("javascript:mute()", run(player::mute));
        assertEquals("javascript:unMute()", run(player::unMute));
        assertEquals("javascript:seekTo(61.000000)", run(() -> player.seekTo(61f)));
        // Volume accepts 0 through 100 inclusive; both ends are passed through as integers.
        assertEquals("javascript:setVolume(0)", run(() -> player.setVolume(0)));
        assertEquals("javascript:setVolume(100)", run(() -> player.setVolume(100)));
    }

    @Test
    public void refusesAVolumeOutOfRangeAndDropsCallsOnDestroy() {
        // An out-of-range volume is expected to throw at once, before anything is posted.
        assertThrows(IllegalArgumentException.class, () -> player.setVolume(101));
        assertThrows(IllegalArgumentException.class, () -> player.setVolume(-1));

        // These calls are posted before destroy; after destroy and idling no URL has been loaded,
        // so pending calls are dropped, and a null video id causes no exception here.
        player.loadVideo(null, 0f);
        player.play();
        player.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(webView.getLastLoadedUrl());
    }
}
