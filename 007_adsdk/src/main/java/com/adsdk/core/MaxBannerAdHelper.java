/*
 * Loads and shows a banner ad through AppLovin MAX, trying each configured ad unit id in turn
 * until one loads or the last one fails. loadAd resets the position to -1 and calls loadNextAd.
 * That method builds a fresh MaxAdView with a listener, then either loads it directly or first
 * waits for an APS bid callback before calling loadBanner. The listener forwards load, display,
 * hide and click events both to AdEventReporter and to BannerAd. show, hide, pause and resume
 * share adView, adLoaded and autoRefreshEnabled to attach the view and control its auto refresh.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

public abstract class MaxBannerAdHelper extends BannerAd {

    /**
     * The single live view; loadNextAd destroys and replaces it for every request, and destroy()
     * sets it to null.
     */
    public MaxAdView adView;

    /**
     * Cleared on each new request and on load failure, set only by onAdLoaded; volatile so a write
     * from the listener's thread is seen by readers on other threads.
     */
    public volatile boolean adLoaded;
    /**
     * Set by pause() and resume(); loadBanner and show read it to decide whether refresh stops or
     * starts.
     */
    public boolean autoRefreshEnabled = true;

    public MaxBannerAdHelper(Activity activity, String adUnitId, String placement) {
        super(activity, adUnitId, placement);
    }

    /**
     * Precondition: adUnitIndex + 1 must be a valid index. After loadAd() sets the index to -1,
     * the first call uses id 0; with an empty list, nothing is loaded.
     */
    public final void loadNextAd() {
        if (adUnitIds.isEmpty()) {
            return;
        }
        adUnitIndex++;
        // With three ids, this becomes true when adUnitIndex reaches 2, which makes onAdLoadFailed
        // report the failure instead of trying another id.
        lastAdUnit = !adUnitIds.isEmpty() && adUnitIndex == adUnitIds.size() - 1;
        currentAdUnitId = adUnitIds.get(adUnitIndex);

        AdLog.debugTagged("MaxBannerAdHelper", "Request MaxBannerAdHelper frequency " + adUnitIndex + " ,id = " + currentAdUnitId);

        trackAdRequest(adFormat);
        adLoaded = false;
        // The earlier view is destroyed before the replacement is built, so at most one MaxAdView
        // per helper stays alive.
        if (adView != null) {
            adView.destroy();
        }
        adView = new MaxAdView(currentAdUnitId, AdSdkConfig.context);
        // Copies parameters saved through setExtraParameter onto the new view, so they survive
        // each rebuild.
        applyExtraParameters(adView);
        adView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
                // The super calls reach BannerAd's own handlers, not overrides in a subclass.
                MaxBannerAdHelper.super.onAdExpanded();
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                MaxBannerAdHelper.super.onAdCollapsed();
            }

            @Override
            public void onAdLoaded(MaxAd maxAd) {
                adLoaded = true;
                MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                final String waterfallTestName = waterfallInfo != null ? waterfallInfo.getName() : null;
                // This value is the count of network responses, while waterfallDuration holds the
                // waterfall latency; both are -1 when MAX gives no waterfall.
                int waterfallLetencyMills = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                long waterfallDuration = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
                AdEventReporter.reportAdLoaded(adFormat, currentAdUnitId, placement, elapsedSince(loadStartTime)
                        , maxAd.getSize().toString(), maxAd.getNetworkName(), waterfallTestName
                        , waterfallLetencyMills, waterfallDuration, maxAd.getCreativeId()
                        , maxAd.getRevenue(), requestTime);
                // Each load is reported twice: to AdEventReporter with requestTime and to BannerAd
                // without it.
                MaxBannerAdHelper.super.onAdLoaded(currentAdUnitId, placement, elapsedSince(loadStartTime)
                        , maxAd.getSize().toString(), maxAd.getNetworkName(), waterfallTestName
                        , waterfallLetencyMills, waterfallDuration, maxAd.getCreativeId()
                        , maxAd.getRevenue());
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                final String waterfallTestName = waterfallInfo != null ? waterfallInfo.getName() : null;
                int waterfallLetencyMills = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                long waterfallDuration = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
                AdEventReporter.reportAdDisplayed(adFormat, currentAdUnitId, placement, maxAd.getSize().toString()
                        , maxAd.getNetworkName(), waterfallTestName, waterfallLetencyMills
                        , waterfallDuration, maxAd.getCreativeId()
                        , maxAd.getRevenue(), requestTime, requestTime);
                // BannerAd receives slotId here, while the reporter above receives placement.
                MaxBannerAdHelper.super.onAdDisplayed(currentAdUnitId, slotId, maxAd.getSize().toString(), maxAd.getNetworkName(), waterfallTestName
                        , waterfallLetencyMills, waterfallDuration, maxAd.getCreativeId()
                        , maxAd.getRevenue());
            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                final String waterfallTestName = waterfallInfo != null ? waterfallInfo.getName() : null;
                int waterfallLetencyMills = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                long waterfallDuration = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
                // The last timing is measured from showStopTime rather than from the load start.
                AdEventReporter.reportAdHidden(adFormat, currentAdUnitId, placement, maxAd.getSize().toString()
                        , maxAd.getNetworkName(), waterfallTestName, waterfallLetencyMills
                        , waterfallDuration, maxAd.getCreativeId()
                        , maxAd.getRevenue(), elapsedSince(showStopTime), requestTime, requestTime);
                MaxBannerAdHelper.super.onAdClosed(currentAdUnitId, slotId, maxAd.getSize().toString(), maxAd.getNetworkName(), waterfallTestName
                        , waterfallLetencyMills, waterfallDuration, maxAd.getCreativeId()
                        , maxAd.getRevenue(), elapsedSince(showStopTime));
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                final String waterfallTestName = waterfallInfo != null ? waterfallInfo.getName() : null;
                int waterfallLetencyMills = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                AdEventReporter.reportAdClicked(adFormat, currentAdUnitId, placement, maxAd.getSize().toString()
                        , maxAd.getNetworkName(), waterfallTestName, waterfallLetencyMills
                        , maxAd.getCreativeId(), maxAd.getRevenue(), requestTime, requestTime);
                MaxBannerAdHelper.super.onAdClicked(currentAdUnitId, slotId, maxAd.getSize().toString(), maxAd.getNetworkName(), waterfallTestName
                        , waterfallLetencyMills, maxAd.getCreativeId()
                        , maxAd.getRevenue());
            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {
                AdLog.logMaxLoadFail(maxError);
                adLoaded = false;
                AdEventReporter.reportAdLoadFailed(adFormat, s, placement, maxError.getMessage()
                        , elapsedSince(loadStartTime), requestTime);
                // Failover: with ids [a, b], a failure on a (index 0) loads b. A failure on b (the
                // last id) falls through, so BannerAd hears one failure per loadAd.
                if (!lastAdUnit) {
                    loadNextAd();
                    return;
                }
                // The numeric MAX error code is passed on as a string.
                MaxBannerAdHelper.super.onAdLoadFailed(s, "" + maxError.getCode(), maxError.getMessage(), placement,
                        elapsedSince(loadStartTime));
            }

            // Display failures produce no report and no callback.
            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            }
        });

        // Revenue events go straight to the reporter, keyed by slotId.
        adView.setRevenueListener(ad -> AdEventReporter.reportAdRevenue(ad, slotId, requestTime, requestTime));

        // The adaptive height comes from MAX in dp and is converted to pixels; the width fills the
        // parent.
        int adHeight = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                AppLovinSdkUtils.dpToPx(AdSdkConfig.context, adHeight));
        adView.setLayoutParams(layoutParams);
        adView.setExtraParameter("adaptive_banner", "true");

        if (!TextUtils.isEmpty(placement)) {
            adView.setPlacement(placement);
        }

        // Without an APS bid the banner loads at once. Otherwise the load waits for the APS
        // callback, which starts it on both success and failure.
        if (!ApsAdManager.getInstance().shouldLoadBanner(activity, Mediation.MAX)) {
            loadBanner();
            return;
        }
        ApsAdManager.getInstance().loadBannerAd(activity, new ApsAdCallback() {

            @Override
            public void onSuccess(Object object) {
                AdLog.debug("APS onSuccess");
                // adView is null if destroy() ran before APS answered; then nothing is loaded.
                if (null == adView) return;
                // The APS response rides along as a local extra parameter, and the error does the
                // same on failure (when not null).
                adView.setLocalExtraParameter("amazon_ad_response", object);
                loadBanner();
            }

            @Override
            public void onFailure(Object object) {
                AdLog.debug("APS onFailure");
                if (null == adView) return;
                if (null != object)
                    adView.setLocalExtraParameter("amazon_ad_error", object);
                loadBanner();
            }
        });
    }

    /**
     * Expects adView to be set, as it always is when called from loadNextAd. When refresh is
     * disabled, it is stopped before the request so the new ad does not start refreshing.
     */
    public final void loadBanner() {
        if (!autoRefreshEnabled) {
            pauseAutoRefresh();
        }
        adView.loadAd();
    }

    public final void pauseAutoRefresh() {
        if (adView != null) {
            // Asks MAX to pause refresh immediately when stopAutoRefresh is called, rather than at
            // a later point.
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    @Override
    public void loadAd(final String placement, boolean sendRequestToDFP) {
        super.loadAd(placement, sendRequestToDFP);
        adLoaded = false;
        this.placement = placement;
        // Starting at -1 makes the first loadNextAd use index 0.
        adUnitIndex = -1;
        AdLog.debugTagged("MaxBannerAdHelper", "Request MaxBannerAdHelper \uff0c" + placement + ", mAdUnitIds : " + adUnitIds.toString());
        loadNextAd();
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        super.destroy();
    }

    @Override
    public boolean isAdLoaded() {
        return adLoaded;
    }

    @Override
    public void show(ViewGroup adContainer, String placement) {
        // Reports an error to the caller and stops when either the view or the container is
        // missing.
        if (adView == null || adContainer == null) {
            onCallbackResult(placement, "AdView is null or AdContainer is null");
            return;
        }

        String errorMsg = null;
        if (!isAdLoaded()) {
            errorMsg = "Ad Not Ready";
        }
        // A null errorMsg means success. When the ad is not loaded, the error is reported, but the
        // view is still attached below.
        onCallbackResult(placement, errorMsg);

        // Under the memory limit, the result callback has already run, but the view is not
        // attached and refresh is not started.
        if (OxRemoteConfigHelper.isMemoryLimitReached(adFormat)) {
            AdEventReporter.reportMemoryLimited(adFormat, currentAdUnitId, placement, requestTime);
            return;
        }

        if (autoRefreshEnabled) {
            adView.startAutoRefresh();
        }

        adView.setVisibility(View.VISIBLE);
        // An Android View can have only one parent, so it is detached from any previous container
        // before being added here.
        AppUtils.removeFromParent(adView);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        super.show(adContainer, placement);
    }

    @Override
    public void hide() {
        if (adView == null) {
            return;
        }
        adView.setVisibility(View.GONE);
        pauseAutoRefresh();
    }

    @Override
    public void pause() {
        // Clearing the flag also makes later loadBanner and show calls keep refresh stopped until
        // resume().
        autoRefreshEnabled = false;
        pauseAutoRefresh();
    }

    @Override
    public void resume() {
        autoRefreshEnabled = true;
        if (adView != null)
            adView.startAutoRefresh();
    }

    @Override
    public void setExtraParameter(String key, String value) {
        // Applied to the current view now and stored so applyExtraParameters can reapply it to
        // later views.
        if (adView != null)
            adView.setExtraParameter(key, value);
        extraParameters.put(key, value);
    }

    public void applyExtraParameters(final MaxAdView adView) {
        if (extraParameters.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : extraParameters.entrySet()) {
            adView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

}
