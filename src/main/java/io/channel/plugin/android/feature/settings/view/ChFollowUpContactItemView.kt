package io.channel.plugin.android.feature.settings.view

import android.content.Context
import android.util.AttributeSet
import com.dordavel.channel.plugin.android.view.textview.CHTextView

/**
 * One follow-up contact entry of the settings screen (name, email or mobile number), labelled by
 * its text key in the current language.
 */
class ChFollowUpContactItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : CHTextView(context, attrs, defStyleAttr)
