/*
 * Loads and shows a 300x250 MREC banner through AppLovin MAX, trying a list of ad unit ids in
 * order until one loads. loadAdInternal resets the index layers to -1 and calls requestNextAdUnit,
 * which builds a fresh MaxAdView for the next id. On the last id it may first request an APS bid,
 * whose callback attaches the response or error and then calls loadAdView. The shared adListener
 * sets adReady, reports events to AdEventUtil and the internal listener, and moves to the next id
 * when a load fails. showAd moves the view into the caller's container, and autoRefreshEnabled
 * decides whether refresh starts on show or is paused before each load.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adsdk.interstitial.AdLogger;
import com.adsdk.interstitial.AdRestrictionManager;
import com.adsdk.interstitial.MaxAdSetup;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

public class MaxMrecAdHelper extends OxMrecAdHelper {

    /**
     * The view for the current ad unit; requestNextAdUnit replaces it on every step and destroyAd
     * sets it to null, so every use checks for null.
     */
    public MaxAdView adView;
    /**
     * The caller's refresh choice, kept apart from the view so it also applies to views created
     * later; loadAdView pauses any new view while it is false.
     */
    public boolean autoRefreshEnabled = true;
    /**
     * Set true only in onAdLoaded and false when a new waterfall starts or a load fails; volatile
     * so a write made in a listener callback is seen by isReady on other threads.
     */
    public volatile boolean adReady;
    /**
     * Start time of the APS bid request, read by apsCallback to compute the duration it reports.
     */
    public long apsRequestTime;

    public MaxMrecAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void loadAdInternal(String placement, boolean isShowingOnLoadComplete) {
        super.loadAdInternal(placement, isShowingOnLoadComplete);
        // Cleared before the waterfall restarts, so isReady reports false until a new ad loads.
        adReady = false;
        this.placement = placement;
        // Starts at -1 because requestNextAdUnit increments before indexing, so the first request
        // uses index 0.
        layers = -1;
        AdLogger.log("MaxMrecAdHelper", "Request MaxMrecAdHelper \uff0c" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        // Example with ids [A, B]: A loads first; if it fails, onAdLoadFailed sees 0 < 1 and
        // requests B; if B fails, 1 < 1 is false and the waterfall stops.
        requestNextAdUnit();
    }

    @Override
    public void destroyAd() {
        if (adView != null) {
            // The MAX view is released before the reference is dropped; the superclass cleanup
            // runs last.
            adView.destroy();
        }
        adView = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        return adReady;
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, String showPlacement) {
        // The restriction check comes first, so a restricted show is reported even when no view
        // exists.
        if (AdRestrictionManager.getInstance().isShowRestricted("mrec")){
            AdLogger.log("MaxMrecAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (adView == null || adContainer == null) {
            clientInvokingShowAd(showPlacement, "AdView is null or AdContainer is null");
            return;
        }
        // The show goes ahead even when the ad is not ready; the reason string is only passed to
        // clientInvokingShowAd, and null means ready.
        clientInvokingShowAd(showPlacement, !isReady() ? "Ad Not Ready" : null);
        // Returns after the show attempt was recorded, leaving the container untouched.
        if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
            AdEventUtil.trackAdMemoryLimitedEvent("mrec", adUnitId, showPlacement, mTag);
            return;
        }
        if (autoRefreshEnabled) {
            adView.startAutoRefresh();
        }
        adView.setVisibility(View.VISIBLE);
        // An Android View can have only one parent, so the view is detached from any earlier
        // container; otherwise addView would throw IllegalStateException.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup)adView.getParent()).removeView(adView);
        }
        // The container is emptied so the MREC is its only child.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        super.showAd(adContainer, showPlacement);
    }

    @Override
    public void hidAd() {
        if (adView == null) {
            return;
        }
        // Only the view is hidden and refresh paused; autoRefreshEnabled stays as it was, so the
        // next showAd restarts refresh if it is enabled.
        adView.setVisibility(View.GONE);
        pauseAutoRefresh();
    }

    @Override
    public void stopAutoRefresh() {
        // The flag is cleared first so that views built later are paused by loadAdView as well.
        autoRefreshEnabled = false;
        pauseAutoRefresh();
    }


    @Override
    public void startAutoRefresh() {
        // The flag is kept even with no view, so the next showAd starts refresh on whichever view
        // exists then.
        autoRefreshEnabled = true;
        if (adView == null) {
            return;
        }
        adView.startAutoRefresh();
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (adView != null) {
            adView.setExtraParameter(key, value);
        }
        // Stored in the map as well, so views that requestNextAdUnit builds later receive it
        // through applyExtraParameters.
        mMaxExtraParameterMap.put(key, value);
    }

    public void applyExtraParameters(MaxAdView maxAdView) {
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            maxAdView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    public final void requestNextAdUnit() {
        // Requires a non-empty id list and layers below size - 1 before the increment, or get
        // throws IndexOutOfBoundsException. isAllFailed becomes true on the last id; with 3 ids,
        // layers 2 gives true.
        layers++;
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        adUnitId = mAdUnitIds.get(layers);
        AdLogger.log("MaxMrecAdHelper", "Request MaxMrecAdHelper frequency " + layers + ", id = " + adUnitId);
        // Each ad unit gets its own view, so the previous one is destroyed before it is replaced.
        if (adView != null) {
            adView.destroy();
        }
        adView = new MaxAdView(adUnitId, MaxAdFormat.MREC);
        // Stored extra parameters are applied before the listener is set and before any load.
        applyExtraParameters(adView);
        adView.setListener(adListener);
        adView.setRevenueListener(ad -> AdEventUtil.logMaxImpressionRevenue(ad, mShowPlacement, mTag, mTag, null, 0.0F));
        // 300 x 250 dp is the MREC size, converted to pixels for the current screen density.
        int widthPx = AppLovinSdkUtils.dpToPx(mActivity, 300);
        int heightPx = AppLovinSdkUtils.dpToPx(mActivity, 250);
        adView.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx));
        // A placement is set only when one was given.
        if (!TextUtils.isEmpty(placement)) {
            adView.setPlacement(placement);
        }
        MaxAdSetup.getInstance().applyDebugMode(adView, OxAdSdkManager.getInstance().isDebugEnabled());
        // Only the last ad unit fetches an APS bid before loading
        if (OxApsAdManager.getInstance().shouldLoadApsMrec(mActivity)
                && !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1) {
            // The timestamp is taken just before the bid request so apsCallback can measure its
            // duration.
            apsRequestTime = System.currentTimeMillis();
            AdEventUtil.trackApsLoadRequestEvent("mrec", adUnitId, placement, mTag);
            OxApsAdManager.getInstance().loadApsMrecAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
        } else {
            // Ad units other than the last, or any unit when APS is not used, load right away.
            loadAdView();
        }
    }

    public final void loadAdView() {
        // The pause comes before loadAd so that a view created while refresh is stopped does not
        // begin refreshing.
        if (!autoRefreshEnabled) {
            pauseAutoRefresh();
        }
        setSegment();
        trackAdAdapterRequest("mrec");
        adView.loadAd();
    }

    public final void pauseAutoRefresh() {
        if (adView == null) {
            return;
        }
        // The extra parameter is set on the current view and refresh is then stopped; with no view
        // there is nothing to pause, and autoRefreshEnabled alone holds the choice.
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView.stopAutoRefresh();
    }

    /**
     * Both outcomes go on to the MAX load, with the bid response or error passed as a local extra
     * parameter, so a failed bid does not block the load. If the view was destroyed meanwhile,
     * nothing loads.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {

        @Override
        public void onSuccess(Object response) {
            long duration = getDuration(apsRequestTime);
            AdEventUtil.trackApsLoadFinishEvent("mrec", adUnitId, placement, null, duration, "Success", mTag);
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_response", response);
                loadAdView();
            }
        }

        @Override
        public void onFailure(Object error) {
            long duration = getDuration(apsRequestTime);
            AdEventUtil.trackApsLoadFinishEvent("mrec", adUnitId, placement, null, duration, "Failed", mTag);
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_error", error);
                loadAdView();
            }
        }
    };

    public final MaxAdViewAdListener adListener = new MaxAdViewAdListener() {

        // Expand and collapse are only forwarded; no tracking event is sent for them.
        public void onAdExpanded(MaxAd maxAd) {
            if(mInternalAdListener != null) {
                mInternalAdListener.onAdExpanded();
            }
        }

        public void onAdCollapsed(MaxAd maxAd) {
            if(mInternalAdListener != null) {
                mInternalAdListener.onAdCollapsed();
            }
        }

        public void onAdLoaded(MaxAd maxAd) {
            adReady = true;
            MaxAdWaterfallInfo maxAdWaterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            if (maxAdWaterfallInfo != null) {
                waterfallName = maxAdWaterfallInfo.getName();
            }
            AdLogger.log("MaxMrecAdHelper", "Request onAdLoaded, waterfallName == " + waterfallName);
            // -1 stands for both values when the ad carries no waterfall info.
            int networkResponsesSize = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getLatencyMillis() : -1;
            AdEventUtil.trackAdAdapterLoadedEvent("mrec", adUnitId, placement, getDuration(mRequestTimestamp), null,
                    maxAd.getNetworkName(), waterfallName, networkResponsesSize, latencyMillis, mCreativeId, maxAd.getRevenue(), mTag);
            if (mInternalAdListener != null) {
                // Load events report the load placement, while display, hide, click and
                // display-failure events report mShowPlacement.
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), maxAd.getSize().toString(),
                        maxAd.getNetworkName(), waterfallName, networkResponsesSize, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        public void onAdDisplayed(MaxAd maxAd) {
            MaxAdWaterfallInfo maxAdWaterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            if (maxAdWaterfallInfo != null) {
                waterfallName = maxAdWaterfallInfo.getName();
            }
            int networkResponsesSize = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getLatencyMillis() : -1;
            AdEventUtil.trackAdAdapterImpressionEvent("mrec", adUnitId, placement, null, maxAd.getNetworkName(),
                    waterfallName, networkResponsesSize, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue(), mTag,
                    mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, maxAd.getSize().toString(), maxAd.getNetworkName(), waterfallName,
                        networkResponsesSize, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        public void onAdHidden(MaxAd maxAd) {
            MaxAdWaterfallInfo maxAdWaterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            if (maxAdWaterfallInfo != null) {
                waterfallName = maxAdWaterfallInfo.getName();
            }
            int networkResponsesSize = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getLatencyMillis() : -1;
            AdEventUtil.trackAdAdapterCloseEvent("mrec", adUnitId, placement, maxAd.getSize()
                            .toString(), maxAd.getNetworkName(), waterfallName, networkResponsesSize, latencyMillis, maxAd.getCreativeId(),
                    maxAd.getRevenue(), getDuration(mShowingTimestamp), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdHidden(adUnitId, mShowPlacement, maxAd.getSize().toString(), maxAd.getNetworkName(), waterfallName,
                        networkResponsesSize, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue(), getDuration(mShowingTimestamp));
            }
        }

        public void onAdClicked(MaxAd maxAd) {
            MaxAdWaterfallInfo maxAdWaterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            if (maxAdWaterfallInfo != null) {
                waterfallName = maxAdWaterfallInfo.getName();
            }
            int networkResponsesSize = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterClickEvent("mrec", adUnitId, placement, maxAd.getSize().toString(), maxAd.getNetworkName(),
                    waterfallName, networkResponsesSize, maxAd.getCreativeId(), maxAd.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, maxAd.getSize().toString(), maxAd.getNetworkName(), waterfallName,
                        networkResponsesSize, maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        // The adUnitId parameter hides the field, so tracking and the listener receive the id the
        // SDK says failed.
        public void onAdLoadFailed(String adUnitId, MaxError maxError) {
            adReady = false;
            AdEventUtil.trackAdAdapterLoadFailedEvent("mrec", adUnitId, placement, maxError.getMessage(),
                    getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId, maxError.getCode() + "", maxError.getMessage(), placement,
                        getDuration(mRequestTimestamp));
            }
            // The next id is tried only while ids remain; after the last one fails, no further
            // request is made, and isAllFailed was already set when that unit was requested.
            if (layers < mAdUnitIds.size() - 1) {
                requestNextAdUnit();
            }
        }

        // A display failure is reported only; adReady and the waterfall index stay unchanged.
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            MaxAdWaterfallInfo maxAdWaterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            if (maxAdWaterfallInfo != null) {
                waterfallName = maxAdWaterfallInfo.getName();
            }
            int networkResponsesSize = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterShowFailedEvent("mrec", adUnitId, placement, maxAd.getSize()
                            .toString(), maxAd.getNetworkName(), waterfallName, networkResponsesSize, maxAd.getCreativeId(), maxError.getMessage(),
                    getDuration(mRequestTimestamp), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayFailed(adUnitId, maxError.getMessage(), mShowPlacement, maxAd.getSize().toString(),
                        maxAd.getNetworkName(), waterfallName, networkResponsesSize, maxAd.getCreativeId(), getDuration(mRequestTimestamp));
            }
        }

    };
}
