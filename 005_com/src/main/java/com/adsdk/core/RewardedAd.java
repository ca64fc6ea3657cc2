/*
 * Wraps an AppLovin MAX rewarded ad. loadAd builds one MaxRewardedAd per controller and attaches a
 * listener that turns each MAX callback into the parent's onLoaded, onDisplayed, onRewarded,
 * onClosed or failure hooks, with waterfall details. It may wait for an ApsAdManager bid before
 * loading. show checks network, readiness and the memory limit, in that order, before displaying.
 * rewardGranted and lastDisplayTime, set by earlier callbacks, decide at close whether a fallback
 * reward is granted. destroy drops the instance so the next loadAd rebuilds it and its listener.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RewardedAd extends AbstractRewardedAd {
    /**
     * Set by the reward callback and read in onAdHidden; show clears it before each display.
     */
    public volatile boolean rewardGranted = false;
    /**
     * Uptime clock, so it is compared only with SystemClock.uptimeMillis, never with the
     * wall-clock fields.
     */
    public long lastDisplayTime = 0;
    public MaxRewardedAd rewardedAd;
    public MaxAd loadedAd;

    public RewardedAd(Activity activity, String adUnitId, String placement) {
        super(activity, adUnitId, placement);
    }

    public final boolean isAdMobNetwork(String networkName) {
        // The match is a case-insensitive substring check. For example, "Google Ad Manager" and
        // "ADMOB" both match; null or empty never does.
        if (TextUtils.isEmpty(networkName)) return false;
        return networkName.toLowerCase().contains("google") ||
                networkName.toLowerCase().contains("admob");
    }

    public final void reportAdUnavailable(String placement, String reason) {
        // With no loaded ad, the waterfall and network fields go out as null and the size as -1.
        if (loadedAd == null) {
            super.onShowFailed(this.adUnitId, reason, placement, null, null, null, -1, null, elapsedSince(loadStartTime));
        } else {
            MaxAdWaterfallInfo waterfallInfo = loadedAd.getWaterfall();
            String waterfallTestName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int waterfallInfoSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            super.onShowFailed(this.adUnitId, reason, placement, null, loadedAd.getNetworkName(), waterfallTestName, waterfallInfoSize, loadedAd.getCreativeId(), elapsedSince(loadStartTime));
        }
    }

    /**
     * Copies parameters that were stored before the instance existed onto the newly created
     * instance.
     */
    public final void applyExtraParameters(MaxRewardedAd ad) {
        if (extraParameters.isEmpty()) return;
        for (Map.Entry<String, String> entry : extraParameters.entrySet()) {
            ad.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void loadAd(String placement) {
        reportStatus(placement);
        // Cleared so that failure reports made during the new load do not describe the previous
        // ad.
        loadedAd = null;
        // An existing instance keeps its listener and parameters, so a reload only needs loadAd.
        if (rewardedAd != null) {
            rewardedAd.loadAd();
            return;
        }

        rewardedAd = MaxRewardedAd.getInstance(adUnitId);
        applyExtraParameters(rewardedAd);

        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onUserRewarded(MaxAd ad, MaxReward maxReward) {
                // Set before forwarding so that onAdHidden does not grant a second reward for the
                // same view.
                rewardGranted = true;
                AdReward reward = new AdReward();
                reward.setLabel(maxReward.getLabel());
                reward.setAmount(maxReward.getAmount());
                MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                String waterfallTestName = waterfallInfo != null ? waterfallInfo.getName() : null;
                int waterfallInfoSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                RewardedAd.super.onRewarded(reward, adUnitId, adInfo, ad.getNetworkName(), waterfallTestName, waterfallInfoSize, ad.getCreativeId(), ad.getRevenue());
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                loadedAd = ad;
                // A successful load clears the failure count kept by the parent.
                failureCount = 0;
                MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                String waterfallTestName = waterfallInfo != null ? waterfallInfo.getName() : null;
                int waterfallInfoSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                // Latency is -1 when MAX gives no waterfall info.
                long latency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
                RewardedAd.super.onLoaded(adUnitId, placement, elapsedSince(loadStartTime), null, ad.getNetworkName(), waterfallTestName, waterfallInfoSize, latency, ad.getCreativeId(), ad.getRevenue());
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                lastDisplayTime = SystemClock.uptimeMillis();
                MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                String waterfallTestName = waterfallInfo != null ? waterfallInfo.getName() : null;
                int waterfallInfoSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                long latency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
                RewardedAd.super.onDisplayed(adUnitId, adInfo, null, ad.getNetworkName(), waterfallTestName, waterfallInfoSize, latency, ad.getCreativeId(), ad.getRevenue());
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                String waterfallTestName = waterfallInfo != null ? waterfallInfo.getName() : null;
                int waterfallInfoSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                long latency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
                // Fallback reward when MAX reported none. Networks not matching isAdMobNetwork
                // always get an empty AdReward. Google networks need 15,000 ms on screen:
                // displayed at 100,000 and hidden at 112,000 gives 12,000, so no reward.
                if (!rewardGranted) {
                    final String networkName = ad.getNetworkName();
                    if (!isAdMobNetwork(networkName)) {
                        RewardedAd.super.onRewarded(new AdReward(), adUnitId, adInfo, ad.getNetworkName(), waterfallTestName, waterfallInfoSize, ad.getCreativeId(), ad.getRevenue());
                    } else {
                        // Google networks get the reward only if the ad stayed on screen for at least 15 seconds
                        long now = SystemClock.uptimeMillis();
                        if (now - lastDisplayTime >= TimeUnit.SECONDS.toMillis(15)) {
                            RewardedAd.super.onRewarded(new AdReward(), adUnitId, adInfo, ad.getNetworkName(), waterfallTestName, waterfallInfoSize, ad.getCreativeId(), ad.getRevenue());
                        }
                    }
                }
                // Close is reported after the reward decision, so any reward reaches the parent
                // first.
                RewardedAd.super.onClosed(adUnitId, adInfo, null, ad.getNetworkName(), waterfallTestName, waterfallInfoSize, latency, ad.getCreativeId(), ad.getRevenue(), elapsedSince(displayedTime));
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                String waterfallTestName = waterfallInfo != null ? waterfallInfo.getName() : null;
                int waterfallInfoSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                RewardedAd.super.onClicked(adUnitId, adInfo, null, ad.getNetworkName(), waterfallTestName, waterfallInfoSize, ad.getCreativeId(), ad.getRevenue());
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, MaxError error) {
                Logger.logMaxLoadFailure(error);
                // Code and message are joined with no separator; for example, code 204 with "No
                // Fill" becomes "204No Fill". A retry follows the report.
                RewardedAd.super.onLoadFailed(adUnitId, error.getCode() + error.getMessage(), placement, elapsedSince(loadStartTime));
                retryLoad(placement);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                String waterfallTestName = waterfallInfo != null ? waterfallInfo.getName() : null;
                int waterfallInfoSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                RewardedAd.super.onShowFailed(ad.getAdUnitId(), error.getMessage(), adInfo, null, ad.getNetworkName(), waterfallTestName, waterfallInfoSize, ad.getCreativeId(), elapsedSince(loadStartTime));
                // A display failure is reported first, then retryShow runs.
                retryShow(placement);
            }
        });

        rewardedAd.setRevenueListener(ad -> {
            // Each revenue event is tracked along with the current adInfo.
            AdEventTracker.trackMaxAdRevenue(ad, adInfo);
        });

        // Without bid support for this format, loading starts at once.
        if (!ApsAdManager.isFormatAvailable(Mediation.MAX, AdFormat.REWARDED)) {
            rewardedAd.loadAd();
            return;
        }

        pendingLoads = 1;
        ApsAdManager.loadRewardedAd(Mediation.MAX, new ApsAdManager.AdLoadListener() {
            @Override
            public void onSuccess(Object response) {
                // The instance may be destroyed while the bid is pending; the null check then
                // skips loading.
                if (rewardedAd != null) {
                    rewardedAd.setLocalExtraParameter("amazon_ad_response", response);
                    rewardedAd.loadAd();
                }
            }

            @Override
            public void onFailure(Object error) {
                if (rewardedAd != null) {
                    // The load goes ahead whether or not the bid succeeds; only a non-null error
                    // is attached.
                    if (error != null) {
                        rewardedAd.setLocalExtraParameter("amazon_ad_error", error);
                    }
                    rewardedAd.loadAd();
                }
            }
        });
    }

    @Override
    public void show(Activity activity, String placement) {
        // When offline, both a show event and a show failure are reported. A not-ready ad only
        // goes through reportError.
        if (!SdkUtils.hasNetworkConnection()) {
            reportError(placement, "Network unavailable");
            reportAdUnavailable(placement, "Network unavailable");
            return;
        }

        if (!isReady()) {
            reportError(placement, "Ad Not Ready");
            return;
        }

        // The memory check comes after readiness, so it only blocks ads that could have been
        // shown.
        if (OxRemoteConfigHelper.isMemoryLimitReached(AdFormat.REWARDED)) {
            AdEventTracker.trackMemoryLimited(AdFormat.REWARDED, adUnitId, placement);
            reportAdUnavailable(placement, "Memory limit reached");
            return;
        }

        // Reward state is cleared before display. The null message reports the attempt without an
        // error.
        rewardGranted = false;
        reportError(placement, null);
        super.show(activity, placement);
        rewardedAd.showAd(placement);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Everything is nulled, so a later loadAd builds a fresh instance and listener.
        if (rewardedAd != null) rewardedAd.destroy();
        rewardedAd = null;
        loadedAd = null;
    }

    @Override
    public boolean isReady() {
        // Readiness also needs a network connection, so a loaded ad reads as not ready while
        // offline.
        return rewardedAd != null && rewardedAd.isReady() && SdkUtils.hasNetworkConnection();
    }

    @Override
    public void setExtraParameter(String key, String value) {
        if (rewardedAd != null) {
            rewardedAd.setExtraParameter(key, value);
        }
        // The map keeps the value so that an instance created later receives it through
        // applyExtraParameters.
        extraParameters.put(key, value);
    }
}
