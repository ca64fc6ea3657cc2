/*
 * Loads an AppLovin MAX native ad and shows it full-screen as an interstitial, reporting each
 * stage to an AdTask callback, an AdCallbackBase listener and AdEventUtil tracking. load() builds
 * a MaxNativeAdLoader, applies the stored extra parameters, registers nativeAdListener and a
 * revenue listener, starts the request and arms a timeout on the shared Handler. The listener
 * cancels that timeout and reports success or failure. show() passes this object to
 * OxNativeInterstitialActivity through a static setter and starts it, and createAndRenderView()
 * renders loadedAd into a layout chosen by style. onAdShown(), onClosed() and onAdClosed() report
 * show and close events and release the loader and ad, so onClosed() must run before onAdClosed()
 * clears maxAd.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.max.OxNativeInterstitialActivity;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.prilaren.core.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @name NativeInterstitialAd
 * @description 原生插屏广告
 */
public class NativeInterstitialAd extends AdEventHandler {
    //广告元素、图片的id
    public final ViewBinder viewBinder;
    /**
     * Activity captured at construction; load() passes it to init() and handleEvent() shows with
     * it.
     */
    public final Activity activity;
    /**
     * A new loader is created on each load() and set to null in onAdClosed(); render and destroy
     * run only while it is non-null.
     */
    public MaxNativeAdLoader loader;
    public final AdCallbackBase listener;
    /**
     * The most recent successfully loaded ad; isReady() is true exactly while this is non-null.
     */
    public MaxAd loadedAd;
    public View adView;
    /**
     * Set only by handleEvent() and null before that; it is passed to the show-failure, click,
     * dismiss, close and revenue reports.
     */
    public String closeReason;
    /**
     * Set in load(); until then it is 0, so elapsedSince(loadStartTime) returns the full current
     * epoch time in milliseconds.
     */
    public long loadStartTime;
    /**
     * Set in onAdShown(), so the close duration in onClosed() is measured from the moment the ad
     * was shown.
     */
    public long showStartTime;
    public AdTask.AdTaskCallback callback;
    /**
     * One Handler holds the timeout, and removeCallbacksAndMessages(null) clears everything posted
     * to it. The no-argument constructor binds it to the looper of the thread that creates this
     * object.
     */
    public final Handler handler = new Handler();
    /**
     * The caller's placement is kept here because the inherited placement field is fixed to
     * "interstitial".
     */
    public final String placement3;
    /**
     * Raw map of request parameters: onEvent() writes to it and applyExtraParameters() casts each
     * key and value to String.
     */
    public final HashMap extraParams;
    /**
     * Maps style codes "2" to "5" to their layouts; any other style falls back to the default
     * layout in layoutIdFor().
     */
    public static final Map<String, Integer> LAYOUT_IDS = new HashMap<String, Integer>(){{
        put("2", R.layout.layout_native_interstitial_applovin2);
        put("3", R.layout.layout_native_interstitial_applovin3);
        put("4", R.layout.layout_native_interstitial_applovin4);
        put("5", R.layout.layout_native_interstitial_applovin5);
    }};
    /**
     * @name NativeInterstitialAd
     * @description 构造函数
     * @param adUnitId 广告单元id
     * @param activity 上下文
     * @param placement 广告位置
     * @param layer 层级
     * @param extraParams 额外参数
     * @param listener 广告回调
     */
    public NativeInterstitialAd(String adUnitId, Activity activity, String placement, int layer, HashMap extraParams, AdCallbackBase listener, long createdTime, String pl, String style) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.placement3 = placement;
        this.layer = layer;
        this.extraParams = extraParams;
        this.listener = listener;
        this.createdTime = createdTime;
        // Every event is tagged as the "interstitial" placement type, while the caller's value
        // travels as placement3.
        this.placement = "interstitial";
        this.pl = pl;
        // For example, style "3" selects layout_native_interstitial_applovin3, while null, "" or
        // "7" select the default layout.
        int layoutId = layoutIdFor(style);
        // Only style "5" binds an advertiser text view; the other styles leave the advertiser id
        // unset in the builder.
        if ("5".equals(style)) {
            viewBinder = new ViewBinder.Builder()
                .setLayoutId(layoutId)
                .setMediaId(R.id.flMedia)
                .setIconId(R.id.ivIcon)
                .setTitleId(R.id.tvTitle)
                .setBodyId(R.id.tvDesc)
                .setActionId(R.id.btnCreative)
                .setOptionViewId(R.id.rlLogo)
                .setAdvertiserId(R.id.tvAdvertiser)
                .build();

        } else {
            viewBinder = new ViewBinder.Builder()
                .setLayoutId(layoutId)
                .setMediaId(R.id.flMedia)
                .setIconId(R.id.ivIcon)
                .setTitleId(R.id.tvTitle)
                .setBodyId(R.id.tvDesc)
                .setActionId(R.id.btnCreative)
                .setOptionViewId(R.id.rlLogo)
                .build();
        }
    }

    /**
     * Empty or null style and unknown codes both resolve to
     * R.layout.layout_native_interstitial_applovin, so a valid layout id is always returned.
     */
    public final int layoutIdFor(String style) {
        if (TextUtils.isEmpty(style)) {
            return R.layout.layout_native_interstitial_applovin;
        }
        Integer layoutId = LAYOUT_IDS.get(style);
        return layoutId != null ? layoutId : R.layout.layout_native_interstitial_applovin;
    }
    /**
     * @name 设置超时
     */
    private void startTimeout() {
        // A remote timeout of zero or less disables the timeout entirely.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        // Clears any earlier pending timeout so only one is armed per request.
        handler.removeCallbacksAndMessages(null);
        // If neither load callback cancels this first, the task finishes with a reason built from
        // the layer, e.g. "2_Floor_Timeout" for layer 2.
        handler.postDelayed(() -> {
            AdLog.logDebug("OxNativeInterstitialAd", "Request onAdLoadFailed Adapter request timeout");
            if (callback != null) {
                callback.onTaskFinished(NativeInterstitialAd.this, layer + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    /**
     * @name 创建广告视图
     * @param context 上下文
     * @return MaxNativeAdView
     */
    public final MaxNativeAdView createAdView(final Context context) {
        // Translates the SDK-neutral ViewBinder ids into MAX's binder, so the chosen layout must
        // contain views with these ids.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(viewBinder.getLayoutId())
            .setTitleTextViewId(viewBinder.getTitleId())
            .setBodyTextViewId(viewBinder.getBodyId())
            .setIconImageViewId(viewBinder.getIconId())
            .setMediaContentViewGroupId(viewBinder.getMediaId())
            .setCallToActionButtonId(viewBinder.getActionId()) // Add CTA button id
            .setAdvertiserTextViewId(viewBinder.getAdvertiserId())
            .setOptionsContentViewGroupId(viewBinder.getOptionViewId())
            .build();
        // The view is only built here; it is filled later by loader.render() in
        // createAndRenderView().
        return new MaxNativeAdView(binder, context);
    }

    /**
     * @name 展示广告
     * @return void
     */
    public final void show(Activity activity) {
        try {
            // A null, finishing or destroyed activity is reported as a show failure with code -1
            // and the time since the load started.
            if (!isActivityValid(activity)) {
                AdLog.logDebug("OxNativeInterstitialAd", "showWithActivity skipped: activity is invalid");
                if (listener != null) {
                    listener.onAdShowFailed(adUnitId, "activity is invalid", closeReason, null, null, null, -1, null, elapsedSince(loadStartTime));
                }
                return;
            }
            // Start OxNativeInterstitialActivity
            Intent intent = new Intent(activity, OxNativeInterstitialActivity.class);
            // NEW_TASK lets startActivity work from the given activity in any state, and
            // SINGLE_TOP reuses an instance already on top instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The ad is stored statically before the activity starts so the new activity can reach
            // this instance.
            OxNativeInterstitialActivity.setNativeAd(this);
            activity.startActivity(intent);
        } catch (Throwable throwable) {
            AdLog.logDebug("OxNativeInterstitialAd", throwable.getMessage());
            if (listener != null) {
                listener.onAdShowFailed(adUnitId, throwable.getMessage(), closeReason, null, null, null, -1, null, elapsedSince(loadStartTime));
            }
        }
    }

    /**
     * Returns false for null, finishing or destroyed activities, and true otherwise.
     */
    public final boolean isActivityValid(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (activity.isFinishing()) {
            return false;
        }
        if (activity.isDestroyed()) {
            return false;
        }
        return true;
    }


    /**
     * @name NativeAdListener
     * @description 原生广告监听器
     */
    public final MaxNativeAdListener nativeAdListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
            super.onNativeAdLoaded(nativeAdView, ad);
            AdLog.logDebug("OxNativeInterstitialAd", "Request onNativeAdLoaded " + adUnitId);
            // These inherited fields are filled for the later click, show, close and revenue
            // reports.
            maxAd = ad;
            creativeId = ad.getCreativeId();
            networkName = ad.getNetworkName();
            revenue = ad.getRevenue();
            // Destroys the previously loaded ad before replacing it, so at most one ad is held per
            // loader.
            if (loader != null && loadedAd != null) {
                loader.destroy(loadedAd);
            }
            loadedAd = ad;
            // The load finished, so the pending timeout is cancelled before the task is reported
            // as successful.
            handler.removeCallbacksAndMessages(null);
            if (callback != null) {
                callback.onTaskSuccess(NativeInterstitialAd.this);
            }
            AdLog.logDebug("OxNativeInterstitialAd", "Request onAdLoaded");
            final MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            AdLog.logDebug("OxNativeInterstitialAd", "Request onAdLoaded, waterfallName == " + waterfallName);
            // Size and latency fall back to -1 when the ad has no waterfall information.
            int size = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            final long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
            // 上报广告加载成功
            AdEventUtil.trackAdAdapterLoadedEvent("interstitial", adUnitId, placement3, elapsedSince(loadStartTime), null,
                networkName, waterfallName, size, latencyMillis, creativeId, ad.getRevenue(), createdTime);
            if (listener != null) {
                listener.onAdLoaded(adUnitId, placement3, elapsedSince(loadStartTime), null, networkName, waterfallName, size, latencyMillis, creativeId, ad.getRevenue());
            }
        }

        @Override
        public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
            super.onNativeAdLoadFailed(adUnitId, error);
            // This adUnitId parameter shadows the field, so the log, tracking and listener report
            // the id the SDK passed in.
            AdLog.logDebug("OxNativeInterstitialAd", "Request onAdLoadFailed " + error.getMessage() + adUnitId);
            // Cancels the timeout so the task is not finished a second time with a timeout reason.
            handler.removeCallbacksAndMessages(null);
            if (callback != null) {
                callback.onTaskFinished(NativeInterstitialAd.this, error.getMessage());
            }
            // 上报广告加载失败
            AdEventUtil.trackAdAdapterLoadFailedEvent("interstitial", adUnitId, placement3,
                error.getMessage(), elapsedSince(loadStartTime), createdTime);
            if (listener != null) {
                // The numeric MAX error code is passed as a string, alongside its message.
                listener.onAdLoadFailed(adUnitId, String.valueOf(error.getCode()), error.getMessage(), placement3, elapsedSince(loadStartTime));
            }
        }

        @Override
        public void onNativeAdClicked(final MaxAd ad) {
            super.onNativeAdClicked(ad);
            // Click data comes from the clicked ad itself rather than from loadedAd; duration is
            // an inherited field.
            final MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            final int size = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            // 上报广告点击
            AdEventUtil.trackAdAdapterClickEvent("interstitial", adUnitId, placement3, null, ad.getNetworkName(),
                waterfallName, size, ad.getCreativeId(), ad.getRevenue(), createdTime, duration);
            if (listener != null) {
                listener.onAdClicked(adUnitId, closeReason, null, ad.getNetworkName(), waterfallName, size, ad.getCreativeId(), ad.getRevenue());
            }
        }
    };

    /**
     * @name load
     * @description 加载广告
     * @param callback 回调
     * @return void
     */
    @Override
    public void load(AdTask.AdTaskCallback callback) {
        // The request event is tracked before the loader exists, so it is recorded even if setup
        // later throws.
        AdEventUtil.trackAdAdapterRequestEvent("interstitial", adUnitId, placement3, layer, createdTime);
        // Stored so both the listener and the timeout runnable can report the task result.
        this.callback = callback;
        this.loader = new MaxNativeAdLoader(adUnitId);
        // Extra parameters must be applied before loadAd() so they are sent with this request.
        applyExtraParameters(loader);
        loader.setNativeAdListener(nativeAdListener);
        // 广告收益回调
        loader.setRevenueListener(ad -> {
            // Logs impression revenue with whatever closeReason holds when the impression fires.
            AdEventUtil.logMaxImpressionRevenue(ad, closeReason, createdTime, duration, null, 0.0F);
        });
        // The placement is sent only when non-empty, so MAX receives no blank placement.
        if (!TextUtils.isEmpty(placement3)) {
            loader.setPlacement(placement3);
        }
        // Taken just before the request, so the reported latency covers the whole network load.
        loadStartTime = System.currentTimeMillis();
        AdLog.logDebug("Request MaxInterstitialAdHelper " + adUnitId + ", Layers" + layer);
        init(activity);
        loader.loadAd();
        // Armed after loadAd(), so the timeout measures from the request start.
        startTimeout();
    }

    /**
     * @name handleEvent
     * @description 处理事件
     * @param event 事件
     * @return void
     */
    @Override
    public void handleEvent(String event) {
        // Records the event as the close reason. If an ad is loaded, it reports a dismissal with
        // that ad's details, then calls show() with the captured activity.
        closeReason = event;
        if (listener != null && loadedAd != null) {
            final MaxAdWaterfallInfo waterfall = loadedAd.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            final int size = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            final long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
            listener.onAdDismissed(adUnitId, closeReason, null, loadedAd.getNetworkName(),
                waterfallName, size, latencyMillis, loadedAd.getCreativeId(), loadedAd.getRevenue());
        }
        show(activity);
    }

    /**
     * @name createAndRenderView
     * @description 创建并渲染视图
     * @param activity 上下文
     * @return View
     */
    public View createAndRenderView(Activity activity) {
        // Returns null for an invalid activity, for a missing ad or loader, or when rendering
        // fails, and returns the rendered view only on success.
        if (!isActivityValid(activity)) {
            AdLog.logDebug("OxNativeInterstitialAd", "createAndRenderNativeAdView skipped: activity is invalid");
            return null;
        } else if (loadedAd != null && loader != null) {
            MaxNativeAdView nativeAdView = createAdView(activity);
            // Rendering fills the bound views from loadedAd; false means the ad could not be
            // placed in this layout.
            boolean rendered = loader.render(nativeAdView, loadedAd);
            AdLog.logDebug("OxNativeInterstitialAd", "render native ad result: " + rendered);
            if (!rendered) {
                return null;
            } else {
                // The view takes the full width, and its height follows the layout's content.
                nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
                // Kept so getView() can return it after rendering.
                adView = nativeAdView;
                return nativeAdView;
            }
        } else {
            AdLog.logDebug("OxNativeInterstitialAd", "createAndRenderNativeAdView skipped: native ad is not ready");
            return null;
        }
    }

    /**
     * Null until a successful render and again after onAdClosed().
     */
    public View getView() {
        return adView;
    }

    public void onClosed() {
        // Without a loaded ad, the close is still tracked, with empty strings and zeros in place
        // of ad details.
        if (maxAd != null) {
            final MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            final int size = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            final long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
            AdEventUtil.trackAdAdapterCloseEvent("interstitial", adUnitId, placement3,
                null, maxAd.getNetworkName(), waterfallName, size, latencyMillis,
                maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(showStartTime), createdTime, duration);
        } else {
            AdEventUtil.trackAdAdapterCloseEvent("interstitial", adUnitId, placement3,
                null, "", "", 0, 0L, "", 0.0, elapsedSince(showStartTime), createdTime, duration);
        }
        // The listener is told of the close only when ad details exist.
        if (listener != null && maxAd != null) {
            final MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            final int size = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            final long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
            listener.onAdClosed(adUnitId, closeReason, null, maxAd.getNetworkName(),
                waterfallName, size, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(showStartTime));
        }
    }

    /**
     * @name onAdShown
     * @description 广告展示
     * @return void
     */
    @Override
    public void onAdShown() {
        // The show time is recorded first so onClosed() can measure how long the ad was displayed.
        showStartTime = System.currentTimeMillis();
        if (listener != null && maxAd != null) {
            final MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            final int size = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            final long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
            // Reports the shown ad through listener.onAdLoaded, with the elapsed time measured
            // from the load start.
            listener.onAdLoaded(adUnitId, placement3, elapsedSince(loadStartTime), null, maxAd.getNetworkName(),
                waterfallName, size, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue());
        }
    }

    /**
     * @name onAdClosed
     * @description 广告关闭
     * @return void
     */
    @Override
    public void onAdClosed() {

        // A failure in destroy() is logged and ignored so the state below is still cleared.
        if (loader != null && loadedAd != null) {
            try {
                loader.destroy(loadedAd);
            } catch (Exception e) {
                AdLog.logDebug("OxNativeInterstitialAd", e.getMessage());
            }
        }
        // After this reset isReady() is false and getView() returns null, so a new load() is
        // needed before showing again.
        loader = null;
        loadedAd = null;
        adView = null;
        // Drops any timeout still pending from the last request.
        handler.removeCallbacksAndMessages(null);
        maxAd = null;
    }

    /**
     * @name isReady
     * @description 检查广告是否准备好
     * @return boolean
     */
    @Override
    public boolean isReady() {
        return loadedAd != null;
    }

    /**
     * @name onEvent
     * @description 设置额外参数
     * @param event 参数键
     * @param log 参数值
     * @return void
     */
    @Override
    public void onEvent(String event, String log) {
        // A live loader gets the parameter at once, and it is also saved so later loads apply it.
        if (loader != null) {
            loader.setExtraParameter(event, log);
        }
        extraParams.put(event, log);
    }

    /**
     * @name applyExtraParameters
     * @description 应用额外参数
     * @param loader 广告加载器
     * @return void
     */
    public void applyExtraParameters(MaxNativeAdLoader loader) {
        // Keys and values are cast to String, so a non-String entry throws ClassCastException
        // here.
        if (!extraParams.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) extraParams.entrySet()) {
                loader.setExtraParameter((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }

    /**
     * @name elapsedSince
     * @description 计算时间差
     * @param t 时间戳
     * @return long
     */
    public long elapsedSince(long t) {
        // Difference from wall-clock now in milliseconds, e.g. t = 1000 at time 4500 gives 3500.
        return System.currentTimeMillis() - t;
    }
}
