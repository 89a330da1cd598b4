/*
 * The screen edge the bubble popup sits against, chosen through BubbleOption.
 */
package io.channel.plugin.android.enumerate

enum class BubblePosition {
    TOP,
    BOTTOM,
}
