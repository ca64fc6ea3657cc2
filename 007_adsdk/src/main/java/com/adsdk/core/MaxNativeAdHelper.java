/*
 * Loads and shows one AppLovin MAX native ad for an ad unit, with an optional floor price and a
 * load timeout. loadAd builds the MaxNativeAdLoader once and then calls requestAd. requestAd
 * reports the request, starts the load and arms a main-thread timeout; either the timeout or a
 * listener callback later informs loadListener. The listener records currentAd and the loaded and
 * loading flags, cancels the timeout and reports the outcome. showNative then renders currentAd
 * into either a MaxNativeAdView built from viewBinder or the caller's OxNativeAdContainerView, and
 * moves that view into the host container. destroyNative releases both ads and the loader, so the
 * next loadAd starts from a new loader.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.nativead.OxAdIconView;
import com.adsdk.android.ads.nativead.OxNativeAdContainerView;
import com.adsdk.android.ads.nativead.OxNativeAdPrimaryView;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MaxNativeAdHelper extends BaseNativeAd {

    private static final String TAG = "MaxNativeAdHelper";

    public final Context context;
    /**
     * Raw map whose keys and values are cast to String when applied, so non-String entries would
     * throw a ClassCastException. onNativeEvent adds to it so values survive a new loader after
     * destroyNative.
     */
    public final HashMap extraParameters;
    public final AdEventListener listener;
    public final String placement;
    /**
     * Used only for the load timeout; removeCallbacksAndMessages(null) clears everything posted
     * here, so at most one timeout is pending.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created on the first loadAd and reused by later loads; destroyNative sets it to null, which
     * makes the next loadAd build and configure a new one.
     */
    public MaxNativeAdLoader adLoader;
    /**
     * Ad last rendered on screen, compared with currentAd by reference so the same ad is never
     * rendered twice.
     */
    public MaxAd renderedAd;

    /**
     * Set on each showNative and read by the revenue listener and click callback when they fire,
     * so they carry the most recent scene.
     */
    public String scene;

    // 记录开始加载的时间（毫秒）
    public long loadStartTime;

    /**
     * A remote timeout of zero or less disables the timer. Any pending timer is removed first so
     * reloads do not stack timeouts. When the timer fires it marks timedOut, clears loading and
     * fails with the layer plus "_Floor_Timeout", e.g. layer 2 gives "2_Floor_Timeout".
     */
    private void startLoadTimeout() {
        long timeoutMillis = OxRemoteConfigHelper.getTimeoutMill();
        if (timeoutMillis <= 0) return;
        AdLog.debugTagged(TAG, adUnitId + " loadTimeOut: adsdk_timeout_seconds = " + timeoutMillis);

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            AdLog.debugTagged(TAG, adUnitId + " onAdLoadFailed " + "Adapter request timeout");
            timedOut = true;
            loading = false;
            AdLog.debugTagged(TAG, adUnitId + " isLoading: " + loading);
            if (loadListener != null) {
                loadListener.onLoadFailed(this, layer + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    /* ======================= 本地状态 & 初始元数据 ======================= */
    public volatile boolean loaded;
    /**
     * Replaced on every loadAd; receives onLoaded, onLoadFailed or the timeout failure for the
     * current request.
     */
    public AdLoadCallback2 loadListener;

    // 底价相关
    public double floorPrice = 0.0;

    // 容器 view
    public OxNativeAdContainerView containerView;
    /**
     * When non-null, showNative takes the MaxNativeAdView path, which wins over containerView.
     */
    public ViewBinder viewBinder;
    public MaxNativeAdView adView;
    /**
     * Rebuilt by bindViews for each container-path render and passed to the loader with currentAd.
     */
    public final List registeredViews = new ArrayList();
    public volatile boolean loading = false;

    /**
     * Clears the floor extra parameter left by an earlier request (floorPrice non-zero) before
     * deciding whether this request gets a new floor.
     */
    private void requestAd() {
        if (floorPrice != 0) {
            adLoader.setExtraParameter("jC7Fp", null);
        }
        floorPrice = 0.0;

        // A floor applies only when floorRatio is non-negative, the unit is listed in floorUnitIds
        // (which must be non-null) and basePrice is positive. Example: basePrice 0.002 and
        // floorRatio 0.5 give 0.002 * 1.5 * 1000 = 3.0, sent as "3.00". The factor 1000 is undone
        // in onNativeAdLoaded.
        if (floorRatio >= 0 && floorUnitIds.contains(adUnitId) && basePrice > 0) {
            MaxSdkInitializer.getInstance().disableAdCache(adUnitId);

            // 重置底价并计算
            floorPrice = basePrice * (1 + floorRatio) * 1000;
            AdLog.debug("floorPrice : " + floorPrice);

            // 将底价设置到广告加载器中
            adLoader.setExtraParameter("jC7Fp", formatPrice(floorPrice));

            // 上报请求（带底价）
            AdEventReporter.reportAdAdapterRequestWithFloor(
                    adFormat,
                    adUnitId,
                    placement,
                    layer,
                    requestTime,
                    formatPrice(floorPrice),
                    floorRatio
            );
            AdLog.debugTagged(TAG, "Request " + adUnitId + ", Layers: " + layer +
                    ", floorPrice: " + floorPrice);
        } else {
            // 非底价场景，走普通请求上报
            AdEventReporter.reportAdAdapterRequest(
                    adFormat,
                    adUnitId,
                    placement,
                    layer,
                    requestTime
            );
            AdLog.debugTagged(TAG, "Request " + adUnitId + ", Layers" + layer);
        }

        // 记录开始加载时间（用于耗时计算）
        loadStartTime = System.currentTimeMillis();
        attachContext(context);
        adLoader.loadAd();
        // Armed after the load call; a success or failure callback cancels it via handler.
        startLoadTimeout();
    }

    // constructor
    public MaxNativeAdHelper(
            String adUnitId,
            Context context,
            String placement,
            int callStartFloor,
            HashMap extraParameters,
            AdEventListener listener,
            long requestTime,
            List floorUnitIds,
            float floorRatio,
            double basePrice,
            String extraInfo
    ) {
        this.adUnitId = adUnitId;
        this.context = context;
        this.placement = placement;
        this.layer = callStartFloor;
        this.extraParameters = extraParameters;
        this.listener = listener;
        this.requestTime = requestTime;
        this.adFormat = AdFormat.NATIVE;

        this.floorUnitIds = floorUnitIds;
        this.floorRatio = floorRatio;
        this.basePrice = basePrice;
        this.extraInfo = extraInfo;

        this.loading = true;
    }

    @Override
    public void setContainerView(OxNativeAdContainerView view) {
        super.setContainerView(view);
        this.containerView = view;
    }

    @Override
    public void bindView(ViewBinder viewBinder) {
        super.bindView(viewBinder);
        this.viewBinder = viewBinder;
    }

    /**
     * Resets loaded and loading on every call. A reused loader keeps the listener, revenue
     * listener, placement and extra parameters from its first setup, so later extras reach it only
     * through onNativeEvent.
     */
    @Override
    public void loadAd(AdLoadCallback2 loadListener) {
        this.loadListener = loadListener;
        loaded = false;
        loading = true;

        if (adLoader != null) {
            requestAd();
            return;
        }

        // 1. 实例化 AdLoader
        this.adLoader = new MaxNativeAdLoader(adUnitId, context);

        // 2. 应用 Extra Parameters
        applyExtraParameters(adLoader);

        // 3. 设置监听器
        adLoader.setNativeAdListener(nativeAdListener);

        // 4. 设置收益回调
        adLoader.setRevenueListener(ad -> AdEventReporter.reportMaxImpressionRevenue(ad, scene, requestTime, reportTime));

        // 5. 设置广告位
        if (!TextUtils.isEmpty(placement)) {
            adLoader.setPlacement(placement);
        }

        // 6. 执行请求
        requestAd();
    }

    /**
     * Callable only when viewBinder is set; each layout id from viewBinder is mapped onto the
     * matching MAX binder slot, and the MAX view inflates that layout.
     */
    public final MaxNativeAdView createAdView() {
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(viewBinder.getLayoutId())
                .setTitleTextViewId(viewBinder.getTitleId())
                .setBodyTextViewId(viewBinder.getBodyId())
                .setIconImageViewId(viewBinder.getIconId())
                .setMediaContentViewGroupId(viewBinder.getMediaId())
                .setCallToActionButtonId(viewBinder.getActionId())
                .setAdvertiserTextViewId(viewBinder.getAdvertiserId())
                .setOptionsContentViewGroupId(viewBinder.getOptionViewId())
                .setStarRatingContentViewGroupId(viewBinder.getStarRatingViewId())
                .build();
        return new MaxNativeAdView(binder, context);
    }

    /**
     * Single listener shared by every request of this loader; it updates the state that showNative
     * and reportFailure later read.
     */
    public final MaxNativeAdListener nativeAdListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
            super.onNativeAdLoaded(nativeAdView, ad);

            loaded = true;
            currentAd = ad;

            creativeId = ad.getCreativeId();
            networkName = ad.getNetworkName();
            revenue = (floorPrice == 0.0) ? ad.getRevenue() : Math.max(ad.getRevenue(), floorPrice / 1000);

            // Cancels the pending timeout so a late timer cannot report failure for a loaded ad.
            handler.removeCallbacksAndMessages(null);

            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            AdLog.debugTagged(TAG, adUnitId + " onAdLoaded, waterfallName == " + waterfallName);

            // -1 marks a missing waterfall in both the response count and the latency.
            int responseCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latencyMills = waterfall != null ? waterfall.getLatencyMillis() : -1;

            // 上报
            AdEventReporter.reportAdAdapterLoaded(
                    adFormat,
                    adUnitId,
                    placement,
                    elapsedSince(loadStartTime),
                    null,
                    networkName,
                    waterfallName,
                    responseCount,
                    latencyMills,
                    creativeId,
                    ad.getRevenue(),
                    requestTime,
                    formatPrice(floorPrice)
            );

            // 更新本地状态
            loading = false;
            AdLog.debugTagged(TAG, adUnitId + " isLoading: " + loading);

            if (loadListener != null) {
                loadListener.onLoaded(MaxNativeAdHelper.this);
            }
        }

        @Override
        public void onNativeAdLoadFailed(final String s, final MaxError maxError) {
            super.onNativeAdLoadFailed(s, maxError);

            loaded = false;
            AdLog.debugTagged(TAG, s + " onAdLoadFailed " + maxError.getMessage());

            // 取消超时回调
            handler.removeCallbacksAndMessages(null);

            AdEventReporter.reportAdAdapterFailed(
                    adFormat,
                    s,
                    placement,
                    maxError.getMessage(),
                    elapsedSince(loadStartTime),
                    requestTime
            );

            loading = false;
            AdLog.debugTagged(TAG, s + " isLoading: " + loading);

            if (loadListener != null) {
                loadListener.onLoadFailed(MaxNativeAdHelper.this, maxError.getMessage());
            }
        }

        @Override
        public void onNativeAdClicked(final MaxAd maxAd) {
            super.onNativeAdClicked(maxAd);

            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int responseCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;

            // 点击
            AdEventReporter.reportAdAdapterClick(
                    adFormat,
                    adUnitId,
                    placement,
                    null,
                    maxAd.getNetworkName(),
                    waterfallName,
                    responseCount,
                    maxAd.getCreativeId(),
                    maxAd.getRevenue(),
                    requestTime,
                    reportTime
            );

            // 回调
            if (listener != null) {
                listener.onAdClicked(
                        adUnitId,
                        scene,
                        null,
                        maxAd.getNetworkName(),
                        waterfallName,
                        responseCount,
                        maxAd.getCreativeId(),
                        maxAd.getRevenue()
                );
            }
        }
    };

    @Override
    public void showNative(ViewGroup adContainer, String scene) {
        super.showNative(adContainer, scene);
        this.scene = scene;

        // 获取原生广告视图
        if (viewBinder != null) {
            // Only a newly loaded ad is rendered and reported as showing. The old ad is destroyed
            // after the new one is rendered, and renderedAd then points at the new one.
            if (renderedAd != currentAd) {
                adView = createAdView();
                adView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                AdEventReporter.reportAdShowing(
                        adFormat,
                        getAdFormat(),
                        scene,
                        networkName,
                        creativeId,
                        requestTime,
                        adUnitId);
                AdLog.debugTagged(TAG, adUnitId + " showing, Revenue: " + currentAd.getRevenue());

                adLoader.render(adView, currentAd);
                adLoader.destroy(renderedAd);
                renderedAd = currentAd;
            }

            // 安全处理
            if (adView != null) {
                // Detaches the view from any earlier host before clearing and filling this
                // container, since a View can have only one parent. loaded is cleared so the same
                // ad is not offered again until the next load.
                AppUtils.removeFromParent(adView);
                adContainer.removeAllViews();
                adContainer.addView(adView);
                adView.setVisibility(View.VISIBLE);
                loaded = false;
            } else {
                reportFailure("ad display failed");
            }
        } else if (containerView != null) {
            // bindViews fills registeredViews from currentAd before the loader receives that list
            // with containerView and currentAd.
            if (renderedAd != currentAd) {
                bindViews(currentAd);
                AdEventReporter.reportAdShowing(
                        adFormat,
                        getAdFormat(),
                        scene,
                        networkName,
                        creativeId,
                        requestTime,
                        adUnitId);
                AdLog.debugTagged(TAG, adUnitId + " showing, Revenue: " + currentAd.getRevenue());

                adLoader.a(registeredViews, containerView, currentAd);
                adLoader.b(currentAd);
                adLoader.destroy(renderedAd);
                renderedAd = currentAd;
            }

            if (containerView != null) {
                AppUtils.removeFromParent(containerView);
                adContainer.removeAllViews();
                adContainer.addView(containerView);
                containerView.setVisibility(View.VISIBLE);
                loaded = false;
            } else {
                reportFailure("ad display failed");
            }
        }
    }

    @Override
    public void prepareView() {
        super.prepareView();

        // 隐藏广告视图
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
        if (containerView != null) {
            containerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroyNative() {
        if (renderedAd != null) {
            adLoader.destroy(renderedAd);
            renderedAd = null;
        }

        if (currentAd != null) {
            adLoader.destroy(currentAd);
            currentAd = null;
        }

        adLoader = null;
        adView = null;

        loaded = false;
        loading = false;

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void onNativeEvent(final String key, final String value) {
        if (adLoader != null) {
            adLoader.setExtraParameter(key, value);
        }
        extraParameters.put(key, value);
    }

    /**
     * Apply extra parameters to the ad loader.
     * 将存储的附加参数应用到当前的广告加载器中
     *
     * @param loader 广告加载器
     */
    public void applyExtraParameters(MaxNativeAdLoader loader) {
        // Each entry overwrites any value already set under the same key on the loader.
        if (extraParameters.isEmpty()) return;

        for (Map.Entry entry : (Set<Map.Entry>) extraParameters.entrySet()) {
            loader.setExtraParameter((String) entry.getKey(), (String) entry.getValue());
        }
    }

    /**
     * Wall-clock difference in milliseconds; if loadStartTime was never set (0) the result is the
     * current epoch time.
     */
    public long elapsedSince(final long time) {
        return System.currentTimeMillis() - time;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, e.g. 3.0 becomes
     * "3.00".
     */
    private String formatPrice(double price) {
        return String.format(Locale.US, "%.2f", price);
    }

    /**
     * 报告展示失败
     */
    public final void reportFailure(final String msg) {
        if (listener == null || currentAd == null) return;

        MaxAdWaterfallInfo waterfall = currentAd.getWaterfall();
        String name = waterfall != null ? waterfall.getName() : null;
        int responseCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
        long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;

        listener.onAdLoaded(
                adUnitId,
                placement,
                elapsedSince(loadStartTime),
                null,
                currentAd.getNetworkName(),
                name,
                responseCount,
                latencyMillis,
                currentAd.getCreativeId(),
                currentAd.getRevenue()
        );

        listener.onAdDisplayFailed(
                adUnitId,
                msg,
                placement,
                null,
                currentAd.getNetworkName(),
                name,
                responseCount,
                currentAd.getCreativeId(),
                elapsedSince(loadStartTime)
        );
    }

    /**
     * Clearing first means a null ad or null native data leaves no stale registrations.
     * containerView must be non-null here because its slot getters are called without a check.
     */
    public final void bindViews(final MaxAd maxAd) {
        registeredViews.clear();
        if (maxAd == null) {
            return;
        }
        final MaxNativeAd nativeAd = maxAd.getNativeAd();
        if (nativeAd == null) {
            return;
        }
        final View mediaView = nativeAd.getMediaView();
        final OxNativeAdPrimaryView oxNativeAdPrimaryView = containerView.getAdPrimaryView();
        // The media view is added only if it has no parent, since adding a parented view would
        // throw. The primary slot is registered even when the view was already attached.
        if (mediaView != null && oxNativeAdPrimaryView != null) {
            if (mediaView.getParent() == null) {
                oxNativeAdPrimaryView.addView(mediaView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            oxNativeAdPrimaryView.setTag(2);
            registeredViews.add(oxNativeAdPrimaryView);
        }
        final MaxNativeAd.MaxNativeAdImage adIcon = nativeAd.getIcon();
        final OxAdIconView oxAdIconView = containerView.getAdIconView();
        // Uses the ad's own icon view, or a new ImageView if it has none. It loads the icon from
        // its URI when present, else its drawable, and empties the icon slot first so earlier
        // icons do not pile up.
        if (adIcon != null && oxAdIconView != null) {
            ImageView imageView = (ImageView) nativeAd.getIconView();
            if (imageView == null) {
                imageView = new ImageView(AdSdkConfig.context);
            }
            final AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(AdSdkConfig.context);
            if (adIcon.getUri() != null) {
                AppLovinSdkUtils.setImageUrl(adIcon.getUri().toString(), imageView, appLovinSdk);
            } else if (adIcon.getDrawable() != null) {
                imageView.setImageDrawable(adIcon.getDrawable());
            }
            oxAdIconView.removeAllViews();
            oxAdIconView.addView(imageView);
            oxAdIconView.setTag(3);
            registeredViews.add(oxAdIconView);
        }
        final View optionsView = nativeAd.getOptionsView();
        final ViewGroup adMediaContainer = containerView.getOptionsContentView();
        // The options view is attached only when unparented, and the options container itself is
        // registered.
        if (optionsView != null && adMediaContainer != null) {
            if (optionsView.getParent() == null) {
                adMediaContainer.addView(optionsView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            registeredViews.add(adMediaContainer);
        }
        final String body = nativeAd.getBody();
        final View adBody = containerView.getAdBodyView();
        // Body, title, call-to-action and advertiser slots are registered only when the ad's text
        // is non-empty; this method tags those views and never sets their text.
        if (!TextUtils.isEmpty(body) && adBody != null) {
            adBody.setTag(4);
            registeredViews.add(adBody);
        }
        final String title = nativeAd.getTitle();
        final View adTitle = containerView.getAdTitleView();
        if (!TextUtils.isEmpty(title) && adTitle != null) {
            adTitle.setTag(1);
            registeredViews.add(adTitle);
        }
        final String callToAction = nativeAd.getCallToAction();
        final View adAction = containerView.getAdActionView();
        if (!TextUtils.isEmpty(callToAction) && adAction != null) {
            adAction.setTag(5);
            registeredViews.add(adAction);
        }
        final Double startRating = nativeAd.getStarRating();
        final FrameLayout starRatingContentView = containerView.getStarRatingContentView();
        // The star rating slot is registered only for a rating above zero, so a null or 0.0 rating
        // leaves it out.
        if (startRating != null && startRating > 0 && starRatingContentView != null) {
            registeredViews.add(starRatingContentView);
        }
        final String advertiser = nativeAd.getAdvertiser();
        final View adAdvertiser = containerView.getAdvertiserView();
        if (!TextUtils.isEmpty(advertiser) && adAdvertiser != null) {
            adAdvertiser.setTag(8);
            registeredViews.add(adAdvertiser);
        }
    }
}
