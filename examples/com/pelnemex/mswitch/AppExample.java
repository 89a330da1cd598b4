package com.pelnemex.mswitch;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part: builds the app's package list, creates its native modules with a
 * ReactApplicationContext and calls every FingerManager method as the script side would.
 * Run: mvn -q test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

  private static Callback print(String call) {
    // Only the first callback argument is printed; a callback invoked with no arguments would
    // throw.
    return args -> System.out.println(call + " -> " + args[0]);
  }

  @Test
  public void run() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    List<NativeModule> modules = new ArrayList<>();
    // Every package's modules are created, as the host would register them, so the printed names
    // show the whole set.
    for (ReactPackage reactPackage : MainApplication.getPackages()) {
      modules.addAll(reactPackage.createNativeModules(context));
    }
    // fm stays null unless some module is named FingerManager, and the first call below would then
    // throw.
    FingerManagerModule fm = null;
    for (NativeModule module : modules) {
      System.out.println("native module: " + module.getName());
      if (module.getName().equals("FingerManager")) fm = (FingerManagerModule) module;
    }

    fm.setDevice(print("setDevice"));
    fm.setTag("news", print("setTag(news)"));
    fm.setTag("sale", print("setTag(sale)"));
    fm.getDeviceTag(print("getDeviceTag"));
    fm.removeTag("sale", print("removeTag(sale)"));
    fm.getTag(print("getTag"));
    fm.removeAllTag(print("removeAllTag"));
    fm.getAllTag(print("getAllTag"));
    fm.setIdentity("kim", print("setIdentity(kim)"));
    fm.setUniqueIdentity("lee", true, "vip", print("setUniqueIdentity(lee, true, vip)"));
    fm.setPushAlive(false, print("setPushAlive(false)"));
    fm.setAdvertisePushEnable(true, print("setAdvertisePushEnable(true)"));
    fm.getDeviceInfo(print("getDeviceInfo"));
    fm.removeIdentity(print("removeIdentity"));

    // The push that opened the app, as MainActivity reads it from its launching intent.
    for (String msgTag : new String[] {"101", "102", "103"}) {
      // checkPush reads these static fields, so they are set before each call; each round stands
      // for one push with its tag, mode and label code.
      MainActivity.sMsgTag = msgTag;
      MainActivity.sMode = "DEFT";
      MainActivity.sLabelCode = "L" + msgTag;
      fm.checkPush(print("checkPush(" + msgTag + ")"));
    }
    // 102 was checked in by the loop above, unlike the 999 asked for at the end.
    fm.getPushContent("102", "DEFT", print("getPushContent(102, DEFT)"));
    fm.getPushList(print("getPushList"));
    fm.getPushListPage(print("getPushListPage(2, 2)"), 2, 2);
    fm.getAppReport(print("getAppReport"));

    // A harmless mistake: the content of a push that was never checked in.
    fm.getPushContent("999", "DEFT", print("getPushContent(999, DEFT)"));
  }
}
