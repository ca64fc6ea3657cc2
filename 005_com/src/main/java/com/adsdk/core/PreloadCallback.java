/*
 * Receives the result of the delayed backup request started by schedulePreload and keeps
 * InterstitialAdWrapper.preloadedAd in step with it. Its events mirror LoadCallback but are
 * labelled with adUnitId instead of the wrapper's name. They are timed from loadStartTime, or from
 * showStartTime for the close. A failure only clears the slot and reports it; it does not call the
 * wrapper's onLoadFailed. Clearing the slot on failure or dismissal lets the next preloadIfNeeded
 * schedule another backup.
 */
package com.adsdk.core;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class PreloadCallback extends InterstitialAdLoadCallback {
    public final InterstitialAdWrapper wrapper;
    /**
     * The placement passed to schedulePreload; only the load-failure report uses it, and every
     * other event uses currentPlacement.
     */
    public final String placement;

    public PreloadCallback(InterstitialAdWrapper wrapper, String placement) {
        this.wrapper = wrapper; this.placement = placement;
    }

    @Override public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        Logger.log("Preload onAdFailedToLoad");
        Logger.logAdmobLoadFailure(loadAdError);
        // Clearing the slot keeps hasPreloadedAd false, so the next loadAd schedules a new
        // preload.
        wrapper.preloadedAd = null;
        wrapper.reportLoadFailed(
                wrapper.adUnitId,
                loadAdError.getCode() + loadAdError.getMessage(),
                placement,
                wrapper.elapsedSince(wrapper.loadStartTime)
        );
    }

    @Override public void onAdLoaded(InterstitialAd ad) {
        super.onAdLoaded(ad);
        Logger.log("Preload onAdLoaded");
        // Stored first, because the paid-event hookup below and the listeners reach the ad through
        // this slot.
        wrapper.preloadedAd = ad;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                Logger.log("Preload onAdClosed");
                // Dismissal empties the backup slot; the close duration is measured from
                // showStartTime, which showAd sets.
                wrapper.preloadedAd = null;
                String adNet = ad.getResponseInfo().getMediationAdapterClassName();
                wrapper.reportAdClosed(
                        wrapper.adUnitId,
                        wrapper.currentPlacement,
                        null,
                        adNet,
                        null,
                        0, 0L,
                        null,
                        0.0,
                        wrapper.elapsedSince(wrapper.showStartTime)
                );
            }
            @Override public void onAdFailedToShowFullScreenContent(AdError adError) {
                Logger.log("Preload onAdDisplayFailed");
                // A failed show leaves the slot filled, so isReady still counts the backup; the
                // elapsed time runs from loadStartTime, not from the show.
                String adNet = wrapper.preloadedAd.getResponseInfo().getMediationAdapterClassName();
                wrapper.reportShowFailed(
                        wrapper.adUnitId,
                        adError.getCode()+adError.getMessage(),
                        wrapper.currentPlacement,
                        null,
                        adNet,
                        null,
                        0,
                        null,
                        wrapper.elapsedSince(wrapper.loadStartTime)
                );
            }
            @Override public void onAdShowedFullScreenContent() {
                Logger.log("Preload onAdDisplayed");
                // The adapter name is read from the slot rather than from the captured ad.
                String adNet = wrapper.preloadedAd.getResponseInfo().getMediationAdapterClassName();
                wrapper.reportAdShown(
                        wrapper.adUnitId,
                        wrapper.currentPlacement,
                        null, adNet,
                        null, 0,
                        0L, null, 0.0);
            }
            @Override public void onAdClicked() {
                Logger.log("Preload onAdClicked");
                // Clicks tolerate an empty slot and report a null network.
                ResponseInfo responseInfo = wrapper.preloadedAd == null ? null : wrapper.preloadedAd.getResponseInfo();
                String adNet = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();
                wrapper.reportAdClicked(
                        wrapper.adUnitId,
                        wrapper.currentPlacement,
                        null,
                        adNet,
                        null, 0, null, 0.0
                );
            }
        });
        wrapper.preloadedAd.setOnPaidEventListener(adValue -> {
            Logger.log("Preload ImpressionRevenue");
            // Revenue that arrives after the slot was cleared is attributed to an unknown network.
            String adNet = wrapper.preloadedAd == null ? "unknown" : wrapper.preloadedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventTracker.trackAdMobAdRevenue(
                    wrapper.adUnitId,
                    com.adsdk.android.ads.config.AdFormat.INTERSTITIAL,
                    adNet,
                    adValue,
                    wrapper.currentPlacement);
        });
        ResponseInfo responseInfo = ad.getResponseInfo();
        Logger.log("Preload onAdLoaded, ResponseInfo : " + responseInfo.getResponseExtras());
        String adNet = responseInfo.getMediationAdapterClassName();
        // The success report uses currentPlacement rather than the constructor placement, and the
        // time since loadStartTime.
        wrapper.reportLoaded(
                wrapper.adUnitId,
                wrapper.currentPlacement,
                wrapper.elapsedSince(wrapper.loadStartTime),
                null, adNet, null, 0,
                0L, null, 0.0);
    }
}
