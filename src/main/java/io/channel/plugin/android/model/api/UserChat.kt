package io.channel.plugin.android.model.api

/**
 * A conversation of the user with the channel.
 */
class UserChat(
    val id: String,
    val name: String?,
)
