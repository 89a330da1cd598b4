/*
 * Adapts the generated bubble push layout binding to BasePopupViewBinding, so code written against
 * that interface can reach this popup's root, close button, profile area, avatar, name, time and
 * link-button row.
 */
package io.channel.plugin.android.view.popup.viewbinding

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.dordavel.channel.plugin.android.databinding.ChPluginViewPushBubbleBinding
import com.dordavel.channel.plugin.android.view.layout.AvatarLayout

/**
 * Each property below is a getter that reads the matching view from the private binding on every
 * access, so nothing is stored here.
 */
internal class BubblePopupViewBinding(
    private val binding: ChPluginViewPushBubbleBinding
) : BasePopupViewBinding {

    override val mainView: View
        get() = binding.chRootPopUp

    override val buttonClose: View
        get() = binding.chButtonPopUpClose

    override val layoutProfile: View
        get() = binding.chLayoutPopupProfileContentLayout

    override val avatarView: AvatarLayout
        get() = binding.chAvatarPopUp

    override val textPopupName: AppCompatTextView
        get() = binding.chTextPopUpName

    override val textPopupTime: AppCompatTextView
        get() = binding.chTextPopUpTime

    /**
     * Typed as LinearLayout, so the layout's link-button container must be a LinearLayout for this
     * to compile.
     */
    override val layoutLinkButtons: LinearLayout
        get() = binding.chLayoutPopUpLinkButtons
}
