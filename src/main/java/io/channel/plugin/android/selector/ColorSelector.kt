package io.channel.plugin.android.selector

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.dordavel.channel.plugin.android.R
import com.dordavel.channel.plugin.android.store.ChannelStore

object ColorSelector {

    /**
     * The current channel's background and foreground colours; the plug-in's own where the channel
     * has none or a malformed one.
     */
    fun getChannelColor(context: Context): Pair<Int, Int> {
        // channelState may hold null before a channel is known. Both colours then take the
        // plug-in's defaults.
        val channel = ChannelStore.get().channelState.get()
        return Pair(
            parse(channel?.color, ContextCompat.getColor(context, R.color.ch_channel_color)),
            parse(channel?.textColor, ContextCompat.getColor(context, R.color.ch_channel_text_color)),
        )
    }

    /**
     * Any string that Color.parseColor rejects falls back to the default instead of throwing, and
     * so does null.
     */
    private fun parse(color: String?, default: Int): Int =
        color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: default
}
