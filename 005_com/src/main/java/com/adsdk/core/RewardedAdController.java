/*
 * Manages two rewarded ad slots and reports their lifecycle through the inherited callbacks.
 * rewardedAd is loaded for placementId through RewardedLoadCallback. preloadedAd is loaded for
 * adUnitId through RewardedPreloadCallback after a 500 ms delay. Those callbacks write the slot
 * fields, retryCount and timing fields directly. loadAd reports an ad it already holds; otherwise
 * it starts a preload if none is held, plus a fresh main load on the handler. show prefers the
 * main slot and falls back to the preload, and showingPreload records the choice so destroy clears
 * only the slot that was shown.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;

public class RewardedAdController extends AbstractRewardedAd {
    public RewardedAd rewardedAd;
    public RewardedAd preloadedAd;
    /**
     * Unit used for preloading; when it is empty, preloading is skipped and isPreloadReady always
     * returns false.
     */
    public final String adUnitId;
    /**
     * Set when a preload request starts; the preload callback measures load and failure timings
     * from it.
     */
    public long loadStartTime;
    /**
     * Set when the preloaded ad is shown; the preload callback measures time to close from it.
     */
    public long showStartTime;
    public final long preloadDelayMs = 500L;
    /**
     * True while the last show used the preloaded slot; destroy reads it to pick which slot to
     * clear.
     */
    public boolean showingPreload = false;

    public RewardedAdController(Activity activity, String placementId, String adUnitId, String network) {
        super(activity, placementId, network);
        this.adUnitId = adUnitId;
    }

    public final void reportShowFailure(String uniqueId, String errorMessage) {
        // The mediation name comes from the main ad only, so it is null whenever that slot is
        // empty.
        ResponseInfo responseInfo = (rewardedAd == null) ? null : rewardedAd.getResponseInfo();
        String mediationName = (responseInfo == null ? null : responseInfo.getMediationAdapterClassName());
        onShowFailed(placementId, errorMessage, uniqueId, null, mediationName, null, 0, null, elapsedSince(sessionStartTime));
    }

    public final void startPreload(String uniqueId) {
        if (TextUtils.isEmpty(adUnitId)) return;
        // The delayed task checks preloadedAd again, so a preload that finished during the 500 ms
        // wait is not requested a second time.
        handler.postDelayed(() -> {
            if (preloadedAd != null) return;
            Logger.log("startPreload id : " + adUnitId);
            AdEventTracker.trackAdRequestDefault(AdFormat.REWARDED, adUnitId, network);
            loadStartTime = System.currentTimeMillis();
            // pendingLoads is counted only when preloadEnabled is false.
            if (!preloadEnabled) pendingLoads++;
            RewardedAd.load(activity, adUnitId, buildAdRequest(adUnitId), new RewardedPreloadCallback(this, uniqueId));
        }, preloadDelayMs);
    }

    @Override
    public void loadAd(String uniqueId) {
        // A held main ad is reported as loaded at once, and no new request is made.
        if (rewardedAd != null) {
            ResponseInfo responseInfo = rewardedAd.getResponseInfo();
            String mediationName = responseInfo.getMediationAdapterClassName();
            onLoaded(placementId, uniqueId, elapsedSince(sessionStartTime), null, mediationName, null, 0, 0, null, 0);
            return;
        } else if (isPreloadReady()) {
            ResponseInfo responseInfo = preloadedAd.getResponseInfo();
            String mediationName = responseInfo.getMediationAdapterClassName();
            onLoaded(adUnitId, uniqueId, elapsedSince(loadStartTime), null, mediationName, null, 0, 0, null, 0);
        }
        handler.post(() -> {
            // Resetting before counting means that, when preloadEnabled is false, pendingLoads is
            // 1 right after this task. If a preload was started, it raises the count to 2 about
            // 500 ms later.
            if(!preloadEnabled){
                pendingLoads = 0;
            }
            reportStatus(uniqueId);
            preloadIfMissing(uniqueId);
            if(!preloadEnabled){
                pendingLoads++;
            }
            RewardedAd.load(activity, placementId, buildAdRequest(placementId), new RewardedLoadCallback(this, uniqueId));
        });
    }

    @Override
    public void show(Activity activity, String uniqueId) {
        handler.post(() -> {
            // Checks run in order: network, then readiness, then memory limit. The network and
            // memory failures also go through reportShowFailure, while not-ready only calls
            // reportError.
            if (!SdkUtils.hasNetworkConnection()) {
                reportError(uniqueId, "Network unavailable");
                reportShowFailure(uniqueId, "Network unavailable");
                return;
            }
            if (!isReady()) {
                reportError(uniqueId, "Ad Not Ready");
                return;
            }
            if (OxRemoteConfigHelper.isMemoryLimitReached(AdFormat.REWARDED)) {
                AdEventTracker.trackMemoryLimited(AdFormat.REWARDED, placementId, uniqueId);
                reportShowFailure(uniqueId, "Memory limit reached");
                return;
            }
            // All checks have passed here, so reportError is called with a null message before the
            // show begins.
            reportError(uniqueId, (String) null);
            super.show(activity, uniqueId);
            if (rewardedAd != null) {
                showingPreload = false;
                // The reward listener re-reads the rewardedAd field when the reward arrives, since
                // the dismiss callback may have cleared it; in that case the mediation name is
                // null.
                rewardedAd.show(activity, rewardItem -> {
                    AdReward reward = new AdReward();
                    reward.setAmount(rewardItem.getAmount());
                    reward.setLabel(rewardItem.getType());
                    ResponseInfo responseInfo = rewardedAd == null ? null : rewardedAd.getResponseInfo();
                    String mediationName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();
                    onRewarded(reward, placementId, requestId, mediationName, null, 0, null, 0);
                });
            } else if (isPreloadReady()) {
                showingPreload = true;
                // showStartTime is set only on the preload path; the preload dismiss callback uses
                // it to time the close.
                showStartTime = System.currentTimeMillis();
                preloadedAd.show(activity, rewardItem -> {
                    AdReward reward = new AdReward();
                    reward.setAmount(rewardItem.getAmount());
                    reward.setLabel(rewardItem.getType());
                    ResponseInfo responseInfo = preloadedAd == null ? null : preloadedAd.getResponseInfo();
                    String mediationName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();
                    onRewarded(reward, adUnitId, requestId, mediationName, null, 0, null, 0);
                });
            } else {
                reportShowFailure(uniqueId, "Ad Not Ready");
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // Clears only the slot that was last shown; the other slot is kept for later use.
        if (showingPreload) preloadedAd = null;
        else rewardedAd = null;
    }

    @Override
    public boolean isReady() {
        // Readiness also needs a network connection, so a held ad counts as not ready while
        // offline.
        return (rewardedAd != null || isPreloadReady()) && SdkUtils.hasNetworkConnection();
    }

    public void preloadIfMissing(String uniqueId) {
        if (isPreloadReady()) return;
        startPreload(uniqueId);
    }

    public boolean isPreloadReady() {
        if (TextUtils.isEmpty(adUnitId)) return false;
        return preloadedAd != null;
    }
}
