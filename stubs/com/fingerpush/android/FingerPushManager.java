/*
 * Stand-in for the push library's FingerPushManager (com.fingerpush.android), which is not served
 * and whose service commands other machines. It keeps its state on the device, in shared
 * preferences: the device registration, the tags, the identity, the push-alive and advertising-push
 * switches and the pushes it was told of through checkPush. Each call answers its listener once,
 * on the caller's thread, from that state.
 */
package com.fingerpush.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Every call except setDevice first looks for a stored device id and answers onError with code 403
 * until setDevice has saved one, so setDevice must come first. After that, tags, identity and the
 * two switches are read and written straight from the same preferences file. checkPush appends
 * pushes, keyed by msgTag and mode, which getPushContent, getPushList, getPushListPage and
 * getAppReport then read back. setTag adds to both "tags" and "allTags", but removeTag and
 * removeAllTag clear only "tags", so getAllTag keeps listing every tag ever set.
 */
public class FingerPushManager {
  private static final String OK = "200";
  private static FingerPushManager instance;

  private final Context context;
  private final SharedPreferences prefs;

  private FingerPushManager(Context context) {
    this.context = context;
    this.prefs = context.getSharedPreferences("fingerpush", Context.MODE_PRIVATE);
  }

  /** One per application. */
  public static synchronized FingerPushManager getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new FingerPushManager(context.getApplicationContext());
    }
    return instance;
  }

  public void setDevice(NetworkUtility.ObjectListener listener) {
    String device = prefs.getString("device", null);
    if (device == null) {
      device = UUID.randomUUID().toString();
      prefs.edit().putString("device", device).apply();
    }
    listener.onComplete(OK, "device registered", object("device", device));
  }

  public void checkPush(String msgTag, String mode, String labelCode, NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    if (msgTag == null || msgTag.isEmpty()) {
      listener.onError("no push opened the app", "400");
      return;
    }
    JSONArray pushes = array("pushes");
    JSONObject push = find(pushes, msgTag, mode);
    if (push == null) {
      push = object("msgTag", msgTag);
      put(push, "mode", mode);
      put(push, "labelCode", labelCode);
      put(push, "openedAt", System.currentTimeMillis());
      pushes.put(push);
      prefs.edit().putString("pushes", pushes.toString()).apply();
    }
    listener.onComplete(OK, "push checked", push);
  }

  public void getAllTag(NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    listener.onComplete(OK, "all tags", object("tags", array("allTags")));
  }

  public void getDeviceTag(NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    listener.onComplete(OK, "device tags", object("tags", array("tags")));
  }

  public void getAppReport(NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    JSONObject report = object("package", context.getPackageName());
    put(report, "pushes", array("pushes").length());
    put(report, "tags", array("tags").length());
    put(report, "pushAlive", prefs.getBoolean("pushAlive", true));
    listener.onComplete(OK, "app report", report);
  }

  public void getDeviceInfo(NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    JSONObject info = object("device", prefs.getString("device", null));
    put(info, "model", Build.MODEL);
    put(info, "osVersion", Build.VERSION.RELEASE);
    put(info, "identity", prefs.getString("identity", ""));
    put(info, "unique", prefs.getBoolean("unique", false));
    put(info, "uniqueTag", prefs.getString("uniqueTag", ""));
    put(info, "pushAlive", prefs.getBoolean("pushAlive", true));
    put(info, "advertisePush", prefs.getBoolean("advertisePush", true));
    listener.onComplete(OK, "device info", info);
  }

  public void getPushContent(String seq, String controlCode, NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    JSONObject push = find(array("pushes"), seq, controlCode);
    if (push == null) {
      listener.onError("push " + seq + " was never checked in", "404");
      return;
    }
    listener.onComplete(OK, "push content", push);
  }

  public void getPushList(NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    listener.onComplete(OK, "push list", object("pushList", array("pushes")));
  }

  /** Pages start at 1; scale is the page size. */
  public void getPushListPage(int page, int scale, NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    if (page < 1 || scale < 1) {
      listener.onError("page and scale start at 1", "400");
      return;
    }
    JSONArray pushes = array("pushes");
    JSONArray pageList = new JSONArray();
    for (int i = (page - 1) * scale; i < Math.min(page * scale, pushes.length()); i++) {
      pageList.put(pushes.opt(i));
    }
    JSONObject result = object("pushList", pageList);
    put(result, "page", page);
    put(result, "total", pushes.length());
    listener.onComplete(OK, "push list page", result);
  }

  public void setIdentity(String id, NetworkUtility.ObjectListener listener) {
    setUniqueIdentity(id, false, "", listener);
  }

  public void setUniqueIdentity(String id, boolean unique, String uniqueTag, NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    if (id == null || id.isEmpty()) {
      listener.onError("identity is empty", "400");
      return;
    }
    prefs.edit().putString("identity", id).putBoolean("unique", unique)
        .putString("uniqueTag", uniqueTag == null ? "" : uniqueTag).apply();
    listener.onComplete(OK, "identity set", null);
  }

  public void removeIdentity(NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    if (prefs.getString("identity", "").isEmpty()) {
      listener.onError("no identity is set", "404");
      return;
    }
    prefs.edit().remove("identity").remove("unique").remove("uniqueTag").apply();
    listener.onComplete(OK, "identity removed", null);
  }

  public void setPushAlive(boolean alive, NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    prefs.edit().putBoolean("pushAlive", alive).apply();
    listener.onComplete(OK, alive ? "push on" : "push off", null);
  }

  public void setAdvertisePushEnable(boolean enable, NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    prefs.edit().putBoolean("advertisePush", enable).apply();
    listener.onComplete(OK, enable ? "advertising push on" : "advertising push off", null);
  }

  public void setTag(String tag, NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    if (tag == null || tag.isEmpty()) {
      listener.onError("tag is empty", "400");
      return;
    }
    prefs.edit().putString("tags", with(array("tags"), tag).toString())
        .putString("allTags", with(array("allTags"), tag).toString()).apply();
    listener.onComplete(OK, "tag set", null);
  }

  public void removeTag(String tag, NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    JSONArray tags = array("tags");
    JSONArray kept = new JSONArray();
    for (int i = 0; i < tags.length(); i++) {
      if (!tags.optString(i).equals(tag)) kept.put(tags.optString(i));
    }
    if (kept.length() == tags.length()) {
      listener.onError("tag " + tag + " is not set", "404");
      return;
    }
    prefs.edit().putString("tags", kept.toString()).apply();
    listener.onComplete(OK, "tag removed", null);
  }

  public void removeAllTag(NetworkUtility.ObjectListener listener) {
    if (!registered(listener)) return;
    prefs.edit().remove("tags").apply();
    listener.onComplete(OK, "tags removed", null);
  }

  private boolean registered(NetworkUtility.ObjectListener listener) {
    if (prefs.contains("device")) return true;
    listener.onError("device is not registered", "403");
    return false;
  }

  private JSONArray array(String key) {
    try {
      return new JSONArray(prefs.getString(key, "[]"));
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  private static JSONArray with(JSONArray values, String value) {
    for (int i = 0; i < values.length(); i++) {
      if (values.optString(i).equals(value)) return values;
    }
    return values.put(value);
  }

  private static JSONObject find(JSONArray pushes, String msgTag, String mode) {
    for (int i = 0; i < pushes.length(); i++) {
      JSONObject push = pushes.optJSONObject(i);
      if (push.optString("msgTag").equals(msgTag) && push.optString("mode").equals(mode == null ? "" : mode)) {
        return push;
      }
    }
    return null;
  }

  private static JSONObject object(String key, Object value) {
    return put(new JSONObject(), key, value);
  }

  private static JSONObject put(JSONObject object, String key, Object value) {
    try {
      return object.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
