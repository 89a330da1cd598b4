/*
 * A view binding for the settings screen layout: inflate turns the layout into a view tree, and
 * bind looks up every required child by id and keeps each as a final field next to the root. bind
 * is the single place that checks the layout. It returns a binding only when all lookups succeed,
 * and otherwise throws, naming the first missing id. The root must itself be a
 * ChLoadWrapperLayout, and the chLoadWrapperSettings field refers to that same root rather than to
 * a child.
 */
package com.dordavel.channel.plugin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.activity.settings.view.SettingsHeaderView;
import com.dordavel.channel.plugin.android.view.textview.CHTextView;
import com.dordavel.channel.plugin.android.view.toggle.CHToggleView;

import io.channel.plugin.android.feature.settings.view.ChFollowUpContactItemView;
import io.channel.plugin.android.view.ChLoadWrapperLayout;

public final class ChPluginActivitySettingsBinding implements ViewBinding {
  /**
   * The same object as chLoadWrapperSettings; getRoot returns it.
   */
  @NonNull
  private final ChLoadWrapperLayout rootView;

  @NonNull
  public final CHTextView chButtonSettingsEditFollowUpContact;

  /**
   * The three follow-up contact entries share one view type and are told apart only by their ids.
   */
  @NonNull
  public final ChFollowUpContactItemView chContactEntrySettingsFollowUpEmail;

  @NonNull
  public final ChFollowUpContactItemView chContactEntrySettingsFollowUpMobileNumber;

  @NonNull
  public final ChFollowUpContactItemView chContactEntrySettingsFollowUpName;

  @NonNull
  public final View chDividerSettingsFollowUpContact;

  @NonNull
  public final AppCompatImageView chImageSettingsOption;

  @NonNull
  public final CHTextView chLayoutSettingsFollowUpContactSettingsDescription;

  @NonNull
  public final CHTextView chLayoutSettingsFollowUpContactSettingsHeader;

  /**
   * Not looked up by id: bind assigns the root view itself here, so this field and getRoot return
   * the same layout.
   */
  @NonNull
  public final ChLoadWrapperLayout chLoadWrapperSettings;

  @NonNull
  public final ConstraintLayout chOptionSettingsLanguage;

  /**
   * The four toggles are separate fields of the same CHToggleView type, each found by its own id.
   */
  @NonNull
  public final CHToggleView chSwitchSettingsEmailSubscribe;

  @NonNull
  public final CHToggleView chSwitchSettingsSoundVibrate;

  @NonNull
  public final CHToggleView chSwitchSettingsTextingSubscribe;

  @NonNull
  public final CHToggleView chSwitchSettingsTranslation;

  @NonNull
  public final AppCompatTextView chTextSettingsLanguage;

  @NonNull
  public final TextView chTextSettingsVersion;

  /**
   * The channel header view, which fills itself from channel bindings once attached.
   */
  @NonNull
  public final SettingsHeaderView chViewSettingsHeader;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * was found.
   */
  private ChPluginActivitySettingsBinding(@NonNull ChLoadWrapperLayout rootView,
      @NonNull CHTextView chButtonSettingsEditFollowUpContact,
      @NonNull ChFollowUpContactItemView chContactEntrySettingsFollowUpEmail,
      @NonNull ChFollowUpContactItemView chContactEntrySettingsFollowUpMobileNumber,
      @NonNull ChFollowUpContactItemView chContactEntrySettingsFollowUpName,
      @NonNull View chDividerSettingsFollowUpContact, @NonNull AppCompatImageView chImageSettingsOption,
      @NonNull CHTextView chLayoutSettingsFollowUpContactSettingsDescription,
      @NonNull CHTextView chLayoutSettingsFollowUpContactSettingsHeader,
      @NonNull ChLoadWrapperLayout chLoadWrapperSettings,
      @NonNull ConstraintLayout chOptionSettingsLanguage,
      @NonNull CHToggleView chSwitchSettingsEmailSubscribe,
      @NonNull CHToggleView chSwitchSettingsSoundVibrate,
      @NonNull CHToggleView chSwitchSettingsTextingSubscribe,
      @NonNull CHToggleView chSwitchSettingsTranslation,
      @NonNull AppCompatTextView chTextSettingsLanguage, @NonNull TextView chTextSettingsVersion,
      @NonNull SettingsHeaderView chViewSettingsHeader) {
    this.rootView = rootView;
    this.chButtonSettingsEditFollowUpContact = chButtonSettingsEditFollowUpContact;
    this.chContactEntrySettingsFollowUpEmail = chContactEntrySettingsFollowUpEmail;
    this.chContactEntrySettingsFollowUpMobileNumber = chContactEntrySettingsFollowUpMobileNumber;
    this.chContactEntrySettingsFollowUpName = chContactEntrySettingsFollowUpName;
    this.chDividerSettingsFollowUpContact = chDividerSettingsFollowUpContact;
    this.chImageSettingsOption = chImageSettingsOption;
    this.chLayoutSettingsFollowUpContactSettingsDescription = chLayoutSettingsFollowUpContactSettingsDescription;
    this.chLayoutSettingsFollowUpContactSettingsHeader = chLayoutSettingsFollowUpContactSettingsHeader;
    this.chLoadWrapperSettings = chLoadWrapperSettings;
    this.chOptionSettingsLanguage = chOptionSettingsLanguage;
    this.chSwitchSettingsEmailSubscribe = chSwitchSettingsEmailSubscribe;
    this.chSwitchSettingsSoundVibrate = chSwitchSettingsSoundVibrate;
    this.chSwitchSettingsTextingSubscribe = chSwitchSettingsTextingSubscribe;
    this.chSwitchSettingsTranslation = chSwitchSettingsTranslation;
    this.chTextSettingsLanguage = chTextSettingsLanguage;
    this.chTextSettingsVersion = chTextSettingsVersion;
    this.chViewSettingsHeader = chViewSettingsHeader;
  }

  @Override
  @NonNull
  public ChLoadWrapperLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChPluginActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChPluginActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here so bind always receives the layout's own root; a true
    // attachToParent then adds it to parent, which must be non-null in that case.
    View root = inflater.inflate(R.layout.ch_plugin_activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does all the null checking, so inflate adds none of its own.
    return bind(root);
  }

  @NonNull
  public static ChPluginActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each break leaves this labelled block and skips the return, landing on the throw below with
    // id still holding the lookup that failed; lookups run in the order written, so the first
    // absent view is the one reported.
    missingId: {
      id = R.id.ch_buttonSettingsEditFollowUpContact;
      // findViewById is generic, so a view found under this id but of another class fails the
      // assignment with ClassCastException rather than reaching the null check.
      CHTextView chButtonSettingsEditFollowUpContact = rootView.findViewById(id);
      if (chButtonSettingsEditFollowUpContact == null) {
        break missingId;
      }

      id = R.id.ch_contactEntrySettingsFollowUpEmail;
      ChFollowUpContactItemView chContactEntrySettingsFollowUpEmail = rootView.findViewById(id);
      if (chContactEntrySettingsFollowUpEmail == null) {
        break missingId;
      }

      id = R.id.ch_contactEntrySettingsFollowUpMobileNumber;
      ChFollowUpContactItemView chContactEntrySettingsFollowUpMobileNumber = rootView.findViewById(id);
      if (chContactEntrySettingsFollowUpMobileNumber == null) {
        break missingId;
      }

      id = R.id.ch_contactEntrySettingsFollowUpName;
      ChFollowUpContactItemView chContactEntrySettingsFollowUpName = rootView.findViewById(id);
      if (chContactEntrySettingsFollowUpName == null) {
        break missingId;
      }

      id = R.id.ch_dividerSettingsFollowUpContact;
      View chDividerSettingsFollowUpContact = rootView.findViewById(id);
      if (chDividerSettingsFollowUpContact == null) {
        break missingId;
      }

      id = R.id.ch_imageSettingsOption;
      AppCompatImageView chImageSettingsOption = rootView.findViewById(id);
      if (chImageSettingsOption == null) {
        break missingId;
      }

      id = R.id.ch_layoutSettingsFollowUpContactSettingsDescription;
      CHTextView chLayoutSettingsFollowUpContactSettingsDescription = rootView.findViewById(id);
      if (chLayoutSettingsFollowUpContactSettingsDescription == null) {
        break missingId;
      }

      id = R.id.ch_layoutSettingsFollowUpContactSettingsHeader;
      CHTextView chLayoutSettingsFollowUpContactSettingsHeader = rootView.findViewById(id);
      if (chLayoutSettingsFollowUpContactSettingsHeader == null) {
        break missingId;
      }

      // Taken from the root itself with a cast, so this step can only fail with
      // ClassCastException, never through the missing-id path.
      ChLoadWrapperLayout chLoadWrapperSettings = (ChLoadWrapperLayout) rootView;

      id = R.id.ch_optionSettingsLanguage;
      ConstraintLayout chOptionSettingsLanguage = rootView.findViewById(id);
      if (chOptionSettingsLanguage == null) {
        break missingId;
      }

      id = R.id.ch_switchSettingsEmailSubscribe;
      CHToggleView chSwitchSettingsEmailSubscribe = rootView.findViewById(id);
      if (chSwitchSettingsEmailSubscribe == null) {
        break missingId;
      }

      id = R.id.ch_switchSettingsSoundVibrate;
      CHToggleView chSwitchSettingsSoundVibrate = rootView.findViewById(id);
      if (chSwitchSettingsSoundVibrate == null) {
        break missingId;
      }

      id = R.id.ch_switchSettingsTextingSubscribe;
      CHToggleView chSwitchSettingsTextingSubscribe = rootView.findViewById(id);
      if (chSwitchSettingsTextingSubscribe == null) {
        break missingId;
      }

      id = R.id.ch_switchSettingsTranslation;
      CHToggleView chSwitchSettingsTranslation = rootView.findViewById(id);
      // For example, if the translation toggle were absent from the layout, id would hold
      // R.id.ch_switchSettingsTranslation here, the check breaks out, and the exception names that
      // id's resource.
      if (chSwitchSettingsTranslation == null) {
        break missingId;
      }

      id = R.id.ch_textSettingsLanguage;
      AppCompatTextView chTextSettingsLanguage = rootView.findViewById(id);
      if (chTextSettingsLanguage == null) {
        break missingId;
      }

      id = R.id.ch_textSettingsVersion;
      TextView chTextSettingsVersion = rootView.findViewById(id);
      if (chTextSettingsVersion == null) {
        break missingId;
      }

      id = R.id.ch_viewSettingsHeader;
      SettingsHeaderView chViewSettingsHeader = rootView.findViewById(id);
      if (chViewSettingsHeader == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups above are non-null; the root cast repeats the one
      // already made for chLoadWrapperSettings.
      return new ChPluginActivitySettingsBinding((ChLoadWrapperLayout) rootView,
          chButtonSettingsEditFollowUpContact, chContactEntrySettingsFollowUpEmail,
          chContactEntrySettingsFollowUpMobileNumber, chContactEntrySettingsFollowUpName,
          chDividerSettingsFollowUpContact, chImageSettingsOption,
          chLayoutSettingsFollowUpContactSettingsDescription,
          chLayoutSettingsFollowUpContactSettingsHeader, chLoadWrapperSettings,
          chOptionSettingsLanguage, chSwitchSettingsEmailSubscribe, chSwitchSettingsSoundVibrate,
          chSwitchSettingsTextingSubscribe, chSwitchSettingsTranslation, chTextSettingsLanguage,
          chTextSettingsVersion, chViewSettingsHeader);
    }
    // The local String reuses the label's name, which Java allows because labels and variables
    // live in separate namespaces; getResourceName turns the numeric id into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
