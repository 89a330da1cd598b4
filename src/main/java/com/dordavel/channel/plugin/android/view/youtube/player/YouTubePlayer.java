package com.dordavel.channel.plugin.android.view.youtube.player;

import com.dordavel.channel.plugin.android.view.youtube.player.listener.YouTubePlayerListener;

/**
 * Commands to an embedded video player; events come back to its listeners.
 */
public interface YouTubePlayer {

    /**
     * loadVideo starts playing, while cueVideo only prepares the video until play(). Either one
     * begins at startSeconds.
     */
    void loadVideo(String videoId, float startSeconds);

    void cueVideo(String videoId, float startSeconds);

    void play();

    void pause();

    void mute();

    void unMute();

    /**
     * @param volumePercent from 0 to 100
     */
    void setVolume(int volumePercent);

    void seekTo(float time);

    boolean addListener(YouTubePlayerListener listener);

    boolean removeListener(YouTubePlayerListener listener);
}
