/*
 * Renders a chat message as a floating bubble popup. onShow reads the stored bubble option and
 * places the view before it fills anything. It then shows the message text, or the web page title,
 * binds the first previewable item, and adds a form summary when the message has a form. The
 * base-class hooks handleOnSetContentLayout, handleOnSetProfile and handleOnSetFileRow switch the
 * content area, avatar and file-name row from the same message. All of these share the binding
 * that initBinding inflates. onMeasure caps the width, and onClear stops and hides the media.
 */
package io.channel.plugin.android.view.popup

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import com.dordavel.channel.plugin.android.R
import com.dordavel.channel.plugin.android.databinding.ChPluginViewPushBubbleBinding
import com.dordavel.channel.plugin.android.model.entity.Previewable
import com.dordavel.channel.plugin.android.model.rest.Block
import com.dordavel.channel.plugin.android.model.rest.Message
import com.dordavel.channel.plugin.android.model.rest.WebPage
import com.dordavel.channel.plugin.android.store.SettingsStore
import com.dordavel.channel.plugin.android.util.ResUtils
import com.dordavel.channel.plugin.android.view.listener.OnPopupClickListener

import io.channel.plugin.android.enumerate.BubblePosition
import io.channel.plugin.android.extension.ifTrue
import io.channel.plugin.android.extension.orElse
import io.channel.plugin.android.open.option.BubbleOption
import io.channel.plugin.android.selector.ColorSelector
import io.channel.plugin.android.view.popup.viewbinding.BasePopupViewBinding
import io.channel.plugin.android.view.popup.viewbinding.BubblePopupViewBinding

class BubblePopupView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BasePopupView<ChPluginViewPushBubbleBinding>(context, attrs, defStyleAttr) {

    override var onPopupClickListener: OnPopupClickListener? = null

    override fun initBinding(): ChPluginViewPushBubbleBinding {
        // attachToRoot is true, so the inflated layout becomes this view's child at once.
        return ChPluginViewPushBubbleBinding.inflate(LayoutInflater.from(context), this, true)
    }

    /**
     * Lazy, so the wrapper is only built on first use, after the binding exists.
     */
    override val popupBinding: BasePopupViewBinding by lazy {
        BubblePopupViewBinding(binding)
    }

    init { init() }

    override fun onShow(message: Message) {
        // The option is read again on every show, so a changed setting takes effect on the next
        // popup.
        setPopupPosition(SettingsStore.get().bubbleOptionState.get())
        setText(
            message.blocks ?: listOf(),
            message.webPage,
            message.primaryFile?.isPreviewable()
        )

        // Sorting before filtering makes element 0 the first previewable file in comparator order.
        // The result is null when the message has no files.
        val previewableFiles = message.files?.sortedWith(fileComparator)?.filter {
            it.isPreviewable()
        }

        // A web page takes priority over files. With neither, the media player is reset so stale
        // content does not remain.
        if (message.webPage != null) {
            setPreviewable(message, listOfNotNull(message.webPage))
        } else if (previewableFiles != null && previewableFiles.isNotEmpty()) {
            setPreviewable(message, previewableFiles)
        } else {
            binding.chPopUpMedia.reset()
        }

        // The regular contents are hidden while the form bubble shows its own close button
        binding.chCardBubbleContents.isVisible = !shouldShowFormBubbleCloseButton(message)
        setFormContent(message)
    }

    override fun handleOnSetContentLayout(message: Message) {
        with(binding) {
            // The content area is shown if the message has any of blocks, files or a web page.
            chLayoutPopupContentLayout.isVisible =
                message.blocks != null || message.hasFiles() || message.webPage != null
        }
    }

    override fun handleOnSetProfile(message: Message) {
        with(binding) {
            chAvatarPopUp.isVisible = !message.hasPreview()
        }
    }

    override fun handleOnSetFileRow(message: Message) {
        with(binding) {
            val files = message.files?.sortedWith(fileComparator)

            // The row needs files, plus either no blocks or no previewable file. For example,
            // blocks with a previewable image hide the row, since the media view already shows
            // that file.
            chTextPopUpFileName.isVisible =
                !files.isNullOrEmpty() && (message.blocks == null || !message.containsPreviewableFile())
            if (chTextPopUpFileName.isVisible) {
                // extraSize receives the full file count, or 0 when files is null.
                chTextPopUpFileName.setFile(
                    file = files?.get(0),
                    extraSize = orElse(files?.size, 0)
                )
            }
        }
    }

    private fun setText(
        blocks: List<Block>,
        webPage: WebPage?,
        hasPreviewableFile: Boolean?
    ) {
        with(binding) {
            if (blocks.isNotEmpty()) {
                chViewPopUpMessage.isVisible = true
                // Trace: false gives 1 line, while true or null both give 2 lines.
                chViewPopUpMessage.maxLines = ifTrue(
                    hasPreviewableFile?.let { !it } ?: false,
                    1,
                    2
                )
                chViewPopUpMessage.setBlocks(blocks)
            } else if (webPage != null) {
                chViewPopUpMessage.isVisible = true
                chViewPopUpMessage.maxLines = 2
                // Uses the title, falls back to the url, and ends with an empty string if both are
                // null.
                chViewPopUpMessage.text = orElse(webPage.title, webPage.url).orEmpty()
            } else {
                chViewPopUpMessage.isVisible = false
                chViewPopUpMessage.text = ""
            }
        }
    }

    private fun setPreviewable(message: Message, previewable: List<Previewable>) {
        with(binding) {
            (chViewPopUpMedia.layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio =
                getRatio(previewable[0].width, previewable[0].height)
            // The multiple-items marker appears only when more than one item is given, but only
            // element 0 is bound below.
            chImagePopUpImageMultiple.isVisible = previewable.size > 1
            chViewPopUpMedia.isVisible = message.hasPreview()
            chPopUpMedia.bind(
                messageId = message.id,
                data = previewable[0],
                showsPlayButton = true,
                showsMuteButton = false,
                autoPlay = true,
                {
                    // Tapping the media goes through the same click path as the rest of the popup.
                    onPopupClick()
                }
            )
        }
    }

    private fun setFormContent(message: Message) {
        with(binding) {
            val form = message.form
            if (form == null) {
                chLayoutBubbleForms.isVisible = false
            } else {
                chLayoutBubbleForms.isVisible = true
                chLayoutBubbleForms.setOnClickListener {
                    onPopupClick()
                }
                chTextBubblePopupFormTitle.text =
                    form.inputs.getOrNull(0)?.label
                // Two or more inputs format the count into the plural string, for example 3 gives
                // the count text with 3. Zero or one input uses the single-question string.
                chTextBubblePopupFormDescription.text = if (form.inputs.size > 1) {
                    String.format(
                        ResUtils.getString(context, "ch.popup.question_count"),
                        form.inputs.size
                    )
                } else {
                    ResUtils.getString(context, "ch.popup.question")
                }

                // The channel background colours the card, and the foreground tints the icon with
                // SRC_IN so only its shape keeps colour.
                val (bgColor, fgColor) = ColorSelector.getChannelColor(context)
                chImageBubblePopupForm.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN)
                chCardBubblePopupForm.setCardBackgroundColor(bgColor)

                with(binding.chButtonBubblePopupFormClose) {
                    // This uses the same check that hid the regular contents in onShow, so the
                    // close button and the hidden contents always go together.
                    isVisible = shouldShowFormBubbleCloseButton(message)
                }

                binding.chButtonBubblePopupFormClose.setOnClickListener {
                    closePopup()
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var updatedWidthMeasureSpec = widthMeasureSpec
        // When the offered width exceeds the max-width dimension, the spec is rebuilt at that
        // maximum with the original mode. For example, a max of 300 and AT_MOST 1080 becomes
        // AT_MOST 300.
        if (ResUtils.getDimen(context, R.dimen.ch_popup_max_width) < MeasureSpec.getSize(updatedWidthMeasureSpec)) {
            val modeMeasureSpec = MeasureSpec.getMode(updatedWidthMeasureSpec)
            updatedWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(ResUtils.getDimen(context, R.dimen.ch_popup_max_width).toInt(), modeMeasureSpec)
        }
        super.onMeasure(updatedWidthMeasureSpec, heightMeasureSpec)
    }

    /**
     * 버블 위치를 업데이트한다.
     * @param bubbleOption 버블 위치 정보
     */
    private fun setPopupPosition(bubbleOption: BubbleOption?) {
        // A null option falls back to a default BubbleOption.
        val option = bubbleOption ?: BubbleOption()
        (layoutParams as? FrameLayout.LayoutParams)?.apply {
            // TOP and BOTTOM each set the gravity and put the y margin on that edge, and they zero
            // the opposite edge. Other positions leave the params unchanged.
            when (option.position) {
                BubblePosition.TOP -> {
                    gravity = Gravity.TOP
                    setMargins(leftMargin, option.pixelsYMargin.toInt(), rightMargin, 0)
                }

                BubblePosition.BOTTOM -> {
                    gravity = Gravity.BOTTOM
                    setMargins(leftMargin, 0, rightMargin, option.pixelsYMargin.toInt())
                }

                else -> {
                }
            }
        }?.let {
            // Assigning layoutParams back requests a new layout, so the changed gravity and
            // margins are applied.
            layoutParams = it
        }
    }

    override fun onClear() {
        // Resets the player and hides its container, so the next show starts without old media.
        binding.chPopUpMedia.reset()
        binding.chViewPopUpMedia.isVisible = false
    }
}
