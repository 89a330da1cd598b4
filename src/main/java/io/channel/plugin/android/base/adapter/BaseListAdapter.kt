package io.channel.plugin.android.base.adapter

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import io.channel.plugin.android.base.view.BaseViewHolder

/**
 * A list adapter whose rows learn when they are recycled.
 */
abstract class BaseListAdapter<T, VH : BaseViewHolder<*>>(
    diffCallback: DiffUtil.ItemCallback<T>,
) : ListAdapter<T, VH>(diffCallback) {

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        // Called after super, so each holder hears of recycling once the adapter's own handling is
        // done.
        holder.onRecycled()
    }
}
