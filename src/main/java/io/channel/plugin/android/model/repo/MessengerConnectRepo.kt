package io.channel.plugin.android.model.repo

/**
 * The messenger connection of the user's channel: uri is null when none is connected.
 */
class MessengerConnectRepo(
    val uri: String?,
)
