package io.channel.plugin.android.model.repo

import io.channel.plugin.android.model.api.Session

/**
 * Every session of the user, as it stands after a change.
 */
class SessionsRepo(
    val sessions: List<Session>,
)
