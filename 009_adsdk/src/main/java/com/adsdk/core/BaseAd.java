/*
 * Extends AdTaskBase with an optional result listener: each load outcome is first recorded by the
 * base class, then passed to the listener if one is set.
 */
package com.adsdk.core;

import android.app.Activity;

import java.util.HashMap;

/**
 * 带加载结果回调的广告任务基类
 */

public abstract class BaseAd extends AdTaskBase {

    public AdTaskListener listener;
    public BaseAd(PlacementParams placementParams, IdConfig idConfig, Activity activity, HashMap options) {
        super(placementParams, idConfig, activity, options);
    }

    public void notifySuccess(AdTaskBase ad) {
        reportLoad();
        if (listener != null) {
            listener.onSuccess(ad);
        }
    }

    public void notifyFailure(AdTaskBase ad, String message) {
        recordError(message);
        if (listener != null) {
            listener.onFailure(ad, message);
        }
    }

    /**
     * 主线程延迟一次性执行，并在activity有效时才执行
     */
    public void runDelayedIfAlive(Runnable runnable) {
        // Liveness is checked before posting and again after the 100 ms delay, because the
        // activity can finish while the task waits.
        if (runnable != null && isActivityAlive()) {
            runOnMain((Runnable) () -> runDelayed(() -> {
                if (isActivityAlive()) {
                    runnable.run();
                }
            }, 100L));
        }
    }
}
