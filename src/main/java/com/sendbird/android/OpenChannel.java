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

    @Override
    public ChannelType getChannelType() {
        return ChannelType.OPEN;
    }
}
