/*
 * Wraps one MAX rewarded ad unit so a task-level loader can load, show and destroy it, and reports
 * each lifecycle step to analytics and to a RewardListener. load creates the MaxRewardedAd once.
 * It then either sends a one-time pre-bid request whose callback calls loadAd, or works out an
 * optional floor price and calls loadAd directly. MAX results arrive on adListener and are passed
 * on to loadCallback. show arms AdShowTimer and delays showAd by 100 ms. The display, hide and
 * display-failure callbacks go through the timer's try methods and are dropped when those return
 * false, while the timer's own callbacks run fallbacks that report a close or a show failure. A
 * reward comes from onUserRewarded, or from notifyReward on close when onUserRewarded did not
 * fire.
 */
package com.adsdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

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
import java.util.concurrent.TimeUnit;

public class MaxRewardedAdapter extends BaseAdAdapter {
    public final Activity activity;
    /**
     * Set to null by destroy and destroyAd, and created again on the next load; volatile so a
     * nulled instance is seen across threads.
     */
    public volatile MaxRewardedAd rewardedAd;
    /**
     * Replaced on every load; it receives the loaded result, MAX load failures and the adapter's
     * own timeout failure.
     */
    public AdTask.LoadCallback loadCallback;
    /**
     * Assigned only inside the delayed show runnable, so callbacks that run before that runnable
     * still see the previous location.
     */
    public String showLocation;
    public final String placement;
    public final HashMap extraParameters;
    public final RewardListener adapterListener;
    public final boolean apsEnabled;
    public long requestStartTime;
    public long showStartTime;
    /**
     * Uptime at the accepted onAdDisplayed, used by notifyReward to measure how long the ad was on
     * screen without being affected by wall-clock changes.
     */
    public long displayUptimeMillis = 0L;

    /**
     * Set by onUserRewarded and cleared by show; when true, notifyReward grants nothing on close,
     * so one show pays out only once.
     */
    public volatile boolean closed = false;

    public long apsRequestStartTime;
    /**
     * Nothing shown clears this once set, so the pre-bid request runs on the first qualifying load
     * and later loads go straight to MAX.
     */
    public boolean apsRequested;
    /**
     * Zero means no floor; otherwise it is the per-thousand value computed in load.
     */
    public double floorPrice = 0.0D;

    public final AdShowTimer timeoutTimer;

    public final Handler timeoutHandler = new Handler();

    /**
     * Reads the timeout from remote config on every call, and a value of zero or less disables it.
     * The handler is also given to AdShowTimer, so clearing it here removes anything that timer
     * posted as well, and at most one load timeout is ever pending.
     */
    public final void startTimeout() {
        long timeoutDuration = OxRemoteConfigHelper.getTimeoutMill();
        if (timeoutDuration <= 0) return;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(() -> {
            AdLog.log("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed Adapter request timeout");
            if (loadCallback != null) {
                // With layers 3 the reason reads "3_Floor_Timeout"; the MAX request itself keeps
                // running.
                loadCallback.onAdLoadFailed(MaxRewardedAdapter.this, layers  + "_" + "Floor_" + "Timeout");
            }
        }, timeoutDuration);
    }

    public MaxRewardedAdapter(String adUnitId, Activity activity, String placement, int layers, HashMap extraParameters, RewardListener adapterListener, boolean apsEnabled, long sessionTime, List<String> jumpAdUnitIds, float jumpHeightPer, double floorRevenue, String tag) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.placement = placement;
        this.layers = layers;
        this.extraParameters = extraParameters;
        this.adapterListener = adapterListener;
        this.apsEnabled = apsEnabled;
        this.sessionTime = sessionTime;
        this.adType = "rewarded";
        this.jumpAdUnitIds = jumpAdUnitIds;
        this.jumpHeightPer = jumpHeightPer;
        this.floorRevenue = floorRevenue;
        this.source = tag;
        // The timer reads the timeout once here, at construction. Its timeout path fakes a close
        // through fallbackHidden, and its completion path reports a show failure through
        // fallbackShowFailed.
        this.timeoutTimer = new AdShowTimer(activity, timeoutHandler, OxRemoteConfigHelper.getTimeoutMill(), new AdShowTimer.TimerCallback() {
            @Override
            public void onTimeout(String trigger) {
                fallbackHidden(trigger);
            }

            @Override
            public void onComplete() {
                fallbackShowFailed();
            }
        });
    }

    /**
     * Locale.US keeps a dot as the decimal separator on every device; for example 3.0 becomes
     * "3.00".
     */
    public final String formatRevenue(double revenue) {
        return String.format(Locale.US, "%.2f", revenue);
    }

    /**
     * Expects rewardedAd to be non-null, which load or apsCallback ensures. Without a floor, the
     * request event carries the instance's identity hash; with a floor, it carries the formatted
     * floor, jumpHeightPer and requestTag. The start time and timeout are set before the MAX call
     * so they cover the whole request.
     */
    public final void loadAd() {
        if (floorPrice == 0.0D) {
            AdEventUtil.trackAdAdapterRequestEvent("rewarded", adUnitId, placement, layers, sessionTime, System.identityHashCode(rewardedAd));
        } else {
            AdEventUtil.trackAdAdapterRequestEvent("rewarded", adUnitId, placement, layers, sessionTime, formatRevenue(floorPrice), jumpHeightPer, requestTag);
        }
        requestStartTime = System.currentTimeMillis();
        startTimeout();
        bindActivity(activity);
        rewardedAd.loadAd();
    }

    /**
     * Both outcomes go on to a normal MAX load, attaching the pre-bid response or error as a local
     * extra parameter. If the adapter was destroyed in the meantime, neither a MAX request nor a
     * load timeout is started.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object ad) {
            AdLog.log("OxMaxRewardedAd", "Request MaxRewardedAd Aps onSuccess");

            AdEventUtil.trackApsLoadFinishEvent("rewarded", adUnitId, placement, null, elapsedSince(apsRequestStartTime), "Success", sessionTime);
            if (rewardedAd != null) {
                rewardedAd.setLocalExtraParameter("amazon_ad_response", ad);
                loadAd();
            }
        }

        @Override
        public void onFailure(Object ad) {
            AdLog.log("OxMaxRewardedAd", "Request MaxRewardedAd Aps onFailure");
            AdEventUtil.trackApsLoadFinishEvent("rewarded", adUnitId, placement, null, elapsedSince(apsRequestStartTime), "Failed", sessionTime);
            if (rewardedAd != null) {
                rewardedAd.setLocalExtraParameter("amazon_ad_error", ad);
                loadAd();
            }
        }
    };

    public final MaxRewardedAdListener adListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            AdLog.log("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoaded, " + adUnitId);

            maxAd = ad;
            creativeId = ad.getCreativeId();
            networkName = ad.getNetworkName();
            // A floor is stored per thousand, so it is divided by 1000 back to a per-impression
            // value. With floorPrice 3.0 and a MAX revenue of 0.002, revenue becomes max(0.002,
            // 0.003) = 0.003.
            revenue = (floorPrice == 0.0D) ? ad.getRevenue() : Math.max(ad.getRevenue(), floorPrice / 1000);

            loadTimeMillis = elapsedSince(requestStartTime);
            // Cancels the pending load timeout so that it cannot report a failure after this
            // success.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutTimer.markLoaded();

            AdLog.log("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoaded");
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();

            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            AdLog.log("OxMaxRewardedAd", "Request onAdLoaded, waterfallName == " + waterfallName);

            // The index is the number of network responses in the waterfall. Both values are -1
            // when MAX gives no waterfall info.
            int waterfallIndex = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long waterfallLatencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

            // Analytics get the raw MAX revenue, not the floor-adjusted field value.
            AdEventUtil.trackAdAdapterLoadedEvent("rewarded", adUnitId, placement, elapsedSince(requestStartTime), null, networkName, waterfallName, waterfallIndex, waterfallLatencyMillis, creativeId, ad.getRevenue(), sessionTime, formatRevenue(floorPrice), jumpHeightPer);
            if (loadCallback != null) {
                loadCallback.onAdLoaded(MaxRewardedAdapter.this);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            AdLog.log("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed " + error.getMessage());

            // The adUnitId parameter shadows the field, so the event below uses the id that MAX
            // passed in.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutTimer.resetState(false);

            AdEventUtil.trackAdAdapterLoadFailedEvent("rewarded", adUnitId, placement, error.getMessage(), elapsedSince(requestStartTime), sessionTime);
            if (loadCallback != null) {
                loadCallback.onAdLoadFailed(MaxRewardedAdapter.this, error.getMessage());
            }

            AdLog.log("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed");
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // When the timer refuses to start, the display counts as late, and no impression or
            // display time is recorded.
            if (!timeoutTimer.tryStartTimeout()) {
                AdLog.log("OxMaxRewardedAd", "Ignore late onAdDisplayed for " + adUnitId);
                return;
            }

            displayUptimeMillis = SystemClock.uptimeMillis();
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int waterfallIndex = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long waterfallLatencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            AdEventUtil.trackAdAdapterImpressionEvent("rewarded", adUnitId, placement, null, ad.getNetworkName(), waterfallName, waterfallIndex, waterfallLatencyMillis, ad.getCreativeId(), ad.getRevenue(), sessionTime, sessionDuration);
            if (adapterListener != null) {
                adapterListener.onImpression(adUnitId, showLocation, null, ad.getNetworkName(), waterfallName, waterfallIndex, waterfallLatencyMillis, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // A false result means a close was already handled, either by an earlier call or by
            // the timeout fallback.
            if (!timeoutTimer.tryFailTimeout()) {
                AdLog.log("OxMaxRewardedAd", "Ignore duplicate onAdHidden for " + adUnitId);
                return;
            }
            handleAdHidden(ad);
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            // Clicks do not go through the timer, so each click MAX sends is tracked and
            // forwarded.
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int waterfallIndex = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterClickEvent("rewarded", adUnitId, placement, null, ad.getNetworkName(), waterfallName, waterfallIndex, ad.getCreativeId(), ad.getRevenue(), sessionTime, sessionDuration);
            if (adapterListener != null) {
                adapterListener.onClick(adUnitId, showLocation, null, ad.getNetworkName(), waterfallName, waterfallIndex, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // Only the first accepted failure is reported. The ad is destroyed before the listener
            // is told, so a retry from the listener starts with no stale instance.
            if (!timeoutTimer.tryComplete()) {
                AdLog.log("OxMaxRewardedAd", "Ignore duplicate onAdDisplayFailed for " + adUnitId);
                return;
            }
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int waterfallIndex = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterShowFailedEvent("rewarded", adUnitId, placement, null, ad.getNetworkName(), waterfallName, waterfallIndex, ad.getCreativeId(), error.getMessage(), elapsedSince(requestStartTime), sessionTime, sessionDuration);
            destroyAd();
            if (adapterListener != null) {
                adapterListener.onShowFailed(ad.getAdUnitId(), error.getMessage(), showLocation, null, ad.getNetworkName(), waterfallName, waterfallIndex, ad.getCreativeId(), elapsedSince(requestStartTime));
            }
        }

        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
            // Marks the reward as delivered so the later close handling does not grant a second
            // reward; label and amount are copied from MAX.
            closed = true;
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int waterfallIndex = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterGottenCredit("rewarded", adUnitId, placement, null, ad.getNetworkName(), waterfallName, waterfallIndex, ad.getCreativeId(), ad.getRevenue(), sessionTime, sessionDuration);
            if (adapterListener != null) {
                AdReward adReward = new AdReward();
                adReward.setLabel(reward.getLabel());
                adReward.setAmount(reward.getAmount());

                adapterListener.onReward(adReward, adUnitId, showLocation, ad.getNetworkName(), waterfallName, waterfallIndex, ad.getCreativeId(),  ad.getRevenue());
            }
        }
    };

    /**
     * extraParameters must be non-null, and every key and value is read as a String; an empty map
     * sets nothing.
     */
    public void applyExtraParameters(MaxRewardedAd adView) {
        if (extraParameters.isEmpty()) return;

        Set<Map.Entry<String, String>> entries = extraParameters.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            adView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 加载广告
     */
    @Override
    public void load(AdTask.LoadCallback loadCallback) {
        // The timer is reset for the new attempt. The MAX instance, listener, extra parameters and
        // impression tracking are set up only when no instance exists, so repeated loads reuse
        // them.
        this.loadCallback = loadCallback;
        timeoutTimer.resetState(false);
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId);
            rewardedAd.setListener(adListener);
            applyExtraParameters(rewardedAd);
            ImpressionTracker.getInstance().track(rewardedAd, OxAdSdkManager.getInstance().isDebugEnabled());
            rewardedAd.setExtraParameter("disable_auto_retries", "true");
        }
        // Cleared on every load so that a floor from an earlier attempt never carries over.
        floorPrice = 0.0D;
        // On this path loadAd is deferred to apsCallback, and no floor is applied.
        if (shouldLoadAps()) {
            AdLog.log("OxMaxRewardedAd", "Request MaxRewardedAd Aps " + adUnitId + ", Layers" + layers);

            apsRequested = true;

            AdEventUtil.trackApsLoadRequestEvent("rewarded", adUnitId, placement, sessionTime);
            apsRequestStartTime = System.currentTimeMillis();
            OxApsAdManager.getInstance().loadApsRewardAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
        } else {
            AdLog.log("OxMaxRewardedAd", "Request MaxRewardedAd " + adUnitId + ", Layers : " + layers + ", FloorRevenue : " + floorRevenue + ", JumpHeightPer : " + jumpHeightPer);
            // A floor is applied only when jumpHeightPer is at least 0, the unit is listed in
            // jumpAdUnitIds and floorRevenue is positive. With jumpHeightPer 0.2 and floorRevenue
            // 0.0025, floorPrice = 1.2 × 0.0025 × 1000 = 3.0, sent as "3.00" with the ad cache for
            // this unit turned off.
            if (jumpHeightPer >= 0 && jumpAdUnitIds.contains(adUnitId) && floorRevenue > 0) {
                MaxSdkImpl.getInstance().disableAdCache(adUnitId);
                floorPrice = (jumpHeightPer + 1) * floorRevenue * 1000;
                AdLog.log("floorPrice : " + floorPrice);
                rewardedAd.setExtraParameter("jC7Fp", formatRevenue(floorPrice));
            }
            loadAd();
        }
    }

    /**
     * 显示广告
     */
    public void show(String location) {
        // Clearing closed lets this show grant a reward, and markLoading arms the show timer
        // before MAX is asked to display.
        showStartTime = System.currentTimeMillis();
        closed = false;

        timeoutTimer.markLoading();

        // The Handler binds to the calling thread's looper, so show must be called from a thread
        // that has one. The 100 ms delay comes before both the location is set and showAd is
        // called.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            showLocation = location;
            if (rewardedAd != null) {
                // The revenue listener is set again on each show so that the logged floor matches
                // the current floorPrice.
                rewardedAd.setRevenueListener(ad -> {
                    AdEventUtil.logMaxImpressionRevenue(ad, showLocation, sessionTime, sessionDuration, formatRevenue(floorPrice), jumpHeightPer);
                });
                AdLog.log("NetworkName: " + (maxAd != null ? maxAd.getNetworkName() : "") + ", adUnitId: " + adUnitId);
                rewardedAd.showAd(location, activity);
            } else {
                // The instance was destroyed before the delay ran out, so the attempt is reported
                // as a show failure right away.
                fallbackShowFailed();
            }
        }, 100);
    }

    /**
     * 销毁广告
     */
    public void destroy() {
        // Resets the timer, releases the MAX instance and cancels every pending post on the shared
        // handler. Unlike destroyAd, it leaves creativeId, networkName and revenue as they were.
        timeoutTimer.resetState(false);
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        maxAd = null;
    }

    /**
     * check广告是否准备好
     */
    @Override
    public boolean isReady() {
        // MAX readiness is only an input; AdShowTimer gives the final answer.
        return timeoutTimer.isReady(rewardedAd != null && rewardedAd.isReady());
    }

    public void setExtraParameter(String key, String value) {
        if (rewardedAd != null) {
            rewardedAd.setExtraParameter(key, value);
        }
    }

    /**
     * Null or empty names are false. Otherwise this is a case-insensitive substring test, so
     * "AdMob Bidding" matches.
     */
    public final boolean isGoogleNetwork(String networkName) {
        if (TextUtils.isEmpty(networkName)) {
            return false;
        }
        return networkName.toLowerCase().contains("google") || networkName.toLowerCase().contains("admob");
    }

    public final boolean shouldLoadAps() {
        return !apsRequested
                && apsEnabled
                && OxApsAdManager.getInstance().shouldLoadApsRewarded(activity);
    }

    /**
     * The ad may be null when the timeout fallback runs before any load stored maxAd; the fields
     * then default to null, -1 or 0. The reward is sent before onClose so the listener sees it
     * first.
     */
    public final void handleAdHidden(MaxAd ad) {
        MaxAdWaterfallInfo waterfallInfo = ad != null ? ad.getWaterfall() : null;
        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
        int waterfallIndex = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
        long waterfallLatencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
        String networkNameValue = ad != null ? ad.getNetworkName() : null;
        String creativeIdValue = ad != null ? ad.getCreativeId() : null;
        double revenueValue = ad != null ? ad.getRevenue() : 0.0D;
        AdEventUtil.trackAdAdapterCloseEvent("rewarded", adUnitId, showLocation, null, networkNameValue, waterfallName, waterfallIndex, waterfallLatencyMillis, creativeIdValue, revenueValue, elapsedSince(showStartTime), sessionTime, sessionDuration);
        if (adapterListener != null) {
            notifyReward(networkNameValue, waterfallName, waterfallIndex, creativeIdValue, revenueValue);
            adapterListener.onClose(adUnitId, showLocation, null, networkNameValue, waterfallName, waterfallIndex, waterfallLatencyMillis, creativeIdValue, revenueValue, elapsedSince(showStartTime));
        }
    }

    /**
     * Reports a close built from the last loaded ad, then releases the instance because no real
     * onAdHidden was received.
     */
    public final void fallbackHidden(String trigger) {
        AdLog.log("OxMaxRewardedAd", "Fallback onAdHidden for " + adUnitId + ", trigger = " + trigger);
        handleAdHidden(maxAd);
        destroyAd();
    }

    /**
     * maxAd is copied first because destroyAd below clears it. This runs both from the timer's
     * completion and from show when no instance remains.
     */
    public final void fallbackShowFailed() {
        MaxAd currentAd = maxAd;
        AdLog.log("OxMaxRewardedAd", "Fallback onAdDisplayFailed for " + adUnitId);
        MaxAdWaterfallInfo waterfallInfo = currentAd != null ? currentAd.getWaterfall() : null;
        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
        int waterfallIndex = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
        String networkNameValue = currentAd != null ? currentAd.getNetworkName() : null;
        String creativeIdValue = currentAd != null ? currentAd.getCreativeId() : null;
        String errorMessage = "MAX show callback timeout";
        AdEventUtil.trackAdAdapterShowFailedEvent("rewarded", adUnitId, placement, null, networkNameValue, waterfallName, waterfallIndex, creativeIdValue, errorMessage, elapsedSince(requestStartTime), sessionTime, sessionDuration);
        destroyAd();
        if (adapterListener != null) {
            adapterListener.onShowFailed(adUnitId, errorMessage, showLocation, null, networkNameValue, waterfallName, waterfallIndex, creativeIdValue, elapsedSince(requestStartTime));
        }
    }

    /**
     * Gives an empty AdReward on close when onUserRewarded did not fire. If the ad was displayed
     * at uptime 100000 and closed at 112000, the elapsed 12000 ms is under 15000, so a Google
     * network ad gets no reward.
     */
    public final void notifyReward(String networkNameValue, String waterfallName, int waterfallIndex, String creativeIdValue, double revenueValue) {
        if (closed) {
            return;
        }
        if (!isGoogleNetwork(networkNameValue)) {
            adapterListener.onReward(new AdReward(), adUnitId, showLocation, networkNameValue, waterfallName, waterfallIndex, creativeIdValue, revenueValue);
            return;
        }
        // Google/AdMob ads only grant the reward after being displayed for at least 15 seconds
        long elapsed = SystemClock.uptimeMillis() - displayUptimeMillis;
        if (elapsed >= TimeUnit.SECONDS.toMillis(15L)) {
            adapterListener.onReward(new AdReward(), adUnitId, showLocation, networkNameValue, waterfallName, waterfallIndex, creativeIdValue, revenueValue);
        }
    }

    /**
     * Clears the MAX instance and cached load results but leaves the timer and handler alone. The
     * next load creates a fresh instance.
     */
    public final void destroyAd() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        maxAd = null;
        creativeId = null;
        networkName = null;
        revenue = 0.0D;
    }

    /**
     * Uses wall-clock milliseconds, matching how every start time in this class is recorded.
     */
    public long elapsedSince(long baseTime) {
        return System.currentTimeMillis() - baseTime;
    }

    /**
     * Does nothing unless a loaded ad is stored; its network, waterfall and revenue details are
     * reported to the listener as a load failure.
     */
    public void notifyLoadedFailure() {
        if (adapterListener != null && maxAd != null) {
            MaxAdWaterfallInfo waterfallInfo = maxAd != null ? maxAd.getWaterfall() : null;
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int waterfallIndex = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long waterfallLatencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            adapterListener.onLoadFailed(adUnitId, placement, elapsedSince(requestStartTime), null, maxAd.getNetworkName(), waterfallName, waterfallIndex, waterfallLatencyMillis, maxAd.getCreativeId(), maxAd.getRevenue());
        }
    }
}
