package io.channel.plugin.android.model.api

/**
 * The user's read state of one user chat, under that chat's id: unread counts the messages
 * received since the user last read it.
 */
class Session(
    val id: String,
    val unread: Int,
)
