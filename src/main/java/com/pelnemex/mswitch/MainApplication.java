package com.pelnemex.mswitch;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/** The host's application: its package list holds the app's bridge module. */
public class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support is on in debug builds only.
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Each call builds a new list, with a new FingerManagerPackage.
      return MainApplication.getPackages();
    }
  };

  /** The app's package list, as the host builds it. */
  public static List<ReactPackage> getPackages() {
    return Collections.singletonList(new FingerManagerPackage());
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
