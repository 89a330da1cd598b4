/*
 * Resolves the load wrapper layout's required views once, so callers read them as fields instead
 * of searching the tree. inflate builds the tree, optionally adds it to a parent and hands it to
 * bind. bind checks each id in turn, throws naming the first one absent, and builds the holder
 * only when all six are present.
 */
package com.dordavel.channel.plugin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.activity.common.error.ErrorView;

/**
 * Holds the load wrapper's containers for content, error, empty and progress, and its default
 * error and progress views.
 */
public final class ChPluginLayoutLoadWrapperBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ErrorView chErrorLoadWrapperDefault;

  @NonNull
  public final FrameLayout chLayoutLoadWrapperContent;

  @NonNull
  public final FrameLayout chLayoutLoadWrapperEmpty;

  @NonNull
  public final FrameLayout chLayoutLoadWrapperError;

  @NonNull
  public final FrameLayout chLayoutLoadWrapperProgress;

  @NonNull
  public final ProgressBar chProgressLoadWrapperDefault;

  /**
   * Private, so only bind creates it, and every argument it gets is a view bind has found, never
   * null.
   */
  private ChPluginLayoutLoadWrapperBinding(@NonNull FrameLayout rootView,
      @NonNull ErrorView chErrorLoadWrapperDefault, @NonNull FrameLayout chLayoutLoadWrapperContent,
      @NonNull FrameLayout chLayoutLoadWrapperEmpty, @NonNull FrameLayout chLayoutLoadWrapperError,
      @NonNull FrameLayout chLayoutLoadWrapperProgress,
      @NonNull ProgressBar chProgressLoadWrapperDefault) {
    this.rootView = rootView;
    this.chErrorLoadWrapperDefault = chErrorLoadWrapperDefault;
    this.chLayoutLoadWrapperContent = chLayoutLoadWrapperContent;
    this.chLayoutLoadWrapperEmpty = chLayoutLoadWrapperEmpty;
    this.chLayoutLoadWrapperError = chLayoutLoadWrapperError;
    this.chLayoutLoadWrapperProgress = chLayoutLoadWrapperProgress;
    this.chProgressLoadWrapperDefault = chProgressLoadWrapperDefault;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout root; the six views are found within it.
    return rootView;
  }

  @NonNull
  public static ChPluginLayoutLoadWrapperBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater cannot resolve the root's layout parameters, so whoever adds the
    // root later must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChPluginLayoutLoadWrapperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the new root itself comes back, then adds it by hand;
    // attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.ch_plugin_layout_load_wrapper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChPluginLayoutLoadWrapperBinding bind(@NonNull View rootView) {
    // Holds the id under check, so after a break it still names the view that was not found.
    int id;
    // Each failed lookup breaks out of this labelled block to the throw below; the return inside
    // runs only when every lookup succeeded.
    missingId: {
      id = R.id.ch_errorLoadWrapperDefault;
      ErrorView chErrorLoadWrapperDefault = rootView.findViewById(id);
      if (chErrorLoadWrapperDefault == null) {
        break missingId;
      }

      id = R.id.ch_layoutLoadWrapperContent;
      FrameLayout chLayoutLoadWrapperContent = rootView.findViewById(id);
      if (chLayoutLoadWrapperContent == null) {
        break missingId;
      }

      id = R.id.ch_layoutLoadWrapperEmpty;
      FrameLayout chLayoutLoadWrapperEmpty = rootView.findViewById(id);
      if (chLayoutLoadWrapperEmpty == null) {
        break missingId;
      }

      id = R.id.ch_layoutLoadWrapperError;
      FrameLayout chLayoutLoadWrapperError = rootView.findViewById(id);
      if (chLayoutLoadWrapperError == null) {
        break missingId;
      }

      id = R.id.ch_layoutLoadWrapperProgress;
      FrameLayout chLayoutLoadWrapperProgress = rootView.findViewById(id);
      if (chLayoutLoadWrapperProgress == null) {
        break missingId;
      }

      id = R.id.ch_progressLoadWrapperDefault;
      ProgressBar chProgressLoadWrapperDefault = rootView.findViewById(id);
      if (chProgressLoadWrapperDefault == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a FrameLayout.
      return new ChPluginLayoutLoadWrapperBinding((FrameLayout) rootView, chErrorLoadWrapperDefault,
          chLayoutLoadWrapperContent, chLayoutLoadWrapperEmpty, chLayoutLoadWrapperError,
          chLayoutLoadWrapperProgress, chProgressLoadWrapperDefault);
    }
    // getResourceName turns the id into its full name, such as package:id/name, for the message,
    // so a missing view fails at once instead of leaving a null field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
