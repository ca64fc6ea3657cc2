package com.adsdk.android.ads.gdpr;

import androidx.annotation.Nullable;

/**
 * Called when the consent dialog closes; action may be null.
 */
public interface ConsentDialogDismissCallback {
    void onDismiss(@Nullable String action);
}
