package com.sendbird.android.utils

import com.sendbird.android.BaseMessage
import com.sendbird.android.MessageUpsertResult
import com.sendbird.android.MessageUpsertResult.UpsertType

/**
 * The messages that moved from pending or failed to succeeded, which are announced as sent.
 */
fun List<MessageUpsertResult>.filterMapToSentMessages(): List<BaseMessage> =
    filter { it.type == UpsertType.PENDING_TO_SUCCEEDED || it.type == UpsertType.FAILED_TO_SUCCEEDED }
        .map { it.upsertedMessage }
