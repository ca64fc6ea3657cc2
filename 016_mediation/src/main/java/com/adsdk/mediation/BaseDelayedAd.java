/*
 * Base for ads shown after a short wait: showAdWithDelay passes the caller's runnable through
 * runOnUiThread and then runOnUiThreadDelayed with 100 ms.
 */
package com.adsdk.mediation;

import android.app.Activity;
import android.content.Context;

import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdInstance;

/**
 * 延迟显示类广告 的抽象类写一些通用方法
 */

public abstract class BaseDelayedAd extends BaseAd {
    protected BaseAd.AdListener mAdListener;
    public BaseDelayedAd(AdEventParams adEventParams, AdInstance oxPlacementParams, Context context) {
        super(adEventParams, oxPlacementParams, context);
    }

    /**
     * 延迟显示广告
     */
    public void showAdWithDelay(final Activity activity,final Runnable showRunnable) {
        if (showRunnable != null && isActivityValid(activity)) {
            runOnUiThread(() -> runOnUiThreadDelayed(() -> {
                // Checked again after the 100 ms wait, because the activity may no longer be valid
                // by then; in that case the runnable is dropped.
                if (isActivityValid(activity)) {
                    showRunnable.run();
                }
            }, 100L));
        }
    }
}
