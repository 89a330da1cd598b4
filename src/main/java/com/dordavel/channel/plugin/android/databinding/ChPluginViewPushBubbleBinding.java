/*
 * Gives typed access to every required view of the bubble popup layout, resolved once so callers
 * use fields instead of searching the tree. inflate creates the tree without attaching it,
 * optionally adds it to the parent, then hands it to bind. bind looks up each id in a fixed order,
 * stops at the first one absent and throws naming it, and builds the holder only when every view
 * is present. The root serves twice: as the private rootView behind getRoot() and as the public
 * chRootPopUp.
 */
package com.dordavel.channel.plugin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.view.layout.AvatarLayout;
import com.dordavel.channel.plugin.android.view.layout.message.TextMessageView;
import com.dordavel.channel.plugin.android.view.textview.CHTextView;
import com.dordavel.channel.plugin.android.view.textview.FileRowTextView;

import io.channel.plugin.android.view.video.PopupMediaView;

/**
 * Holds the bubble popup's views: the message card with its sender, text, file row, media and
 * link buttons, and the form prompt below it.
 */
public final class ChPluginViewPushBubbleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * All fields are final and set once in the constructor, and bind passes only views it found, so
   * none is ever null.
   */
  @NonNull
  public final AvatarLayout chAvatarPopUp;

  @NonNull
  public final CHTextView chButtonBubblePopupFormClose;

  @NonNull
  public final CHTextView chButtonPopUpClose;

  @NonNull
  public final CardView chCardBubbleContents;

  @NonNull
  public final CardView chCardBubblePopupForm;

  @NonNull
  public final ImageView chImageBubblePopupForm;

  /**
   * Declared as a plain View, so only View methods such as setVisibility are available on it
   * without a cast.
   */
  @NonNull
  public final View chImagePopUpImageMultiple;

  @NonNull
  public final LinearLayout chLayoutBubbleForms;

  @NonNull
  public final LinearLayout chLayoutPopUpLinkButtons;

  @NonNull
  public final LinearLayout chLayoutPopupContentLayout;

  @NonNull
  public final LinearLayout chLayoutPopupProfileContentLayout;

  @NonNull
  public final PopupMediaView chPopUpMedia;

  /**
   * Unlike the other fields, this one comes from no id lookup: it is the inflated root itself.
   */
  @NonNull
  public final LinearLayout chRootPopUp;

  @NonNull
  public final TextView chTextBubblePopupFormDescription;

  @NonNull
  public final TextView chTextBubblePopupFormTitle;

  @NonNull
  public final FileRowTextView chTextPopUpFileName;

  @NonNull
  public final CHTextView chTextPopUpName;

  @NonNull
  public final CHTextView chTextPopUpTime;

  /**
   * Held apart from chPopUpMedia under its own id; both are required, and either one absent makes
   * bind throw.
   */
  @NonNull
  public final FrameLayout chViewPopUpMedia;

  @NonNull
  public final TextMessageView chViewPopUpMessage;

  /**
   * Stores each parameter as is with no checks; bind, its only caller, has already found every
   * view.
   */
  private ChPluginViewPushBubbleBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarLayout chAvatarPopUp, @NonNull CHTextView chButtonBubblePopupFormClose,
      @NonNull CHTextView chButtonPopUpClose, @NonNull CardView chCardBubbleContents,
      @NonNull CardView chCardBubblePopupForm, @NonNull ImageView chImageBubblePopupForm,
      @NonNull View chImagePopUpImageMultiple, @NonNull LinearLayout chLayoutBubbleForms,
      @NonNull LinearLayout chLayoutPopUpLinkButtons,
      @NonNull LinearLayout chLayoutPopupContentLayout,
      @NonNull LinearLayout chLayoutPopupProfileContentLayout, @NonNull PopupMediaView chPopUpMedia,
      @NonNull LinearLayout chRootPopUp, @NonNull TextView chTextBubblePopupFormDescription,
      @NonNull TextView chTextBubblePopupFormTitle, @NonNull FileRowTextView chTextPopUpFileName,
      @NonNull CHTextView chTextPopUpName, @NonNull CHTextView chTextPopUpTime,
      @NonNull FrameLayout chViewPopUpMedia, @NonNull TextMessageView chViewPopUpMessage) {
    this.rootView = rootView;
    this.chAvatarPopUp = chAvatarPopUp;
    this.chButtonBubblePopupFormClose = chButtonBubblePopupFormClose;
    this.chButtonPopUpClose = chButtonPopUpClose;
    this.chCardBubbleContents = chCardBubbleContents;
    this.chCardBubblePopupForm = chCardBubblePopupForm;
    this.chImageBubblePopupForm = chImageBubblePopupForm;
    this.chImagePopUpImageMultiple = chImagePopUpImageMultiple;
    this.chLayoutBubbleForms = chLayoutBubbleForms;
    this.chLayoutPopUpLinkButtons = chLayoutPopUpLinkButtons;
    this.chLayoutPopupContentLayout = chLayoutPopupContentLayout;
    this.chLayoutPopupProfileContentLayout = chLayoutPopupProfileContentLayout;
    this.chPopUpMedia = chPopUpMedia;
    this.chRootPopUp = chRootPopUp;
    this.chTextBubblePopupFormDescription = chTextBubblePopupFormDescription;
    this.chTextBubblePopupFormTitle = chTextBubblePopupFormTitle;
    this.chTextPopUpFileName = chTextPopUpFileName;
    this.chTextPopUpName = chTextPopUpName;
    this.chTextPopUpTime = chTextPopUpTime;
    this.chViewPopUpMedia = chViewPopUpMedia;
    this.chViewPopUpMessage = chViewPopUpMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout root, the view to place on screen; every other field was found
    // within it.
    return rootView;
  }

  @NonNull
  public static ChPluginViewPushBubbleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater cannot resolve the root's layout parameters, so whoever adds the
    // root later must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChPluginViewPushBubbleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false keeps the inflater returning the new root itself, which addView then
    // adds; attachToParent true with a null parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.ch_plugin_view_push_bubble, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChPluginViewPushBubbleBinding bind(@NonNull View rootView) {
    // Holds the id under check, so after a break it still names the view that was not found.
    int id;
    // Labelled block whose every failed lookup breaks to the throw below; the return inside it
    // runs only when all checks pass.
    missingId: {
      // Lookups run in alphabetical order of the id names, so when several views are absent the
      // error names only the first of them.
      id = R.id.ch_avatarPopUp;
      // findViewById's generic result is cast to the declared type on assignment, so a view of
      // another class under this id throws ClassCastException instead of counting as missing.
      AvatarLayout chAvatarPopUp = rootView.findViewById(id);
      if (chAvatarPopUp == null) {
        break missingId;
      }

      id = R.id.ch_buttonBubblePopupFormClose;
      CHTextView chButtonBubblePopupFormClose = rootView.findViewById(id);
      if (chButtonBubblePopupFormClose == null) {
        break missingId;
      }

      id = R.id.ch_buttonPopUpClose;
      CHTextView chButtonPopUpClose = rootView.findViewById(id);
      if (chButtonPopUpClose == null) {
        break missingId;
      }

      id = R.id.ch_cardBubbleContents;
      CardView chCardBubbleContents = rootView.findViewById(id);
      if (chCardBubbleContents == null) {
        break missingId;
      }

      id = R.id.ch_cardBubblePopupForm;
      CardView chCardBubblePopupForm = rootView.findViewById(id);
      if (chCardBubblePopupForm == null) {
        break missingId;
      }

      id = R.id.ch_imageBubblePopupForm;
      ImageView chImageBubblePopupForm = rootView.findViewById(id);
      if (chImageBubblePopupForm == null) {
        break missingId;
      }

      id = R.id.ch_imagePopUpImageMultiple;
      // Looked up as View, so a widget of any class under this id is accepted.
      View chImagePopUpImageMultiple = rootView.findViewById(id);
      if (chImagePopUpImageMultiple == null) {
        break missingId;
      }

      id = R.id.ch_layoutBubbleForms;
      LinearLayout chLayoutBubbleForms = rootView.findViewById(id);
      if (chLayoutBubbleForms == null) {
        break missingId;
      }

      id = R.id.ch_layoutPopUpLinkButtons;
      LinearLayout chLayoutPopUpLinkButtons = rootView.findViewById(id);
      if (chLayoutPopUpLinkButtons == null) {
        break missingId;
      }

      id = R.id.ch_layoutPopupContentLayout;
      LinearLayout chLayoutPopupContentLayout = rootView.findViewById(id);
      if (chLayoutPopupContentLayout == null) {
        break missingId;
      }

      id = R.id.ch_layoutPopupProfileContentLayout;
      LinearLayout chLayoutPopupProfileContentLayout = rootView.findViewById(id);
      if (chLayoutPopupProfileContentLayout == null) {
        break missingId;
      }

      id = R.id.ch_popUpMedia;
      PopupMediaView chPopUpMedia = rootView.findViewById(id);
      if (chPopUpMedia == null) {
        break missingId;
      }

      // Taken straight from rootView with no lookup or null check, so it can never be the missing
      // view; the cast throws ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout chRootPopUp = (LinearLayout) rootView;

      id = R.id.ch_textBubblePopupFormDescription;
      TextView chTextBubblePopupFormDescription = rootView.findViewById(id);
      if (chTextBubblePopupFormDescription == null) {
        break missingId;
      }

      id = R.id.ch_textBubblePopupFormTitle;
      TextView chTextBubblePopupFormTitle = rootView.findViewById(id);
      if (chTextBubblePopupFormTitle == null) {
        break missingId;
      }

      id = R.id.ch_textPopUpFileName;
      FileRowTextView chTextPopUpFileName = rootView.findViewById(id);
      if (chTextPopUpFileName == null) {
        break missingId;
      }

      id = R.id.ch_textPopUpName;
      CHTextView chTextPopUpName = rootView.findViewById(id);
      if (chTextPopUpName == null) {
        break missingId;
      }

      id = R.id.ch_textPopUpTime;
      CHTextView chTextPopUpTime = rootView.findViewById(id);
      if (chTextPopUpTime == null) {
        break missingId;
      }

      id = R.id.ch_viewPopUpMedia;
      FrameLayout chViewPopUpMedia = rootView.findViewById(id);
      if (chViewPopUpMedia == null) {
        break missingId;
      }

      id = R.id.ch_viewPopUpMessage;
      TextMessageView chViewPopUpMessage = rootView.findViewById(id);
      if (chViewPopUpMessage == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as chRootPopUp, so both fields hold
      // one object.
      return new ChPluginViewPushBubbleBinding((LinearLayout) rootView, chAvatarPopUp,
          chButtonBubblePopupFormClose, chButtonPopUpClose, chCardBubbleContents,
          chCardBubblePopupForm, chImageBubblePopupForm, chImagePopUpImageMultiple,
          chLayoutBubbleForms, chLayoutPopUpLinkButtons, chLayoutPopupContentLayout,
          chLayoutPopupProfileContentLayout, chPopUpMedia, chRootPopUp,
          chTextBubblePopupFormDescription, chTextBubblePopupFormTitle, chTextPopUpFileName,
          chTextPopUpName, chTextPopUpTime, chViewPopUpMedia, chViewPopUpMessage);
    }
    // getResourceName gives the full name of the failed id, such as package:id/name, for the
    // message; no partly filled holder is ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
