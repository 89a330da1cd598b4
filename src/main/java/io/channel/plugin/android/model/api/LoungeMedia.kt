package io.channel.plugin.android.model.api

/**
 * One post of a media type (such as "instagram") that the channel shows in its lounge.
 */
class LoungeMedia(
    val url: String?,
    val thumbnailUrl: String?,
    val caption: String?,
)
