package io.channel.plugin.android.open.option

import io.channel.plugin.android.enumerate.BubblePosition

/**
 * Where the app wants the bubble popup: at the bottom or the top of the screen, kept the given
 * number of pixels from that edge.
 */
class BubbleOption @JvmOverloads constructor(
    val position: BubblePosition? = BubblePosition.BOTTOM,
    val pixelsYMargin: Float = 0f,
)
