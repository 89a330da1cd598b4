/*
 * Stand-in for the push library's NetworkUtility (com.fingerpush.android), which is not served:
 * only the listener type that FingerManagerModule hands to FingerPushManager.
 */
package com.fingerpush.android;

import org.json.JSONObject;

public class NetworkUtility {

  /** Answers a FingerPushManager call once: onComplete with its result, or onError. */
  public interface ObjectListener {
    void onComplete(String result, String resultCode, JSONObject resultObj);

    void onError(String message, String code);
  }
}
