/*
 * Receives the results of main-slot requests made by RewardedAdController.loadAd and writes them
 * into the controller. On failure it clears rewardedAd, reports the error and calls retryLoad with
 * the same key. On success it stores the ad, resets retryCount, attaches full-screen and
 * paid-event listeners, and then reports the load. Events from those listeners are tagged with
 * placementId and controller.requestId, while load results use the key passed at construction.
 */
package com.adsdk.core;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import com.adsdk.android.ads.config.AdFormat;

public class RewardedLoadCallback extends RewardedAdLoadCallback {
    final RewardedAdController controller;
    /**
     * Key from the loadAd call; used for load reports, retryLoad and reloadAfterShow, but not for
     * show events.
     */
    final String requestKey;

    public RewardedLoadCallback(RewardedAdController controller, String requestKey) {
        this.controller = controller;
        this.requestKey = requestKey;
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        Logger.log("onAdFailedToLoad");
        Logger.logAdmobLoadFailure(loadAdError);
        controller.rewardedAd = null;
        // The error text joins code and message without a separator: code 3 with message "No
        // fill." gives "3No fill.". The duration runs from sessionStartTime.
        controller.onLoadFailed(controller.placementId, loadAdError.getCode() + loadAdError.getMessage(), requestKey, controller.elapsedSince(controller.sessionStartTime));

        // Retries with the same key after reporting; any limit on retries is left to retryLoad,
        // and the next success resets retryCount to 0.
        controller.retryLoad(requestKey);
    }

    @Override
    public void onAdLoaded(@NonNull RewardedAd ad) {
        // Logs whether a preloaded ad is also held at this moment.
        Logger.log("onAdLoaded isCache : " + controller.isPreloadReady());
        controller.rewardedAd = ad;
        controller.retryCount = 0;
        // Listeners are attached before onLoaded is reported, so a show triggered from that report
        // finds them already in place.
        controller.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                Logger.log("onAdDisplayed");
                String mediationName = ad.getResponseInfo().getMediationAdapterClassName();
                controller.onDisplayed(controller.placementId, controller.requestId, null, mediationName, null, 0, 0, null, 0);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // Called when ad fails to show.
                Logger.log("onAdDisplayFailed");
                String mediationName = ad.getResponseInfo().getMediationAdapterClassName();
                controller.onShowFailed(controller.placementId, adError.getCode() + adError.getMessage(), controller.requestId, null, mediationName, null, 0, null, controller.elapsedSince(controller.sessionStartTime));

                // After a failed show, reloadAfterShow is called with the original key; the slot
                // is not cleared here.
                controller.reloadAfterShow(requestKey);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Logger.log("onAdClosed");
                // Clearing the slot before reporting the close means rewardedAd is already null
                // when onClosed runs, so a later loadAd requests a new ad instead of reporting
                // this one.
                controller.rewardedAd = null;
                String mediationName = ad.getResponseInfo().getMediationAdapterClassName();
                // Time on screen is measured from the controller's lastEventTime.
                controller.onClosed(controller.placementId, controller.requestId, null, mediationName, null, 0, 0, null, 0, controller.elapsedSince(controller.lastEventTime));
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.log("onAdClicked");
                String mediationName = ad.getResponseInfo().getMediationAdapterClassName();
                controller.onClicked(controller.placementId, controller.requestId, null, mediationName, null, 0, null, 0);
            }
        });
        controller.rewardedAd.setOnPaidEventListener(value -> {
            Logger.log("ImpressionRevenue");
            // Reads the controller field at payment time and falls back to "unknown" if the slot
            // was already cleared.
            String mediationName = controller.rewardedAd == null ? "unknown" : controller.rewardedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventTracker.trackAdMobAdRevenue(controller.placementId, AdFormat.REWARDED, mediationName, value, controller.requestId);
        });

        ResponseInfo responseInfo = ad.getResponseInfo();
        Logger.log("Preload onAdLoaded" + ", ResponseInfo : " + responseInfo.getResponseExtras());
        String mediationName = responseInfo.getMediationAdapterClassName();
        controller.onLoaded(controller.placementId, requestKey, controller.elapsedSince(controller.sessionStartTime), null, mediationName, null, 0, 0, null, 0);
    }
}
