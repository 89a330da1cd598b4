package com.sendbird.android.handlers;

import com.sendbird.android.GroupChannel;

import java.util.List;

/**
 * Receives one page of group channel changelogs. The token is null when there is none to store.
 */
public interface ChannelChangeLogsHandler {
    /**
     * The token is where the next changelog request resumes.
     */
    void onResult(List<GroupChannel> updatedChannels, List<String> deletedChannelUrls, String token);
}
