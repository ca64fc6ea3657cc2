package com.adsdk.core;

import android.app.Activity;
import android.content.Context;

/**
 * AbstractOxAd - base class for OX SDK ads.
 *
 * EN: Extends AbstractAd and forwards load results to the registered listener.
 *
 */
public abstract class AbstractOxAd extends AbstractAd {

    /**
     * Stays null until set, so every use checks it first.
     */
    protected AbstractAd.AdLoadListener mAdListener;


    /**
     * Constructor matching AbstractAd signature.
     *
     */
    public AbstractOxAd(AdInstance adBean, IdConfig idConfig, Context context) {
        super(adBean, idConfig, context);
    }

    public void handleAdLoaded(AbstractAd ad) {
        // The internal hook runs before the listener, so subclass state is updated before the
        // listener sees the result.
        onOxAdLoaded();
        if (mAdListener != null) {
            mAdListener.onAdLoaded(ad);
        }
    }


    public void handleAdLoadFailed(AbstractAd ad, String error) {
        onOxAdLoadFail(error);
        if (mAdListener != null) {
            mAdListener.onAdLoadFailed(ad, error);
        }
    }

    /**
     * Schedule ad display after a delay on the UI thread.
     * Validates activity before and after the delay to prevent crash on dead/finishing activity.
     *
     * @param activity Target activity
     * @param showTask Action to run
     */
    public void showAdWithDelay(Activity activity, Runnable showTask) {
        if (showTask == null || !isActivityValid(activity)) return;

        // The 100 ms delay starts once on the UI thread. The activity is checked again because it
        // may finish during the wait.
        runOnUiThread(() -> runOnUiThreadDelayed(() -> {
            if (isActivityValid(activity)) {
                showTask.run();
            }
        }, 100L));
    }
}
