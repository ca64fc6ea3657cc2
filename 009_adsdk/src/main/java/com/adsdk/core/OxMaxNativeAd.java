/*
 * Loads one MAX native ad for a placement and exposes it as a ViewAdTask. Calling setListener
 * starts the work: on the main thread it builds the loader once, records stats and sends the
 * request, optionally with a dynamic floor and a view built from the ViewBinder. The MAX callbacks
 * store the ad and its view, fill in the metrics, and then notify the task listener on the main
 * thread. Clicks also go to the AdEventListener given at construction. showIn attaches the stored
 * view, and release destroys the ad and drops the references.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.android.ads.nativead.ViewBinder;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MAX Native Ad - OxAdSdk 实现
 * 负责加载和管理 MAX SDK 原生广告
 */
public class OxMaxNativeAd extends ViewAdTask {

    private static final String TAG = "OxMaxNativeAd";

    public MaxNativeAdLoader loader;
    public MaxAd ad;
    public MaxError error;
    public View adView;
    public final AdEventListener listener4;
    public ViewBinder viewBinder;

    public OxMaxNativeAd(PlacementParams placement, IdConfig config, Activity activity
            , HashMap<String, String> extras, AdEventListener listener, ViewBinder viewBinder
    ) {
        super(placement, config, activity, extras);
        this.listener4 = listener;
        this.viewBinder = viewBinder;
    }

    @Override
    public void loadAd(String adUnitId) {

    }

    @Override
    public void setListener(AdTaskListener listener) {
        // The listener is stored even when the activity is gone, but in that case no loader is
        // built and no request is sent.
        this.listener = listener;
        if (!isActivityAlive()) return;
        runOnMain(() -> {
            createLoader();
            recordStats();
            requestAd();
        });
    }

    @Override
    public void showIn(ViewGroup container, String orientation) {
        AdLog.debug(TAG, "showAd start");
        // Nothing happens until a view has been loaded and the container passes canAttach.
        if (!canAttach(container) || adView == null) return;
        attachView(adView, container, orientation);
        AdLog.debug(TAG, "showAd end");
    }

    @Override
    public void release() {
        runOnMain(() -> {
            // destroy is called only when both loader and ad exist. Errors are logged and dropped,
            // and the fields are cleared either way, so isReady turns false.
            if (loader != null && ad!=null) {
                try {
                    loader.destroy(ad);
                } catch (Exception e) {
                    AdLog.debug(TAG, "MaxNativeAdHelper destroyAd error: " + e.getMessage());
                }
            }
            loader = null;
            ad = null;
            adView = null;
        });
    }

    @Override
    public boolean isReady() {
        return ad != null && adView != null;
    }



    // ========== 配置方法 ==========

    public void applyExtraParameters(MaxNativeAdLoader loader) {
        // Each extras entry becomes a loader extra parameter; this runs once, when the loader is
        // created.
        if (extras.isEmpty()) return;
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            loader.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }


    // ========== 内部方法 ==========

    /**
     * 创建 Loader 和监听器
     */
    public final void createLoader() {
        // An existing loader is reused, so listeners, extras and placement are set only on the
        // first call.
        if (loader != null) return;

        loader = new MaxNativeAdLoader(getAdUnitId());
        applyExtraParameters(loader);

        loader.setNativeAdListener(adListener);
        // Each revenue event is tracked with this task's metrics.
        loader.setRevenueListener(ad -> AdEventLogger.trackMaxRevenue(ad, getMetrics2()));

        String placement = getAdUnitName();
        if (!TextUtils.isEmpty(placement)) {
            loader.setPlacement(placement);
        }
    }

    /**
     * 请求广告
     */
    public final void requestAd() {

        // Expects createLoader to have run first, because loader is used directly below.
        double floorRevenue = adUnitConfig.getJumpHeightPer();
        double placementParamsRevenue = getPlacementParams().getRevenue();
        AdLog.debug(TAG, String.format(Locale.ENGLISH,"Request OxMaxNativeAd %s, FloorRevenue: %s, JumpHeightPer: %s"
                , adUnitConfig.getIds(), placementParamsRevenue, floorRevenue));
        // The dynamic floor is applied only when bothPositive accepts both values. Otherwise an
        // earlier floor is cleared from the reused loader.
        if(bothPositive(floorRevenue,placementParamsRevenue)){
            updateFloorPrice(floorRevenue,placementParamsRevenue);
        } else {
            loader.setExtraParameter("jC7Fp", null);
        }
        // Without a ViewBinder the ad loads with no view passed in; otherwise a new
        // MaxNativeAdView is built for every request.
        if (viewBinder == null) {
            loader.loadAd();
        } else {
            MaxNativeAdView max_adView = createAdView();
            loader.loadAd(max_adView);
        }

    }

    /**
     * 设置 MaxNativeAdLoader 的动态底价参数
     * @param floorRevenue 跳价比例 (jump height per)
     * @param placementParamsRevenue 底价收益
     */
    public final void updateFloorPrice(double floorRevenue, double placementParamsRevenue) {

        // 关闭该广告单元的缓存
        MaxSdkWrapper.getInstance().disableCacheForAdUnit(adUnitConfig.getIds());

        // 动态底价 = 底价收益 × (1 + 跳价比例) × 1000
        price = placementParamsRevenue * (floorRevenue+1) * 1000;
        // Example: revenue 0.002 with a jump ratio of 0.1 gives 0.002 × 1.1 × 1000 = 2.2. The
        // result is kept in price and sent through formatPrice.
        AdLog.debug(TAG,"Dynamic floorPrice: "+price);
        loader.setExtraParameter("jC7Fp", formatPrice(price));

    }

    /**
     * 创建 OxMaxNativeAd 视图
     */
    public final MaxNativeAdView createAdView() {
        if (viewBinder == null)
            return null;

        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(viewBinder.getLayoutId())
                .setTitleTextViewId(viewBinder.getTitleId())
                .setBodyTextViewId(viewBinder.getBodyId())
                .setIconImageViewId(viewBinder.getIconId())
                .setMediaContentViewGroupId(viewBinder.getMediaId())
                .setCallToActionButtonId(viewBinder.getActionId())
                .setAdvertiserTextViewId(viewBinder.getAdvertiserId())
                .setOptionsContentViewGroupId(viewBinder.getOptionViewId())
                .build();

        // The view is built on the activity's application context. Each ViewBinder ID maps to the
        // matching MAX binder slot.
        return new MaxNativeAdView(binder, ((Context) activity).getApplicationContext());
    }

    // ========== MAX Ad Listener ==========

    public final MaxNativeAdListener adListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(final MaxNativeAdView MaxNativeAdView, final MaxAd ad) {
            AdLog.debug(TAG, "Request OxMaxNativeAd onAdLoaded, " + getAdUnitId());

            // The ad and view are stored before reportLoad, which returns early when ad is null,
            // and before the listener learns that the task is ready.
            OxMaxNativeAd.this.ad = ad;
            adView = MaxNativeAdView;
            reportLoad();
            notifyAdLoaded();
        }

        @Override
        public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
            AdLog.debug(TAG, "Request OxMaxNativeAd onAdLoadFailed " + error.getMessage() + adUnitId);
            // The error is stored before recordError runs, because recordError reads this field to
            // fill in the waterfall name.
            OxMaxNativeAd.this.error = error;
            recordError(error.getMessage());
            notifyAdLoadFailed(error.getMessage());
        }

        @Override
        public void onNativeAdClicked(final MaxAd ad) {
            AdEventLogger.logAdAdapterClick(getPlacementParams(), getMetrics2());
            // Clicks are the only event this class forwards to listener4.
            if (listener4 != null)
                listener4.onAdClicked(getMetrics2());
        }
    };

    @Override
    public void recordError(String error) {
        // Records the failing waterfall's name as the mediation unit when MAX supplies one, then
        // defers to the base recording.
        if (this.error != null) {
            MaxAdWaterfallInfo adWaterfallInfo = this.error.getWaterfall();
            if (adWaterfallInfo != null) {
                AdLog.debug("onAdLoadFailed waterfallName : " + adWaterfallInfo.getName());
                getMetrics2().setMediationUnit(adWaterfallInfo.getName());
            }
        }
        super.recordError(error);
    }

    @Override
    public void reportLoad() {
        if(ad==null) return;
        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
        String waterfallName = waterfall != null ? waterfall.getName() : null;
        AdLog.debug(TAG, "Request OxMaxNativeAd onAdLoaded, waterfallName == " + waterfallName);
        // Without waterfall info, the response count and latency are reported as -1; the remaining
        // fields still come from the ad.
        int latencyCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
        long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;

        getMetrics2().setMediationInfo(ad.getSize().toString(),
                ad.getNetworkName(),
                waterfallName,
                latencyCount,
                latencyMillis,
                ad.getCreativeId(),
                ad.getRevenue());
        // The ad's revenue also becomes the task's score.
        setScore(ad.getRevenue());
        super.reportLoad();
    }

    @Override
    public void prepareView() {
        runOnMain(() -> {
            if(adView!=null){
                // This only hides the view; the ad and view references stay set, so isReady is
                // unaffected.
                adView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void notifyEvent(String key, String value) {
        runOnMain(() -> {
            // The event is ignored before createLoader runs or after release, when loader is null;
            // otherwise the pair is set as a loader extra parameter.
            if(loader!=null){
                loader.setExtraParameter(key, value);
            }
        });
    }

    // ========== 内部方法 ==========

    public final void notifyAdLoaded() {
        // The notification is posted to the main thread and the listener is checked there, so a
        // listener that is null at that moment just drops the event.
        runOnMain(() -> {
            if (listener != null) {
                listener.onSuccess(OxMaxNativeAd.this);
            }
        });
    }

    public final void notifyAdLoadFailed(String error) {
        runOnMain(() -> {
            if (listener != null) {
                listener.onFailure(OxMaxNativeAd.this, error);
            }
        });
    }

}
