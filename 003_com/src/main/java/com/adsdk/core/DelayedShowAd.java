package com.adsdk.core;

import android.app.Activity;
import android.content.Context;

/**
 * Delayed show ad base class
 */
public abstract class DelayedShowAd extends AbstractAd {
    
    protected AdLoadListener mAdListener;

    public DelayedShowAd(AdInstance oxAdParams, IdConfig idConfig, Context context) {
        super(oxAdParams, idConfig, context);
    }

    /**
     * Show ad with delay
     * @param activity current activity
     * @param action show action
     */
    public void showAdWithDelay(Activity activity, Runnable action) {
        if (action == null || !isActivityValid(activity)) {
            return;
        }

        // Posts to the UI thread and then waits 100 ms. The activity is checked again because it
        // may finish during the delay.
        runOnUiThread(() -> runOnUiThreadDelayed(() -> {
            if (isActivityValid(activity)) {
                action.run();
            }
        }, 100));
    }
}
