package com.sendbird.android.repository

import com.sendbird.android.BaseMessage
import com.sendbird.android.MessageUpsertResult
import com.sendbird.android.utils.filterMapToSentMessages

/**
 * Messages loaded for a collection. fromCache is true when the server could not be reached and
 * the cached messages stand in. replacedLocalMessages are the unsent local copies that the loaded
 * messages replaced in the local cache (MessageDataSource.upsertAll).
 */
class RepositoryMessageLoadResult @JvmOverloads constructor(
    val fromCache: Boolean,
    val messages: MutableList<BaseMessage>,
    private val replacedLocalMessages: List<BaseMessage> = emptyList()
) {
    /**
     * A new list on every call, which the caller may add to.
     */
    fun getUpsertResults(): MutableList<MessageUpsertResult> =
        MessageUpsertResult.ofReplacedLocalMessages(replacedLocalMessages, messages)

    /**
     * Only local copies that turned into sent messages (pending or failed to succeeded),
     * recomputed on each call.
     */
    fun upsertedToSentMessages(): List<BaseMessage> = getUpsertResults().filterMapToSentMessages()
}
