/*
 * Loads and shows a rewarded ad through the AppLovin MAX SDK, moving through a list of ad unit ids
 * held in the base class. loadAd resets the index and calls loadNextAdUnit. That method moves to
 * the next id and creates the MaxRewardedAd once, with its event and revenue listeners. It then
 * loads at once or first waits for an APS bid. Each MAX callback reports an adapter event through
 * AdEventReporter and then passes the same data to the base class. A reward flag and a display
 * time are shared between showAd and the listener, so closing the ad without a reward callback can
 * still grant one.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DefaultRewardedAd extends BaseRewardedAd {

    /**
     * Created by the first loadNextAdUnit and reused by later loads. destroy clears it, so the
     * next load builds a new instance with a new listener.
     */
    public MaxRewardedAd rewardedAd;

    /**
     * Set by the MAX reward callback and reset by showAd before each show. It is volatile so a
     * write made on one thread is seen on another.
     */
    public volatile boolean rewardGranted = false;

    /**
     * Uptime in ms when the ad was displayed. onAdHidden measures watch time from it for Google
     * networks.
     */
    public long lastRewardTime = 0;

    /**
     * The last loaded MAX ad, cleared at the start of each load attempt. reportShowFailure sends
     * null network fields when it is null.
     */
    public MaxAd currentAd;

    public DefaultRewardedAd(Activity activity, String mAdUnitId, String mRequestName) {
        super(activity, mAdUnitId, mRequestName);
    }

    private void loadNextAdUnit() {
        // loadAd sets adUnitIndex to -1, so the first call moves to index 0. With three ids, index
        // 2 sets isLastAdUnit to true. An empty list leaves it false.
        adUnitIndex++;
        isLastAdUnit = !adUnitIds.isEmpty() && adUnitIndex == adUnitIds.size() - 1;
        currentAdUnitId = adUnitIds.get(adUnitIndex);
        AdLog.debug("Request MaxRewardedAdHelper frequency " + adUnitIndex + ", id = " + currentAdUnitId);
        AdEventReporter.reportAdAdapterRequest(adFormat, getRequestName(), adUnitId, adUnitIndex, timestamp);
        currentAd = null;
        // Once the instance exists, later calls only reload it. The listener, extra parameters and
        // APS step below run only for a newly created instance.
        if (rewardedAd != null) {
            rewardedAd.loadAd();
            return;
        }

        rewardedAd = MaxRewardedAd.getInstance(currentAdUnitId, activity);
        // Copies onto the new instance any extra parameters stored before it existed.
        applyExtraParameters(rewardedAd);

        rewardedAd.setListener(new MaxRewardedAdListener() {

            @Override
            public void onAdLoaded(final MaxAd ad) {
                // Kept so that a later refused show can still report this ad's network, creative
                // and waterfall.
                currentAd = ad;
                MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                // -1 marks a missing waterfall, for both the network count and the latency.
                int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long latency = waterfall != null ? waterfall.getLatencyMillis() : -1;
                AdEventReporter.reportAdAdapterLoadedNoFloor(adFormat, currentAdUnitId, adUnitId,
                        computeElapsed(loadTime), null, ad.getNetworkName(), waterfallName,
                        networkCount, latency, ad.getCreativeId(), ad.getRevenue(), timestamp);
                DefaultRewardedAd.super.onAdLoaded(currentAdUnitId, adUnitId, computeElapsed(loadTime), null,
                        ad.getNetworkName(), waterfallName, networkCount, latency, ad.getCreativeId(),
                        ad.getRevenue());
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                // The display time also marks the start of the watch period that is checked when
                // the ad closes.
                lastRewardTime = SystemClock.uptimeMillis();
                MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long latency = waterfall != null ? waterfall.getLatencyMillis() : -1;
                AdEventReporter.reportAdAdapterImpression(adFormat, currentAdUnitId, adUnitId, null,
                        ad.getNetworkName(), waterfallName, networkCount, latency,
                        ad.getCreativeId(), ad.getRevenue(), timestamp, timestamp);
                DefaultRewardedAd.super.onAdDisplayed(currentAdUnitId, requestName, null, ad.getNetworkName(),
                        waterfallName, networkCount, latency, ad.getCreativeId(), ad.getRevenue());
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long latency = waterfall != null ? waterfall.getLatencyMillis() : -1;
                // No reward callback received: grant one on close (Google networks only after 15 seconds)
                if (!rewardGranted) {
                    String network = ad.getNetworkName();
                    boolean emitReward = false;
                    // A network name without "google" or "admob" (in any case) gets the fallback
                    // reward at once, whatever the watch time.
                    if (!isAdMobNetwork(network)) {
                        emitReward = true;
                    } else {
                        // Example: displayed at uptime 100000 and closed at 112000 gives 12000 ms.
                        // That is under 15000, so there is no fallback reward. Closing at 116000
                        // would grant one.
                        long elapsed = SystemClock.uptimeMillis() - lastRewardTime;
                        if (elapsed >= TimeUnit.SECONDS.toMillis(15)) {
                            emitReward = true;
                        }
                    }
                    if (emitReward) {
                        // The fallback reward is a new AdReward with no label or amount set.
                        DefaultRewardedAd.super.onUserRewarded(new AdReward(), currentAdUnitId, requestName,
                                ad.getNetworkName(), waterfallName, networkCount, ad.getCreativeId(),
                                ad.getRevenue());
                    }
                }
                // The close is reported after any fallback reward, so the reward event comes
                // before the close event.
                AdEventReporter.reportAdAdapterClose(adFormat, currentAdUnitId, adUnitId, null, ad.getNetworkName(),
                        waterfallName, networkCount, latency, ad.getCreativeId(), ad.getRevenue(),
                        computeElapsed(startTime), timestamp, timestamp);
                onAdClosed(currentAdUnitId, requestName, null, ad.getNetworkName(),
                        waterfallName, networkCount, latency, ad.getCreativeId(), ad.getRevenue(), computeElapsed(startTime));
            }

            @Override
            public void onAdClicked(final MaxAd ad) {
                MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                AdEventReporter.reportAdAdapterClick(adFormat, currentAdUnitId, adUnitId, null,
                        ad.getNetworkName(), waterfallName, networkCount, ad.getCreativeId(),
                        ad.getRevenue(), timestamp, timestamp);
                DefaultRewardedAd.super.onAdClicked(currentAdUnitId, requestName, null, ad.getNetworkName(),
                        waterfallName, networkCount, ad.getCreativeId(), ad.getRevenue());
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                AdLog.logMaxLoadFail(error);
                // The callback's adUnitId parameter shadows the field, so the requested id is read
                // through DefaultRewardedAd.this.adUnitId.
                AdEventReporter.reportAdAdapterFailed(adFormat, adUnitId, DefaultRewardedAd.this.adUnitId,
                        error.getMessage(), computeElapsed(loadTime), timestamp);
                // The MAX error code is passed on as a string.
                DefaultRewardedAd.super.onAdLoadFailed(adUnitId, error.getCode() + "", error.getMessage(),
                        DefaultRewardedAd.this.adUnitId, computeElapsed(loadTime));
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                AdEventReporter.reportAdAdapterShowFailed(adFormat, currentAdUnitId, adUnitId, null,
                        ad.getNetworkName(), waterfallName, networkCount, ad.getCreativeId(),
                        error.getMessage(), computeElapsed(loadTime), timestamp, timestamp);

                // Passes the ad's own unit id here, where the other callbacks pass
                // currentAdUnitId.
                DefaultRewardedAd.super.onAdDisplayFailed(ad.getAdUnitId(), error.getMessage(), requestName, null,
                        ad.getNetworkName(), waterfallName, networkCount, ad.getCreativeId(), computeElapsed(loadTime));
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                // Marks this show as rewarded, so onAdHidden skips its fallback grant.
                rewardGranted = true;
                AdReward adReward = new AdReward();
                adReward.setLabel(reward.getLabel());
                adReward.setAmount(reward.getAmount());
                MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                AdEventReporter.reportAdAdapterGottenCredit(adFormat, currentAdUnitId, requestName, null,
                        ad.getNetworkName(), waterfallName, networkCount, ad.getCreativeId(), ad.getRevenue(), timestamp, timestamp);
                DefaultRewardedAd.super.onUserRewarded(adReward, currentAdUnitId, requestName, ad.getNetworkName(),
                        waterfallName, networkCount, ad.getCreativeId(), ad.getRevenue());
            }
        });

        rewardedAd.setRevenueListener(maxAd -> {
            // Each paid impression's MaxAd goes straight to the revenue reporter, with the request
            // timestamp passed twice.
            AdEventReporter.reportMaxImpressionRevenue(maxAd, requestName, timestamp, timestamp);
        });

        // When APS is enabled for MAX rewarded ads, loading waits for the APS result. A bid
        // response or an error is attached as a local extra parameter, and then loadAd runs.
        // Otherwise the ad loads at once.
        if (ApsAdManager.getInstance().shouldLoadRewarded(activity, Mediation.MAX)) {
            ApsAdManager.getInstance().loadRewardedAd(activity, new ApsAdCallback() {
                @Override
                public void onSuccess(Object ad) {
                    AdLog.debug("APS onSuccess");
                    // destroy may have set rewardedAd to null before the APS callback arrives. In
                    // that case nothing loads.
                    if (rewardedAd != null) {
                        rewardedAd.setLocalExtraParameter("amazon_ad_response", ad);
                        rewardedAd.loadAd();
                    }
                }

                @Override
                public void onFailure(Object error) {
                    AdLog.debug("APS onFailure");
                    if (rewardedAd != null) {
                        if (error != null) {
                            rewardedAd.setLocalExtraParameter("amazon_ad_error", error);
                        }
                        rewardedAd.loadAd();
                    }
                }
            });
        } else {
            rewardedAd.loadAd();
        }
    }

    /**
     * Case-insensitive substring test. "Google AdMob" or "ADMOB" returns true, "AppLovin" returns
     * false, and null or empty returns false.
     */
    public final boolean isAdMobNetwork(String network) {
        if (TextUtils.isEmpty(network)) {
            return false;
        }
        if (network.toLowerCase().contains("google")) {
            return true;
        }
        return network.toLowerCase().contains("admob");
    }


    /**
     * Reports a show that was refused before it reached MAX. Without a loaded ad, the network,
     * waterfall and creative are null and the network count is -1.
     */
    private void reportShowFailure(String adUnitId, String message) {
        if (currentAd == null) {
            AdEventReporter.reportAdAdapterShowFailed(adFormat, currentAdUnitId, adUnitId, null,
                    null, null, -1, null, message, computeElapsed(loadTime),
                    timestamp, timestamp);
            onAdDisplayFailed(currentAdUnitId, message, adUnitId, null, null, null, -1, null, computeElapsed(loadTime));
            return;
        }
        MaxAdWaterfallInfo waterfall = currentAd.getWaterfall();
        String waterfallName = waterfall != null ? waterfall.getName() : null;
        int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
        AdEventReporter.reportAdAdapterShowFailed(adFormat, currentAdUnitId, adUnitId, null,
                currentAd.getNetworkName(), waterfallName, networkCount, currentAd.getCreativeId(),
                message, computeElapsed(loadTime), timestamp, timestamp);
        onAdDisplayFailed(currentAdUnitId, message, adUnitId, null,
                currentAd.getNetworkName(), waterfallName, networkCount,
                currentAd.getCreativeId(), computeElapsed(loadTime));
    }

    public final void applyExtraParameters(MaxRewardedAd ad) {
        if (extraParameters.isEmpty()) {
            return;
        }
        // Sends every stored key and value to the given MAX instance.
        for (Map.Entry<String, String> entry : extraParameters.entrySet()) {
            ad.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void loadAd(final String adUnitId, boolean hasUserConsent) {
        // Without an activity, no load starts and no callback fires.
        if (activity == null) {
            return;
        }
        // Resets state for a new pass over the ad unit list. Index -1 makes loadNextAdUnit start
        // at the first id.
        loadFailed = false;
        this.adUnitId = adUnitId;
        adUnitIndex = -1;

        super.loadAd(adUnitId, hasUserConsent);
        AdLog.debug("Request MaxRewardedAdHelper ，" + adUnitId + ", mAdUnitIds : " + adUnitIds.toString());
        loadNextAdUnit();
    }

    @Override
    public void showAd(final Activity activity, final String adUnitId) {
        // When the ad is not ready, the caller gets "Ad Not Ready" and MAX is not asked to show
        // anything.
        if (!isReady()) {
            onCallbackResult(adUnitId, "Ad Not Ready");
            return;
        }
        // A remote memory limit for this format blocks the show. It is reported both as a memory
        // event and as a show failure.
        if (OxRemoteConfigHelper.isMemoryLimitReached(adFormat)) {
            AdEventReporter.reportMemoryLimited(adFormat, currentAdUnitId, adUnitId, timestamp);
            reportShowFailure(adUnitId, "Memory limit reached");
            return;
        }
        // Cleared before each show, so a reward from an earlier show cannot suppress this show's
        // fallback grant.
        rewardGranted = false;
        // A null message marks a show that passed both checks.
        onCallbackResult(adUnitId, null);
        super.showAd(activity, adUnitId);
        // The adUnitId is passed to MAX as the placement argument of showAd.
        rewardedAd.showAd(adUnitId);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        // Setting it to null makes isReady return false and makes the next load create a new
        // instance.
        rewardedAd = null;
        currentAd = null;
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null && rewardedAd.isReady();
    }

    @Override
    public void setExtraParameter(String key, String value) {
        // Applied at once to a live instance and also stored, so applyExtraParameters copies it
        // onto any instance created later.
        if (rewardedAd != null) {
            rewardedAd.setExtraParameter(key, value);
        }
        extraParameters.put(key, value);
    }
}
