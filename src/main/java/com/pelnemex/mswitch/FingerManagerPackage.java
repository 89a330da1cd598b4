/*
 * Gives the React host one native module, FingerManagerModule, bound to its application context,
 * and no view managers.
 */
package com.pelnemex.mswitch;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Hands FingerManagerModule to the host. */
public class FingerManagerPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module is built on each call, tied to the context passed in.
    return Collections.singletonList(new FingerManagerModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // No native views are exported.
    return Collections.emptyList();
  }
}
