/*
 * Drives one AppLovin MAX MREC banner: it creates a 300x250 dp MaxAdView, loads it, attaches it to
 * a host container and manages its auto-refresh. setListener starts the flow by storing the task
 * callback and then, on the main thread, creating the view. Next it either loads directly or first
 * requests an APS bid, and apsCallback resumes the MAX load whether the bid succeeds or fails.
 * adViewListener records each outcome in ready, loadedAd and loadError, reports metrics through
 * AdEventLogger, and notifies the callback on the main thread. Later calls to showInContainer,
 * onLoadSuccess, onShown, onClosed and release act on the same adView field.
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
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * MaxMrecAd
 * <p>
 * MREC广告控制器
 */
public class MaxMrecAd extends BaseNativeAdController {

    /**
     * Receives display, click and close events for the host. It may be null, and every use checks
     * for that.
     */
    public final FullscreenAdListener listener;
    /**
     * Decides whether showing starts auto-refresh and whether loading pauses it. onLoadSuccess
     * sets it to true and onClosed sets it to false.
     */
    public boolean autoRefresh;

    // 广告持有对象
    public MaxAdView adView;

    // 状态
    public volatile boolean ready;
    /**
     * Kept so that recordError can read the waterfall of the most recent failure.
     */
    public MaxError loadError;
    public MaxAd loadedAd;

    /**
     * Both outcomes store the APS result as a local extra and then load the MAX view, so a failed
     * bid still produces a MAX request. After release has cleared adView, neither outcome loads
     * anything.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object o) {
            AdLog.debug("OxMaxMrecAd", "Request MaxMrecAd Aps onSuccess");
            getMetrics2().setApsResult("Success", null);
            AdEventLogger.logApsFinish(getPlacementParams(), getMetrics2());
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_response", o);
                loadAdView();
            }
        }

        @Override
        public void onFailure(Object o) {
            AdLog.debug("OxMaxMrecAd", "Request MaxMrecAd Aps onFailure");
            String message = o != null ? o.toString() : "Aps Error Is Null";
            getMetrics2().setApsResult("Failed", message);
            AdEventLogger.logApsFinish(getPlacementParams(), getMetrics2());
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_error", o);
                loadAdView();
            }
        }
    };

    public final MaxAdViewAdListener adViewListener = new MaxAdViewAdListener() {
        @Override
        public void onAdExpanded(MaxAd ad) {
            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            if (listener != null) {
                listener.onAdHidden();
            }
        }

        @Override
        public void onAdLoaded(MaxAd maxAd) {

            AdLog.debug("OxMaxMrecAd", "Request MaxMrecAd onAdLoaded, " + getAdUnitId());

            // loadedAd and ready are set before reportLoad and the success callback. reportLoad
            // reads loadedAd, and a callback may check isReady.
            loadedAd = maxAd;
            ready = true;

            reportLoad();

            notifyAdLoaded();

        }

        @Override
        public void onAdLoadFailed(String id, MaxError error) {

            AdLog.debug("OxMaxMrecAd", "Request MaxMrecAd onAdLoadFailed " + error.getMessage() + id);

            ready = false;
            // loadError must be set before recordError runs, because recordError takes the
            // waterfall name from it.
            loadError = error;

            recordError(error.getMessage());
            notifyAdLoadFailed(error.getMessage());

        }

        @Override
        public void onAdDisplayed(MaxAd ad) {

            // The impression is counted in the metrics before they are logged and passed to the
            // listener, so both see the updated count.
            getMetrics2().recordImpression();
            AdEventLogger.logAdAdapterImpression(getPlacementParams(), getMetrics2());

            if (listener != null) {
                listener.onAdDisplayed(getMetrics2());
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {

            getMetrics2().recordShowError(error.getMessage());
            AdEventLogger.logAdAdapterShowFailed(getPlacementParams(), getMetrics2());

            if (listener != null) {
                listener.onAdDisplayFailed(getMetrics2(), error.getCode(), error.getMessage());
            }

        }

        @Override
        public void onAdClicked(MaxAd ad) {

            AdEventLogger.logAdAdapterClick(getPlacementParams(), getMetrics2());

            if (listener != null) {
                listener.onAdClicked(getMetrics2());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {

            AdEventLogger.logAdAdapterClose(getPlacementParams(), getMetrics2());

            if (listener != null) {
                listener.onAdClosed(getMetrics2());
            }

        }
    };

    public MaxMrecAd(PlacementParams placementParams, IdConfig idConfig, Activity activity,
                     HashMap<String, String> extras, FullscreenAdListener listener,
                     boolean autoRefresh) {
        super(placementParams, idConfig, activity, extras);
        this.listener = listener;
        this.autoRefresh = autoRefresh;
    }

    @Override
    public void setListener(AdTaskBase.AdTaskListener listener) {
        // The callback is stored even when the activity is no longer alive, but in that case no
        // view is created and no load starts.
        this.callback = listener;

        if (!isActivityAlive()) {
            return;
        }

        // The view is created before the load because both loadApsAd's callback and loadAdView act
        // on adView.
        runOnMain(() -> {
            // 创建广告视图
            createAdView();

            // 判断是否需要加载APS
            if (shouldLoadAps()) {
                loadApsAd();
            } else {
                loadAdView();
            }
        });
    }

    /**
     * MREC needs a container, so this entry point only logs a warning and loads nothing.
     */
    @Override
    public void loadAd(String containerId) {
        // MREC广告需要容器，在showInContainer中处理
        AdLog.warn("OxMaxMrecAd", "MREC广告需要指定容器，请使用showAd(ViewGroup, String)方法");
    }

    @Override
    public void showInContainer(ViewGroup container, String containerId) {

        // Nothing is attached when the container is rejected or setListener has not yet created
        // the view.
        if (!canAttach(container) || adView == null) {
            return;
        }

        // Refresh starts only while the auto-refresh flag is on. Otherwise the view is attached
        // without refreshing.
        if (autoRefresh) {
            adView.startAutoRefresh();
        }

        attachView(adView, container, containerId);
    }

    @Override
    public void release() {
        // Destroys and clears the view on the main thread. Afterwards isReady is false and the APS
        // callbacks skip loading.
        runOnMain(() -> {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            loadedAd = null;
            ready = false;
        });
    }

    @Override
    public boolean isReady() {
        // Both conditions are needed, because ready can remain true for a short time while
        // release's main-thread task is still pending.
        return ready && adView != null;
    }

    @Override
    public void notifyEvent(String key, String value) {
        // Forwards host events to the MAX view as extra parameters. The event is ignored if the
        // view does not exist.
        runOnMain(() -> {
            if (adView != null) {
                adView.setExtraParameter(key, value);
            }
        });
    }

    public final void createAdView() {

        // Creation is idempotent, so calling setListener again reuses the existing view and its
        // listeners.
        if (adView != null) {
            return;
        }

        adView = new MaxAdView(getAdUnitId());
        applyExtraParameters(adView);
        adView.setListener(adViewListener);
        // Revenue events are forwarded together with this controller's metrics.
        adView.setRevenueListener(ad -> AdEventLogger.trackMaxRevenue(ad, getMetrics2()));
        applyLayoutParams();

        String placement = getAdUnitName();
        if (!TextUtils.isEmpty(placement)) {
            adView.setPlacement(placement);
        }

        // The banner test mode for PubMatic follows the SDK's debug flag.
        PubMaticBridge.getInstance().enableBannerTest(adView, OxAdSdkManager.getInstance().isDebugEnabled());

    }

    /**
     * 应用额外参数
     */
    public void applyExtraParameters(MaxAdView maxAdView) {
        // extras comes from the base class. Each entry is applied to the view as a MAX extra
        // parameter.
        if (extras.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : extras.entrySet()) {
            maxAdView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 应用尺寸
     */
    public final void applyLayoutParams() {

        // The fixed MREC size of 300x250 dp is converted to pixels for the current activity.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                AppLovinSdkUtils.dpToPx(activity, 300),
                AppLovinSdkUtils.dpToPx(activity, 250));

        adView.setLayoutParams(params);

    }

    /**
     * 判断是否需要加载APS
     */
    public final boolean shouldLoadAps() {
        // Whether to request an APS bid depends on the memory limit configured for this ad unit.
        return OxApsAdManager.getInstance().shouldLoadApsMrec(adUnitConfig.getMemoryLimit());
    }

    /**
     * 加载APS
     */
    public final void loadApsAd() {
        AdLog.debug("OxMaxMrecAd", "Request MaxMrecAd Aps " + adUnitConfig.getIds());
        // The request time is stored in the metrics before logging, so the logged request event
        // includes it.
        getMetrics2().setApsRequestTime(System.currentTimeMillis());
        AdEventLogger.logApsRequest(getPlacementParams(), getMetrics2());
        OxApsAdManager.getInstance().loadApsMrecAd(OxAdSdkManager.getInstance().getContext(),
                apsCallback, adUnitConfig.getMemoryLimit());
    }

    /**
     * 加载广告视图
     */
    public final void loadAdView() {

        // 未开启自动刷新时，暂停自动刷新
        if (!autoRefresh) {
            // When auto-refresh is off, refresh is paused before the load so the loaded banner
            // does not start rotating on its own.
            stopAutoRefresh();
        }

        recordStats();

        adView.loadAd();
    }


    /**
     * 记录加载失败信息
     */
    @Override
    public void recordError(String s) {
        // The waterfall name is added to the metrics only when a failure with a waterfall was
        // recorded, and this happens before the base class reports the error.
        if (loadError != null) {
            MaxAdWaterfallInfo waterfallInfo = loadError.getWaterfall();
            if (waterfallInfo != null) {
                AdLog.debug("onAdLoadFailed waterfallName : " + waterfallInfo.getName());
                getMetrics2().setWaterfallName(waterfallInfo.getName());
            }
        }
        super.recordError(s);
    }

    @Override
    public void reportLoad() {

        if (loadedAd == null) {
            return;
        }

        MaxAdWaterfallInfo waterfallInfo = loadedAd.getWaterfall();
        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;

        AdLog.debug("OxMaxMrecAd", "Request MaxMrecAd onAdLoaded, waterfallName == " + waterfallName);

        // -1 marks a missing waterfall, both for the network-response count and for the latency.
        int testGroup = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
        long latency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

        getMetrics2().setLoadInfo(loadedAd.getSize().toString(), loadedAd.getNetworkName(),
                waterfallName, testGroup, latency, loadedAd.getCreativeId(),
                loadedAd.getRevenue());

        // The ad's reported revenue becomes this controller's score.
        setScore(loadedAd.getRevenue());

        super.reportLoad();
    }

    @Override
    public void onShown() {
        if (adView == null) {
            return;
        }
        // The view is hidden and its refresh paused on the main thread. The null check runs first,
        // so no task is posted when there is no view.
        runOnMain(() -> {
            adView.setVisibility(View.GONE);
            stopAutoRefresh();
        });
    }

    @Override
    public void onClosed() {
        // The flag is cleared before pausing, so a later showInContainer will not restart refresh.
        autoRefresh = false;  // 停用自动刷新
        stopAutoRefresh();
    }

    @Override
    public void onLoadSuccess() {
        // The flag is set before the main-thread task, so a show that follows also starts refresh.
        autoRefresh = true;  // 启用自动刷新
        runOnMain(() -> {
            if (adView != null) {
                adView.startAutoRefresh();
            }
        });
    }

    /**
     * The success callback always runs on the main thread, whichever thread the MAX listener used.
     */
    public final void notifyAdLoaded() {
        runOnMain(() -> {
            if (callback != null) {
                callback.onSuccess(this);
            }
        });
    }

    public final void notifyAdLoadFailed(String error) {
        runOnMain(() -> {
            if (callback != null) {
                callback.onFailure(this, error);
            }
        });
    }

    public final void stopAutoRefresh() {
        if (adView == null) {
            return;
        }
        runOnMain(() -> {
            // This MAX extra asks the SDK to pause refresh immediately instead of waiting for the
            // current refresh cycle to finish.
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        });
    }
}
