/*
 * Loads and shows a medium-rectangle banner through the Google next-gen mobile ads SDK, trying a
 * list of ad unit IDs in order until one fills. loadAd resets the position and calls loadNextAd,
 * which builds a fresh AdView for each attempt; a failed attempt schedules the next ID, and only a
 * failure on the last ID reaches the base class. The two callback objects are attached to each
 * loaded banner and share currentAdUnitId, requestedAdUnitId and adLoaded with the loader, turning
 * refresh, impression, revenue and click events into reports and base-class notifications. showAd
 * moves the current AdView into a container, and destroy detaches the callbacks before releasing
 * the view.
 */
package com.adsdk.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public class NextGenMrecAd extends BaseMrecAd {

    /**
     * Replaced on every loadNextAd and set to null only by destroy; the callbacks test it for null
     * so a late SDK callback after teardown does not start another request or notify the base
     * class.
     */
    @Nullable
    public AdView adView;

    /**
     * Volatile so a value written in an SDK callback is seen by isAdReady on whatever thread reads
     * it. It is true after a load or refresh succeeds and false after a failure or a new loadAd.
     */
    public volatile boolean adLoaded;

    public boolean resumed = true;

    /**
     * Moves to the next ID and loads it into a new AdView. With three IDs, loadAd sets the index
     * to -1, so attempts use indexes 0, 1 and 2, each failure deferring the next call.
     */
    private void loadNextAd() {
        // The index is advanced before the empty check, so an empty list returns here with no
        // request and no callback.
        currentIndex++;
        if (adUnitIds.isEmpty()) {
            return;
        }
        // Only the final entry is marked last: with three IDs, index 2 equals 3 - 1, so that
        // attempt's failure is reported instead of trying again.
        isLastAdUnit = !adUnitIds.isEmpty() && currentIndex == adUnitIds.size() - 1;

        currentAdUnitId = adUnitIds.get(currentIndex);
        AdLog.debug("Request NextGenRewardedAdHelper frequency " + currentIndex + ", id  = " + currentAdUnitId);
        prepareView(adFormat);

        // The old banner's callbacks are cleared first because the callback objects are shared
        // fields that read the current ID; left attached, the old banner could report events under
        // the new attempt's ID.
        if (adView != null) {
            if (adView.getBannerAd() != null) {
                adView.getBannerAd().setBannerAdRefreshCallback(null);
                adView.getBannerAd().setAdEventCallback(null);
            }
            adView.destroy();
        }
        adView = new AdView(activity);

        resetState();

        BannerAdRequest adRequest = new BannerAdRequest.Builder(currentAdUnitId, AdSize.MEDIUM_RECTANGLE).build();

        adView.loadAd(adRequest, new AdLoadCallback<BannerAd>() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                AdLoadCallback.super.onAdFailedToLoad(loadAdError);
                AdLog.logAdmobLoadFail(loadAdError);
                adLoaded = false;
                AdEventReporter.reportAdAdapterFailed(adFormat, currentAdUnitId, requestedAdUnitId, loadAdError.getMessage(), computeDelay(interval), eventCount);
                // A null view means destroy already ran, so the failure is logged but neither
                // passed on nor followed by another attempt.
                if (adView != null) {
                    if (isLastAdUnit) {
                        runDeferred(() -> NextGenMrecAd.super.onAdLoadFailed(currentAdUnitId, String.valueOf(loadAdError.getCode()), loadAdError.getMessage(), requestedAdUnitId, computeDelay(interval)));
                    } else {
                        runDeferred(() -> {
                            // Checked again inside the deferred task because destroy may run
                            // between scheduling and execution.
                            if (adView != null) {
                                loadNextAd();
                            }
                        });
                    }
                }
            }

            @Override
            public void onAdLoaded(@NonNull BannerAd bannerAd) {
                AdLoadCallback.super.onAdLoaded(bannerAd);
                // Attaching the shared callbacks only after a successful load means refresh and
                // display events come only from the banner that actually filled.
                bannerAd.setAdEventCallback(eventCallback);
                bannerAd.setBannerAdRefreshCallback(refreshCallback);
                adLoaded = true;
                ResponseInfo responseInfo = bannerAd.getResponseInfo();

                String adapterName = responseInfo != null ? responseInfo.getAdapterClassName() : null;
                AdEventReporter.reportAdAdapterLoadedNoFloor(adFormat, currentAdUnitId, requestedAdUnitId, computeDelay(interval), null, adapterName, null, 0, 0, null, 0.0, eventCount);

                runDeferred(() -> {
                    NextGenMrecAd.super.onAdLoaded(currentAdUnitId, requestedAdUnitId, computeDelay(interval), null, adapterName, null, 0, 0, null, 0.0);
                });
            }
        });
    }

    /**
     * Handles the SDK's automatic reloads of a banner that already loaded. A refresh failure goes
     * straight to the base failure path; the index is not advanced, so no other ID is tried.
     */
    public final BannerAdRefreshCallback refreshCallback = new BannerAdRefreshCallback() {


        @Override
        public void onAdFailedToRefresh(@NonNull LoadAdError loadAdError) {
            BannerAdRefreshCallback.super.onAdFailedToRefresh(loadAdError);
            AdLog.logAdmobLoadFail(loadAdError);
            adLoaded = false;
            AdEventReporter.reportAdRefreshFailed(adFormat, currentAdUnitId, requestedAdUnitId, loadAdError.getMessage(), computeDelay(interval), eventCount);
            if (adView != null) {
                runDeferred(() ->
                        NextGenMrecAd.super.onAdLoadFailed(currentAdUnitId, String.valueOf(loadAdError.getCode()), loadAdError.getMessage(), requestedAdUnitId, computeDelay(interval)));
            }
        }

        @Override
        public void onAdRefreshed() {
            BannerAdRefreshCallback.super.onAdRefreshed();

            adLoaded = true;
            // Read from the view's current banner, since a refresh may be served by a different
            // adapter than the original load.
            String adapterName = getCurrentAdapterName();
            AdEventReporter.reportAdAdapterRefresh(adFormat, currentAdUnitId, requestedAdUnitId, computeDelay(interval), null, adapterName, null, 0, 0, null, 0, eventCount);
            runDeferred(() -> NextGenMrecAd.super.onAdLoaded(currentAdUnitId, requestedAdUnitId, computeDelay(interval), null, adapterName, null, 0, 0, null, 0));
        }
    };

    /**
     * Turns display events of the loaded banner into reports and base-class notifications; the
     * dismiss and show-failure overrides only call the defaults.
     */
    public final BannerAdEventCallback eventCallback = new BannerAdEventCallback() {
        @Override
        public void onAdImpression() {
            BannerAdEventCallback.super.onAdImpression();
            String adapterName = getCurrentAdapterName();
            AdEventReporter.reportAdAdapterImpression(adFormat, currentAdUnitId, requestedAdUnitId, null, adapterName, "", 0, 0, null, 0, eventCount, eventCount);
            runDeferred(() -> NextGenMrecAd.super.onAdDisplayed(currentAdUnitId, displayAdUnitId, null, adapterName, "", 0, 0, null, 0));
        }

        @Override
        public void onAdPaid(@NonNull AdValue adValue) {
            BannerAdEventCallback.super.onAdPaid(adValue);
            // Falls back to "unknown" rather than null, unlike getCurrentAdapterName, when the
            // view, banner or response info is missing.
            String adapterName = "unknown";
            BannerAd bannerAd = adView == null ? null : adView.getBannerAd();
            if (bannerAd != null && bannerAd.getResponseInfo() != null) {
                adapterName = bannerAd.getResponseInfo().getAdapterClassName();
            }
            AdEventReporter.reportNextGenImpressionRevenue(currentAdUnitId, adFormat, adapterName, adValue, displayAdUnitId, eventCount, eventCount);
        }

        @Override
        public void onAdShowedFullScreenContent() {
            BannerAdEventCallback.super.onAdShowedFullScreenContent();
            runDeferred(() -> NextGenMrecAd.super.onAdOpened());
        }

        @Override
        public void onAdClicked() {
            BannerAdEventCallback.super.onAdClicked();
            String adapterName = getCurrentAdapterName();
            AdEventReporter.reportAdAdapterClick(adFormat, currentAdUnitId, requestedAdUnitId, null, adapterName, null, 0, null, 0.0, eventCount, eventCount);
            runDeferred(() -> {
                NextGenMrecAd.super.onAdClicked(currentAdUnitId, displayAdUnitId, null, adapterName, null, 0, null, 0);
            });
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            BannerAdEventCallback.super.onAdDismissedFullScreenContent();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull FullScreenContentError fullScreenContentError) {
            BannerAdEventCallback.super.onAdFailedToShowFullScreenContent(fullScreenContentError);
        }
    };

    /**
     * Returns null if any link from view to banner to response info is missing, so callers can run
     * before a load or after destroy.
     */
    @Nullable
    private String getCurrentAdapterName() {
        BannerAd bannerAd = adView == null ? null : adView.getBannerAd();
        ResponseInfo responseInfo = bannerAd == null ? null : bannerAd.getResponseInfo();
        return responseInfo == null ? null : responseInfo.getAdapterClassName();
    }


    private void resetState() {
    }

    public NextGenMrecAd(Activity activity, String adUnitId, String placementId) {
        super(activity, adUnitId, placementId);
    }

    /**
     * Starts a new sequence: the base call runs first, then the ready flag and index are reset so
     * the first loadNextAd uses entry 0.
     */
    @Override
    public void loadAd(String adUnitIds, boolean refresh) {
        super.loadAd(adUnitIds, refresh);
        adLoaded = false;
        currentIndex = -1;
        // Kept as the raw argument and sent with every report, alongside the ID of the attempt
        // that produced the event.
        this.requestedAdUnitId = adUnitIds;
        AdLog.debug("Request NextGenRewardedAdHelper \uff0c" + adUnitIds + ", mAdUnitIds : " + this.adUnitIds.toString());

        loadNextAd();
    }

    /**
     * Reports readiness through onCallbackResult, then attaches the view unless the remote config
     * memory limit for this format is reached.
     */
    @Override
    public void showAd(ViewGroup adContainer, String reason) {
        if (adView == null || adContainer == null) {
            onCallbackResult(reason, "AdView is null or AdContainer is null");
            return;
        }
        // A null message signals ready; the view is still attached below when the ad is not ready.
        onCallbackResult(reason, isAdReady() ? null : "Ad Not Ready");
        if (OxRemoteConfigHelper.isMemoryLimitReached(adFormat)) {
            AdEventReporter.reportMemoryLimited(adFormat, currentAdUnitId, reason, eventCount);
            return;
        }

        adView.setVisibility(View.VISIBLE);

        // Detaching from any previous parent is needed because Android throws when adding a view
        // that already has a parent.
        AppUtils.removeFromParent(adView);

        adContainer.removeAllViews();
        adContainer.addView(adView);
        super.showAd(adContainer, reason);
    }

    @Override
    public void hideBanner() {
        if (adView == null) {
            return;
        }
        adView.setVisibility(View.GONE);
        resetState();
    }

    /**
     * Callbacks are cleared before destroying the view, and adView is set to null so pending
     * deferred tasks and late callbacks stop at their null checks.
     */
    @Override
    public void destroy() {
        if (adView != null) {
            if (adView.getBannerAd() != null) {
                adView.getBannerAd().setBannerAdRefreshCallback(null);
                adView.getBannerAd().setAdEventCallback(null);
            }
            adView.destroy();
            adView = null;
        }
        super.destroy();
    }

    @Override
    public boolean isAdReady() {
        return adLoaded;
    }

    @Override
    public void pause() {
        resumed = false;
        resetState();
    }

    @Override
    public void resume() {
        resumed = true;
    }
}
