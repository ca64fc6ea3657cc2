package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback;

/**
 * 同意对话框处理器接口
 */
public interface ConsentDialogHandler {

    /**
     * 显示对话框方法
     * @param activity 宿主
     * @param showNonPersonalizedOnly 是否只显示非个性化选项
     * @param callback 关闭对话框回调函数
     * @return 返回是否成功调用函数
     */
    boolean showConsentDialog(Activity activity, boolean showNonPersonalizedOnly, ConsentDialogDismissCallback callback);

}
