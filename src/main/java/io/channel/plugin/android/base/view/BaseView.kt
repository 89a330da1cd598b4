package io.channel.plugin.android.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import io.channel.plugin.android.enumerate.BindingLifecycle

/**
 * A view that inflates its binding into itself while it is constructed, so the binding exists
 * before a subclass's own initializers run. Children added after that, such as the XML children
 * of the subclass's tag, are handed to onChildViewAdd.
 */
abstract class BaseView<T : ViewBinding>(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
) : FrameLayout(context, attrs, defStyleAttr) {

    lateinit var binding: T
        private set

    init {
        // This runs before a subclass's property initializers, so binding is set when they read
        // it. initBinding itself still sees those fields unset.
        binding = initBinding()
    }

    abstract fun initBinding(): T

    open val bindingLifecycle: BindingLifecycle
        get() = BindingLifecycle.VIEW

    /**
     * Adds the child to this view itself unless a subclass puts it somewhere else.
     */
    open fun onChildViewAdd(child: View, params: ViewGroup.LayoutParams) {
        // Index -1 appends. Calling super bypasses the addView override below, which would
        // otherwise come back here and recurse.
        super.addView(child, -1, params)
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        // The binding's root arrives while initBinding() runs, before the binding exists.
        if (this::binding.isInitialized) {
            onChildViewAdd(child, params)
        } else {
            super.addView(child, index, params)
        }
    }
}
