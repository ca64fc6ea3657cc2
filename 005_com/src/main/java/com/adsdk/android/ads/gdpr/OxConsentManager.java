/*
 * Lazily created singleton facade over ConsentManager for GDPR consent: initialize passes the
 * activity, tool, account id and listener to the core manager, then gives the activity to
 * AdSdkConfig as its context; the other two methods forward their calls and return the core
 * results.
 */
package com.adsdk.android.ads.gdpr;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.ConsentManager;
import com.adsdk.android.ads.config.AdSdkConfig;

public class OxConsentManager {

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static OxConsentManager instance;

    private OxConsentManager() {
    }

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

    public void initialize(@NonNull Activity activity, @NonNull GDPRTool tool, @NonNull String accountId, @Nullable ConsentCheckResultListener listener) {
        ConsentManager.instance.init(activity, tool, accountId, listener);
        AdSdkConfig.instance.initContext(activity);
    }

    public boolean isSubjectToGDPR() {
        return ConsentManager.instance.isSubjectToGdpr();
    }

    public boolean showConsentDialog(@NonNull Activity activity, boolean force, @Nullable ConsentDialogDismissCallback callback) {
        return ConsentManager.instance.showDialog(activity, force, callback);
    }
}
