/*
 * Wraps one AppLovin MAX rewarded ad unit so a caller can load it, show it, and receive its
 * lifecycle events, adding an optional Amazon APS pre-bid and an optional price floor before each
 * load. load() sets up the shared MaxRewardedAd once, then either waits for the APS callback or
 * goes straight to loadRewardedAd(), which starts a timeout and issues the MAX request. Exactly
 * which of the MAX listener callbacks fire decides whether the LoadCallback hears success, failure
 * or a timeout. showAd() later displays the loaded ad. Display, reward, click and close callbacks
 * are both tracked through AdEventUtil and forwarded to the RewardedEventReporter, all tagged with
 * the current showId.
 */
package com.adsdk.interstitial;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RewardedAdAdapter extends BaseAdAdapter {

    public final Activity activity;
    public final String placement;
    /**
     * Raw map whose entries are applied to the MAX ad as extra parameters when it is first
     * created; applyExtraParameters expects String keys and values.
     */
    public final HashMap extraParams;
    public final RewardedEventReporter listener;
    /**
     * Created lazily in load() and reused across reloads; destroy() nulls it, so the next load()
     * builds and configures a fresh instance.
     */
    public volatile MaxRewardedAd rewardedAd;

    public AdAdapterCallbacks.LoadCallback loadCallback;

    /**
     * Floor sent with the current request in thousandths units (CPM-style); 0 means no floor,
     * which switches tracking calls to their no-floor variants.
     */
    public double floorPrice = 0;

    /**
     * Carries only the load timeout; scheduleTimeout, onAdLoaded, onAdLoadFailed and destroy all
     * clear every pending message on it.
     */
    public final Handler handler = new Handler();

    public final boolean apsEnabled;
    public String showId;
    public long loadStartMillis;
    public long showStartMillis;

    public RewardedAdAdapter(String adUnitId, Activity activity, String placement, int layers, HashMap extraParams,
                             RewardedEventReporter listener, boolean apsEnabled, long priority, List<String> floorAdUnitIds,
                             float jumpHeightPer, double floorRevenue, String tag) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.placement = placement;
        this.layers = layers;
        this.extraParams = extraParams;
        this.listener = listener;
        this.apsEnabled = apsEnabled;
        this.priority = priority;
        this.adFormat = "rewarded";
        this.floorAdUnitIds = floorAdUnitIds;
        this.jumpHeightPer = jumpHeightPer;
        this.floorRevenue = floorRevenue;
        this.tag = tag;
    }

    public long apsRequestStartMillis;

    // 动态超时控制
    public final void scheduleTimeout() {
        long timeoutMill = OxRemoteConfigHelper.getTimeoutMill();
        if (timeoutMill > 0) {
            // 清除之前的超时任务
            handler.removeCallbacksAndMessages(null);
            // 设置新的超时任务
            handler.postDelayed(() -> {
                AdLogger.log("OxMaxRewardedAd","Request MaxRewardedAd onAdLoadFailed Adapter request timeout");
                if (loadCallback != null) {
                    loadCallback.onLoadFailed(this, layers+"_Floor_Timeout");
                }
            }, OxRemoteConfigHelper.getTimeoutMill());
        }
    }

    @Override
    public void load(AdAdapterCallbacks.LoadCallback loadCallback) {

        // Stored before any request starts so the timeout and MAX callbacks report to the caller
        // of the latest load.
        this.loadCallback = loadCallback;

        // The listener, extra parameters, SDK setup and the auto-retry switch are applied only
        // when the instance is new, so they persist across reloads of the same object.
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId);
            rewardedAd.setListener(maxListener);
            applyExtraParameters(rewardedAd);
            MaxAdSetup.getInstance()
                    .configure(rewardedAd, OxAdSdkManager.getInstance().isDebugEnabled());
            rewardedAd.setExtraParameter("disable_auto_retries", "true");
        }

        // Reset on every load so a floor from an earlier request is not reused when this one takes
        // the APS path or fails the floor conditions.
        floorPrice = 0;
        // With APS active, no floor is applied; the MAX load is deferred until apsCallback reports
        // success or failure.
        if(OxApsAdManager.getInstance().shouldLoadApsRewarded(activity) && apsEnabled) {
            AdLogger.log("OxMaxRewardedAd","Request MaxRewardedAd Aps "+adUnitId+", Layers"+layers);
            AdEventUtil.trackApsLoadRequestEvent("rewarded", adUnitId, placement, priority);
            apsRequestStartMillis = System.currentTimeMillis();
            OxApsAdManager.getInstance().loadApsRewardAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
        } else {
            AdLogger.log("OxMaxRewardedAd","Request MaxRewardedAd "+adUnitId+", Layers : "+layers+", FloorRevenue : "+floorRevenue+", JumpHeightPer : "+jumpHeightPer);
            // A floor is set only when jumpHeightPer is non-negative, this unit is in
            // floorAdUnitIds, and floorRevenue is positive.
            if (jumpHeightPer >= 0 && floorAdUnitIds.contains(adUnitId) && floorRevenue > 0) {
                BidManager.getInstance().recordFloorRequest(adUnitId);
                // Raises the floor by jumpHeightPer and scales it by 1000, e.g. floorRevenue 0.002
                // with jumpHeightPer 0.1 gives 0.002 × 1.1 × 1000 = 2.2, sent as "2.20".
                floorPrice = floorRevenue * (1 + jumpHeightPer) * 1000;
                AdLogger.log("floorPrice : " + floorPrice);
                rewardedAd.setExtraParameter("jC7Fp", formatRevenue(floorPrice));
            }

            loadRewardedAd();
        }

    }

    /**
     * Either outcome still loads the MAX ad, passing the APS response or error as a local extra
     * parameter. If the ad was destroyed while APS was pending, nothing loads.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object obj) {
            AdLogger.log("OxMaxRewardedAd","Request MaxRewardedAd Aps onSuccess");
            AdEventUtil.trackApsLoadFinishEvent("rewarded", adUnitId, placement, null, getElapsedMillis(apsRequestStartMillis), "Success", priority);
            if(rewardedAd!=null){
                rewardedAd.setLocalExtraParameter("amazon_ad_response", obj);
                loadRewardedAd();
            }
        }

        @Override
        public void onFailure(Object obj) {
            AdLogger.log("OxMaxRewardedAd","Request MaxRewardedAd Aps onSuccess");
            AdEventUtil.trackApsLoadFinishEvent("rewarded", adUnitId, placement, null, getElapsedMillis(apsRequestStartMillis), "Failed", priority);
            if(rewardedAd!=null){
                rewardedAd.setLocalExtraParameter("amazon_ad_error", obj);
                loadRewardedAd();
            }
        }
    };

    /**
     * Common path for both the direct and the APS-deferred load. It tracks the request (including
     * the formatted floor and jump when floorPrice is non-zero), stamps the load start used for
     * elapsed times, arms the timeout, then starts the MAX request.
     */
    public final void loadRewardedAd() {
        if (floorPrice == 0) {
            AdEventUtil.trackAdAdapterRequestEvent("rewarded", adUnitId, placement, layers, priority);
        } else {
            AdEventUtil.trackAdAdapterRequestEvent("rewarded", adUnitId, placement, layers, priority, formatRevenue(floorPrice), jumpHeightPer);
        }
        loadStartMillis = System.currentTimeMillis();
        scheduleTimeout();
        attachActivity(activity);
        rewardedAd.loadAd();
    }

    /**
     * A null ad still sends the close event, with empty network and ad unit values.
     */
    public final void trackAdClose(MaxAd ad, String platform, String extra) {
        if (ad != null) {
            AdEventUtil.trackAdCloseEventTest("rewarded", ad.getNetworkName(), platform, ad.getAdUnitId(), extra);
        } else {
            AdEventUtil.trackAdCloseEventTest("rewarded", "", platform, "", extra);
        }
    }

    /**
     * The show start time is taken immediately, but the display itself runs 100 ms later on a
     * separate Handler, so clearing the timeout handler does not cancel it. Before that delay
     * ends, showId still holds the previous show's value.
     */
    public void showAd(String showId) {
        this.showStartMillis = System.currentTimeMillis();
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            this.showId = showId;
            if (rewardedAd != null) {
                // Revenue is logged per impression with the showId and floor in force at show
                // time; with no floor the floor argument is null rather than "0.00".
                rewardedAd.setRevenueListener(ad -> AdEventUtil.logMaxImpressionRevenue(ad, this.showId, priority, layer, floorPrice == 0 ? null : formatRevenue(floorPrice), jumpHeightPer));
                AdLogger.log("NetworkName: " + getLoadedAd().getNetworkName() + ", adUnitId: " + adUnitId);
                rewardedAd.showAd(showId, activity);
            }
        }, 100);
    }

    /**
     * Releases the MAX instance, cancels any pending timeout, and forgets the loaded ad, so
     * isReady() turns false and reportShown() does nothing until a new load completes.
     */
    public void destroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        handler.removeCallbacksAndMessages(null);
        loadedAd = null;
    }

    @Override
    public boolean isReady() {
        // Ready only when an instance exists and MAX itself reports a loaded ad.
        return rewardedAd != null && rewardedAd.isReady();
    }

    /**
     * Ignored when no instance exists yet, i.e. before the first load() or after destroy().
     */
    public void setExtraParameter(String key, String value) {
        if (rewardedAd != null) {
            rewardedAd.setExtraParameter(key, value);
        }
    }

    public void applyExtraParameters(MaxRewardedAd rewardedAd) {
        if (extraParams.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> item : (Set<Map.Entry<String, String>>) extraParams.entrySet()) {
            rewardedAd.setExtraParameter(item.getKey(), item.getValue());
        }
    }

    /**
     * Wall-clock difference from a stored start time; callers pass the APS, load or show start
     * stamps.
     */
    public long getElapsedMillis(long requestTimeMillis) {
        return System.currentTimeMillis() - requestTimeMillis;
    }

    public final MaxRewardedAdListener maxListener = new MaxRewardedAdListener() {
        @Override
        public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
            // Like the other callbacks, a missing waterfall leaves the name null and the response
            // count at -1.
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            int waterfallResponseCount = -1;
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                waterfallResponseCount = waterfallInfo.getNetworkResponses().size();
            }
            AdEventUtil.trackAdAdapterGottenCredit("rewarded", adUnitId, placement, null,
                    maxAd.getNetworkName(), waterfallName,
                    waterfallResponseCount, maxAd.getCreativeId(),
                    maxAd.getRevenue(), priority, layer);
            // The MAX reward's label and amount are copied into the SDK's own AdReward type before
            // forwarding.
            if (listener != null) {
                AdReward adReward = new AdReward();
                adReward.setLabel(maxReward.getLabel());
                adReward.setAmount(maxReward.getAmount());
                listener.onRewarded(adReward, adUnitId, showId,
                        maxAd.getNetworkName(), waterfallName, waterfallResponseCount,
                        maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        @Override
        public void onAdLoaded(MaxAd maxAd) {
            AdLogger.log("OxMaxRewardedAd","Request MaxRewardedAd onAdLoaded, "+adUnitId);
            // Records the loaded ad's details on the base adapter for later ranking and reporting.
            loadedAd = maxAd;
            creativeId = maxAd.getCreativeId();
            networkName = maxAd.getNetworkName();
            // With a floor, reported revenue is at least the floor converted back from
            // thousandths, e.g. floorPrice 2.2 and ad revenue 0.0015 give max(0.0015, 0.0022) =
            // 0.0022.
            revenue = floorPrice == 0 ? maxAd.getRevenue() : Math.max(maxAd.getRevenue(), floorPrice / 1000);
            // Cancels the pending timeout so it cannot report a failure after this success.
            handler.removeCallbacksAndMessages(null);
            AdLogger.log("OxMaxRewardedAd","Request MaxRewardedAd onAdLoaded");
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            int waterfallResponseCount = -1;
            long loadTime = -1;
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                waterfallResponseCount = waterfallInfo.getNetworkResponses().size();
                loadTime = waterfallInfo.getLatencyMillis();
            }
            AdLogger.log("OxMaxRewardedAd","Request onAdLoaded, waterfallName == " + waterfallName);
            // The event carries the ad's raw revenue plus the floor, formatted as "0.00" when none
            // was set, rather than the adjusted revenue field.
            AdEventUtil.trackAdAdapterLoadedEvent("rewarded", adUnitId, placement, getElapsedMillis(loadStartMillis), null,
                    networkName, waterfallName,
                    waterfallResponseCount, loadTime,
                    creativeId, maxAd.getRevenue(), priority, formatRevenue(floorPrice));
            if (loadCallback != null) {
                loadCallback.onLoaded(RewardedAdAdapter.this);
            }
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            int waterfallResponseCount = -1;
            long loadTime = -1;
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                waterfallResponseCount = waterfallInfo.getNetworkResponses().size();
                loadTime = waterfallInfo.getLatencyMillis();
            }
            AdEventUtil.trackAdAdapterImpressionEvent("rewarded", adUnitId, placement, null,
                    maxAd.getNetworkName(), waterfallName,
                    waterfallResponseCount, loadTime,
                    maxAd.getCreativeId(), maxAd.getRevenue(), priority, layer);
            if (listener != null) {
                listener.onDisplayed(adUnitId, showId, null,
                        maxAd.getNetworkName(), waterfallName, waterfallResponseCount, loadTime,
                        maxAd.getCreativeId(), maxAd.getRevenue());
            }

        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            // Close tracking uses the stored loadedAd, not the ad passed in by MAX.
            trackAdClose(loadedAd, "Max", "");
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            int waterfallResponseCount = -1;
            long loadTime = -1;
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                waterfallResponseCount = waterfallInfo.getNetworkResponses().size();
                loadTime = waterfallInfo.getLatencyMillis();
            }
            // Show duration is measured from the time showAd() was called, so it includes its 100
            // ms delay.
            AdEventUtil.trackAdAdapterCloseEvent("rewarded", adUnitId, placement, null,
                    maxAd.getNetworkName(), waterfallName,
                    waterfallResponseCount, loadTime,
                    maxAd.getCreativeId(), maxAd.getRevenue(), getElapsedMillis(showStartMillis), priority, layer);
            if (listener != null) {
                listener.onHidden(adUnitId, showId, null,
                        maxAd.getNetworkName(), waterfallName, waterfallResponseCount, loadTime,
                        maxAd.getCreativeId(), maxAd.getRevenue(), getElapsedMillis(showStartMillis));
            }
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            int waterfallResponseCount = -1;
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                waterfallResponseCount = waterfallInfo.getNetworkResponses().size();
            }
            AdEventUtil.trackAdAdapterClickEvent("rewarded", adUnitId, placement, null,
                    maxAd.getNetworkName(), waterfallName,
                    waterfallResponseCount, maxAd.getCreativeId(),
                    maxAd.getRevenue(), priority, layer);
            if (listener != null) {
                listener.onClicked(adUnitId, showId, null,
                        maxAd.getNetworkName(), waterfallName, waterfallResponseCount,
                        maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        @Override
        public void onAdLoadFailed(String failedAdUnitId, MaxError maxError) {
            AdLogger.log("OxMaxRewardedAd","Request MaxRewardedAd onAdLoadFailed "+maxError.getMessage());
            // Cancels the timeout so the caller is not told of a failure twice for this request.
            handler.removeCallbacksAndMessages(null);
            // Tracks the ad unit id MAX reports for the failure rather than the adapter's own.
            AdEventUtil.trackAdAdapterLoadFailedEvent("rewarded", failedAdUnitId, placement, maxError.getMessage(),
                    getElapsedMillis(loadStartMillis), priority);
            if (loadCallback != null) {
                loadCallback.onLoadFailed(RewardedAdAdapter.this, maxError.getMessage());
            }
            AdLogger.log("OxMaxRewardedAd","Request MaxRewardedAd onAdLoadFailed");
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            int waterfallResponseCount = -1;
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                waterfallResponseCount = waterfallInfo.getNetworkResponses().size();
            }
            // The elapsed time here is measured from the load start, not the show start.
            AdEventUtil.trackAdAdapterShowFailedEvent("rewarded", adUnitId, placement, null,
                    maxAd.getNetworkName(), waterfallName,
                    waterfallResponseCount, maxAd.getCreativeId(),
                    maxError.getMessage(), getElapsedMillis(loadStartMillis), priority, layer);
            if (listener != null) {
                listener.onDisplayFailed(maxAd.getAdUnitId(), maxError.getMessage(), showId, null,
                        maxAd.getNetworkName(), waterfallName, waterfallResponseCount,
                        maxAd.getCreativeId(), getElapsedMillis(loadStartMillis));
            }
        }
    };


    /**
     * Locale.US keeps a dot as decimal separator regardless of device locale; values are rounded
     * to two places, e.g. 2.2 gives "2.20" and 0.004 gives "0.00".
     */
    public final String formatRevenue(double revenue) {
        String revenueStr = String.format(Locale.US, "%.2f", revenue);
        return revenueStr;
    }

    /**
     * 汇报激励广告加载成功
     */
    public void reportShown() {
        if (listener != null && loadedAd != null) {
            MaxAdWaterfallInfo waterfallInfo = loadedAd.getWaterfall();
            String waterfallName = null;
            int waterfallResponseCount = -1;
            long loadTime = -1;
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                waterfallResponseCount = waterfallInfo.getNetworkResponses().size();
                loadTime = waterfallInfo.getLatencyMillis();
            }
            listener.reportLoaded(adUnitId, placement, getElapsedMillis(loadStartMillis), null,
                    loadedAd.getNetworkName(), waterfallName,
                    waterfallResponseCount, loadTime,
                    loadedAd.getCreativeId(), loadedAd.getRevenue());
        }
    }
}
