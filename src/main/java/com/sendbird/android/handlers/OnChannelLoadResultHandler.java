package com.sendbird.android.handlers;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;

import java.util.List;

/**
 * Receives a page of channels, or the error that stopped it.
 */
public interface OnChannelLoadResultHandler {
    void onResult(List<GroupChannel> channels, SendBirdException e);
}
