/*
 * Shows a list of Previewable items as full-screen pop-up pages, or a single WebPage wrapped as a
 * one-item list. setPreviewables stores the message id and submits the list, which is diffed by
 * url and size. Each bind hands the holder the stored message id, whether its position is the
 * activated one, and the volume flag, so changePosition and changeVolume update that shared state
 * and then request rebinds.
 */
package io.channel.plugin.android.feature.popup.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil

import com.dordavel.channel.plugin.android.model.entity.Previewable
import com.dordavel.channel.plugin.android.model.rest.WebPage

import io.channel.plugin.android.base.adapter.BaseListAdapter

class FullScreenPopUpListAdapter(
    private val clickListener: () -> Unit
) : BaseListAdapter<Previewable, FullScreenPopUpViewHolder>(FullScreenDiffCallback()) {

    private var messageId: String? = null
    private var activatedPosition: Int = 0
    private var volumeOn: Boolean = false

    fun setPreviewables(messageId: String, previewables: List<Previewable>) {
        this.messageId = messageId
        submitList(previewables)
    }

    fun setWebPage(messageId: String, webPage: WebPage) {
        setPreviewables(messageId, listOf(webPage))
    }

    /**
     * Rebinds both the old and the new activated position so that only those two pages redraw;
     * moving from 0 to 2 refreshes items 0 and 2.
     */
    fun changePosition(position: Int) {
        notifyItemChanged(activatedPosition)
        activatedPosition = position
        notifyItemChanged(activatedPosition)
    }

    fun changeVolume(volumeOn: Boolean) {
        this.volumeOn = volumeOn
        // Volume applies to every page, so the whole range rebinds.
        notifyItemRangeChanged(0, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FullScreenPopUpViewHolder {
        return FullScreenPopUpViewHolder.newInstance(parent, clickListener)
    }

    override fun onBindViewHolder(holder: FullScreenPopUpViewHolder, position: Int) {
        holder.bind(messageId, getItem(position), activatedPosition == position, volumeOn)
    }

    /**
     * Resets state without clearing the list or notifying, so pages already bound keep their old
     * values until they are rebound.
     */
    fun clear() {
        this.messageId = null
        this.activatedPosition = 0
        this.volumeOn = false
    }

    private class FullScreenDiffCallback : DiffUtil.ItemCallback<Previewable>() {
        override fun areItemsTheSame(oldItem: Previewable, newItem: Previewable): Boolean {
            // Identity is the url alone, so the same url with a new width or height counts as a
            // changed item, not a new one.
            return oldItem.url == newItem.url
        }

        override fun areContentsTheSame(oldItem: Previewable, newItem: Previewable): Boolean {
            return oldItem.url == newItem.url
                    && oldItem.width == newItem.width
                    && oldItem.height == newItem.height
        }

    }
}
