/*
 * Drives an AppLovin MAX banner view for one ad unit, optionally fetching an APS bid first and
 * passing its response or error into the MAX request. loadAd stores the task listener, then on the
 * main thread creates the view once and sends the request. The request goes either through
 * loadApsBanner, whose callback continues into loadMaxBanner on success or failure, or straight to
 * loadMaxBanner. The maxListener callbacks set maxAd and adLoaded, fill metrics, and report to
 * both the task listener and the event listener given at construction. The autoRefresh flag,
 * changed by destroyAd and reloadAd, decides whether refresh is paused before loading and
 * restarted on show.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;
import java.util.Map;

public class MaxBannerAd extends ViewAdAdapter {
    /**
     * Created lazily by createAdView and cleared by release. Most methods do nothing while it is
     * null.
     */
    public MaxAdView adView;
    public MaxAd maxAd;
    /**
     * Set on MAX load success and cleared on failure and on release. It is volatile so a read from
     * any thread sees the latest callback write.
     */
    public volatile boolean adLoaded;

    /**
     * Host event listener, which may be null. It is separate from the task listener that loadAd
     * stores.
     */
    public final AdEventListener listener2;
    public boolean adaptive;
    public boolean autoRefresh;

    /**
     * Last MAX load error, which recordError reads to attach the failed waterfall name.
     */
    public MaxError loadError;

    public MaxBannerAd(
            PlacementParams params,
            IdConfig idConfig,
            Activity activity,
            HashMap<String, String> extra,
            AdEventListener listener,
            boolean adaptive,
            boolean autoRefresh
    ) {
        super(params, idConfig, activity, extra);
        this.listener2 = listener;
        this.adaptive = adaptive;
        this.autoRefresh = autoRefresh;
    }

    /**
     * Does nothing if a view already exists, so repeated loads reuse one view and its listeners.
     * Extras are applied before the adaptive_banner flag, so that flag overrides any extra with
     * the same key.
     */
    public final void createAdView() {
        if (adView != null) {
            return;
        }

        adView = new MaxAdView(getAdUnitId());
        applyExtraParameters(adView);

        adView.setListener(maxListener);
        adView.setRevenueListener(ad -> AdEventLogger.trackMaxRevenue(ad, getMetrics2()));

        applyAdSize();
        adView.setExtraParameter("adaptive_banner", String.valueOf(adaptive));

        String name = getAdUnitName();
        if (!TextUtils.isEmpty(name)) {
            adView.setPlacement(name);
        }

        boolean debug = OxAdSdkManager.getInstance().isDebugEnabled();
        PubMaticBridge.getInstance().setBannerTest(adView, debug);
    }

    /**
     * The height is MAX's adaptive banner height for this activity in dp, converted to pixels. The
     * width fills the parent.
     */
    public final void applyAdSize() {
        int height = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(activity, height);
        adView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            heightPx
        ));
    }

    public final boolean shouldLoadApsBanner2() {
        return OxApsAdManager.getInstance().shouldLoadApsBanner(adUnitConfig.getMaxApsId());
    }

    /**
     * Stamps the current time through setClickTime before logging the APS request. The MAX load
     * then follows from apsCallback.
     */
    public final void loadApsBanner() {
        AdLog.debug("OxMaxBannerAd", "Request MaxBannerAd Aps " + adUnitConfig.getId());
        getMetrics2().setClickTime(System.currentTimeMillis());
        AdEventLogger.logApsRequest(getPlacementParams(), getMetrics2());
        OxApsAdManager.getInstance().loadApsBannerAd(
                OxAdSdkManager.getInstance().getContext(),
                apsCallback,
                adUnitConfig.getMaxApsId()
        );
    }

    /**
     * With auto-refresh off, refresh is paused before the request so MAX does not refresh the
     * banner on its own. recordStats runs before the request is sent.
     */
    public final void loadMaxBanner() {
        if (!autoRefresh) {
            pauseAutoRefresh();
        }

        recordStats();
        adView.loadAd();
    }

    /**
     * Both notifications run on the main thread, with the task listener told first and then the
     * event listener.
     */
    public final void notifyAdLoaded() {
        runOnMain(() -> {
            if (listener != null) {
                listener.onSuccess(this);
            }
            if (listener2 != null) {
                listener2.onAdLoaded(getMetrics2());
            }
        });
    }

    /**
     * The event listener always gets -1 as the error code, because only the message is passed in
     * here.
     */
    public final void notifyAdLoadFailed(String errorMsg) {
        runOnMain(() -> {
            if (listener != null) {
                listener.onFailure(this, errorMsg);
            }
            if (listener2 != null) {
                listener2.onAdLoadFailed(getMetrics2(), -1, errorMsg);
            }
        });
    }

    /**
     * Skipped when no view exists yet. The extra parameter is set before stopAutoRefresh so the
     * pause applies immediately.
     */
    public final void pauseAutoRefresh() {
        if (adView == null) {
            return;
        }

        runOnMain(() -> {
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        });
    }

    /**
     * The listener is stored even when canLoad refuses, so each call replaces the previous one.
     */
    @Override
    public void loadAd(AdTaskListener l) {
        listener = l;

        if (!canLoad()) {
            return;
        }

        runOnMain(() -> {
            createAdView();
            if (shouldLoadApsBanner2()) {
                loadApsBanner();
            } else {
                loadMaxBanner();
            }
        });
    }

    /**
     * Only logs a warning, because a banner needs a container, and nothing is loaded.
     */
    @Override
    public void loadAd(String placementName) {
        AdLog.warn("OxMaxBannerAd", "Banner广告需要指定容器，请使用showAd(ViewGroup, String)方法");
    }

    /**
     * Shows nothing unless the container passes isContainerReady and a view exists. Auto-refresh
     * restarts here only when the flag is set.
     */
    @Override
    public void showInContainer(ViewGroup container, String scene) {
        if (!isContainerReady(container)) {
            return;
        }

        if (adView == null) {
            return;
        }

        if (autoRefresh) {
            adView.startAutoRefresh();
        }

        showNativeAdView(adView, container, scene);
    }

    /**
     * All teardown runs on the main thread, and the next loadAd rebuilds the view through
     * createAdView.
     */
    @Override
    public void release() {
        runOnMain(() -> {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            maxAd = null;
            adLoaded = false;
        });
    }

    /**
     * Both conditions are needed because release clears the view and a load failure clears the
     * flag.
     */
    @Override
    public boolean isReady() {
        return adLoaded && adView != null;
    }

    /**
     * Forwards a host key and value to the view as a MAX extra parameter. It is ignored when no
     * view exists.
     */
    @Override
    public void notifyEvent(String key, String value) {
        runOnMain(() -> {
            if (adView != null) {
                adView.setExtraParameter(key, value);
            }
        });
    }

    public void applyExtraParameters(MaxAdView adView) {
        if (extras.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : extras.entrySet()) {
            adView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * loadError must be set before this runs, as onAdLoadFailed does, so the failed waterfall name
     * reaches the metrics before the base error record.
     */
    @Override
    public void recordError(String errorMsg) {
        if (loadError != null) {
            MaxAdWaterfallInfo waterfallInfo = loadError.getWaterfall();
            if (waterfallInfo != null) {
                AdLog.debug("onAdLoadFailed waterfallName : " + waterfallInfo.getName());
                getMetrics2().setMediationUnit(waterfallInfo.getName());
            }
        }

        super.recordError(errorMsg);
    }

    /**
     * Returns without calling the base reportLoad when no ad is stored. Without waterfall info the
     * name is null and the network count and latency are -1. Revenue is both recorded and used as
     * the score.
     */
    @Override
    public void reportLoad() {
        if (maxAd == null) {
            return;
        }

        String waterfallName = null;
        MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
        if (waterfallInfo != null) {
            waterfallName = waterfallInfo.getName();
        }
        AdLog.debug("OxMaxBannerAd", "Request MaxBannerAd onAdLoaded, waterfallName == " + waterfallName);

        int networkCount = -1;
        if (waterfallInfo != null) {
            networkCount = waterfallInfo.getNetworkResponses().size();
        }
        long loadTime = -1;
        if (waterfallInfo != null) {
            loadTime = waterfallInfo.getLatencyMillis();
        }
        getMetrics2().setMediationInfo(
            maxAd.getSize().toString(),
            maxAd.getNetworkName(),
            waterfallName,
            networkCount,
            loadTime,
            maxAd.getCreativeId(),
            maxAd.getRevenue()
        );
        setScore(maxAd.getRevenue());
        super.reportLoad();
    }

    /**
     * Hides the view and pauses refresh, and does nothing before the view exists.
     */
    @Override
    public void prepareAd() {
        if (adView == null) {
            return;
        }

        runOnMain(() -> {
            adView.setVisibility(View.GONE);
            pauseAutoRefresh();
        });
    }

    /**
     * Clearing the flag keeps later loads and shows paused as well.
     */
    @Override
    public void destroyAd() {
        autoRefresh = false;
        pauseAutoRefresh();
    }

    /**
     * Setting the flag makes later loads and shows keep refreshing. Refresh also restarts at once
     * on an existing view.
     */
    @Override
    public void reloadAd() {
        autoRefresh = true;
        runOnMain(() -> {
            if (adView != null) {
                adView.startAutoRefresh();
            }
        });
    }

    /**
     * Success and failure both end in loadMaxBanner, attaching the APS response or error as a
     * local extra parameter. If the view was released in the meantime, no MAX request is made and
     * neither listener is notified.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object adResponse) {
            AdLog.debug("OxMaxBannerAd", "Request MaxBannerAd Aps onSuccess");

            getMetrics2().setNetwork("Success", null);
            AdEventLogger.logApsFinish(getPlacementParams(), getMetrics2());

            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_response", adResponse);
                loadMaxBanner();
            }
        }

        @Override
        public void onFailure(Object adError) {
            AdLog.debug("OxMaxBannerAd", "Request MaxBannerAd Aps onFailure");

            String msg = (adError != null) ? adError.toString() : "Aps Error Is Null";
            getMetrics2().setNetwork("Failed", msg);
            AdEventLogger.logApsFinish(getPlacementParams(), getMetrics2());

            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_error", adError);
                loadMaxBanner();
            }
        }
    };

    public final MaxAdViewAdListener maxListener = new MaxAdViewAdListener() {
        @Override
        public void onAdExpanded(MaxAd ad) {}

        @Override
        public void onAdCollapsed(MaxAd ad) {}

        @Override
        public void onAdLoaded(MaxAd ad) {
            AdLog.debug("OxMaxBannerAd", "Request MaxBannerAd onAdLoaded, " + getAdUnitId());

            // maxAd must be stored before reportLoad, which reads it, and the listeners are
            // notified only after the metrics are filled.
            maxAd = ad;
            adLoaded = true;
            reportLoad();
            notifyAdLoaded();
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            AdLog.debug("OxMaxBannerAd", "Request MaxBannerAd onAdLoadFailed " + error.getMessage() + adUnitId);

            adLoaded = false;
            loadError = error;
            recordError(error.getMessage());

            notifyAdLoadFailed(error.getMessage());
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            getMetrics2().markImpression();
            AdEventLogger.logAdAdapterImpression(getPlacementParams(), getMetrics2());
            if (listener2 != null) {
                listener2.onAdDisplayed(getMetrics2());
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // The display error message is stored through setSceneName before the show-failed
            // event is logged.
            getMetrics2().setSceneName(error.getMessage());
            AdEventLogger.logAdAdapterShowFailed(getPlacementParams(), getMetrics2());
            if (listener2 != null) {
                listener2.onAdDisplayFailed(getMetrics2(), error.getCode(), error.getMessage());
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            AdEventLogger.logAdAdapterClick(getPlacementParams(), getMetrics2());
            if (listener2 != null) {
                listener2.onAdClicked(getMetrics2());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // MAX's hidden callback is reported to the event listener as onAdClosed.
            AdEventLogger.logAdAdapterClose(getPlacementParams(), getMetrics2());
            if (listener2 != null) {
                listener2.onAdClosed(getMetrics2());
            }
        }
    };
}
