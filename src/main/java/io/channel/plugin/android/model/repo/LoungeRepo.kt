package io.channel.plugin.android.model.repo

import io.channel.plugin.android.model.api.Channel
import io.channel.plugin.android.model.api.Session
import io.channel.plugin.android.model.api.UserChat

/**
 * The lounge answer: the channel, the media types it shows, and the user's user chats (newest
 * first) with their sessions.
 */
class LoungeRepo(
    val channel: Channel,
    val loungeMediaTypes: List<String>,
    val userChats: List<UserChat>,
    val sessions: List<Session>,
)
