/*
 * Wraps the inflated pop-up binding, whose root view does the rendering. bind forwards the message
 * id, item, activation and volume flags, a fixed false and the click callback to that root view.
 * onRecycled resets the root view so a reused holder starts empty.
 */
package io.channel.plugin.android.feature.popup.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import com.dordavel.channel.plugin.android.databinding.ChHolderFullScreenPopUpBinding
import com.dordavel.channel.plugin.android.model.entity.Previewable

import io.channel.plugin.android.base.view.BaseViewHolder

class FullScreenPopUpViewHolder(
    itemView: ChHolderFullScreenPopUpBinding,
    private val listener: () -> Unit
) : BaseViewHolder<ChHolderFullScreenPopUpBinding>(itemView) {

    fun bind(messageId: String?, previewableMedia: Previewable, activate: Boolean, volumeOn: Boolean) {
        binding.root.bind(
            messageId,
            previewableMedia,
            activate,
            volumeOn,
            false,
            listener,
        )
    }

    override fun onRecycled() {
        binding.root.reset()
    }

    companion object {
        fun newInstance(parent: ViewGroup, clickListener: () -> Unit): FullScreenPopUpViewHolder {
            // Inflates with attachToRoot false because RecyclerView attaches the item view itself.
            return FullScreenPopUpViewHolder(
                ChHolderFullScreenPopUpBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false,
                ),
                clickListener
            )
        }
    }
}
