/*
 * Lazily created singleton facade over SdkContext consent handling. initialize hands the activity,
 * GDPR tool, app id and optional listener to SdkContext.initConsent. The region check and the
 * consent dialog both read SdkContext.consentHelper directly.
 */
package com.adsdk.android.ads.gdpr;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.SdkContext;

/**
 * 封装 GDPR 操作的工具类（简化了 SDK 操作，内部已完成通用逻辑）
 */
public class OxConsentManager {
    private volatile static OxConsentManager instance;

    private OxConsentManager() {
    }

    public static OxConsentManager getInstance() {
        // Double-checked locking: the volatile field makes a fully constructed instance visible to
        // other threads, and the second null check inside the lock stops two racing threads from
        // each creating one.
        if (instance == null) {
            synchronized (OxConsentManager.class) {
                if (instance == null) {
                    instance = new OxConsentManager();
                }
            }
        }
        return instance;
    }

    /**
     * SDK 初始化（调用方无需关心 GDPR 是否开启）
     *
     * @param checkResultListener callback
     */

    public void initialize(@NonNull Activity activity,
                           @NonNull GDPRTool gdprTool,
                           @NonNull String appId,
                           @Nullable ConsentCheckResultListener checkResultListener) {
        SdkContext.initConsent(activity, gdprTool, appId, checkResultListener);
    }

    /**
     * 是否归属于 GDPR 授权收集地区内
     */
    public boolean isSubjectToGDPR() {
        // Reads the static consentHelper field with no null check.
        return SdkContext.consentHelper.isSubjectToGdpr();
    }

    /**
     * 获取授权
     *
     * @param dismissCallback         callback
     * */
    public boolean showConsentDialog(@NonNull Activity activity,
                                     boolean allowHaveChinesePortion,
                                     @Nullable ConsentDialogDismissCallback dismissCallback) {
        // Returns whatever the helper reports about showing the dialog. The dismiss callback is
        // passed through unchanged.
        return SdkContext.consentHelper.showConsentDialog(activity, allowHaveChinesePortion, dismissCallback);
    }
}
