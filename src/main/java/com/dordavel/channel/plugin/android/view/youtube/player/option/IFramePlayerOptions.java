package com.dordavel.channel.plugin.android.view.youtube.player.option;

/**
 * The iframe player's origin and the playerVars written into the player page.
 */
public class IFramePlayerOptions {

    /**
     * Inline playback with the player's controls, started by the app rather than on load.
     */
    public static final IFramePlayerOptions DEFAULT = new IFramePlayerOptions("https://www.youtube.com");

    private final String origin;

    private IFramePlayerOptions(String origin) {
        this.origin = origin;
    }

    public String getOrigin() {
        return origin;
    }

    /**
     * The playerVars as a JavaScript object literal.
     */
    @Override
    public String toString() {
        // The origin goes into the literal unescaped, so it must hold no quote or backslash.
        // DEFAULT's fixed origin holds neither.
        return "{\"autoplay\": 0, \"controls\": 1, \"enablejsapi\": 1, \"playsinline\": 1, \"rel\": 0, "
                + "\"origin\": \"" + origin + "\"}";
    }
}
