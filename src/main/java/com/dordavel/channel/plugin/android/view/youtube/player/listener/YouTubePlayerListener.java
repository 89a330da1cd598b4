package com.dordavel.channel.plugin.android.view.youtube.player.listener;

import com.dordavel.channel.plugin.android.view.youtube.player.YouTubePlayer;

/**
 * Player events, called on the main thread.
 */
public interface YouTubePlayerListener {

    /**
     * @param state one of UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING and VIDEO_CUED
     */
    void onStateChange(YouTubePlayer youTubePlayer, String state);

    /**
     * @param error the iframe player's error code, e.g. "100" for a video that was not found
     */
    void onError(YouTubePlayer youTubePlayer, String error);
}
