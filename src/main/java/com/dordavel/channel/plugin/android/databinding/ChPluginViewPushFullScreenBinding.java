/*
 * Inflates or wraps the full-screen popup layout and holds direct references to its views. Both
 * inflate overloads end in bind, which looks up each required child by id in a fixed order. The
 * first child it cannot find makes it throw, with that view's resource name in the message. The
 * layout's root serves as both the binding root and chRootPopUp.
 */
package com.dordavel.channel.plugin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.view.layout.AvatarLayout;
import com.dordavel.channel.plugin.android.view.textview.CHTextView;

/**
 * Holds the full-screen popup's root and the views it shares with the bubble popup: the sender,
 * the close button and the link buttons.
 */
public final class ChPluginViewPushFullScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AvatarLayout chAvatarPopUp;

  @NonNull
  public final CHTextView chButtonPopUpClose;

  @NonNull
  public final LinearLayout chLayoutPopUpLinkButtons;

  @NonNull
  public final LinearLayout chLayoutPopupProfileContentLayout;

  /**
   * Same object as rootView: bind casts the root rather than searching for a child, so the root
   * must itself be a FrameLayout.
   */
  @NonNull
  public final FrameLayout chRootPopUp;

  @NonNull
  public final CHTextView chTextPopUpName;

  @NonNull
  public final CHTextView chTextPopUpTime;

  private ChPluginViewPushFullScreenBinding(@NonNull FrameLayout rootView,
      @NonNull AvatarLayout chAvatarPopUp, @NonNull CHTextView chButtonPopUpClose,
      @NonNull LinearLayout chLayoutPopUpLinkButtons,
      @NonNull LinearLayout chLayoutPopupProfileContentLayout, @NonNull FrameLayout chRootPopUp,
      @NonNull CHTextView chTextPopUpName, @NonNull CHTextView chTextPopUpTime) {
    this.rootView = rootView;
    this.chAvatarPopUp = chAvatarPopUp;
    this.chButtonPopUpClose = chButtonPopUpClose;
    this.chLayoutPopUpLinkButtons = chLayoutPopUpLinkButtons;
    this.chLayoutPopupProfileContentLayout = chLayoutPopupProfileContentLayout;
    this.chRootPopUp = chRootPopUp;
    this.chTextPopUpName = chTextPopUpName;
    this.chTextPopUpTime = chTextPopUpTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChPluginViewPushFullScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChPluginViewPushFullScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, so that bind receives the layout's own root rather than the
    // parent. With attachToParent true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.ch_plugin_view_push_full_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChPluginViewPushFullScreenBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each failed lookup breaks out with id still holding the id it just tried. So
    // if both the avatar and the time are missing, the error names the avatar, which is looked up
    // first.
    missingId: {
      id = R.id.ch_avatarPopUp;
      AvatarLayout chAvatarPopUp = rootView.findViewById(id);
      if (chAvatarPopUp == null) {
        break missingId;
      }

      id = R.id.ch_buttonPopUpClose;
      CHTextView chButtonPopUpClose = rootView.findViewById(id);
      if (chButtonPopUpClose == null) {
        break missingId;
      }

      id = R.id.ch_layoutPopUpLinkButtons;
      LinearLayout chLayoutPopUpLinkButtons = rootView.findViewById(id);
      if (chLayoutPopUpLinkButtons == null) {
        break missingId;
      }

      id = R.id.ch_layoutPopupProfileContentLayout;
      LinearLayout chLayoutPopupProfileContentLayout = rootView.findViewById(id);
      if (chLayoutPopupProfileContentLayout == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here instead of reaching the
      // missing-view error.
      FrameLayout chRootPopUp = (FrameLayout) rootView;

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

      return new ChPluginViewPushFullScreenBinding((FrameLayout) rootView, chAvatarPopUp,
          chButtonPopUpClose, chLayoutPopUpLinkButtons, chLayoutPopupProfileContentLayout,
          chRootPopUp, chTextPopUpName, chTextPopUpTime);
    }
    // getResourceName gives the full "package:type/entry" form of the id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
