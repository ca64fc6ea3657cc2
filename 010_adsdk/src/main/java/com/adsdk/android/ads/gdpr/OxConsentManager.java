/*
 * Gives apps one lazily created entry point for consent handling, and forwards each call to the
 * static ConsentHelper. isSubjectToGDPR and showConsentDialog both read
 * ConsentHelper.consentDialogHelper at call time, so their results depend on the state
 * ConsentHelper holds then.
 */
package com.adsdk.android.ads.gdpr;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.ConsentHelper;

public class OxConsentManager {

    /**
     * volatile lets the double-checked locking in getInstance hand a fully built instance to other
     * threads.
     */
    private static volatile OxConsentManager instance;

    private OxConsentManager() {
    }

    public static OxConsentManager getInstance() {
        // The unlocked check skips locking once the instance exists. The second check inside the
        // lock stops two threads that both passed the first check from each creating an instance.
        if (instance == null) {
            synchronized (OxConsentManager.class) {
                if (instance == null) {
                    instance = new OxConsentManager();
                }
            }
        }
        return instance;
    }

    public void initialize(@NonNull Activity activity,
                           @NonNull GDPRTool gdprTool,
                           @NonNull String appKey,
                           @Nullable ConsentCheckResultListener listener) {
        ConsentHelper.initialize(activity, gdprTool, appKey, listener);
    }

    public boolean isSubjectToGDPR() {
        return ConsentHelper.consentDialogHelper.isSubjectToGDPR();
    }

    public boolean showConsentDialog(@NonNull Activity activity,
                                     boolean showNonPersonalizedPrivacyOption,
                                     @Nullable ConsentDialogDismissCallback callback) {
        return ConsentHelper.consentDialogHelper.showConsentDialog(activity, showNonPersonalizedPrivacyOption, callback);
    }
}
