package com.adsdk.android.ads.gdpr;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.ConsentManager;

/**
 * OX SDK 隐私同意管理器。
 * <p>
 * 负责初始化同意检查流程并展示同意弹窗。
 */
public class OxConsentManager {

    /**
     * volatile so that the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile OxConsentManager instance;

    private OxConsentManager() {}

    public static OxConsentManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both passed it from each creating an instance.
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
     * 初始化同意检查流程。
     *
     * @param activity        当前 Activity
     * @param eventSource     来源标识
     * @param callback        检查结果回调
     */
    public void initialize(@NonNull Activity activity, @NonNull String eventSource,
                           @Nullable ConsentCheckResultListener callback) {
        // callback may be null and is passed on unchanged.
        ConsentManager.startConsentCheck(activity, eventSource, callback);
    }

    /**
     * 判断当前用户是否受 GDPR 约束。
     *
     * @return 是否受 GDPR 约束
     */
    public boolean isSubjectToGDPR() {
        return ConsentManager.instance.isSubjectToGdpr();
    }

    /**
     * 展示隐私同意弹窗。
     *
     * @param activity          当前 Activity
     * @param canDirectlyDismiss 是否可直接关闭弹窗
     * @param listener          弹窗关闭回调
     */
    public boolean showConsentDialog(@NonNull Activity activity, boolean canDirectlyDismiss,
                                  @Nullable ConsentDialogDismissCallback listener) {
        return ConsentManager.instance.showConsentDialog(activity, canDirectlyDismiss, listener);
    }
}
