/*
 * Wraps a Google Mobile Ads RewardedAd as an ad unit. setListener stores the task listener and
 * starts a load on the main thread. On success, the load callback keeps the ad, attaches the
 * full-screen and paid-event callbacks, reports metrics and notifies the listener. loadAd shows
 * the loaded ad and forwards the earned reward to rewardListener. The full-screen callbacks log
 * each event, release the ad on dismiss or failed show, and pass the event on. The rewardedAd
 * field is the shared state, and a non-null value means ready.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.rewarded.AdReward;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;

public class RewardedAdAdapter extends MainThreadAdUnit {

    /**
     * Receives display, click, close and reward events. The separate adListener receives only the
     * load result.
     */
    public final AdEventListener rewardListener;

    public RewardedAd rewardedAd;

    public RewardedAdAdapter(
            PlacementParams config,
            IdConfig ids,
            Activity activity,
            HashMap extras,
            AdEventListener listener) {
        super(config, ids, activity, extras);
        rewardListener = listener;
    }

    @Override
    public void setListener(AdTaskBase.AdTaskListener listener) {
        adListener = listener;
        // With a dead activity no load starts, and the task listener is never called back.
        if (!isActivityAlive()) return;

        runOnMain(
                () -> {
                    startLoad();
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // The Mobile Ads SDK expects load calls on the main thread, which is why this
                    // runs inside runOnMain.
                    RewardedAd.load(activity, getAdUnitId(), adRequest, rewardedAdLoadCallback);
                });
    }

    public final RewardedAdLoadCallback rewardedAdLoadCallback =
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    rewardedAd = ad;
                    // The callbacks are attached before notifying success, so events from a show
                    // started by the listener are not missed.
                    rewardedAd.setFullScreenContentCallback(fullScreenCallback);
                    rewardedAd.setOnPaidEventListener(paidEventListener);
                    // reportLoad reads response info from rewardedAd, so the field has to be
                    // assigned first.
                    reportLoad();
                    notifyLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError e) {
                    // Clearing the field makes isReady report false after a failed load.
                    rewardedAd = null;
                    recordError(e.getMessage());
                    notifyFailed(e.getMessage());
                }
            };

    public final void notifyLoaded() {
        runOnMain(
                () -> {
                    // adListener is checked when the posted task runs, not when it was queued.
                    if (adListener != null) {
                        adListener.onSuccess(this);
                    }
                });
    }

    public final void notifyFailed(String errorMessage) {
        runOnMain(
                () -> {
                    if (adListener != null) {
                        adListener.onFailure(this, errorMessage);
                    }
                });
    }

    /**
     * Events passed here are ignored by this adapter.
     */
    @Override
    public void notifyEvent(String eventName, String eventValue) {
    }

    /** Shows the given Ad */
    @Override
    public void loadAd(String sceneName) {

        // If no ad is loaded, nothing is shown and no callback fires.
        postIfActive(
                () -> {
                    if (rewardedAd != null) {
                        rewardedAd.show(
                                activity,
                                rewardItem -> {
                                    AdEventLogger.logAdAdapterGottenCredit(
                                            getPlacementParams(), getMetrics2());
                                    // Only an AbstractRewardListener gets the reward. Other
                                    // listener types still receive display and close events but no
                                    // reward.
                                    if (rewardListener != null
                                            && rewardListener instanceof AbstractRewardListener) {
                                        AdReward adReward = new AdReward();
                                        adReward.setAmount(rewardItem.getAmount());
                                        adReward.setLabel(rewardItem.getType());
                                        ((AbstractRewardListener) rewardListener)
                                                .onReward(adReward, getMetrics2());
                                    }
                                });
                    }
                });
    }

    /** releases any resources associated with this ad */
    @Override
    public void release() {
        runOnMain(
                () -> {
                    // Once this posted task runs, isReady is false and a new load through
                    // setListener is needed.
                    rewardedAd = null;
                });
    }

    @Override
    public boolean isReady() {
        // Readiness is only the presence of a loaded ad. Nothing here checks age or whether it was
        // already shown.
        return rewardedAd != null;
    }

    @Override
    public void reportLoad() {
        if (rewardedAd != null) {
            ResponseInfo admobResponse = rewardedAd.getResponseInfo();
            // Only the mediation adapter class name is recorded; the other mediation fields are
            // filled with null or zero.
            String admob2AdapterClassName = admobResponse.getMediationAdapterClassName();
            getMetrics2()
                    .setMediationInfo(null, admob2AdapterClassName, null, 0, 0L, null, 0.0);
        }
        super.reportLoad();
    }

    /** To be notified when about the revenue for this ad */
    public final OnPaidEventListener paidEventListener =
            adValue -> {
                // The fallback "unknown" is used when the ad was already released before the paid
                // event arrived.
                String mediationAdapter = "unknown";
                if (rewardedAd != null) {
                    ResponseInfo admobResponse = rewardedAd.getResponseInfo();
                    mediationAdapter = admobResponse.getMediationAdapterClassName();
                }
                AdEventLogger.trackAdmobRevenue(mediationAdapter, adValue, getMetrics2());
            };

    public final FullScreenContentCallback fullScreenCallback =
            new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    AdEventLogger.logAdAdapterClose(getPlacementParams(), getMetrics2());
                    // The ad is released before the listener is told, so isReady is false inside
                    // onAdClosed.
                    release();
                    if (rewardListener != null) {
                        rewardListener.onAdClosed(getMetrics2());
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    getMetrics2().setSceneName(adError.getMessage());
                    // The metrics now carry the error message in their scene name field, set just
                    // above, for this log entry.
                    AdEventLogger.logAdAdapterShowFailed(getPlacementParams(), getMetrics2());
                    // A failed show releases the ad, so it cannot be shown again without a new
                    // load.
                    release();
                    if (rewardListener != null) {
                        rewardListener.onAdDisplayFailed(
                                getMetrics2(), adError.getCode(), adError.getMessage());
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    getMetrics2().markImpression();
                    AdEventLogger.logAdAdapterImpression(getPlacementParams(), getMetrics2());

                    if (rewardListener != null) {
                        rewardListener.onAdDisplayed(getMetrics2());
                    }
                }

                @Override
                public void onAdClicked() {
                    // Called when a click is recorded for an ad.
                    AdEventLogger.logAdAdapterClick(getPlacementParams(), getMetrics2());
                    if (rewardListener != null) {
                        rewardListener.onAdClicked(getMetrics2());
                    }
                }
            };
}
