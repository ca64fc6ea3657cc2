/*
 * Base for interstitial ad wrappers. The load handlers first run the BaseAd hooks onOxAdLoaded or
 * onOxAdLoadFail, then forward to mAdListener if one is set. showAdWithDelay runs a show runnable
 * 100 ms later.
 */
package com.adsdk.mediation;

import android.app.Activity;
import android.content.Context;

import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdInstance;

/**
 * 插屏广告 的抽象类写一些通用方法
 */

public abstract class BaseInterstitialAd extends BaseAd{

    protected BaseAd.AdListener mAdListener;

    public BaseInterstitialAd(AdEventParams adEventParams, AdInstance oxPlacementParams, Context context) {
        super(adEventParams, oxPlacementParams, context);
    }

    public void handleAdLoaded(BaseAd adSdkAd) {
        onOxAdLoaded();
        if (mAdListener != null) {
            mAdListener.onAdLoaded(adSdkAd);
        }
    }

    public void handleAdLoadFailed(BaseAd adSdkAd, String errorMsg) {
        onOxAdLoadFail(errorMsg);
        if (mAdListener != null) {
            mAdListener.onAdLoadFailed(adSdkAd, errorMsg);
        }
    }

    /**
     * 延迟显示广告
     */
    public void showAdWithDelay(Activity activity,Runnable showRunnable) {
        // A null runnable or an invalid activity schedules nothing, and validity is checked again
        // once the delay ends.
        if (showRunnable == null || !isActivityValid(activity)) return;
        runOnUiThread(() -> {
            runOnUiThreadDelayed(() -> {
                if (isActivityValid(activity)) showRunnable.run();
            }, 100L);
        });
    }


}
