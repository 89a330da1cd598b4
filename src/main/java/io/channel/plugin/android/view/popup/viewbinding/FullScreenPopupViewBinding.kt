/*
 * Adapts the generated full-screen push layout binding to BasePopupViewBinding. Each interface
 * view maps to the same-named view in this layout, matching the bubble adapter, so callers using
 * the interface can treat both popup styles alike.
 */
package io.channel.plugin.android.view.popup.viewbinding

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.dordavel.channel.plugin.android.databinding.ChPluginViewPushFullScreenBinding
import com.dordavel.channel.plugin.android.view.layout.AvatarLayout

/**
 * Holds nothing but the binding, and every getter returns that binding's view again on each
 * access, so results always come from whichever inflated layout was passed in.
 */
internal class FullScreenPopupViewBinding(
    private val binding: ChPluginViewPushFullScreenBinding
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

    override val layoutLinkButtons: LinearLayout
        get() = binding.chLayoutPopUpLinkButtons
}
