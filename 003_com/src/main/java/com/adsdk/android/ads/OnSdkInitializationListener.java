/*
 * Start-up callbacks: success, failure with a message, and an optional consent-check hook.
 */
package com.adsdk.android.ads;

public interface OnSdkInitializationListener {


    void onInitializationComplete();

    void onInitializationFailed(String msg);

    default void onConsentCheckResult(boolean hasDialog) {
        // empty
    }
}
