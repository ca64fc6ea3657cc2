/*
 * Callback reporting whether SDK start-up completed or failed with a message.
 */
package com.adsdk.android.ads;

public interface OnSdkInitializationListener {

    void onInitializationComplete();

    void onInitializationFailed(String message);
}
