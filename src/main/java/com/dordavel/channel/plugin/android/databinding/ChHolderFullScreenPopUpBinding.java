/*
 * A view binding for the full-screen pop-up layout, whose root is a PopupMediaView and which
 * exposes no child views; both inflate overloads end in bind.
 */
package com.dordavel.channel.plugin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dordavel.channel.plugin.android.R;

import io.channel.plugin.android.view.video.PopupMediaView;

public final class ChHolderFullScreenPopUpBinding implements ViewBinding {
  @NonNull
  private final PopupMediaView rootView;

  private ChHolderFullScreenPopUpBinding(@NonNull PopupMediaView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public PopupMediaView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChHolderFullScreenPopUpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChHolderFullScreenPopUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the parent only supplies layout params; when
    // attachToParent is true the parent must be non-null, since it is added to explicitly.
    View root = inflater.inflate(R.layout.ch_holder_full_screen_pop_up, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChHolderFullScreenPopUpBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type fails this cast with ClassCastException.
    return new ChHolderFullScreenPopUpBinding((PopupMediaView) rootView);
  }
}
