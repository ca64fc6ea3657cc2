/*
 * Loads and shows a 300x250 MREC ad through MAX ad views, trying each id in mAdUnitIds in order
 * until one loads. loadAdInternal resets the state and calls loadNextAdUnit, which builds a fresh
 * MaxAdView for the next id and either requests it at once or, on the last id with APS enabled,
 * waits for apsCallback to attach the bid and then request. maxAdViewListener sets adLoaded,
 * reports events and forwards them to mInternalAdListener, and a load failure moves on to the next
 * id. showAd moves the current view into the caller's container, and autoRefreshEnabled is shared
 * by showing, requesting and the stop/start refresh calls.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.adsdk.core.PubMaticBridge;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.core.AdLog;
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
    private static final String LOG_TAG = "MaxMrecAdHelper";

    public MaxAdView adView;
    public boolean autoRefreshEnabled = true;

    public long loadStartTime;
    /**
     * Written from the MAX listener callbacks and read by isReady, so it is volatile.
     */
    public volatile boolean adLoaded;

    public MaxMrecAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void loadAdInternal(String placement, boolean isRefresh) {
        super.loadAdInternal(placement, isRefresh);
        adLoaded = false;
        this.placement = placement;
        // Starts at -1 so the first loadNextAdUnit increments it to index 0.
        layers = -1;
        AdLog.logDebug(LOG_TAG, "Request " + LOG_TAG + " \uff0c" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadNextAdUnit();
    }

    @Override
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        // Cleared so later show, hide, refresh and APS callbacks see no view and skip their work.
        adView = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        return adLoaded;
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, String placement) {
        // When canShowAd reports true, the show is refused through callShowRestrict and the view
        // is never attached.
        if (AdRestrictManager.getInstance().canShowAd("mrec")) {
            AdLog.logDebug(LOG_TAG, "show ad Restrict " + this.adUnitId);
            callShowRestrict();
            return;
        }

        // A null view means no load has run yet or destroyAd has cleared it; the attempt is still
        // reported with a message.
        if (adView == null || adContainer == null) {
            String message = "AdView is null or AdContainer is null";
            clientInvokingShowAd(placement, message);
            return;
        }

        // The message stays null when ready; a view that is not ready is still reported and
        // attached below.
        String message = null;
        if (!isReady()) {
            message = "Ad Not Ready";
        }

        clientInvokingShowAd(placement, message);

        // clientInvokingShowAd has already run, so when the memory limit is hit the attempt is
        // counted but the view is not attached.
        if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
            AdEventUtil.trackAdMemoryLimitedEvent("mrec", adUnitId, placement, mTag);
            return;
        }

        if (autoRefreshEnabled) {
            adView.startAutoRefresh();
        }
        adView.setVisibility(View.VISIBLE);
        // A View can have only one parent; without this detach, addView would throw
        // IllegalStateException when the view sits in another container.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        adContainer.removeAllViews();
        adContainer.addView(adView);
        super.showAd(adContainer, placement);
    }

    @Override
    public void hidAd() {
        if (adView == null) {
            return;
        }
        // autoRefreshEnabled is left unchanged, so the next showAd restarts refresh if it was
        // enabled.
        adView.setVisibility(View.GONE);
        pauseAutoRefresh();
    }

    @Override
    public void stopAutoRefresh() {
        // The false flag makes requestAdView and showAd keep refresh paused on views created
        // later.
        autoRefreshEnabled = false;
        pauseAutoRefresh();
    }

    @Override
    public void startAutoRefresh() {
        // The flag carries over to views that loadNextAdUnit creates later; only the current view
        // is started here.
        autoRefreshEnabled = true;
        if (adView != null) {
            adView.startAutoRefresh();
        }
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (adView != null) {
            adView.setExtraParameter(key, value);
        }
        // Stored so applyExtraParameters copies it onto each new view that loadNextAdUnit builds.
        mMaxExtraParameterMap.put(key, value);
    }

    private void loadNextAdUnit() {
        layers++;
        // True only when the current index is the last one; with three ids, layers 2 gives true.
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        // Callbacks and events read this field, so it always names the unit being requested.
        adUnitId = mAdUnitIds.get(layers);

        AdLog.logDebug(LOG_TAG, "Request " + LOG_TAG + " frequency " + layers + ", id = " + adUnitId);

        // The previous layer's view is destroyed before it is replaced, so only one view stays
        // live.
        if (adView != null) {
            adView.destroy();
        }
        adView = new MaxAdView(adUnitId, MaxAdFormat.MREC);
        applyExtraParameters(adView);
        adView.setListener(maxAdViewListener);
        // Placement and tag are read when revenue is reported, so they reflect the latest show
        // rather than the load.
        adView.setRevenueListener(ad -> {
            String placement = mShowPlacement;
            long tag = mTag;
            AdEventUtil.logMaxImpressionRevenue(ad, placement, tag, tag, null, 0.f);
        });

        // 300x250 dp is converted to pixels for the current screen density.
        int mrecWidth = AppLovinSdkUtils.dpToPx(mActivity, 300);
        int mrecHeight = AppLovinSdkUtils.dpToPx(mActivity, 250);
        adView.setLayoutParams(new FrameLayout.LayoutParams(mrecWidth, mrecHeight));
        if (!TextUtils.isEmpty(placement)) {
            adView.setPlacement(placement);
        }
        PubMaticBridge.getInstance().setBannerTest(adView, OxAdSdkManager.getInstance().isDebugEnabled());

        // On the last ad unit, an APS bid is fetched first and the MAX request follows in its callback
        if (OxApsAdManager.getInstance().shouldLoadApsMrec(mActivity) && !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1) {
            // Stamped so both APS callbacks can report how long the bid took.
            loadStartTime = System.currentTimeMillis();
            AdEventUtil.trackApsLoadRequestEvent("mrec", adUnitId, placement, mTag);
            OxApsAdManager.getInstance().loadApsMrecAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
        } else {
            requestAdView();
        }
    }

    private void requestAdView() {
        // Refresh is paused before loadAd so a new view created while refresh is off does not
        // start refreshing.
        if (!autoRefreshEnabled) {
            pauseAutoRefresh();
        }
        setSegment();
        trackAdAdapterRequest("mrec");
        // The result arrives in maxAdViewListener, which may call loadNextAdUnit again on failure.
        adView.loadAd();
    }

    private void pauseAutoRefresh() {
        if (adView != null) {
            // The extra parameter is set on the same view just before its refresh is stopped.
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    public void applyExtraParameters(MaxAdView adView) {
        if (!mMaxExtraParameterMap.isEmpty()) {
            for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
                adView.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Both outcomes go on to the MAX request; the APS result or error is passed as a local extra
     * parameter, and nothing is requested if the view was destroyed while waiting.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object dtbAdResponse) {
            AdEventUtil.trackApsLoadFinishEvent("mrec", adUnitId, placement, null, getDuration(loadStartTime), "Success", mTag);
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                requestAdView();
            }
        }

        @Override
        public void onFailure(Object adError) {
            AdEventUtil.trackApsLoadFinishEvent("mrec", adUnitId, placement, null, getDuration(loadStartTime), "Failed", mTag);
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_error", adError);
                requestAdView();
            }
        }
    };

    /**
     * One listener instance is set on every view that loadNextAdUnit creates, so its callbacks
     * read the helper's current fields.
     */
    public final MaxAdViewAdListener maxAdViewListener = new MaxAdViewAdListener() {
        @Override
        public void onAdExpanded(MaxAd ad) {
            // Expand and collapse map to start and stop on the internal listener.
            if (mInternalAdListener != null) {
                mInternalAdListener.start();
            }
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            if (mInternalAdListener != null) {
                mInternalAdListener.stop();
            }
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            // Set first so isReady reports true before any event or listener code runs.
            adLoaded = true;
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;

            AdLog.logDebug(LOG_TAG, "Request onAdLoaded, waterfallName == " + waterfallName);
            // -1 stands in for the response count and latency when MAX gives no waterfall info.
            int networkResponsesSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long waterfallTimeout = waterfall != null ? waterfall.getLatencyMillis() : -1;
            AdEventUtil.trackAdAdapterLoadedEvent("mrec", adUnitId, placement, getDuration(mRequestTimestamp),
                    null, ad.getNetworkName(), waterfallName, networkResponsesSize, waterfallTimeout,
                    mCreativeId, ad.getRevenue(), mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp),
                        ad.getSize().toString(), ad.getNetworkName(), waterfallName,
                        networkResponsesSize, waterfallTimeout, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int networkResponses = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long waterfallTimeout = waterfall != null ? waterfall.getLatencyMillis() : -1;

            AdEventUtil.trackAdAdapterImpressionEvent("mrec", adUnitId, placement, null,
                    ad.getNetworkName(), waterfallName, networkResponses, waterfallTimeout, ad.getCreativeId(),
                    ad.getRevenue(), mTag, mTag);

            if (mInternalAdListener != null) {
                // The internal listener gets the show placement, while the tracked event above
                // uses the load placement.
                mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, ad.getSize().toString(),
                        ad.getNetworkName(), waterfallName, networkResponses, waterfallTimeout,
                        ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int networkResponsesSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long waterfallTimeout = waterfall != null ? waterfall.getLatencyMillis() : -1;

            // The close duration is measured from mShowingTimestamp, not from the request.
            AdEventUtil.trackAdAdapterCloseEvent("mrec", adUnitId, placement, ad.getSize().toString(),
                    ad.getNetworkName(), waterfallName, networkResponsesSize, waterfallTimeout, ad.getCreativeId(),
                    ad.getRevenue(), getDuration(mShowingTimestamp), mTag, mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdHidden(adUnitId, mShowPlacement, ad.getSize().toString(), ad.getNetworkName(),
                        waterfallName, networkResponsesSize, waterfallTimeout, ad.getCreativeId(), ad.getRevenue(),
                        getDuration(mShowingTimestamp));
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int networkResponsesSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;

            AdEventUtil.trackAdAdapterClickEvent("mrec", adUnitId, placement, ad.getSize().toString(),
                    ad.getNetworkName(), waterfallName, networkResponsesSize, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, ad.getSize().toString(), ad.getNetworkName(),
                        waterfallName, networkResponsesSize, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            adLoaded = false;

            AdEventUtil.trackAdAdapterLoadFailedEvent("mrec", adUnitId, placement, error.getMessage(),
                    getDuration(mRequestTimestamp), mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId, error.getCode() + "", error.getMessage(),
                        placement, getDuration(mRequestTimestamp));
            }
            // Fall through to the next ad unit in the list
            if (layers < mAdUnitIds.size() - 1) {
                // With two ids, a failure at layers 0 loads index 1; a failure at layers 1 stops
                // here, with isAllFailed already true.
                loadNextAdUnit();
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int networkResponsesSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            // The display failure duration is measured from the request timestamp.
            AdEventUtil.trackAdAdapterShowFailedEvent("mrec", adUnitId, placement, ad.getSize().toString(),
                    ad.getNetworkName(), waterfallName, networkResponsesSize, ad.getCreativeId(), error.getMessage(),
                    getDuration(mRequestTimestamp), mTag, mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayFailed(adUnitId, error.getMessage(),
                        mShowPlacement, ad.getSize().toString(), ad.getNetworkName(), waterfallName,
                        networkResponsesSize, ad.getCreativeId(), getDuration(mRequestTimestamp));
            }
        }
    };
}
