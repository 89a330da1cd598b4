package io.channel.plugin.android.view.video

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import com.dordavel.channel.plugin.android.R
import com.dordavel.channel.plugin.android.model.entity.Previewable
import com.dordavel.channel.plugin.android.model.rest.File
import com.dordavel.channel.plugin.android.model.rest.WebPage
import com.dordavel.channel.plugin.android.view.textview.CHTextView

/**
 * A popup's media: a placeholder in the media's own ratio, coloured by kind (image, video or web
 * page), since the plug-in loads no media for display. A video (a video file or a YouTube page)
 * gets a play marker and a sound marker.
 */
class PopupMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ConstraintLayout(context, attrs) {

    /**
     * This must stay above the lookups below: property initialisers run in declaration order, and
     * requireViewById throws if the layout is not inflated yet.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.ch_view_popup_media, this, true)
    }

    private val placeholder = ViewCompat.requireViewById<View>(this, R.id.ch_viewPopupMediaPlaceholder)
    private val playMarker = ViewCompat.requireViewById<CHTextView>(this, R.id.ch_textPopupMediaPlay)
    private val soundMarker = ViewCompat.requireViewById<View>(this, R.id.ch_imagePopupMediaSound)

    /**
     * messageId names the message the media belongs to. showsPlayButton shows a video's play
     * marker; showsMuteButton shows its sound marker, i.e. its sound is on and can be muted;
     * autoPlay starts the video as soon as it is shown, so its marker reads "Playing". A click
     * anywhere on the media calls onClick.
     */
    fun bind(
        messageId: String?,
        data: Previewable,
        showsPlayButton: Boolean,
        showsMuteButton: Boolean,
        autoPlay: Boolean,
        onClick: () -> Unit,
    ) {
        // A web page counts as video only when its publisher is exactly "YouTube". The match is
        // case-sensitive.
        val isVideo = (data as? File)?.isVideo() == true || (data as? WebPage)?.publisher == "YouTube"
        (placeholder.layoutParams as LayoutParams).dimensionRatio =
            if (data.width > 0 && data.height > 0) "${data.width}:${data.height}" else null
        placeholder.setBackgroundResource(
            when {
                // The web page check comes first, so a YouTube page takes the web page colour, not
                // the video colour.
                data is WebPage -> R.color.ch_media_web_page
                isVideo -> R.color.ch_media_video
                else -> R.color.ch_media_image
            }
        )
        // The layout params were changed in place, so the ratio only applies after this. For
        // example, 1920×1080 gives "1920:1080"; a zero or negative side gives null, which sets no
        // ratio.
        placeholder.requestLayout()
        playMarker.isVisible = isVideo && showsPlayButton
        // autoPlay only changes this label; nothing here starts playback.
        playMarker.setTextKey(if (autoPlay) "ch.popup.media_playing" else "ch.popup.media_play")
        soundMarker.isVisible = isVideo && showsMuteButton
        // This replaces any earlier listener, so a rebound view calls only the latest onClick.
        setOnClickListener { onClick() }
    }

    /**
     * Clears the media shown, so a reused view shows nothing stale.
     */
    fun reset() {
        // The ratio is left as it is; the next bind always sets it again.
        placeholder.background = null
        playMarker.isVisible = false
        soundMarker.isVisible = false
        setOnClickListener(null)
    }
}
