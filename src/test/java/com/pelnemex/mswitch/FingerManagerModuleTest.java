/*
 * Tests the FingerManager native module as the React Native host obtains it: the first package
 * from MainApplication.getPackages creates its modules and the one named FingerManager is kept.
 * Every module method answers through a Callback whose first argument is a String; call checks
 * that exactly one answer arrives synchronously and returns it, and data parses that answer as
 * JSON. Most operations need setDevice first. Push check-in reads static fields on MainActivity
 * that are filled from the launching intent, so tests either launch the activity with extras or
 * assign those fields directly.
 */
package com.pelnemex.mswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerManagerModuleTest {
  private FingerManagerModule module;
  private final List<String> answers = new ArrayList<>();

  @Before
  public void createModuleAsTheHost() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // Only the first package is searched; if none of its modules is named FingerManager the field
    // stays null and each test fails on its first call.
    for (NativeModule candidate : MainApplication.getPackages().get(0).createNativeModules(context)) {
      if (candidate.getName().equals("FingerManager")) module = (FingerManagerModule) candidate;
    }
  }

  /**
   * The callback keeps only args[0] cast to String, and the size check fails a method that answers
   * twice or does not answer before returning.
   */
  private String call(java.util.function.Consumer<com.facebook.react.bridge.Callback> method) {
    int before = answers.size();
    method.accept(args -> answers.add((String) args[0]));
    assertEquals("each call answers once", before + 1, answers.size());
    return answers.get(before);
  }

  private JSONObject data(java.util.function.Consumer<com.facebook.react.bridge.Callback> method) throws Exception {
    return new JSONObject(call(method));
  }

  /**
   * Success answers use code=value pairs rather than JSON colons, so they are matched as a regex:
   * code 200 and any non-empty message without quotes.
   */
  private static final String OK_SHAPE = "\\{\"code\"=\"200\",\"message\"=\"[^\"]+\"\\}";

  @Test
  public void setDeviceRegistersOnce() throws Exception {
    assertTrue(call(module::setDevice).matches(OK_SHAPE));
    String device = data(module::getDeviceInfo).getString("device");
    // A second setDevice is expected to keep the device id from the first.
    call(module::setDevice);
    assertEquals(device, data(module::getDeviceInfo).getString("device"));
  }

  @Test
  public void checkPushReadsThePushThatOpenedTheApp() throws Exception {
    call(module::setDevice);
    // The extras describe a push that opened the app: msgTag 71 in mode DEFT with label L1, later
    // looked up by tag and mode.
    Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("msgTag", "71").putExtra("mode", "DEFT").putExtra("labelCode", "L1");
    try {
      Robolectric.buildActivity(MainActivity.class, push).create();
    } catch (NoClassDefFoundError hostScriptEngine) {
      // The host's script engine is native and cannot start here; the fields are set before it.
    }
    assertEquals("{\"code\"=\"200\",\"message\"=\"push checked\"}", call(module::checkPush));
    JSONObject content = data(s -> module.getPushContent("71", "DEFT", s));
    assertEquals("L1", content.getString("labelCode"));
  }

  @Test
  public void tagsAreSetReadAndRemoved() throws Exception {
    call(module::setDevice);
    call(s -> module.setTag("news", s));
    call(s -> module.setTag("sale", s));
    // Setting news again is expected not to duplicate it; tags come back in the order first set.
    call(s -> module.setTag("news", s));
    assertEquals("[\"news\",\"sale\"]", data(module::getDeviceTag).getJSONArray("tags").toString());
    call(s -> module.removeTag("news", s));
    assertEquals("[\"sale\"]", data(module::getTag).getJSONArray("tags").toString());
    call(module::removeAllTag);
    assertEquals(0, data(module::getDeviceTag).getJSONArray("tags").length());
    assertEquals("all tags keeps every tag the device used", 2, data(module::getAllTag).getJSONArray("tags").length());
  }

  @Test
  public void identityIsSetUniqueAndRemoved() throws Exception {
    call(module::setDevice);
    call(s -> module.setIdentity("kim", s));
    assertEquals("kim", data(module::getDeviceInfo).getString("identity"));
    // setUniqueIdentity is expected to replace the earlier identity and also record the unique
    // flag and tag.
    call(s -> module.setUniqueIdentity("lee", true, "vip", s));
    JSONObject info = data(module::getDeviceInfo);
    assertEquals("lee", info.getString("identity"));
    assertTrue(info.getBoolean("unique"));
    assertEquals("vip", info.getString("uniqueTag"));
    assertTrue(call(module::removeIdentity).matches(OK_SHAPE));
    // After removal the identity reads as an empty string, not a missing key.
    assertEquals("", data(module::getDeviceInfo).getString("identity"));
  }

  @Test
  public void pushSwitchesAreSetApart() throws Exception {
    call(module::setDevice);
    // The switches are independent: changing advertise push does not move pushAlive, and the last
    // value set for each one wins.
    call(s -> module.setPushAlive(false, s));
    assertEquals(false, data(module::getDeviceInfo).getBoolean("pushAlive"));
    call(s -> module.setAdvertisePushEnable(true, s));
    call(s -> module.setPushAlive(true, s));
    call(s -> module.setAdvertisePushEnable(false, s));
    JSONObject info = data(module::getDeviceInfo);
    assertEquals(true, info.getBoolean("pushAlive"));
    assertEquals(false, info.getBoolean("advertisePush"));
  }

  @Test
  public void pushListIsPagedInCheckInOrder() throws Exception {
    call(module::setDevice);
    for (String tag : new String[] {"1", "2", "3"}) {
      // Assigning the static fields directly acts as three pushes opening the app, each checked in
      // in turn.
      MainActivity.sMsgTag = tag;
      MainActivity.sMode = "DEFT";
      call(module::checkPush);
    }
    assertEquals(3, data(module::getPushList).getJSONArray("pushList").length());
    // Page 2 at scale 2 covers items 3 and 4; only three exist, so the page holds one item, the
    // third checked in with tag 3, while total still counts all three.
    JSONObject page = data(s -> module.getPushListPage(s, 2, 2));
    assertEquals(3, page.getInt("total"));
    assertEquals(1, page.getJSONArray("pushList").length());
    assertEquals("3", page.getJSONArray("pushList").getJSONObject(0).getString("msgTag"));
  }

  @Test
  public void deviceInfoAndAppReportDescribeTheDevice() throws Exception {
    call(module::setDevice);
    call(s -> module.setTag("news", s));
    JSONObject report = data(module::getAppReport);
    assertEquals("com.pelnemex.mswitch", report.getString("package"));
    // tags counts the one tag set here; pushes is 0 because this test checks in no push.
    assertEquals(1, report.getInt("tags"));
    assertEquals(0, report.getInt("pushes"));
    assertTrue(data(module::getDeviceInfo).has("model"));
  }

  @Test
  public void errorsAnswerWithMessageInCodeAndCodeInMessage() {
    // Errors swap the fields: the text goes in code and the status number in message. Before
    // setDevice, getAllTag answers 403.
    assertEquals("{\"code\"=\"device is not registered\",\"message\"=\"403\"}", call(module::getAllTag));
    call(module::setDevice);
    assertEquals("{\"code\"=\"push 9 was never checked in\",\"message\"=\"404\"}",
        call(s -> module.getPushContent("9", "DEFT", s)));
    // Clearing the static tag leaves checkPush with no opening push to read.
    MainActivity.sMsgTag = null;
    assertEquals("{\"code\"=\"no push opened the app\",\"message\"=\"400\"}", call(module::checkPush));
    assertEquals("{\"code\"=\"tag x is not set\",\"message\"=\"404\"}", call(s -> module.removeTag("x", s)));
    // Page 0 is rejected because page and scale are both counted from 1.
    assertEquals("{\"code\"=\"page and scale start at 1\",\"message\"=\"400\"}",
        call(s -> module.getPushListPage(s, 0, 10)));
    assertEquals("{\"code\"=\"no identity is set\",\"message\"=\"404\"}", call(module::removeIdentity));
  }
}
