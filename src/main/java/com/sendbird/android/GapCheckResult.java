/*
 * Holds what a gap check returns: the messages filling the stretch before and after the synced
 * window, whether more remain on each side, and the local copies their storing replaced.
 * getUpsertResults joins the previous and next messages, in that order, and pairs them with the
 * replaced copies through MessageUpsertResult.ofReplacedLocalMessages; upsertedToSentMessages
 * narrows those results to sent messages.
 */
package com.sendbird.android;

import com.sendbird.android.utils.ListExtensionsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages that fill a gap before and after the synced window. replacedLocalMessages are the
 * unsent local copies that the stored messages replaced (MessageDataSource.upsertAll).
 */
final class GapCheckResult {
    private final List<BaseMessage> prevMessages;
    private final List<BaseMessage> nextMessages;
    private final boolean prevHasMore;
    private final boolean nextHasMore;
    private final List<BaseMessage> replacedLocalMessages;

    GapCheckResult(List<BaseMessage> prevMessages, List<BaseMessage> nextMessages, boolean prevHasMore,
                   boolean nextHasMore, List<BaseMessage> replacedLocalMessages) {
        this.prevMessages = prevMessages;
        this.nextMessages = nextMessages;
        this.prevHasMore = prevHasMore;
        this.nextHasMore = nextHasMore;
        this.replacedLocalMessages = replacedLocalMessages;
    }

    List<BaseMessage> getPrevMessages() {
        return prevMessages;
    }

    List<BaseMessage> getNextMessages() {
        return nextMessages;
    }

    boolean prevHasMore() {
        return prevHasMore;
    }

    boolean nextHasMore() {
        return nextHasMore;
    }

    List<MessageUpsertResult> getUpsertResults() {
        // A new list, so adding the next messages leaves the held prevMessages list unchanged.
        List<BaseMessage> messages = new ArrayList<>(prevMessages);
        messages.addAll(nextMessages);
        return MessageUpsertResult.ofReplacedLocalMessages(replacedLocalMessages, messages);
    }

    List<BaseMessage> upsertedToSentMessages() {
        return ListExtensionsKt.filterMapToSentMessages(getUpsertResults());
    }
}
