package com.adsdk.android.ads.gdpr;

/**
 * Called when the consent dialog closes.
 */
public interface ConsentDialogDismissCallback {
    void onDismiss();
}
