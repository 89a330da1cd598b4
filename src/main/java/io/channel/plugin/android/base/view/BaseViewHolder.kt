package io.channel.plugin.android.base.view

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * A list row built on a view binding. Its adapter calls onRecycled when the row is recycled.
 */
abstract class BaseViewHolder<T : ViewBinding>(
    val binding: T,
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * The same holder is later bound to another position, so per-item state set in binding should
     * be undone here.
     */
    abstract fun onRecycled()
}
