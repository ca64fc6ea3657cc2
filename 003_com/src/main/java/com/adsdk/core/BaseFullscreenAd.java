package com.adsdk.core;

import android.app.Activity;
import android.content.Context;

public abstract class BaseFullscreenAd extends AbstractAd {

    protected AdLoadListener mAdListener;



    public BaseFullscreenAd(AdInstance adInstance, IdConfig idConfig, Context context) {
        super(adInstance, idConfig, context);
    }

    /**
     * Shows ad after a short delay on the UI thread
     */
    public void showAdWithDelay(Activity activity, Runnable adShowTask) {
        // A null task or an invalid activity at call time means nothing is scheduled.
        if (adShowTask == null || !isActivityValid(activity)) {
            return;
        }

        runOnUiThread(() -> {
            // The activity is checked again after the 100 ms delay because it can finish while
            // waiting. In that case the task is dropped.
            runOnUiThreadDelayed(() -> {
                // Ensure activity is still valid before showing ad
                if (isActivityValid(activity)) {
                    adShowTask.run();
                }
            }, 100L);
        });
    }

}
