/*
 * Base for ad tasks that need an Activity to show. It adds a listener field and a helper that runs
 * a show action later, but only while the activity is still alive.
 */
package com.adsdk.core;

import android.app.Activity;

import java.util.HashMap;

/**
 * 需要展示页面 Activity 的广告 Task
 */
public abstract class AdActivityBase extends AdTaskBase  {

    public AdTaskBase.AdTaskListener listener;

    public AdActivityBase(PlacementParams placement, IdConfig idConfig, Activity activity, HashMap adapterConfig) {
        super(placement, idConfig, activity, adapterConfig);
    }

    public void runWhenShown(Runnable showAction) {
        if (showAction == null || !isActivityAlive()) {
            return;
        }
        runOnMain(() -> {
            runDelayed(() -> {
                // Checked again because the activity may have ended during the 100 delay; the
                // check on entry only decides whether to schedule at all.
                if (isActivityAlive()) {
                    showAction.run();
                }
            }, 100L);
        });
    }
}
