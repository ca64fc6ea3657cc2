/*
 * Process-wide singleton facade over ConsentManager. initialize forwards the activity, the chosen
 * GDPR tool, the SDK key and the listener. The GDPR-subject check and the consent dialog delegate
 * to ConsentManager.INSTANCE. No state is kept beyond the lazily created instance.
 */
package com.adsdk.android.ads.gdpr;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.adapter.ConsentManager;

public class OxConsentManager {

    private static volatile OxConsentManager instance;

    private OxConsentManager() {
    }

    /**
     * Double-checked locking; the volatile field makes other threads see only a fully built
     * instance.
     */
    public static OxConsentManager getInstance() {
        if (instance == null) {
            synchronized (OxConsentManager.class) {
                if (instance == null) {
                    instance = new OxConsentManager();
                }
            }
        }
        return instance;
    }

    public void initialize(@NonNull Activity activity, @NonNull GDPRTool tool,
                           @NonNull String applovinSdkKey, @Nullable ConsentCheckResultListener listener) {
        ConsentManager.initialize(activity, tool, applovinSdkKey, listener);
    }

    public boolean isSubjectToGDPR() {
        return ConsentManager.INSTANCE.isSubjectToGdpr();
    }

    public boolean showConsentDialog(@NonNull Activity activity,
                                     boolean ignoreEEAIP,
                                     @Nullable ConsentDialogDismissCallback callback) {
        return ConsentManager.INSTANCE.showConsentDialog(activity, ignoreEEAIP, callback);
    }
}
