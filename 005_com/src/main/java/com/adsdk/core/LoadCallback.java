/*
 * Receives the result of the main interstitial request started by loadAd and keeps
 * InterstitialAdWrapper.loadedAd in step with it. A failure clears the slot, reports it and then
 * hands control to the wrapper's onLoadFailed. A success stores the ad, resets retryCount,
 * attaches full-screen and paid-event listeners, and reports the load. Events are labelled with
 * the wrapper's name. Load, failure and click events use the placement captured at load time,
 * while shown, closed and revenue events use the wrapper's currentPlacement.
 */
package com.adsdk.core;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class LoadCallback extends InterstitialAdLoadCallback {
    public final InterstitialAdWrapper wrapper;
    /**
     * Provider passed to loadAd when this request began; the ad can later be shown under a
     * different currentPlacement.
     */
    public final String placement;

    public LoadCallback(InterstitialAdWrapper wrapper, String placement) {
        this.wrapper = wrapper; this.placement = placement;
    }

    @Override public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        Logger.log("onAdFailedToLoad");
        Logger.logAdmobLoadFailure(loadAdError);
        wrapper.loadedAd = null;
        // The error string joins code and message with no separator, so code 3 with message No
        // fill becomes 3No fill.
        wrapper.reportLoadFailed(
                wrapper.name,
                loadAdError.getCode() + loadAdError.getMessage(),
                placement,
                wrapper.elapsedSince(wrapper.cacheTime)
        );
        // The failure is reported before onLoadFailed hands control back to the wrapper.
        wrapper.onLoadFailed(placement);
    }

    @Override public void onAdLoaded(InterstitialAd ad) {
        super.onAdLoaded(ad);
        Logger.log("onAdLoaded isCache : " + wrapper.hasPreloadedAd());
        // A successful load resets the wrapper's retry counter.
        wrapper.retryCount = 0;
        wrapper.loadedAd = ad;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                Logger.log("onAdClosed");
                // Clearing the slot on dismissal makes isReady depend on the backup, and lets the
                // next loadAd request a fresh main ad instead of returning early.
                wrapper.loadedAd = null;
                String adNet = ad.getResponseInfo().getMediationAdapterClassName();

                wrapper.reportAdClosed(
                        wrapper.name,
                        wrapper.currentPlacement,
                        null, adNet,
                        null, 0,
                        0L, null,
                        0.0,
                        wrapper.elapsedSince(wrapper.showTime)
                );
            }
            @Override public void onAdFailedToShowFullScreenContent(AdError adError) {
                Logger.log("onAdDisplayFailed");
                String adNet = ad.getResponseInfo().getMediationAdapterClassName();
                wrapper.reportShowFailed(
                        wrapper.name,
                        adError.getCode()+adError.getMessage(),
                        wrapper.currentPlacement,
                        null, adNet, null, 0, null,
                        wrapper.elapsedSince(wrapper.cacheTime)
                );
                // Unlike dismissal, a show failure leaves loadedAd in place and passes the
                // load-time placement to onShowFailed.
                wrapper.onShowFailed(placement);
            }
            @Override public void onAdShowedFullScreenContent() {
                Logger.log("onAdDisplayed");
                String adNet = ad.getResponseInfo().getMediationAdapterClassName();
                wrapper.reportAdShown(
                        wrapper.name,
                        wrapper.currentPlacement,
                        null, adNet, null, 0,
                        0L, null, 0.0);
            }
            @Override public void onAdClicked() {
                Logger.log("onAdClicked");
                // The adapter name is read from the slot rather than from the captured ad, and
                // becomes null if the slot has been cleared.
                ResponseInfo responseInfo = wrapper.loadedAd == null ? null : wrapper.loadedAd.getResponseInfo();
                String adNet = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();
                wrapper.reportAdClicked(
                        wrapper.name,
                        placement,
                        null,
                        adNet,
                        null, 0, null, 0.0
                );
            }
        });
        // wrapper.loadedAd is the ad just stored above, so the listener is attached to the same
        // object.
        wrapper.loadedAd.setOnPaidEventListener(adValue -> {
            Logger.log("ImpressionRevenue");
            // If revenue arrives after the slot was cleared, for example after dismissal, the
            // network is recorded as unknown.
            String adNet = wrapper.loadedAd == null ?
                    "unknown" :
                    wrapper.loadedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventTracker.trackAdMobAdRevenue(
                    wrapper.name,
                    com.adsdk.android.ads.config.AdFormat.INTERSTITIAL,
                    adNet,
                    adValue,
                    wrapper.currentPlacement
            );
        });
        ResponseInfo responseInfo = ad.getResponseInfo();
        Logger.log("onAdLoaded, ResponseInfo : " + responseInfo.getResponseExtras());
        String adNet = responseInfo.getMediationAdapterClassName();
        // Load time is measured from cacheTime, the same base that failures use.
        wrapper.reportLoaded(
                wrapper.name,
                placement,
                wrapper.elapsedSince(wrapper.cacheTime),
                null, adNet, null, 0,
                0L, null, 0.0
        );
    }
}
