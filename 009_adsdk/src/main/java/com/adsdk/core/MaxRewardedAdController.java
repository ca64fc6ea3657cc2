/*
 * Wraps a MAX rewarded ad. setListener creates the shared MaxRewardedAd on the main thread, then
 * either prefetches an APS bid, whose callback then loads the ad, or loads directly with an
 * optional raised floor price. The maxListener callbacks store loadedAd and loadError for
 * reportLoad and recordError, report the result to adListener, and forward display, click, reward
 * and close events to rewardListener. loadAd shows a ready ad. On close, processHiddenAd grants a
 * fallback reward when the SDK sent none and clears the per-show state.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Rewarded adapter that handles MAX SDK callbacks, APS prefetch, and analytics bridging.
 */
public class MaxRewardedAdController extends MainThreadAdUnit {

    /**
     * How long an ad from a network named google or admob must be on screen before its close earns
     * the fallback reward: 15000 ms.
     */
    public static final long DISPLAY_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(15);

    public MaxRewardedAd rewardedAd;
    public final AdEventListener rewardListener;
    /**
     * Uptime millis of the last onAdDisplayed; processHiddenAd sets it back to 0 after each close.
     */
    public long lastDisplayTime = 0L;
    /**
     * volatile because SDK callbacks set it while loadAd and processHiddenAd clear it; true once
     * the SDK has granted the reward for the current show.
     */
    public volatile boolean userRewarded = false;

    /**
     * The latest loaded ad and load error, kept so reportLoad and recordError can read their
     * waterfall details.
     */
    public MaxAd loadedAd;
    public MaxError loadError;

    public MaxRewardedAdController(PlacementParams placementParams,
                                   IdConfig adUnitConfig,
                                   Activity activity,
                                   HashMap extras,
                                   AdEventListener rewardListener) {
        super(placementParams, adUnitConfig, activity, extras);
        this.rewardListener = rewardListener;
    }

    /**
     * Creates the ad once and reuses it; release nulls it, so a later call makes a fresh instance
     * with the same listener and extra parameters. disable_auto_retries is set only when the
     * config's z() returns true.
     */
    public final void createRewardedAd() {
        if (rewardedAd != null) {
            return;
        }
        rewardedAd = MaxRewardedAd.getInstance(adUnitConfig.e());
        rewardedAd.setListener(maxListener);
        applyExtraParameters(rewardedAd);
        PubMaticBridge.getInstance().setRewardedTest(rewardedAd, OxAdSdkManager.getInstance().isDebugEnabled());
        if (adUnitConfig.z()) {
            rewardedAd.setExtraParameter("disable_auto_retries", "true");
        }
    }

    /**
     * The listener is stored even when the activity is gone, but then no ad is created or loaded.
     */
    @Override
    public void setListener(AdTaskListener listener) {
        this.adListener = listener;
        if (!isActivityAlive()) return;
        runOnMain(() -> {
            createRewardedAd();
            if (shouldLoadAps()) {
                loadApsAd();
            }else {
                loadWithFloorPrice();
            }
        });
    }

    /**
     * Shows rather than loads: it clears the reward flag for the new show, then shows with the tag
     * as placement only if an ad is already loaded; otherwise this method shows and reports
     * nothing.
     */
    @Override
    public void loadAd(String tag) {
        if (!isActivityAlive()) return;
        userRewarded = false;
        postIfActive(() -> {
            getMetrics2().markImpression();
            getPlacementParams().setCustomData(tag);
            if (rewardedAd != null && rewardedAd.isReady()) {
                // The revenue listener is set right before each show, so paid events are logged
                // with the current metrics.
                rewardedAd.setRevenueListener(ad -> AdEventLogger.trackMaxRevenue(ad, getMetrics2()));
                rewardedAd.showAd(tag, activity);
            }
        });
    }

    @Override
    public void release() {
        // Runs on the main thread, where the ad is also created and shown.
        runOnMain(() -> {
            if (rewardedAd != null) {
                rewardedAd.destroy();
                rewardedAd = null;
            }
            loadedAd = null;
        });
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null && rewardedAd.isReady();
    }

    @Override
    public void notifyEvent(String key, String value) {
        runOnMain(() -> {
            if (rewardedAd != null) {
                rewardedAd.setExtraParameter(key, value);
            }
        });
    }

    public void applyExtraParameters(MaxRewardedAd rewardedAd) {
        if (extras.isEmpty()) return;
        // Every key and value must be a String; any other type throws ClassCastException here.
        for (Map.Entry entry : (Set<Map.Entry>) extras.entrySet()) {
            rewardedAd.setExtraParameter((String) entry.getKey(), (String) entry.getValue());
        }
    }

    @Override
    public void recordError(String error) {
        // Records the failing waterfall's name as the mediation unit before the base class records
        // the error; with no stored error only the base call runs.
        if (loadError != null) {
            MaxAdWaterfallInfo waterfall = loadError.getWaterfall();
            if (waterfall != null) {
                AdLog.debug("onAdLoadFailed waterfallName : " + waterfall.getName());
                getMetrics2().setMediationUnit(waterfall.getName());
            }
        }
        super.recordError(error);
    }

    @Override
    public void reportLoad() {
        // Does nothing until onAdLoaded has stored an ad; waterfall size and latency are -1 when
        // the ad has no waterfall.
        if (loadedAd == null) return;
        MaxAdWaterfallInfo waterfall = loadedAd.getWaterfall();
        String name = waterfall != null ? waterfall.getName() : null;
        AdLog.debug("OxMaxRewardedAd", "Request onAdLoaded, waterfallName == " + name);
        int waterfallSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
        long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
        getMetrics2().setMediationInfo(
                loadedAd.getSize().toString(),
                loadedAd.getNetworkName(),
                name,
                waterfallSize,
                latencyMillis,
                loadedAd.getCreativeId(),
                loadedAd.getRevenue()
        );
        // With no floor the score is the ad's revenue; with a floor it is the larger of revenue
        // and the floor turned back from per-thousand, so revenue 0.011 and price 12 give
        // max(0.011, 0.012) = 0.012.
        setScore(price == 0 ? loadedAd.getRevenue() : Math.max(loadedAd.getRevenue(), price / 1000.0));
        super.reportLoad();
    }

    /**
     * Example: a google or admob ad displayed at uptime 100000 and hidden at 112000 has been up
     * 12000 ms, which is under 15000, so no fallback reward is sent.
     */
    public final void processHiddenAd(MaxAd ad) {
        if (!userRewarded) {
            // 未收到发奖回调时兜底发奖：非 Google 广告源直接发奖，Google 广告源需展示满超时时长。
            if (!isGoogleNetwork(ad.getNetworkName())) {
                notifyRewardGranted();
            } else if (SystemClock.uptimeMillis() - lastDisplayTime >= DISPLAY_TIMEOUT_MILLIS) {
                notifyRewardGranted();
            }
        }
        userRewarded = false;
        lastDisplayTime = 0L;
    }

    public final void notifyRewardGranted() {
        // Only a listener of type AbstractRewardListener receives a reward; the fallback passes a
        // new AdReward with no setLabel or setAmount call.
        if (rewardListener instanceof AbstractRewardListener) {
            ((AbstractRewardListener) rewardListener).onReward(new AdReward(), getMetrics2());
        }
    }

    public final boolean shouldLoadAps() {
        return OxApsAdManager.getInstance().shouldLoadApsRewarded(adUnitConfig.f());
    }

    public final void loadApsAd() {
        AdLog.debug("OxMaxRewardedAd", "Request MaxRewardedAd Aps " + adUnitConfig.e());
        // The click-time metric is filled with the APS request time before the request is logged.
        getMetrics2().setClickTime(System.currentTimeMillis());
        AdEventLogger.logApsRequest(getPlacementParams(), getMetrics2());
        OxApsAdManager.getInstance().loadApsRewardAd(OxAdSdkManager.getInstance().getContext(), apsCallback, adUnitConfig.f());
    }

    public final void loadWithFloorPrice() {
        // Worked floor: jumpHeightPer 0.2 and floor revenue 0.01 give price 0.01 × 1.2 × 1000 =
        // 12. The floor is applied only when bothPositive accepts the two values; otherwise price
        // keeps its prior value.
        double jumpHeightPer = adUnitConfig.c();
        double floorRevenue = getPlacementParams().getRevenue();
        AdLog.debug("OxMaxRewardedAd", String.format(Locale.ENGLISH, "Request MaxRewardedAd %s, FloorRevenue: %s, JumpHeightPer: %s", adUnitConfig.e(), floorRevenue, jumpHeightPer));
        if (bothPositive(jumpHeightPer, floorRevenue)) {
            applyDynamicFloor(jumpHeightPer, floorRevenue);
        }
        loadAdNow();
    }

    public final void applyDynamicFloor(double jumpHeightPer, double floorRevenue) {
        // Caching is turned off for this ad unit before the floor is set, and the price goes into
        // the ad as a formatted extra parameter.
        MaxSdkWrapper.getInstance().disableCacheForAdUnit(adUnitConfig.e());
        price = floorRevenue * (jumpHeightPer + 1) * 1000;
        AdLog.debug("OxMaxRewardedAd", "Dynamic floorPrice: " + price);
        rewardedAd.setExtraParameter("jC7Fp", formatPrice(price));
    }

    public final void loadAdNow() {
        // Recreates the ad if release has cleared it, so the load call never runs on a null ad.
        recordStats();
        if (rewardedAd == null) {
            createRewardedAd();
        }
        rewardedAd.loadAd();
    }

    public final void notifyLoadSucceeded() {
        // Both notifiers post to the main thread and do nothing when no adListener is set.
        runOnMain(() -> {
            if (adListener != null) {
                adListener.onSuccess(this);
            }
        });
    }

    public final void notifyLoadFailed(String reason) {
        runOnMain(() -> {
            if (adListener != null) {
                adListener.onFailure(this, reason);
            }
        });
    }

    /**
     * Null or empty names count as non-Google; the match is a lowercase substring test, so any
     * name containing Google or AdMob matches.
     */
    public final boolean isGoogleNetwork(String networkName) {
        if (TextUtils.isEmpty(networkName)) return false;
        networkName = networkName.toLowerCase();
        return networkName.contains("google") || networkName.contains("admob");
    }

    /**
     * Both outcomes go on to the MAX load, passing the bid response or the error as a local extra
     * parameter; if release has already cleared the ad, no load happens.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object response) {
            AdLog.debug("OxMaxRewardedAd", "Request MaxRewardedAd Aps onSuccess");
            getMetrics2().setNetwork("Success", null);
            AdEventLogger.logApsFinish(getPlacementParams(), getMetrics2());
            if (rewardedAd != null) {
                rewardedAd.setLocalExtraParameter("amazon_ad_response", response);
                loadAdNow();
            }
        }

        @Override
        public void onFailure(Object error) {
            AdLog.debug("OxMaxRewardedAd", "Request MaxRewardedAd Aps onFailure");
            getMetrics2().setNetwork("Failed", error != null ? error.toString() : "Aps Error Is Null");
            AdEventLogger.logApsFinish(getPlacementParams(), getMetrics2());
            if (rewardedAd != null) {
                rewardedAd.setLocalExtraParameter("amazon_ad_error", error);
                loadAdNow();
            }
        }
    };

    public final MaxRewardedAdListener maxListener = new MaxRewardedAdListener() {
        // Stores the ad before reportLoad so it can read the waterfall and revenue, then tells
        // adListener.
        @Override
        public void onAdLoaded(MaxAd ad) {
            AdLog.debug("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoaded, " + getAdUnitId());
            loadedAd = ad;
            reportLoad();
            notifyLoadSucceeded();
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            AdLog.debug("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed " + error.getMessage());
            loadError = error;
            recordError(error.getMessage());
            notifyLoadFailed(error.getMessage());
        }

        // The display time starts the 15 s window that processHiddenAd checks for google or admob
        // networks.
        @Override
        public void onAdDisplayed(MaxAd ad) {
            lastDisplayTime = SystemClock.uptimeMillis();
            getMetrics2().markImpression();
            AdEventLogger.logAdAdapterImpression(getPlacementParams(), getMetrics2());
            if (rewardListener != null) {
                rewardListener.onAdDisplayed(getMetrics2());
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            getMetrics2().setSceneName(error.getMessage());
            AdEventLogger.logAdAdapterShowFailed(getPlacementParams(), getMetrics2());
            if (rewardListener != null) {
                rewardListener.onAdDisplayFailed(getMetrics2(), error.getCode(), error.getMessage());
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            AdEventLogger.logAdAdapterClick(getPlacementParams(), getMetrics2());
            if (rewardListener != null) {
                rewardListener.onAdClicked(getMetrics2());
            }
        }

        // Marks the show as rewarded so that the close handler grants no second reward.
        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            userRewarded = true;
            AdEventLogger.logAdAdapterGottenCredit(getPlacementParams(), getMetrics2());
            if (rewardListener != null && rewardListener instanceof AbstractRewardListener) {
                AdReward rewardItem = new AdReward();
                rewardItem.setLabel(reward.getLabel());
                rewardItem.setAmount(reward.getAmount());
                ((AbstractRewardListener) rewardListener).onReward(rewardItem, getMetrics2());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            AdEventLogger.logAdAdapterClose(getPlacementParams(), getMetrics2());
            // onAdClosed is delivered to any listener type, and the per-show reward state is
            // reset.
            if (rewardListener != null) {
                processHiddenAd(ad);
                rewardListener.onAdClosed(getMetrics2());
            }
        }
    };

}
