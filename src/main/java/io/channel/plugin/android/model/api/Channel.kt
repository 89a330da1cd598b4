package io.channel.plugin.android.model.api

/**
 * A channel as the API describes it. Its colour and text colour ("#RRGGBB") are the channel's own
 * theme; null leaves the plug-in's default.
 */
class Channel @JvmOverloads constructor(
    val id: String?,
    val name: String?,
    val homepageUrl: String?,
    val color: String? = null,
    val textColor: String? = null,
)
