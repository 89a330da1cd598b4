/*
 * Shows one chat message as a popup and clears it away again. show(message) first resets, then
 * stores the chat id, fills the avatar, name and time, and builds the link buttons. It then calls
 * the subclass hooks onShow, handleOnSetFileRow and handleOnSetContentLayout, and makes the view
 * visible. reset is shared by show and hide: it clears the chat id, removes the buttons and calls
 * onClear. init must run before the first show, or the main view and close button have no click
 * listeners.
 */
package io.channel.plugin.android.view.popup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.dordavel.channel.plugin.android.action.MarketingAction
import com.dordavel.channel.plugin.android.action.UserAction
import com.dordavel.channel.plugin.android.enumerate.ButtonColor
import com.dordavel.channel.plugin.android.enumerate.LinkType
import com.dordavel.channel.plugin.android.global.PrefSupervisor
import com.dordavel.channel.plugin.android.model.rest.Button
import com.dordavel.channel.plugin.android.model.rest.File
import com.dordavel.channel.plugin.android.model.rest.Marketing
import com.dordavel.channel.plugin.android.model.rest.Message
import com.dordavel.channel.plugin.android.selector.ProfileSelector
import com.dordavel.channel.plugin.android.store.PopupStore
import com.dordavel.channel.plugin.android.util.AlarmCenter
import com.dordavel.channel.plugin.android.util.Executor
import com.dordavel.channel.plugin.android.util.ResUtils
import com.dordavel.channel.plugin.android.util.TimeUtils
import com.dordavel.channel.plugin.android.util.UriUtils
import com.dordavel.channel.plugin.android.view.listener.OnPopupClickListener
import com.dordavel.channel.plugin.android.view.popup.PopupLinkButtonView
import io.channel.plugin.android.base.view.BaseView
import io.channel.plugin.android.enumerate.BindingLifecycle
import io.channel.plugin.android.view.popup.viewbinding.BasePopupViewBinding
import java.util.Locale

abstract class BasePopupView<T: ViewBinding> @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : BaseView<T>(context, attrs, defStyleAttr) {

  companion object {
    // Keeps the ratio between 1:1 and 16:9
    @JvmStatic
    fun getRatio(width: Int?, height: Int?): String {
      var ratio = "1:1"
      if (width != null && height != null && height > 0) {
        val originalRatio = width.toFloat() / height
        if (originalRatio >= 1 && originalRatio <= 16/9f) {
          ratio = String.format(Locale.ENGLISH, "%d:%d", width, height)
        } else if (originalRatio > 16/9f) {
          ratio = "16:9"
        }
      }

      return ratio
    }

    /**
     * Videos sort before images. Two images, two videos, or any pair with no video all compare
     * equal, so a stable sort keeps their incoming order.
     */
    val fileComparator = Comparator<File> { o1, o2 ->
      when {
        (o1?.isImage() == true && o2?.isImage() == true)
            || (o1?.isVideo() == true && o2?.isVideo() == true) -> {
          0
        }
        (o1?.isVideo() == true) -> -1
        (o2?.isVideo() == true) -> 1
        else -> 0
      }
    }
  }

  abstract val onPopupClickListener: OnPopupClickListener?

  abstract val popupBinding: BasePopupViewBinding

  override val bindingLifecycle: BindingLifecycle
    get() = BindingLifecycle.VIEW

  /**
   * Set by show and cleared by reset, so after hide a popup click sends nothing to the listener.
   */
  private var chatId: String? = null

  open fun init() {
    popupBinding.mainView.setOnClickListener { onPopupClick() }
    popupBinding.buttonClose.setOnClickListener { closePopup() }
  }

  fun show(message: Message) {
    // The button layout is only ever added to, so without this reset the previous message's
    // buttons would pile up.
    reset()

    chatId = message.chatId

    setProfile(message)

    setLinkButtons(message.buttons ?: listOf(), message.marketing)
    onShow(message)

    this.handleOnSetFileRow(message)
    this.handleOnSetContentLayout(message)

    if (PrefSupervisor.isEnabledPopupAlarm(context)) {
      AlarmCenter.alarm(context)
    }
    visibility = View.VISIBLE
  }

  abstract fun handleOnSetFileRow(message: Message)

  abstract fun handleOnSetContentLayout(message: Message)

  private fun setProfile(message: Message) {
    val profile = ProfileSelector.getProfile(personType = message.personType, personId = message.personId)

    popupBinding.avatarView.set(profile)
    popupBinding.textPopupName.text = profile?.name ?: ResUtils.getUnknown()
    popupBinding.textPopupTime.text = TimeUtils.getTime(message.createdAt)

    this.handleOnSetProfile(message)
  }

  abstract fun handleOnSetProfile(message: Message)

  private fun setLinkButtons(linkButtons: List<Button>, marketing: Marketing?) {
    popupBinding.layoutLinkButtons.run {
      if (linkButtons.isNotEmpty()) {
        visibility = View.VISIBLE
      } else {
        visibility = View.GONE
      }
    }

    // Each tap opens its url if there is one, sends a marketing click event and closes the popup.
    // The event is sent even when the url is null.
    linkButtons.forEach { linkButton ->
      val button = PopupLinkButtonView(context)

      button.setText(linkButton.title)
      button.setPopupButtonColor(ButtonColor.fromString(linkButton.colorVariant))

      button.setOnClickListener {
        linkButton.url?.let { url ->
          if (UriUtils.isMailToUri(url)) {
            // Drops the seven characters of the mailto: scheme and passes the rest as the address,
            // just as the tel branch drops the four of tel:.
            Executor.openEmail(button.context, url.substring(7))
          } else if (UriUtils.isTelUri(url)) {
            Executor.openCall(button.context, url.substring(4))
          } else {
            Executor.executeLinkAction(button.context, url, LinkType.URL)
          }
        }

        MarketingAction.sendClickEvent(marketing, linkButton.url)

        closePopup()
      }
      // Every button gets weight 1, so they split the layout's spare space evenly.
      popupBinding.layoutLinkButtons.addView(button, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        1.0f
      ))
    }
  }

  /**
   * Unlike onPopupClick, this path also clears the stored popup message and reports the close
   * through UserAction before hiding.
   */
  protected fun closePopup() {
    PopupStore.get().popupMessage.set(null)
    UserAction.closePopUp()
    hide()
  }

  fun hide() {
    reset()
    visibility = View.GONE
  }

  fun reset() {
    chatId = null

    popupBinding.layoutLinkButtons.removeAllViews()

    onClear()
  }

  abstract fun onShow(message: Message)

  abstract fun onClear()

  /**
   * The chat id is read before hide, because hide runs reset and that sets it back to null.
   */
  fun onPopupClick() {
    chatId?.let {
      onPopupClickListener?.onPopupClick(it)
    }
    hide()
  }

}
