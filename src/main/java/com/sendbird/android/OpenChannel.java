package com.sendbird.android;

import com.google.gson.JsonElement;

/**
 * An open channel; its payload holds the keys every channel has (see BaseChannel).
 */
public class OpenChannel extends BaseChannel {
    public interface OpenChannelGetHandler {
        void onResult(OpenChannel openChannel, SendBirdException e);
    }

    public OpenChannel(JsonElement element) {
        update(element);
    }

    /**
     * The channel from the channel cache, or else from the server; answered on the calling thread,
     * which it blocks (MessageAutoResender's worker).
     */
    static void getChannelInternal(String url, final OpenChannelGetHandler handler) {
        // The cast relies on getChannel answering an OPEN request with an OpenChannel; a null
        // channel casts to null.
        getChannel(ChannelType.OPEN, url, true, true, (channel, e) -> handler.onResult((OpenChannel) channel, e));
    }

    @Override
    public ChannelType getChannelType() {
        return ChannelType.OPEN;
    }
}
