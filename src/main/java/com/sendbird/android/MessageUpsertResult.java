package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/**
 * How storing a message changed the local messages: the type follows from the sending status of
 * the local copy it replaced (deletedMessage, null when there was none) and its own.
 */
public final class MessageUpsertResult {
    public enum UpsertType {
        NOTHING,
        PENDING_CREATED,
        PENDING_TO_FAILED,
        FAILED_TO_PENDING,
        PENDING_TO_SUCCEEDED,
        FAILED_TO_SUCCEEDED
    }

    private final BaseMessage deletedMessage;
    private final BaseMessage upsertedMessage;
    private final UpsertType type;

    MessageUpsertResult(BaseMessage deletedMessage, BaseMessage upsertedMessage) {
        this.deletedMessage = deletedMessage;
        this.upsertedMessage = upsertedMessage;
        // upsertedMessage must not be null; deletedMessage may be.
        this.type = typeOf(deletedMessage == null ? null : deletedMessage.getSendingStatus(), upsertedMessage.getSendingStatus());
    }

    /**
     * A cancelled copy counts as failed: both can be sent again.
     */
    private static UpsertType typeOf(BaseMessage.SendingStatus from, BaseMessage.SendingStatus to) {
        if (from == null) {
            // With no local copy only a pending message counts as created; one stored straight
            // away in another status is NOTHING.
            return to == BaseMessage.SendingStatus.PENDING ? UpsertType.PENDING_CREATED : UpsertType.NOTHING;
        }
        if (from == BaseMessage.SendingStatus.PENDING) {
            switch (to) {
                case FAILED:
                    return UpsertType.PENDING_TO_FAILED;
                case SUCCEEDED:
                    return UpsertType.PENDING_TO_SUCCEEDED;
                // E.g. pending to pending or pending to canceled.
                default:
                    return UpsertType.NOTHING;
            }
        }
        if (from == BaseMessage.SendingStatus.FAILED || from == BaseMessage.SendingStatus.CANCELED) {
            switch (to) {
                case PENDING:
                    return UpsertType.FAILED_TO_PENDING;
                case SUCCEEDED:
                    return UpsertType.FAILED_TO_SUCCEEDED;
                default:
                    return UpsertType.NOTHING;
            }
        }
        // A succeeded local copy, or any other status, gives NOTHING whatever it becomes.
        return UpsertType.NOTHING;
    }

    /**
     * The results of loaded messages that replaced unsent local copies: each copy is matched to
     * the loaded message with its request ID.
     */
    public static List<MessageUpsertResult> ofReplacedLocalMessages(List<BaseMessage> replacedLocalMessages, List<BaseMessage> loadedMessages) {
        List<MessageUpsertResult> results = new ArrayList<>();
        // Each local copy is matched to the first loaded message with the same request ID; a copy
        // with no match gets no result, so the list can be shorter than replacedLocalMessages.
        // Every loaded message must have a non-null request ID.
        for (BaseMessage local : replacedLocalMessages) {
            for (BaseMessage loaded : loadedMessages) {
                if (loaded.getRequestId().equals(local.getRequestId())) {
                    results.add(new MessageUpsertResult(local, loaded));
                    break;
                }
            }
        }
        return results;
    }

    public UpsertType getType() {
        return type;
    }

    public BaseMessage getUpsertedMessage() {
        return upsertedMessage;
    }

    public BaseMessage getDeletedMessage() {
        return deletedMessage;
    }

    @Override
    public String toString() {
        return "MessageUpsertResult{type=" + type + ", upsertedMessage=" + upsertedMessage
                + ", deletedMessage=" + deletedMessage + "}";
    }
}
