package io.channel.plugin.android.view.popup

import com.dordavel.channel.plugin.android.model.rest.Message

/**
 * True when the message is a form and nothing else (no text, files or web page): the bubble then
 * shows the form prompt alone, with its own close button.
 */
fun shouldShowFormBubbleCloseButton(message: Message): Boolean =
    message.form != null && !message.hasBlocks() && !message.hasFiles() && message.webPage == null
