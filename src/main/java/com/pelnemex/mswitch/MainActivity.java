package com.pelnemex.mswitch;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;

/**
 * The app's main activity for the host. The push that opened the app is read from the launching
 * intent into the static fields that FingerManagerModule.checkPush reads.
 */
public class MainActivity extends ReactActivity {
  public static String sMsgTag;
  public static String sMode;
  public static String sLabelCode;

  @Override
  protected String getMainComponentName() {
    return "mswitch";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    // These are set before super.onCreate, so they are in place before the React app starts
    // loading. A missing extra sets its field to null, clearing a value left by an earlier launch.
    sMsgTag = intent.getStringExtra("msgTag");
    sMode = intent.getStringExtra("mode");
    sLabelCode = intent.getStringExtra("labelCode");
    super.onCreate(savedInstanceState);
  }
}
