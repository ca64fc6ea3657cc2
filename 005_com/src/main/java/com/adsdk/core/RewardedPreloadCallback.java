/*
 * Receives the results of preload requests made by RewardedAdController.startPreload and mirrors
 * RewardedLoadCallback for the preloadedAd slot. Reports are tagged with adUnitId. Timings run
 * from loadStartTime, or from showStartTime for the close. Unlike the main callback, a failed load
 * is not retried, retryCount is not touched, and a failed show triggers no reload. Dismissal
 * clears preloadedAd, which lets a later preloadIfMissing request another one.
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

public class RewardedPreloadCallback extends RewardedAdLoadCallback {
    final RewardedAdController controller;
    /**
     * Key from the preload request; only the load-success report uses it, while the failure report
     * uses controller.requestId.
     */
    final String requestKey;

    public RewardedPreloadCallback(RewardedAdController controller, String requestKey) {
        this.controller = controller;
        this.requestKey = requestKey;
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        Logger.log("Preload onAdFailedToLoad");
        Logger.logAdmobLoadFailure(loadAdError);
        controller.preloadedAd = null;
        // No retry follows here; a new preload is requested when loadAd next calls
        // preloadIfMissing.
        controller.onLoadFailed(controller.adUnitId, loadAdError.getCode() + loadAdError.getMessage(), controller.requestId, controller.elapsedSince(controller.loadStartTime));
    }

    @Override
    public void onAdLoaded(@NonNull RewardedAd ad) {
        Logger.log("Preload onAdLoaded");
        controller.preloadedAd = ad;
        controller.preloadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                Logger.log("Preload onAdDisplayed");
                String mediationName = ad.getResponseInfo().getMediationAdapterClassName();
                controller.onDisplayed(controller.adUnitId, controller.requestId, null, mediationName, null, 0, 0, null, 0);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // Called when ad fails to show.
                Logger.log("Preload onAdDisplayFailed");
                // Unlike the other listeners, this one reads the mediation name from the
                // controller field rather than from the captured ad.
                String mediationName = controller.preloadedAd.getResponseInfo().getMediationAdapterClassName();
                // The error text is the code followed directly by the message, and no reload is
                // requested afterwards.
                controller.onShowFailed(controller.adUnitId, adError.getCode() + adError.getMessage(), controller.requestId, null, mediationName, null, 0, null, controller.elapsedSince(controller.loadStartTime));
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Logger.log("Preload onAdClosed");
                // Clearing the slot makes isPreloadReady return false, so the next
                // preloadIfMissing requests a fresh ad.
                controller.preloadedAd = null;
                String mediationName = ad.getResponseInfo().getMediationAdapterClassName();
                // Time on screen is measured from showStartTime, which show sets when it picks the
                // preload.
                controller.onClosed(controller.adUnitId, controller.requestId, null, mediationName, null, 0, 0, null, 0, controller.elapsedSince(controller.showStartTime));
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.log("Preload onAdClicked");
                String mediationName = ad.getResponseInfo().getMediationAdapterClassName();
                controller.onClicked(controller.adUnitId, controller.requestId, null, mediationName, null, 0, null, 0);
            }
        });
        controller.preloadedAd.setOnPaidEventListener(value -> {
            Logger.log("Preload ImpressionRevenue");
            // Reads the field at payment time and reports "unknown" if the slot was cleared first.
            String mediationName = controller.preloadedAd == null ? "unknown" : controller.preloadedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventTracker.trackAdMobAdRevenue(controller.adUnitId, AdFormat.REWARDED, mediationName, value, controller.requestId);
        });

        ResponseInfo responseInfo = ad.getResponseInfo();
        Logger.log("Preload onAdLoaded" + ", ResponseInfo : " + responseInfo.getResponseExtras());
        String mediationName = responseInfo.getMediationAdapterClassName();
        // Load time runs from loadStartTime, which was set when the delayed preload request began.
        controller.onLoaded(controller.adUnitId, requestKey, controller.elapsedSince(controller.loadStartTime), null, mediationName, null, 0, 0, null, 0);
    }
}
