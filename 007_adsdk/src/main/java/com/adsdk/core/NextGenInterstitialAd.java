/*
 * Loads an interstitial through the Google next-gen Mobile Ads SDK by trying the configured ad
 * unit ids one after another, then shows it and relays its events. loadAd resets requestIndex to
 * -1 and calls loadNextRequest, which moves to the next id and posts the SDK load on the inherited
 * handler. AdLoadListener stores the ad on success, or on failure retries with the next id until
 * the last one. showAd attaches adEventCallback before showing, and that callback forwards each
 * SDK event to AdEventReporter and, through postCallback, to the base-class listeners.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;

/**
 * Interstitial ad loaded through the next-gen Google Mobile Ads SDK.
 */
public class NextGenInterstitialAd extends BaseInterstitialAd {

    /**
     * A non-null value is what isAdLoaded reports as loaded; it is set on load success and cleared
     * on load failure, on dismissal and in destroy.
     */
    public InterstitialAd interstitialAd;

    public NextGenInterstitialAd(Activity activity, String message, String adUnitId) {
        super(activity, message, adUnitId);
    }

    // Advances to the next configured ad unit id and requests an ad for it.
    private void loadNextRequest() {
        // With three ids, the first call moves the index from -1 to 0, and each failed load moves
        // it on by one; at index 2 isLastRequest turns true, so a failure there ends the chain.
        requestIndex++;
        isLastRequest = !adUnitIds.isEmpty() && requestIndex == adUnitIds.size() - 1;
        admobAdUnitId = adUnitIds.get(requestIndex);
        AdLog.debugTagged("NextGenInterstitialAdHelper", "Request frequency " + requestIndex + ", id = " + admobAdUnitId);
        AdEventReporter.reportAdAdapterRequest(adFormat, getNetworkName(), adUnitId, requestIndex, requestTime);
        // The lambda reads admobAdUnitId when the handler runs it, and each load gets a fresh
        // AdLoadListener bound to this instance.
        handler.post(() -> InterstitialAd.load(new AdRequest.Builder(admobAdUnitId).build(), new AdLoadListener(this)));
    }

    @Override
    public void loadAd(String adUnitId, boolean showed) {
        // Without a loader nothing is requested and no load callback fires.
        if (loader == null) {
            return;
        }
        reloadPending = false;
        this.adUnitId = adUnitId;
        // Starting at -1 lets the increment in loadNextRequest land on index 0 for the first id.
        requestIndex = -1;
        super.loadAd(adUnitId, showed);
        AdLog.debugTagged("NextGenInterstitialAdHelper", "Request " + adUnitId + ", mAdUnitIds : " + adUnitIds.toString());
        loadNextRequest();
    }

    @Override
    public boolean isAdLoaded() {
        return interstitialAd != null;
    }

    @Override
    public void showAd(Activity activity, String message) {
        // Readiness, the memory check and the show all run on the handler rather than the caller's
        // thread.
        handler.post(() -> {
            if (!isAdLoaded()) {
                trackShowRequest(message, "Ad Not Ready");
            } else {
                // The memory limit is checked before trackShowRequest, so a blocked show is
                // reported as memory-limited plus a display failure instead of a show request.
                if (OxRemoteConfigHelper.isMemoryLimitReached(adFormat)) {
                    AdEventReporter.reportMemoryLimited(adFormat, admobAdUnitId, message, requestTime);
                    reportShowFailure(message, "Memory limit reached");
                    return;
                }
                trackShowRequest(message, null);
                super.showAd(activity, message);
                // The ad is checked again after super.showAd, and a null ad is reported as a
                // display failure rather than shown.
                if (interstitialAd != null) {
                    // Attaching the callback just before show routes impression, click, dismiss
                    // and paid events to adEventCallback.
                    interstitialAd.setAdEventCallback(adEventCallback);
                    interstitialAd.show(activity);
                } else {
                    reportShowFailure(message, "Ad Is Null");
                }
            }
        });
    }

    /**
     * No measurement is started for this ad type.
     */
    @Override
    public void startMeasurement(String message, String appId) {
    }

    @Override
    public void destroy() {
        super.destroy();
        // Detaching the callback first stops a released ad from calling back into this instance.
        if (interstitialAd != null) {
            interstitialAd.setAdEventCallback(null);
            interstitialAd = null;
        }
    }


    /**
     * Posts the base display-failure callback with the reason text, the current adapter name and
     * the time since loadTime.
     */
    private void reportShowFailure(String message, String reason) {
        postCallback(() -> super.onAdDisplayFailed(admobAdUnitId, reason, message, null, getAdapterClassName(),
                null, 0, null, getDuration(loadTime)));
    }

    /**
     * Returns null when there is no ad or it has no response info, so callers must allow a null
     * adapter name.
     */
    final String getAdapterClassName() {
        ResponseInfo responseInfo = interstitialAd == null ? null : interstitialAd.getResponseInfo();
        return responseInfo == null ? null : responseInfo.getAdapterClassName();
    }

    /**
     * Load callback implementation for handling ad load
     */
    public static class AdLoadListener implements AdLoadCallback<InterstitialAd> {
        /**
         * The listener writes its results straight into its owner's fields and calls the owner's
         * methods.
         */
        public final NextGenInterstitialAd owner;

        public AdLoadListener(NextGenInterstitialAd owner) {
            this.owner = owner;
        }

        @Override
        public void onAdLoaded(InterstitialAd ad) {
            AdLoadCallback.super.onAdLoaded(ad);
            // Report load success
            owner.interstitialAd = ad;
            // The adapter name is read after the ad is stored, otherwise getAdapterClassName would
            // return null.
            String adapter = owner.getAdapterClassName();
            AdEventReporter.reportAdAdapterLoadedNoFloor(
                    owner.adFormat, owner.admobAdUnitId, owner.adUnitId,
                    owner.getDuration(owner.loadTime), null, owner.requestId,
                    null, 0, 0, null, 0, owner.requestTime);

            owner.postCallback(() ->
                    owner.onAdLoaded(owner.admobAdUnitId, owner.adUnitId, owner.getDuration(owner.loadTime), null, adapter, null, 0, 0L, null, 0));
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            AdLoadCallback.super.onAdFailedToLoad(error);

            // Report load failure
            AdLog.logAdmobLoadFail(error);
            owner.interstitialAd = null;
            AdEventReporter.reportAdAdapterFailed(owner.adFormat, owner.admobAdUnitId, owner.adUnitId, error.getMessage(),
                    owner.getDuration(owner.loadTime), owner.requestTime);
            // Failures before the last id retry quietly; only the last one reaches onAdLoadFailed,
            // with the numeric error code turned into a string.
            if (!owner.isLastRequest) {
                owner.loadNextRequest();
                return;
            }

            owner.postCallback(() ->
                    owner.onAdLoadFailed(owner.admobAdUnitId, "" + error.getCode(), error.getMessage(), owner.adUnitId, owner.getDuration(owner.loadTime)));
        }
    }

    // The base class callbacks are called through NextGenInterstitialAd.super because the
    // event callback's own methods shadow their names.
    public final InterstitialAdEventCallback adEventCallback = new InterstitialAdEventCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            InterstitialAdEventCallback.super.onAdShowedFullScreenContent();
        }

        @Override
        public void onAdClicked() {
            InterstitialAdEventCallback.super.onAdClicked();
            // The adapter name is captured now so the posted callback does not depend on later
            // changes to interstitialAd.
            String adapter = getAdapterClassName();

            AdEventReporter.reportAdAdapterClick(adFormat, admobAdUnitId, adUnitId, null,
                    adapter, null, 0, null, 0, requestTime, requestTime);

            postCallback(() ->
                    NextGenInterstitialAd.super.onAdClicked(admobAdUnitId, adUnitId, null, adapter, null, 0, null, 0));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            InterstitialAdEventCallback.super.onAdDismissedFullScreenContent();
            // The name must be read before the next line clears the ad, or it would be null.
            String adapter = getAdapterClassName();

            // After dismissal isAdLoaded is false, so a new loadAd is needed before the next show.
            interstitialAd = null;

            AdEventReporter.reportAdAdapterClose(adFormat, admobAdUnitId, adUnitId, null,
                    adapter, null, 0, 0, null, 0,
                    getDuration(showTime), requestTime, requestTime);

            postCallback(() ->
                    NextGenInterstitialAd.super.onAdClosed(admobAdUnitId, message, null, adapter, null, 0, 0, null, 0, getDuration(showTime)));
        }

        @Override
        public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
            InterstitialAdEventCallback.super.onAdFailedToShowFullScreenContent(fullScreenContentError);
            String adapter = getAdapterClassName();

            // This duration is measured from loadTime, while the close report measures from
            // showTime.
            AdEventReporter.reportAdAdapterShowFailed(adFormat, admobAdUnitId, adUnitId, null,
                    adapter, null, 0, null, fullScreenContentError.getMessage(),
                    getDuration(loadTime), requestTime, requestTime);

            // Code and message are joined with no separator, so code 3 with message "x" gives the
            // reason "3x".
            postCallback(() ->
                    NextGenInterstitialAd.super.onAdDisplayFailed(admobAdUnitId, fullScreenContentError.getCode() + fullScreenContentError.getMessage(), message, null, adapter, null, 0, null, getDuration(loadTime)));
        }

        @Override
        public void onAdImpression() {  // Called when an impression has been recorded for the ad.
            // Impressions, not onAdShowedFullScreenContent, drive the base onAdDisplayed callback.
            InterstitialAdEventCallback.super.onAdImpression();

            String adapter = getAdapterClassName();
            AdEventReporter.reportAdAdapterImpression(adFormat, admobAdUnitId, adUnitId, null,
                    adapter, null, 0, 0, null, 0, requestTime, requestTime);

            postCallback(() ->
                    NextGenInterstitialAd.super.onAdDisplayed(admobAdUnitId, message, null, adapter, null, 0, 0L, null, 0));
        }

        @Override
        public void onAdPaid(AdValue value) {
            InterstitialAdEventCallback.super.onAdPaid(value);

            // Unlike getAdapterClassName, this path falls back to "unknown" rather than null when
            // the ad has been cleared.
            String adapter = "unknown";
            if (interstitialAd != null) {
                adapter = interstitialAd.getResponseInfo().getAdapterClassName();
            }

            // Revenue is reported against the ad unit id that actually served, and requestTime
            // fills both time arguments, as in the other reports.
            AdEventReporter.reportNextGenImpressionRevenue(
                    NextGenInterstitialAd.this.admobAdUnitId,
                    adFormat,
                    adapter,
                    value,
                    message,
                    requestTime,
                    requestTime
            );
        }
    };
}
