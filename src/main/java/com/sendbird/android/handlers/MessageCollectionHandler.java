package com.sendbird.android.handlers;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;

import java.util.List;

/**
 * Receives the live changes of a MessageCollection's window and of its channel.
 */
public interface MessageCollectionHandler {
    void onMessagesAdded(MessageContext context, GroupChannel channel, List<BaseMessage> messages);

    void onMessagesUpdated(MessageContext context, GroupChannel channel, List<BaseMessage> messages);

    /**
     * Deleted messages arrive whole, unlike a deleted channel, which gives only its URL.
     */
    void onMessagesDeleted(MessageContext context, GroupChannel channel, List<BaseMessage> messages);

    /**
     * Channel changes take a GroupChannelContext, since they carry no sending status.
     */
    void onChannelUpdated(GroupChannelContext context, GroupChannel channel);

    void onChannelDeleted(GroupChannelContext context, String channelUrl);

    /**
     * The gap since the window was last synced is too large to fill; the collection should be
     * built again.
     */
    void onHugeGapDetected();
}
