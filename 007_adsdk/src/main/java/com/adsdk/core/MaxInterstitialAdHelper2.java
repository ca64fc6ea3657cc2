/*
 * Wraps one MAX interstitial ad as a single layer for a layered loader. loadAd picks the ad unit,
 * swapping to a replacement unit once a configured number of consecutive timeouts is reached, and
 * can run an Aps bid first. loadAdInternal then reports the request, arms a timeout and starts the
 * SDK load. maxAdListener writes revenue and creative data into inherited fields and tells the
 * AdLoadCallback2 given to loadAd whether the load worked. consecutiveTimeouts and timeoutHandler
 * are shared by the timeout runnable and the listener, and showBanner only shows something after a
 * load has produced an instance.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MaxInterstitialAdHelper2 extends BaseBannerAd {

    public final Activity activity;
    /**
     * 槽位id
     */
    public final String slotId;

    /**
     * Created lazily in loadAd and reused across later loads. Only the timeout-replacement rule
     * and destroyBanner set it back to null, which makes the next loadAd build a fresh instance.
     */
    public MaxInterstitialAd interstitialAd;
    private static final String LOG_TAG = "OxMaxInterstitialAd";
    /**
     * Raw map that applyExtraParameters reads as String to String. It is applied once, when a new
     * instance is created, not on every load.
     */
    public final HashMap extraParameters;

    public EventTracker adListener;
    public final boolean apsEnabled;
    public long loadStartTime;
    public long apsStartTime;
    /**
     * A value of 0 means no floor for the current load. Otherwise it is the per-thousand floor,
     * and onAdLoaded divides it by 1000 to compare it with per-ad revenue. loadAd resets it on
     * every call.
     */
    public double floorPrice = 0;
    public String showTag;
    public long showStartTime;
    /**
     * Every call on this handler clears all its callbacks with a null token, so at most one
     * timeout runnable is pending at a time.
     */
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public AdLayerLoader.AdLoadCallback2 loadCallback;
    // 连续超时计数器
    public int consecutiveTimeouts = 0;

    public MaxInterstitialAdHelper2(final String adUnitId, final Activity activity, final String slotId,
                             final int layers, final HashMap extraParameters,
                             final EventTracker adListener,
                             final boolean isAPSEnabled, final long requestId, final List floorIds,
                             final float jumpHeightPer, final double floorRevenue, final String unitTag) {
        // adUnitId, layers, requestId, format, floorIds, jumpHeightPer, floorRevenue and unitTag
        // are fields inherited from BaseBannerAd. floorIds is a raw List that is checked with
        // contains against adUnitId.
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.slotId = slotId;
        this.layers = layers;
        this.extraParameters = extraParameters;
        this.adListener = adListener;
        this.apsEnabled = isAPSEnabled;
        this.requestId = requestId;
        this.format = AdFormat.INTERSTITIAL;
        this.floorIds = floorIds;
        this.jumpHeightPer = jumpHeightPer;
        this.floorRevenue = floorRevenue;
        this.unitTag = unitTag;
        this.consecutiveTimeouts = 0; // 初始化
    }

    public final void startLoadTimeout() {
        // A configured timeout of zero or less turns the timeout off, so a stalled load is then
        // reported only by the SDK itself.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        AdLog.debugTagged(LOG_TAG, "loadTimeOut: adsdk_timeout_seconds = "
                + OxRemoteConfigHelper.getTimeoutMill());
        // Clears a timeout left over from an earlier load before arming a new one.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(() -> {
            // 超时触发，连续超时计数加1
            consecutiveTimeouts++;
            AdLog.debug("Request MaxInterstitialAdHelper loadTimeOut ConsecutiveTimeouts: "
                    + consecutiveTimeouts + ",adUnitId: " + getAdUnitId());
            AdLog.debug("Request MaxInterstitialAdHelper onAdLoadFailed Adapter request timeout");
            if (loadCallback != null) {
                // The reason carries the layer number, so layers 3 gives "3_Floor_Timeout". The
                // SDK request is not stopped here, so a later onAdLoaded or onAdLoadFailed can
                // still arrive and reset the counter.
                loadCallback.onAdLoadFailed(this, layers + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    @Override
    public void loadAd(AdLayerLoader.AdLoadCallback2 callback) {

        this.loadCallback = callback;

        // Starts as the configured unit and changes only when the replacement rule below fires.
        String realAdUnitId = this.adUnitId;
        // Units listed in floorIds skip the timeout and replacement rules entirely.
        if (!floorIds.contains(this.adUnitId)) {
            String noCloseTimeOutConfig = "";
            int timeouts = 0;
            String noCloseReplaceTimeOutConfig = OxRemoteConfigHelper.getNoCloseReplaceTimeOutConfig(this.adUnitId);
            String replaceId = "";
            int replaceTimeouts = 0;
            if (!TextUtils.isEmpty(noCloseReplaceTimeOutConfig)) {
                // The value is expected in the form "count,id". For example, "3,unitB" gives
                // replaceTimeouts 3 and replaceId "unitB". Any other number of parts leaves the
                // replacement rule off, and a count that is not a number becomes 0.
                String[] configList = noCloseReplaceTimeOutConfig.split(",");
                if (configList.length == 2) {
                    replaceId = configList[1];
                    try {
                        replaceTimeouts = Integer.parseInt(configList[0]);
                    } catch (Exception e) {
                        replaceTimeouts = 0;
                        AdLog.debug("MaxInterstitialAdHelper parseInt error" + e);
                    }
                }
            }
            // This second setting is a plain count with no id. When it matches, the instance is
            // rebuilt on the same unit.
            noCloseTimeOutConfig = OxRemoteConfigHelper.getNoCloseTimeOutConfig(this.adUnitId);
            if (!TextUtils.isEmpty(noCloseTimeOutConfig)) {
                try {
                    timeouts = Integer.parseInt(noCloseTimeOutConfig);
                } catch (Exception e) {
                    timeouts = 0;
                    AdLog.debug("MaxInterstitialAdHelper parseInt error" + e);
                }
            }
            AdLog.debug("✅✅✅ MaxInterstitialAdHelper mConsecutiveTimeouts: " + consecutiveTimeouts + ", config: " + noCloseTimeOutConfig + ", replaceConfig: " + noCloseReplaceTimeOutConfig + ", timeouts: " + timeouts + ", replaceTimeouts: " + replaceTimeouts + ", replaceId: " + replaceId);

            boolean replaceEnabled = replaceTimeouts > 0 && !replaceId.isEmpty();
            // The check uses equality, not >=. With timeouts 2, the load that follows the second
            // straight timeout rebuilds the instance. If the counter then keeps climbing with no
            // SDK result to reset it, neither rule fires again.
            if ((timeouts > 0 && consecutiveTimeouts == timeouts) || (replaceEnabled && consecutiveTimeouts == replaceTimeouts)) {
                // ⭐️ 清理旧广告资源
                if (interstitialAd != null) {
                    // The old instance is destroyed before the reference is dropped, so its
                    // listener can no longer report into this helper.
                    interstitialAd.destroy();
                }
                interstitialAd = null;
                AdLog.debug("✅✅✅ MaxInterstitialAdHelper InterstitialAd destory mConsecutiveTimeouts: " + consecutiveTimeouts);

                // 连续超时的重新赋值给realAdUnitId
                if (replaceEnabled && consecutiveTimeouts == replaceTimeouts) {
                    AdLog.debug("✅✅✅ MaxInterstitialAdHelper mConsecutiveTimeouts: " + consecutiveTimeouts + "," + this.adUnitId + " -> " + replaceId);
                    realAdUnitId = replaceId;
                }
            }
        }

        if (interstitialAd == null) {
            // The listener, the extra parameters and disable_auto_retries are set once per
            // instance, right after creation.
            interstitialAd = new MaxInterstitialAd(realAdUnitId, activity);
            interstitialAd.setListener(maxAdListener);
            applyExtraParameters(interstitialAd);
            interstitialAd.setExtraParameter("disable_auto_retries", "true");
        }

        // Cleared so a floor from a previous load is not reported or used to clamp revenue on this
        // one.
        floorPrice = 0;
        // On the Aps path the load is deferred until apsCallback answers, and no floor parameter
        // is set on this path.
        if (ApsAdManager.getInstance().shouldLoadInterstitial(AdSdkConfig.appContext, Mediation.MAX)
                && apsEnabled) {
            AdLog.debug("Request MaxInterstitialAdHelper Aps " + adUnitId + ", Layers"
                    + layers);
            apsStartTime = System.currentTimeMillis();
            AdEventReporter.reportApsRequest(format, adUnitId, slotId, requestId);
            ApsAdManager.getInstance().loadInterstitialAd(AdSdkConfig.INSTANCE.getContext(),
                    apsCallback);
        } else {
            AdLog.debug("Request MaxInterstitialAdHelper " + adUnitId + ", Layers : " + layers
                    + ", FloorRevenue : " + floorRevenue + ", JumpHeightPer : " + jumpHeightPer);
            // A floor is used only for units in floorIds with a positive floorRevenue. For
            // example, floorRevenue 0.002 and jumpHeightPer 0.5 give 0.002 × 1.5 × 1000 = 3.0,
            // which is sent as "3.00".
            if (jumpHeightPer >= 0 && floorIds.contains(adUnitId) && floorRevenue > 0) {
                MaxSdkInitializer.getInstance().disableAdCache(adUnitId);
                floorPrice = floorRevenue * (1 + jumpHeightPer) * 1000;
                AdLog.debug("floorPrice : " + floorPrice);
                interstitialAd.setExtraParameter("jC7Fp", formatPrice(floorPrice));
            }
            loadAdInternal();
        }
    }

    /**
     * Runs either directly from loadAd or from apsCallback once the bid ends. interstitialAd must
     * be non-null by then.
     */
    public final void loadAdInternal() {
        AdLog.debug("Request MaxInterstitialAdHelper loadAdInternal ConsecutiveTimeouts: " + consecutiveTimeouts + ",adUnitId: " + getAdUnitId());
        // A load without a floor and one with a floor go to different report events, and only the
        // second carries the formatted floor and jumpHeightPer.
        if (floorPrice == 0) {
            AdEventReporter.reportAdAdapterRequest(format, getAdUnitId(), slotId, layers, requestId);
        } else {
            AdEventReporter.reportAdAdapterRequestWithFloor(format, getAdUnitId(), slotId, layers,
                    requestId, formatPrice(floorPrice), jumpHeightPer);
        }
        // Set before the load starts, because onAdLoaded, onAdLoadFailed and onAdDisplayFailed
        // measure their elapsed time from it.
        loadStartTime = System.currentTimeMillis();
        startLoadTimeout();
        startDisplayCheck(activity);
        interstitialAd.loadAd();
    }

    public final String formatPrice(double price) {
        // Locale.US keeps the decimal point as "." whatever the device locale, so 3.0 becomes
        // "3.00" and 0 becomes "0.00".
        return String.format(Locale.US, "%.2f", price);
    }

    public final String getAdUnitId() {
        // Falls back to the configured unit when no instance exists. Otherwise it returns the unit
        // of the live instance, which may be the replacement id.
        if (interstitialAd == null) {
            return adUnitId;
        }
        return interstitialAd.getAdUnitId();
    }

    /**
     * Both outcomes go on to the normal load, with the bid response or error attached as a local
     * extra parameter. If the instance was destroyed while the bid was pending, the load does not
     * continue and loadCallback is never called.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object response) {
            AdLog.debugTagged(LOG_TAG,
                    adUnitId + " Request MaxInterstitialAdHelper Aps onSuccess");
            AdEventReporter.reportApsFinish(format, adUnitId, slotId, null, elapsedSince(apsStartTime),
                    "Success", requestId);
            if (interstitialAd != null) {
                interstitialAd.setLocalExtraParameter("amazon_ad_response", response);
                loadAdInternal();
            }
        }

        @Override
        public void onFailure(Object error) {
            AdLog.debugTagged(LOG_TAG,
                    adUnitId + " Request MaxInterstitialAdHelper Aps onFailure: " + error);
            AdEventReporter.reportApsFinish(format, adUnitId, slotId, error != null ? error.toString() : "Aps Error Is Null",
                    elapsedSince(apsStartTime), "Failed", requestId);
            if (interstitialAd != null) {
                interstitialAd.setLocalExtraParameter("amazon_ad_error", error);
                loadAdInternal();
            }
        }
    };

    public final MaxAdListener maxAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(final MaxAd maxAd) {
            // 加载成功，重置连续超时计数器
            consecutiveTimeouts = 0;
            AdLog.debugTagged(LOG_TAG, getAdUnitId() + "onAdLoaded" + " ConsecutiveTimeouts: " + consecutiveTimeouts);
            lastAd = maxAd;
            creativeId = maxAd.getCreativeId();
            networkName = maxAd.getNetworkName();
            if (floorPrice == 0) {
                revenue = maxAd.getRevenue();
            } else {
                // With a floor, stored revenue is at least floorPrice / 1000. For example, a floor
                // of 3.0 with a reported revenue of 0.002 stores 0.003. The loaded event below
                // still reports the raw SDK revenue.
                revenue = Math.max(maxAd.getRevenue(), floorPrice / 1000);
            }
            // The pending timeout is cancelled before loadCallback is called, so a timeout failure
            // cannot follow this success.
            timeoutHandler.removeCallbacksAndMessages(null);
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            AdLog.debugTagged(LOG_TAG,
                    adUnitId + " onAdLoaded, waterfallName == " + waterfallName);
            AdEventReporter.reportAdAdapterLoaded(
                    format,
                    getAdUnitId(),
                    slotId,
                    elapsedSince(loadStartTime),
                    null,
                    networkName,
                    waterfallName,
                    waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1,
                    waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1,
                    creativeId,
                    maxAd.getRevenue(),
                    requestId,
                    formatPrice(floorPrice));
            if (loadCallback != null) {
                loadCallback.onAdLoaded(MaxInterstitialAdHelper2.this);
            }
        }

        @Override
        public void onAdDisplayed(final MaxAd maxAd) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            // showTag was set by showBanner just before showAd, so the impression is reported
            // under the tag passed to that show.
            AdEventReporter.reportAdAdapterImpression(
                    format,
                    getAdUnitId(),
                    slotId,
                    null,
                    maxAd.getNetworkName(),
                    waterfallName,
                    waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1,
                    waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1,
                    maxAd.getCreativeId(),
                    maxAd.getRevenue(),
                    requestId,
                    revenueLayer);
            if (adListener != null) {
                adListener.trackEvent(adUnitId, showTag, null,
                        maxAd.getNetworkName(), waterfallName,
                        waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1, waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1,
                        maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        @Override
        public void onAdHidden(final MaxAd maxAd) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            // The close event measures how long the ad was up, from the showStartTime set in
            // showBanner.
            AdEventReporter.reportAdAdapterClose(
                    format,
                    getAdUnitId(),
                    slotId,
                    null,
                    maxAd.getNetworkName(),
                    waterfallName,
                    waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1,
                    waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1,
                    maxAd.getCreativeId(),
                    maxAd.getRevenue(),
                    elapsedSince(showStartTime),
                    requestId,
                    revenueLayer);
            if (adListener != null) {
                adListener.trackEvent(adUnitId, showTag, null,
                        maxAd.getNetworkName(), waterfallName,
                        waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1, waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1,
                        maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(showStartTime));
            }
        }

        @Override
        public void onAdClicked(final MaxAd maxAd) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            AdEventReporter.reportAdAdapterClick(
                    format,
                    getAdUnitId(),
                    slotId,
                    null,
                    maxAd.getNetworkName(),
                    waterfallName,
                    waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1,
                    maxAd.getCreativeId(),
                    maxAd.getRevenue(),
                    requestId,
                    revenueLayer);
            if (adListener != null) {
                adListener.trackEvent(adUnitId, showTag, null,
                        maxAd.getNetworkName(), waterfallName,
                        waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1,
                        maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, final MaxError maxError) {
            // 加载失败，重置连续超时计数器
            consecutiveTimeouts = 0;
            AdLog.debugTagged(LOG_TAG, getAdUnitId() + " onAdLoadFailed" + " ConsecutiveTimeouts: " + consecutiveTimeouts);
            // adUnitId here is the listener parameter supplied by the SDK, which shadows the
            // field.
            AdLog.debugTagged(LOG_TAG, adUnitId + " onAdLoadFailed " + maxError.getMessage());
            AdEventReporter.reportAdAdapterFailed(format, getAdUnitId(), slotId,
                    maxError.getMessage(), elapsedSince(loadStartTime), requestId);
            // The timeout is cancelled before the callback so the loader does not hear about the
            // same failure twice.
            timeoutHandler.removeCallbacksAndMessages(null);
            if (loadCallback != null) {
                loadCallback.onAdLoadFailed(MaxInterstitialAdHelper2.this, maxError.getMessage());
            }
        }

        @Override
        public void onAdDisplayFailed(final MaxAd maxAd, final MaxError maxError) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            // The elapsed time here runs from loadStartTime, not showStartTime, so it covers the
            // time from load start to the failed show.
            AdEventReporter.reportAdAdapterShowFailed(
                    format,
                    getAdUnitId(),
                    slotId,
                    null,
                    maxAd.getNetworkName(),
                    waterfallName,
                    waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1,
                    maxAd.getCreativeId(),
                    maxError.getMessage(),
                    elapsedSince(loadStartTime),
                    requestId,
                    revenueLayer);
            if (adListener != null) {
                adListener.trackEvent(adUnitId, maxError.getMessage(), showTag, null,
                        maxAd.getNetworkName(), waterfallName,
                        waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1,
                        maxAd.getCreativeId(), elapsedSince(loadStartTime));
            }
        }
    };

    @Override
    public void showBanner(Activity activity, String tag) {
        super.showBanner(activity, tag);
        // Set right away, before the delayed show, so close duration includes the 100 ms delay.
        showStartTime = System.currentTimeMillis();

        // 使用 Handler 主线程异步显示
        final Handler handler = new Handler(Looper.getMainLooper());
        // showTag and the revenue listener are set inside the delayed runnable, just before
        // showAd. Inside the lambda, this.activity is the field given at construction, so the
        // activity parameter reaches only super.showBanner.
        handler.postDelayed(() -> {
            showTag = tag;
            if (interstitialAd != null) {
                interstitialAd.setRevenueListener(ad -> {
                    AdEventReporter.reportMaxImpressionRevenue(ad, showTag, requestId, revenueLayer);
                });
                interstitialAd.showAd(tag, this.activity);
            }
        }, 100);
    }

    @Override
    public void destroyBanner() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        lastAd = null;
    }

    @Override
    public boolean isReady() {
        // False when no instance exists, so calling it before loadAd or after destroyBanner is
        // harmless.
        return interstitialAd != null && interstitialAd.isReady();
    }

    @Override
    public void onAdEvent(String key, String content) {
        if (interstitialAd != null) {
            interstitialAd.setExtraParameter(key, content);
        }
    }

    public void applyExtraParameters(MaxInterstitialAd ad) {
        // An empty map skips the loop. Each entry is set as an extra parameter on the given
        // instance.
        if (extraParameters.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : ((Map<String, String>) extraParameters).entrySet()) {
            ad.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    public long elapsedSince(long startTime) {
        // Returns milliseconds of wall-clock time since startTime.
        return System.currentTimeMillis() - startTime;
    }
}
