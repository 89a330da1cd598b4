/*
 * Wraps ordinary content with error, empty and progress panels and switches their visibility
 * according to loadState. Children declared in XML get ChLoadWrapperLayoutParams from
 * generateLayoutParams, and onChildViewAdd uses each one's contentType to route it into a panel or
 * into the content container. Custom panel views can come from the ch_errorView, ch_emptyView and
 * ch_progressView attributes during init or from the setters later, and each call replaces what
 * that panel held. Setting loadState toggles the content container and, per panel, either the
 * custom view's wrapper or the built-in default view.
 */
package io.channel.plugin.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dordavel.channel.plugin.android.R
import com.dordavel.channel.plugin.android.activity.common.error.OnErrorRefreshClickListener
import com.dordavel.channel.plugin.android.databinding.ChPluginLayoutLoadWrapperBinding
import com.dordavel.channel.plugin.android.enumerate.LoadState
import io.channel.plugin.android.base.view.BaseView

open class ChLoadWrapperLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : BaseView<ChPluginLayoutLoadWrapperBinding>(context, attrs, defStyleAttr) {

    /**
     * All three panel checks run on every assignment, so the previously shown panel is hidden
     * before the new one appears, and content stays visible only for IDLE. Example: assigning
     * LOADING with no custom progress view shows chProgressLoadWrapperDefault and hides the
     * content container.
     */
    var loadState: LoadState = LoadState.IDLE
        set(value) {
            field = value
            setWrapperVisibility(value == LoadState.ERROR, errorView, binding.chErrorLoadWrapperDefault, binding.chLayoutLoadWrapperError)
            // No built-in empty view exists, so without a custom empty view this call changes
            // nothing.
            setWrapperVisibility(value == LoadState.EMPTY, emptyView, null, binding.chLayoutLoadWrapperEmpty)
            setWrapperVisibility(value == LoadState.LOADING, progressView, binding.chProgressLoadWrapperDefault, binding.chLayoutLoadWrapperProgress)
            if (value == LoadState.IDLE) {
                binding.chLayoutLoadWrapperContent.visibility = VISIBLE
            } else {
                binding.chLayoutLoadWrapperContent.visibility = GONE
            }
        }

    /**
     * Called only through the built-in error view's refresh click wired in init; a custom error
     * view gets no such hookup here.
     */
    var onErrorRefreshClickListener: (() -> Unit)? = null

    /**
     * Used by the resource-id setters, which inflate with a null parent, so the inflated root's
     * own XML layout params are not applied and the MATCH_PARENT defaults are used instead.
     */
    private val inflater = LayoutInflater.from(context)

    /**
     * Stays null until a custom view is set; once non-null, setWrapperVisibility toggles this
     * panel's wrapper instead of its default view.
     */
    private var errorView: View? = null
    private var emptyView: View? = null
    private var progressView: View? = null

    override fun initBinding(): ChPluginLayoutLoadWrapperBinding =
        ChPluginLayoutLoadWrapperBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        binding.chErrorLoadWrapperDefault.setOnErrorRefreshClickListener(object : OnErrorRefreshClickListener {
            override fun onRefreshClick() {
                onErrorRefreshClickListener?.invoke()
            }
        })

        // A resource id of 0 means the attribute is absent, and the id setters return early on 0.
        val attrs = context.theme.obtainStyledAttributes(attrs, R.styleable.ChLoadWrapperLayout, 0, 0)
        try {
            setErrorView(attrs.getResourceId(R.styleable.ChLoadWrapperLayout_ch_errorView, 0))
            setEmptyView(attrs.getResourceId(R.styleable.ChLoadWrapperLayout_ch_emptyView, 0))
            setProgressView(attrs.getResourceId(R.styleable.ChLoadWrapperLayout_ch_progressView, 0))
        } finally {
            attrs.recycle()
        }
    }

    /**
     * Created for each XML child by generateLayoutParams, and with null attributes by
     * generateDefaultLayoutParams. A missing contentType reads as -1, which leaves contentType
     * null and marks the child as ordinary content.
     */
    private inner class ChLoadWrapperLayoutParams(context: Context, attrs: AttributeSet?) : LayoutParams(context, attrs) {

        var contentType: ContentType? = null
            private set

        init {
            val attrs = context.theme.obtainStyledAttributes(attrs, R.styleable.ChLoadWrapperLayout_Layout, 0, 0)
            try {
                contentType = ContentType.fromId(
                    attrs.getInt(R.styleable.ChLoadWrapperLayout_Layout_ch_layout_lwl_contentType, -1)
                )
            } finally {
                attrs.recycle()
            }
        }
    }

    private enum class ContentType(val id: Int) {
        ERROR(0),
        EMPTY(1),
        PROGRESS(2);

        companion object {
            /**
             * Returns null for a null id or any id not listed, such as the -1 default.
             */
            fun fromId(id: Int?): ContentType? =
                values().find { type ->
                    id != null && type.id == id
                }
        }
    }

    fun setErrorView(id: Int) {
        if (id == 0) {
            return
        }

        val errorView = inflater.inflate(id, null)
        setErrorView(errorView)
    }

    fun setEmptyView(id: Int) {
        if (id == 0) {
            return
        }

        val emptyView = inflater.inflate(id, null)
        setEmptyView(emptyView)
    }

    fun setProgressView(id: Int) {
        if (id == 0) {
            return
        }

        val progressView = inflater.inflate(id, null)
        setProgressView(progressView)
    }

    /**
     * Clears the error wrapper before adding, so only the latest view remains there. The -1 index
     * appends the view.
     */
    fun setErrorView(view: View, params: LayoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT)
    ) {
        errorView = view
        with(binding.chLayoutLoadWrapperError) {
            removeAllViews()
            addView(view, -1, params)
        }
    }

    fun setEmptyView(view: View, params: LayoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT)
    ) {
        emptyView = view
        with(binding.chLayoutLoadWrapperEmpty) {
            removeAllViews()
            addView(view, -1, params)
        }
    }

    fun setProgressView(view: View, params: LayoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT)
    ) {
        progressView = view
        with(binding.chLayoutLoadWrapperProgress) {
            removeAllViews()
            addView(view, -1, params)
        }
    }

    override fun onChildViewAdd(child: View, params: ViewGroup.LayoutParams) {
        // Children whose params are not ChLoadWrapperLayoutParams, or have a null contentType,
        // fall through to the content container.
        val chParams = params as? ChLoadWrapperLayoutParams

        // add child view to specific layout
        if (chParams != null) {
            when (chParams.contentType) {
                ContentType.ERROR -> {
                    // The cast cannot fail because ChLoadWrapperLayoutParams extends LayoutParams.
                    setErrorView(child, params as LayoutParams)
                    return
                }
                ContentType.EMPTY -> {
                    setEmptyView(child, params as LayoutParams)
                    return
                }
                ContentType.PROGRESS -> {
                    setProgressView(child, params as LayoutParams)
                    return
                }
                else -> {}
            }
        }

        // add child to the general layout
        binding.chLayoutLoadWrapperContent.addView(child, -1, params)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return ChLoadWrapperLayoutParams(context, null)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return ChLoadWrapperLayoutParams(context, attrs)
    }

    private fun setWrapperVisibility(
        visible: Boolean,
        conditionView: View?,
        defaultView: View?,
        wrapper: View,
    ) {
        // The wrapper itself is only toggled once a custom view exists. Without one, only
        // defaultView is toggled, and a null defaultView, as for the empty panel, means nothing
        // changes.
        if (conditionView == null) {
            if (defaultView != null) {
                if (visible) {
                    defaultView.visibility = VISIBLE
                } else {
                    defaultView.visibility = GONE
                }
            }
        } else {
            if (visible) {
                wrapper.visibility = VISIBLE
            } else {
                wrapper.visibility = GONE
            }
        }
    }

}
