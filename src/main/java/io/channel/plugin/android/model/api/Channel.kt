package io.channel.plugin.android.model.api

/**
 * A channel as the API describes it.
 */
class Channel(
    val id: String?,
    val name: String?,
    val homepageUrl: String?,
)
