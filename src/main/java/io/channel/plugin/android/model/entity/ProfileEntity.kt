package io.channel.plugin.android.model.entity

/**
 * Someone who sends messages (a manager, a bot or the user), known by person type and id.
 */
class ProfileEntity(
    val personType: String?,
    val id: String?,
    val name: String?,
)
