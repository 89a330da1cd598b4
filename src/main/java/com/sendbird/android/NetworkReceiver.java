package com.sendbird.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is on a network, from the system's connectivity service.
 */
final class NetworkReceiver {
    /**
     * Volatile, so a context set on one thread is seen by isConnected on another; setContext must
     * come first, as SendBird.init does.
     */
    private volatile Context context;

    void setContext(Context context) {
        this.context = context;
    }

    boolean isConnected() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
