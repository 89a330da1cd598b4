package com.sendbird.android.handlers;

import com.sendbird.android.GroupChannel;

import java.util.List;

/**
 * Receives the changes of a GroupChannelCollection's channel list, on the UI thread.
 */
public interface GroupChannelCollectionHandler {
    void onChannelsAdded(GroupChannelContext context, List<GroupChannel> channels);

    void onChannelsUpdated(GroupChannelContext context, List<GroupChannel> channels);

    /**
     * Deletions carry only URLs, while additions and updates carry the channels.
     */
    void onChannelsDeleted(GroupChannelContext context, List<String> deletedChannelUrls);
}
