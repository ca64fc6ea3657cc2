/*
 * Loads and shows Google rewarded ads by stepping through the ad unit IDs in adUnitIds one at a
 * time. loadAd resets the index, and each loadNextAdUnit call advances it and requests the next
 * unit. LoadCallback stores the result in rewardedAd or moves to the next unit. showAd checks
 * readiness and the memory limit before attaching eventCallback and showing. Each display event is
 * reported through AdEventReporter and forwarded to the base class through runCallback.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;

public class NextGenRewardedAd extends BaseRewardedAd{

    /**
     * A non-null value means isReady() returns true. LoadCallback sets it on success, and it is
     * cleared on load failure, dismissal and destroy().
     */
    public RewardedAd rewardedAd;

    public NextGenRewardedAd(Activity activity, String str, String str2) {
        super(activity, str, str2);
    }

    /**
     * Null-safe at both steps: returns null when no ad is held or the ad has no ResponseInfo.
     */
    final String getAdapterClassName() {
        ResponseInfo responseInfo = rewardedAd == null ? null : rewardedAd.getResponseInfo();
        return responseInfo == null ? null : responseInfo.getAdapterClassName();
    }

    @Override
    public void loadAd(String adUnitId, boolean preload) {
        if (activity == null) {
            return;
        }
        // Starting at -1 lets the first loadNextAdUnit increment to index 0.
        suppressed = false;
        this.adUnitId = adUnitId;
        adUnitIndex = -1;

        super.loadAd(adUnitId, preload);

        AdLog.debug("Request NextGenRewardedAdHelper \uff0c" + adUnitId + ", mAdUnitIds : " + adUnitIds.toString());
        loadNextAdUnit();
    }

    void loadNextAdUnit() {
        mainHandler.post(() -> {
            // With no unit IDs no request is made and no load callback ever fires.
            if (adUnitIds.isEmpty()) {
                return;
            }
            adUnitIndex++;
            // For example, with three IDs index 2 sets this to true, which tells LoadCallback to
            // stop retrying after that unit fails.
            isLastAdUnit = !adUnitIds.isEmpty() && adUnitIndex == adUnitIds.size() - 1;
            currentAdUnitId = (String) adUnitIds.get(adUnitIndex);

            AdLog.debug("Request NextGenRewardedAdHelper frequency " + adUnitIndex + ", id = " + currentAdUnitId);
            // The report carries the requested adUnitId and the waterfall index, not
            // currentAdUnitId.
            AdEventReporter.reportAdAdapterRequest(adConfig, getAdType(), adUnitId, adUnitIndex, startTime);

            // This sends an ad request to Google to load a rewarded ad.
            RewardedAd.load(
                    new AdRequest.Builder(currentAdUnitId).build(),
                    new LoadCallback(this)
            );
        });
    }

    @Override
    public void showAd(Activity activity, String placement) {
        mainHandler.post(() -> {
            // A not-ready ad ends here with "Ad Not Ready", before any memory check or display.
            if (!isReady()) {
                onCallbackResult(placement, "Ad Not Ready");
                return;
            }

            // When the memory limit is reached, a memory-limited event is reported and the show
            // fails without touching rewardedAd.
            if (OxRemoteConfigHelper.isMemoryLimitReached(adConfig)) {
                AdEventReporter.reportMemoryLimited(adConfig, currentAdUnitId, placement, startTime);
                reportAdFailure(placement, "Memory limit reached");
                return;
            }

            // A null error signals a successful start. It is sent before super.showAd, and the
            // null check below follows both.
            onCallbackResult(placement, (String) null);
            super.showAd(activity, placement);

            if (rewardedAd == null) {
                reportAdFailure(placement, "Ad Is Null");
                return;
            }

            // The event callback is attached before show() so that impression, click, paid and
            // dismiss events reach this object.
            rewardedAd.setAdEventCallback(eventCallback);
            // Display the rewarded ad to the user.
            rewardedAd.show(activity, new RewardListener(this));
        });
    }

    private void reportAdFailure(String placement, String errorMsg) {
        // The adapter name is captured now, before runCallback defers the failure callback.
        String adapterName = getAdapterClassName();
        runCallback(() -> {
            onAdDisplayFailed(
                    currentAdUnitId,
                    errorMsg,
                    placement,
                    null,
                    adapterName,
                    null,
                    0,
                    null,
                    getElapsedTime(requestTime)
            );
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // Detaching the callback before dropping the reference stops later events from reaching
        // this object.
        if (rewardedAd != null) {
            rewardedAd.setAdEventCallback(null);
            rewardedAd = null;
        }
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null;
    }

    /**
     * Each handler reads the adapter name first, reports the adapter event with the current unit
     * and startTime, then forwards to the base class handler through runCallback.
     */
    public final RewardedAdEventCallback eventCallback = new RewardedAdEventCallback() {
        // Called when ad is clicked.
        @Override
        public void onAdClicked() {
            RewardedAdEventCallback.super.onAdClicked();
            final String adapterName = getAdapterClassName();

            AdEventReporter.reportAdAdapterClick(
                    adConfig,
                    currentAdUnitId,
                    adUnitId,
                    null,
                    adapterName,
                    null,
                    0,
                    null,
                    0,
                    startTime,
                    startTime
            );
            runCallback(() -> {
                NextGenRewardedAd.super.onAdClicked(
                        currentAdUnitId,
                        requestId,
                        null,
                        adapterName,
                        null,
                        0,
                        null,
                        0
                );
            });
        }

        // Called when an impression is recorded.
        @Override
        public void onAdImpression() {
            RewardedAdEventCallback.super.onAdImpression();

            final String adapterName = getAdapterClassName();

            AdEventReporter.reportAdAdapterImpression(
                    adConfig,
                    currentAdUnitId,
                    adUnitId,
                    null,
                    adapterName,
                    null,
                    0,
                    0,
                    null,
                    0,
                    startTime,
                    startTime
            );

            runCallback(() -> NextGenRewardedAd.super.onAdDisplayed(
                    currentAdUnitId,
                    requestId,
                    null,
                    adapterName,
                    null,
                    0,
                    0,
                    null,
                    0
            ));
        }

        // Called when ad is dismissed.
        @Override
        public void onAdDismissedFullScreenContent() {
            RewardedAdEventCallback.super.onAdDismissedFullScreenContent();

            final String adapterName = getAdapterClassName();

            // This runs after adapterName is read. Reading it afterwards would give null, and it
            // also makes isReady() false once the ad is dismissed.
            rewardedAd = null;

            AdEventReporter.reportAdAdapterClose(
                    adConfig,
                    currentAdUnitId,
                    adUnitId,
                    null,
                    adapterName,
                    null,
                    0,
                    0,
                    null,
                    0,
                    getElapsedTime(loadFailTime),
                    startTime,
                    startTime
            );
            runCallback(() -> {
                NextGenRewardedAd.super.onAdClosed(
                        currentAdUnitId,
                        requestId,
                        null,
                        adapterName,
                        null,
                        0,
                        0,
                        null,
                        0,
                        getElapsedTime(loadFailTime)
                );
            });
        }

        // Called when ad fails to show.
        @Override
        public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
            RewardedAdEventCallback.super.onAdFailedToShowFullScreenContent(fullScreenContentError);

            final String adapterName = getAdapterClassName();

            AdEventReporter.reportAdAdapterShowFailed(
                    adConfig,
                    currentAdUnitId,
                    adUnitId,
                    null,
                    adapterName,
                    null,
                    0,
                    null,
                    fullScreenContentError.getMessage(),
                    getElapsedTime(requestTime),
                    startTime,
                    startTime
            );
            runCallback(() -> {
                // The error string is the code's string form followed directly by the message,
                // with no separator between them.
                NextGenRewardedAd.super.onAdDisplayFailed(
                        currentAdUnitId,
                        fullScreenContentError.getCode() + fullScreenContentError.getMessage(),
                        requestId,
                        null,
                        adapterName,
                        null,
                        0,
                        null,
                        getElapsedTime(requestTime)
                );
            });
        }

        // Called when ad is shown.
        @Override
        public void onAdShowedFullScreenContent() {
            // Only the default behaviour runs here. Display is reported from onAdImpression
            // instead.
            RewardedAdEventCallback.super.onAdShowedFullScreenContent();
        }

        // Called when the ad earns revenue.
        @Override
        public void onAdPaid(AdValue adValue) {
            RewardedAdEventCallback.super.onAdPaid(adValue);

            // Unlike the other handlers, this falls back to "unknown" rather than null when
            // rewardedAd has already been cleared.
            final String adapterName = rewardedAd != null ?
                    rewardedAd.getResponseInfo().getAdapterClassName() : "unknown";

            AdEventReporter.reportNextGenImpressionRevenue(
                    currentAdUnitId,
                    adConfig,
                    adapterName,
                    adValue,
                    requestId,
                    startTime,
                    startTime
            );
        }

    };

}
