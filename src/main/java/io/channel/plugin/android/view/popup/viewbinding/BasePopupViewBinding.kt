package io.channel.plugin.android.view.popup.viewbinding

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.dordavel.channel.plugin.android.view.layout.AvatarLayout

/**
 * The views every popup layout has, under one name each, for the popup code they share.
 */
interface BasePopupViewBinding {
    /**
     * Every member is non-null, so each popup layout must contain all of these views to implement
     * this.
     */
    val mainView: View
    val buttonClose: View
    val layoutProfile: View
    val avatarView: AvatarLayout
    val textPopupName: AppCompatTextView
    val textPopupTime: AppCompatTextView
    val layoutLinkButtons: LinearLayout
}
