/*
 * Loads and shows a MAX rewarded ad for one ad unit and reports each lifecycle step to AdEventUtil
 * and, when one is given, to a RewardReporter. load() creates the MaxRewardedAd once. It then
 * either asks APS for a bid first, whose callback stores the result as a local extra parameter
 * before calling requestAd, or calls requestAd at once, with a floor price when the unit
 * qualifies. requestAd arms a timeout on the shared handler; onAdLoaded and onAdLoadFailed cancel
 * it and report success or finish to the task callback. floorPrice, loadStartTime, showStartTime
 * and bidId are shared between the load, show and listener paths.
 */
package com.adsdk.core;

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

public class RewardedAdAdapter extends RewardedAdapterBase {
    public final Activity activity;
    public final String placement;
    /**
     * Raw map; applyExtraParameters casts each key and value to String, so an entry of another
     * type throws ClassCastException at load time.
     */
    public final HashMap extraParameters;

    /**
     * Volatile because listener and handler callbacks read it; destroy() sets it to null, and the
     * APS callbacks then skip the request.
     */
    public volatile MaxRewardedAd rewardedAd;
    public long loadStartTime;
    public long showStartTime;
    public final RewardReporter reporter;
    public final boolean enabled;
    public AdTask.Callback callback;
    public String bidId;
    public long apsStartTime;
    /**
     * Floor per thousand impressions; 0 means no floor, and requestAd, onAdLoaded and the revenue
     * listener all branch on that.
     */
    public double floorPrice = 0.0d;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter. It
     * carries only the load timeout, so removeCallbacksAndMessages(null) cancels exactly that
     * timeout.
     */
    public final Handler handler = new Handler();

    /**
     * Either APS outcome still leads to a MAX request; only the local extra parameter key differs.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object response) {
            AdLog.logDebug("OxMaxRewardedAd", "Request MaxRewardedAd Aps onSuccess");

            AdEventUtil.trackApsLoadFinishEvent("rewarded", adUnitId, placement, null, elapsedSince(apsStartTime), "Success", createdTime);

            // If destroy() ran while APS was pending, no MAX request is made.
            if (rewardedAd != null) {
                rewardedAd.setLocalExtraParameter("amazon_ad_response", response);
                requestAd();
            }
        }

        @Override
        public void onFailure(Object error) {
            AdLog.logDebug("OxMaxRewardedAd", "Request MaxRewardedAd Aps onSuccess");

            AdEventUtil.trackApsLoadFinishEvent("rewarded", adUnitId, placement, null, elapsedSince(apsStartTime), "Failed", createdTime);

            if (rewardedAd != null) {
                rewardedAd.setLocalExtraParameter("amazon_ad_error", error);
                requestAd();
            }
        }
    };

    public final MaxRewardedAdListener maxListener = new MaxRewardedAdListener() {
        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            // -1 marks missing waterfall information in every listener method below.
            String waterfallName = null;
            int networkResponsesSize = -1;
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                networkResponsesSize = waterfallInfo.getNetworkResponses().size();
            }
            AdEventUtil.trackAdAdapterGottenCredit("rewarded", adUnitId, placement, null, ad.getNetworkName(),
                    waterfallName, networkResponsesSize, ad.getCreativeId(), ad.getRevenue(), createdTime, duration);

            if (reporter != null) {
                // The MAX reward's label and amount are copied into the SDK's own reward type
                // before reporting.
                AdReward adReward = new AdReward();
                adReward.setLabel(reward.getLabel());
                adReward.setAmount(reward.getAmount());
                reporter.reportReward(adReward, adUnitId, bidId, ad.getNetworkName(), waterfallName, networkResponsesSize, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            String waterfallName = null;
            int networkResponsesSize = -1;
            long latencyMillis = -1;
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                networkResponsesSize = waterfallInfo.getNetworkResponses().size();
                latencyMillis = waterfallInfo.getLatencyMillis();
            }
            AdEventUtil.trackAdAdapterImpressionEvent("rewarded", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponsesSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), createdTime, duration);

            if (reporter != null) {
                reporter.reportImpression(adUnitId, bidId, null, ad.getNetworkName(), waterfallName, networkResponsesSize, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // Uses the maxAd field, which holds the last loaded ad, rather than the ad parameter;
            // with no loaded ad, empty strings are logged.
            trackAdClose(maxAd, "Max", "");
            String waterfallName = null;
            int networkResponsesSize = -1;
            long latencyMillis = -1;
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                networkResponsesSize = waterfallInfo.getNetworkResponses().size();
                latencyMillis = waterfallInfo.getLatencyMillis();
            }
            // The close duration is counted from the show() call, so it includes the 100 ms delay
            // before showAd.
            AdEventUtil.trackAdAdapterCloseEvent("rewarded", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponsesSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), elapsedSince(showStartTime), createdTime, duration);

            if (reporter != null) {
                reporter.reportClose(adUnitId, bidId, null, ad.getNetworkName(), waterfallName, networkResponsesSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), elapsedSince(showStartTime));
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            String waterfallName = null;
            int networkResponsesSize = -1;
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                networkResponsesSize = waterfallInfo.getNetworkResponses().size();
            }
            AdEventUtil.trackAdAdapterClickEvent("rewarded", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponsesSize, ad.getCreativeId(), ad.getRevenue(), createdTime, duration);

            if (reporter != null) {
                reporter.reportClick(adUnitId, bidId, null, ad.getNetworkName(), waterfallName, networkResponsesSize, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdLoaded(MaxAd ad) {

            AdLog.logDebug("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoaded, " + adUnitId);

            // Kept so reportAdRequestResult can report this ad later; destroy() clears it.
            maxAd = ad;
            creativeId = ad.getCreativeId();
            networkName = ad.getNetworkName();
            // With a floor, the reported revenue is at least the floor per impression. Example:
            // price 0.01 and weight 0.5 give floorPrice 15.0; 15.0 / 1000 = 0.015, so an ad
            // revenue of 0.012 becomes 0.015.
            loadRevenue = floorPrice == 0 ? ad.getRevenue() : Math.max(ad.getRevenue(), floorPrice / 1000);
            // Cancels the pending timeout so it cannot also report this load as finished.
            handler.removeCallbacksAndMessages(null);

            AdLog.logDebug("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoaded");

            String waterfallName = null;
            int networkResponsesSize = -1;
            long latencyMillis = -1;
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                networkResponsesSize = waterfallInfo.getNetworkResponses().size();
                latencyMillis = waterfallInfo.getLatencyMillis();
            }
            AdLog.logDebug("OxMaxRewardedAd", "Request onAdLoaded, waterfallName == " + waterfallName);

            AdEventUtil.trackAdAdapterLoadedEvent("rewarded", adUnitId, placement, elapsedSince(loadStartTime), null, networkName, waterfallName, networkResponsesSize, latencyMillis, creativeId, ad.getRevenue(), createdTime, formatRevenue(floorPrice));

            if (callback != null) {
                callback.onTaskSuccess(RewardedAdAdapter.this);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            AdLog.logDebug("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed " + error.getMessage());

            // The timeout is cancelled here too, so a failure reaches the callback once from this
            // path.
            handler.removeCallbacksAndMessages(null);
            AdEventUtil.trackAdAdapterLoadFailedEvent("rewarded", adUnitId, placement, error.getMessage(), elapsedSince(loadStartTime), createdTime);

            if (callback != null) {
                callback.onTaskFinished(RewardedAdAdapter.this, error.getMessage());
            }


            AdLog.logDebug("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed");
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            String waterfallName = null;
            int networkResponsesSize = -1;
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                networkResponsesSize = waterfallInfo.getNetworkResponses().size();
            }

            // This duration is measured from loadStartTime, not from showStartTime.
            AdEventUtil.trackAdAdapterShowFailedEvent("rewarded", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponsesSize, ad.getCreativeId(), error.getMessage(), elapsedSince(loadStartTime), createdTime, duration);

            if (reporter != null) {
                reporter.reportShowFailed(ad.getAdUnitId(), error.getMessage(), bidId, null, ad.getNetworkName(), waterfallName, networkResponsesSize, ad.getCreativeId(), elapsedSince(loadStartTime));
            }
        }
    };

    /**
     * adUnitId, layers, createdTime, adFormat, allowedIds, weight, price and sourceTag are
     * base-class fields; allowedIds lists the units that may get a floor price in load().
     */
    public RewardedAdAdapter(String adUnitId, Activity activity, String placement, int layers, HashMap extraParameters,
                             RewardReporter reporter, boolean enabled, long createdTime, List allowedIds,
                             float weight, double price, String sourceTag) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.placement = placement;
        this.layers = layers;
        this.extraParameters = extraParameters;
        this.reporter = reporter;
        this.enabled = enabled;
        this.createdTime = createdTime;
        this.adFormat = "rewarded";
        this.allowedIds = allowedIds;
        this.weight = weight;
        this.price = price;
        this.sourceTag = sourceTag;
    }

    @Override
    public void load(AdTask.Callback callback) {
        // Each call replaces the callback, so only the latest caller hears the outcome.
        this.callback = callback;

        // The MAX object, its listener and its extra parameters are set up only on the first load
        // and then reused.
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId);
            rewardedAd.setListener(maxListener);
            applyExtraParameters(rewardedAd);

            AdTestHelper.getInstance().applyRewardedTest(rewardedAd, OxAdSdkManager.getInstance().isDebugEnabled());

            // Asks MAX not to retry a failed load on its own, so each failure reaches
            // onAdLoadFailed and the callback.
            rewardedAd.setExtraParameter("disable_auto_retries", "true");
        }

        // Reset on every load so a floor from an earlier load does not carry over; the APS path
        // never sets one.
        floorPrice = 0;

        // APS is used only when the manager allows it for this activity and the adapter is
        // enabled; otherwise the load goes to MAX directly.
        if (OxApsAdManager.getInstance().shouldLoadApsRewarded(this.activity) && enabled) {
            AdLog.logDebug("OxMaxRewardedAd", "Request MaxRewardedAd Aps " + adUnitId + ", Layers" + layers);

            AdEventUtil.trackApsLoadRequestEvent("rewarded", adUnitId, placement, createdTime);

            apsStartTime = System.currentTimeMillis();

            OxApsAdManager.getInstance().loadApsRewardAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
        } else {
            AdLog.logDebug("OxMaxRewardedAd", "Request MaxRewardedAd " + adUnitId + ", Layers : " + layers + ", FloorRevenue : "
                    + price + ", JumpHeightPer : " + weight);
            // A floor needs all three: a non-negative weight, a unit in allowedIds and a positive
            // price.
            if (weight >= 0 && allowedIds.contains(adUnitId) && price > 0) {
                MaxAdSdkManager.getInstance().disableAdCache(adUnitId);
                // Floor per thousand: the price raised by the weight share
                floorPrice = price * (1 + weight) * 1000;
                AdLog.logDebug("floorPrice : " + floorPrice);
                // The floor goes to MAX as a two-decimal string under the key shown.
                rewardedAd.setExtraParameter("jC7Fp", formatRevenue(floorPrice));
            }

            requestAd();
        }
    }

    @Override
    public void show(String loadId) {
        // Set before the delay, so close timing starts at the show request.
        showStartTime = System.currentTimeMillis();
        Handler mHandler = new Handler();
        // The show runs 100 ms later on a new Handler; until then, bidId still holds its earlier
        // value, and that is what any report sent in that time carries.
        mHandler.postDelayed(() -> {
            bidId = loadId;
            if (rewardedAd != null) {
                // A revenue listener is set on every show; the floor string is null when this load
                // had no floor.
                rewardedAd.setRevenueListener(ad -> {
                    AdEventUtil.logMaxImpressionRevenue(ad, bidId, createdTime, duration, floorPrice == 0 ? null : formatRevenue(floorPrice), weight);
                });

                AdLog.logDebug("NetworkName: " + getAd().getNetworkName() + ", adUnitId: " + adUnitId);

                rewardedAd.showAd(loadId, activity);
            }
        }, 100);
    }

    @Override
    public void destroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        handler.removeCallbacksAndMessages(null);
        maxAd = null;
    }

    @Override
    public boolean isReady() {
        // False after destroy() or before the first load.
        return rewardedAd != null && rewardedAd.isReady();
    }

    @Override
    public void trackEvent(String key, String value) {
        // Values go to MAX as extra parameters; the call does nothing before the first load or
        // after destroy().
        if (rewardedAd != null) {
            rewardedAd.setExtraParameter(key, value);
        }
    }

    private void trackAdClose(MaxAd ad, String format, String message) {
        if (ad != null) {
            AdEventUtil.trackAdCloseEventTest("rewarded", ad.getNetworkName(), format, ad.getAdUnitId(), message);
        } else {
            AdEventUtil.trackAdCloseEventTest("rewarded", "", format, "", message);
        }
    }

    public void applyExtraParameters(MaxRewardedAd ad) {
        // An empty map sets nothing.
        if (!extraParameters.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) extraParameters.entrySet()) {
                ad.setExtraParameter((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }

    private void requestAd() {
        // The floor form of the request event is sent only when load() set a floor.
        if (floorPrice == 0) {
            AdEventUtil.trackAdAdapterRequestEvent("rewarded", adUnitId, placement, layers, createdTime);
        } else {
            AdEventUtil.trackAdAdapterRequestEvent("rewarded", adUnitId, placement, layers, createdTime, formatRevenue(floorPrice), weight);
        }

        // Reset here, so on the APS path the load duration leaves out the APS wait.
        loadStartTime = System.currentTimeMillis();
        // Armed before loadAd so the timer covers the whole MAX load.
        scheduleTimeout();
        prepareRequest(activity);
        rewardedAd.loadAd();
    }

    private void scheduleTimeout() {
        // A configured timeout of zero or less turns the timeout off.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) return;

        // Clears any earlier timer, so at most one timeout is pending.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            AdLog.logDebug("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed Adapter request timeout");
            if (callback != null) {
                // The reason carries the layer count, e.g. layers 2 gives "2_Floor_Timeout". The
                // MAX load keeps running, and a later loaded or failed event still calls the
                // callback.
                callback.onTaskFinished(this, layers + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    private String formatRevenue(double value) {
        // Locale.US keeps '.' as the decimal mark whatever the device locale, e.g. 15.0 gives
        // "15.00".
        return String.format(Locale.US, "%.2f", value);
    }

    public long elapsedSince(long loadStartTime) {
        // If the start time was never set, the result is the full current epoch time in
        // milliseconds.
        return System.currentTimeMillis() - loadStartTime;
    }

    @Override
    public void reportAdRequestResult() {
        // Reports only after a successful load and only with a reporter; the duration runs to this
        // call, not to onAdLoaded.
        if (reporter != null && maxAd != null) {
            String waterfallName = null;
            int networkResponsesSize = -1;
            long latencyMillis = -1;

            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();

            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
                networkResponsesSize = waterfallInfo.getNetworkResponses().size();
                latencyMillis = waterfallInfo.getLatencyMillis();
            }

            reporter.reportLoaded(adUnitId, placement, elapsedSince(loadStartTime), null, maxAd.getNetworkName(),
                    waterfallName, networkResponsesSize, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue());
        }
    }
}
