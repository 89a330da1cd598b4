/*
 * Exposes push-service operations to JavaScript as a React Native native module, with each method
 * wrapping one asynchronous call on the FingerPushManager instance for this context. A call starts
 * one request and registers a listener, and that listener hands its outcome back through the
 * JavaScript callback as a single string. Methods that change settings or registration pass back a
 * brace-delimited string built from result and result code. Methods that read data pass back the
 * response object's JSON text. Every failure path builds the same brace-delimited string from the
 * error message and code, and the only state the module keeps is the React context.
 */
package com.pelnemex.mswitch;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.fingerpush.android.FingerPushManager;
import com.fingerpush.android.NetworkUtility;

import org.json.JSONObject;

public class FingerManagerModule extends ReactContextBaseJavaModule {
  /**
   * Kept so each method can look up the FingerPushManager instance for this same application
   * context at call time, rather than holding one instance in a field.
   */
  private final ReactApplicationContext reactContext;

  public FingerManagerModule (ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript reaches this module by this exact name, so renaming it breaks every JavaScript
    // caller.
    return "FingerManager";
  }
  @ReactMethod
  public void setDevice(final Callback s){
      // The request runs asynchronously, and each outcome invokes the callback once, which is all
      // a React Native callback allows.
      FingerPushManager.getInstance(reactContext).setDevice(new NetworkUtility.ObjectListener(){
        @Override
        public void onComplete(String result, String resultCode, JSONObject resultObj) {
          // Traced: result "200" with resultCode "OK" reaches JavaScript as the string
          // {"code"="200","message"="OK"}, which JavaScript receives as text rather than as a
          // parsed object.
          s.invoke("{\"code\"=\""+result+"\",\"message\"=\""+resultCode+"\"}");
        }
        @Override
        public void onError(String message, String code) {
          // On failure the same two-slot string is built from message first and code second, in
          // that order, so JavaScript reading the code slot gets the message text.
          s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
        }
      });
  }


  @ReactMethod
  public void checkPush(final Callback s){
    // Reads the static sMsgTag, sMode and sLabelCode fields of MainActivity when JavaScript calls
    // this, so they must hold their intended values before then.
    FingerPushManager.getInstance(reactContext).checkPush(MainActivity.sMsgTag, MainActivity.sMode,MainActivity.sLabelCode,new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke("{\"code\"=\""+result+"\",\"message\"=\""+resultCode+"\"}");
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void getAllTag(final Callback s){
    FingerPushManager.getInstance(reactContext).getAllTag(new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        // Data-returning methods pass the whole response object's JSON text, leaving parsing to
        // JavaScript, while their error path still uses the brace-delimited string.
        s.invoke(resultObj.toString());
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void getAppReport(final Callback s){
    FingerPushManager.getInstance(reactContext).getAppReport(new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke(resultObj.toString());
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void getDeviceInfo(final Callback s){
    FingerPushManager.getInstance(reactContext).getDeviceInfo(new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke(resultObj.toString());
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void getDeviceTag(final Callback s){
    FingerPushManager.getInstance(reactContext).getDeviceTag(new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke(resultObj.toString());
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void getPushContent(String sSEQ, String sControlCode, final Callback s){
    // The sequence and control-code strings are forwarded to the library unchanged, and no check
    // is made here.
    FingerPushManager.getInstance(reactContext).getPushContent(sSEQ,sControlCode,new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke(resultObj.toString());
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void getPushList(final Callback s){
    FingerPushManager.getInstance(reactContext).getPushList(new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke(resultObj.toString());
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  /**
   * React Native maps JavaScript arguments by position, so JavaScript must pass the callback first
   * and then page and scale, unlike the other methods where the callback is last.
   */
  @ReactMethod
  public void getPushListPage(final Callback s, int iPage, int iScale){
    FingerPushManager.getInstance(reactContext).getPushListPage(iPage,iScale,new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke(resultObj.toString());
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void removeIdentity(final Callback s){
    FingerPushManager.getInstance(reactContext).removeIdentity(new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke("{\"code\"=\""+result+"\",\"message\"=\""+resultCode+"\"}");
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void removeTag(String sTag, final Callback s){
    FingerPushManager.getInstance(reactContext).removeTag(sTag,new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke("{\"code\"=\""+result+"\",\"message\"=\""+resultCode+"\"}");
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void removeAllTag(final Callback s){
    FingerPushManager.getInstance(reactContext).removeAllTag(new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke("{\"code\"=\""+result+"\",\"message\"=\""+resultCode+"\"}");
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void setIdentity(String sID, final Callback s){
    FingerPushManager.getInstance(reactContext).setIdentity(sID,new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke("{\"code\"=\""+result+"\",\"message\"=\""+resultCode+"\"}");
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void setUniqueIdentity(String sID, boolean bUnique, String sUniqueTag, final Callback s){
    // sID, bUnique and sUniqueTag go to the library as given, and the callback receives the same
    // status string as setIdentity.
    FingerPushManager.getInstance(reactContext).setUniqueIdentity(sID,bUnique,sUniqueTag,new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke("{\"code\"=\""+result+"\",\"message\"=\""+resultCode+"\"}");
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void setPushAlive(boolean bAlive, final Callback s){
    // The boolean is passed straight through, and the outcome comes back as the status string, not
    // as the resulting state.
    FingerPushManager.getInstance(reactContext).setPushAlive(bAlive,new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke("{\"code\"=\""+result+"\",\"message\"=\""+resultCode+"\"}");
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void setAdvertisePushEnable(boolean bEnable, final Callback s){
    FingerPushManager.getInstance(reactContext).setAdvertisePushEnable(bEnable,new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke("{\"code\"=\""+result+"\",\"message\"=\""+resultCode+"\"}");
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void setTag(String sTag, final Callback s){
    FingerPushManager.getInstance(reactContext).setTag(sTag,new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke("{\"code\"=\""+result+"\",\"message\"=\""+resultCode+"\"}");
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }

  @ReactMethod
  public void getTag(final Callback s){
    // Calls getDeviceTag, so getTag and getDeviceTag return the same data to JavaScript.
    FingerPushManager.getInstance(reactContext).getDeviceTag(new NetworkUtility.ObjectListener(){
      @Override
      public void onComplete(String result, String resultCode, JSONObject resultObj) {
        s.invoke(resultObj.toString());
      }
      @Override
      public void onError(String message, String code) {
        s.invoke("{\"code\"=\""+message+"\",\"message\"=\""+code+"\"}");
      }
    });
  }
}
