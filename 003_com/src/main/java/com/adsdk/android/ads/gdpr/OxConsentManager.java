/*
 * Wraps the core GdprConsentManager behind a lazily created singleton that keeps no consent state
 * of its own. initialize hands the activity, link and listener to GdprConsentManager.init, and
 * every other method forwards to GdprConsentManager.INSTANCE, whose answers are returned
 * unchanged.
 */
package com.adsdk.android.ads.gdpr;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.GdprConsentManager;

/**
 *
 * @see com.adsdk.core.GdprConsentManager
 */
public class OxConsentManager {
    private OxConsentManager() {}
    /**
     * volatile makes the double-checked locking in getInstance work: other threads see a fully
     * built instance rather than a partly constructed one.
     */
    private volatile static OxConsentManager instance;

    public static OxConsentManager getInstance() {
        // The outer check avoids locking once the instance exists; the inner check stops two
        // threads that both saw null from creating two instances.
        if (instance==null) {
            synchronized (OxConsentManager.class) {
                if (instance == null) {
                    instance = new OxConsentManager();
                }
            }
        }
        return instance;
    }

    public void initialize(@NonNull Activity activity, @NonNull String privacyPolicyLink, @Nullable ConsentCheckResultListener listener) {
        GdprConsentManager.init(activity, privacyPolicyLink, listener);
    }

    public void setPrivacyPolicyLink(@Nullable String privacyPolicyLink) {
        // A null link is turned into an empty string, so setSdkKey never receives null.
        GdprConsentManager.INSTANCE.setSdkKey(privacyPolicyLink == null ? "" : privacyPolicyLink);
    }

    public boolean isSubjectToGDPR() {
        return GdprConsentManager.INSTANCE.isGdprRequired();
    }

    public void addConsentResultListener(@NonNull ConsentCheckResultListener listener) {
        GdprConsentManager.INSTANCE.addListener(listener);
    }

    public void removeConsentResultListener(@NonNull ConsentCheckResultListener listener) {
        GdprConsentManager.INSTANCE.removeListener(listener);
    }

    public boolean showConsentDialog(@NonNull Activity activity, boolean canceledOnTouchOutside, @Nullable ConsentDialogDismissCallback consentDialogDismissCallback) {
        return GdprConsentManager.INSTANCE.showConsentDialog(activity, canceledOnTouchOutside, consentDialogDismissCallback);
    }
}
