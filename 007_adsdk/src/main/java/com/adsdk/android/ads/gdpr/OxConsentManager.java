/*
 * Process-wide entry point for the GDPR consent flow that passes every call on to ConsentManager.
 * initialize hands the activity, GDPR tool, app-server ad unit and optional result callback to
 * ConsentManager.initialize. isSubjectToGDPR and showConsentDialog then query and drive
 * ConsentManager.INSTANCE, so initialize is expected to run before the dialog is shown.
 */
package com.adsdk.android.ads.gdpr;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.ConsentManager;

public class OxConsentManager {

    /**
     * 静态单例
     */
    private volatile static OxConsentManager instance;

    private OxConsentManager(){
    }

    /**
     * 单例初始化
     * @return static instance
     */
    public static OxConsentManager getInstance() {
        // Double-checked locking: once the instance exists, the unsynchronized check skips the
        // lock, and the volatile field lets other threads see a fully constructed object.
        if (instance == null) {
            synchronized (OxConsentManager.class) {
                // Checked again inside the lock because another thread may have created the
                // instance while this one was waiting.
                if (instance == null) {
                    instance = new OxConsentManager();
                }
            }
        }
        return instance;
    }

    //先初始化ConsentManager
    /**
     * Start consent flow.
     */
    public void initialize(@NonNull Activity activity, @NonNull GDPRTool gdprTool, @NonNull String appServerAdUnit, @Nullable final ConsentCheckResultListener callback){
        ConsentManager.initialize(activity,gdprTool,appServerAdUnit,callback);

    }

    public boolean isSubjectToGDPR(){
        return ConsentManager.INSTANCE.isSubjectToGdpr();
    }
    //最后手动触摸建consentDialog
    public boolean showConsentDialog(@NonNull Activity activity, boolean isFirstLayer, @Nullable final ConsentDialogDismissCallback callback){
       // Returns whatever ConsentManager reports for this request; the activity and first-layer
       // flag are passed through unchanged.
       return ConsentManager.INSTANCE.showConsentDialog(activity,isFirstLayer,callback);
    }
}
