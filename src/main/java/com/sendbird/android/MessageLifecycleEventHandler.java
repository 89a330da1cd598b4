package com.sendbird.android;

/**
 * Hears what becomes of the messages this client sends: onSent when the server took one.
 */
interface MessageLifecycleEventHandler {
    void onSent(BaseChannel channel, BaseMessage machineChange);

    void onUpdated(BaseChannel channel, BaseMessage serverChange);
}
