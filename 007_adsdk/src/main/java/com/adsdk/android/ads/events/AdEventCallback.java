/*
 * Exposes the Adjust token map from the AdSdkConfig singleton, wrapping it in a new OxAdjustTokens
 * on each call.
 */
package com.adsdk.android.ads.events;

import com.adsdk.android.ads.config.AdSdkConfig;

public class AdEventCallback {

    /**
     * 收集Adjust初始化配置中注册的token和事件
     */
    public OxAdjustTokens getAdjustTokens() {
        return new OxAdjustTokens(AdSdkConfig.INSTANCE.getAdjustTokens());
    }

}
