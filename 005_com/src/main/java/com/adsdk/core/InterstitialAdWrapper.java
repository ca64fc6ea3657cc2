/*
 * Manages an interstitial ad with two slots: a main ad loaded under the wrapper's name and an
 * optional backup preloaded under adUnitId. loadAd reports an ad already held, or starts the main
 * load on the handler and schedules a delayed preload. LoadCallback and PreloadCallback fill and
 * clear the two slots. showAd checks network, readiness and the memory limit, then prefers the
 * main slot over the backup and records which one it showed, so release clears only that slot.
 * isReady is true while either slot holds an ad and the network is up.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class InterstitialAdWrapper extends AdBase {
    // Ad unit used for preloading a backup ad
    public final String adUnitId;
    public InterstitialAd loadedAd;
    public InterstitialAd preloadedAd;
    /**
     * Delay before a scheduled preload request runs, so the backup request goes out after the main
     * request that loadAd posts without delay.
     */
    public final long preloadDelayMillis = 500L;
    // Whether the ad currently shown came from the preload slot
    public boolean showingPreloaded = false;
    /**
     * Set only when the backup is shown; PreloadCallback measures the close duration from it.
     */
    public long showStartTime;
    /**
     * Set when the delayed preload actually starts; PreloadCallback measures load and show-failure
     * times from it.
     */
    public long loadStartTime;

    public InterstitialAdWrapper(Activity activity, String placementId, String adUnitId, String name) {
        super(activity, placementId, name);
        this.adUnitId = adUnitId;
    }

    /**
     * Reports a show failure with the main slot's adapter class name, or null when no main ad is
     * held, timed from cacheTime.
     */
    public final void reportCachedAdInfo(String provider, String message) {
        ResponseInfo responseInfo = loadedAd == null ? null : loadedAd.getResponseInfo();
        String adNet = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();
        reportShowFailed(name, message, provider, null, adNet, null, 0, null, elapsedSince(cacheTime));
    }

    public final void schedulePreload(String placementId) {
        if (TextUtils.isEmpty(adUnitId)) return;
        // The slot is checked again inside the delayed task because a preloaded ad may have
        // arrived during the 500 ms wait.
        handler.postDelayed(() -> {
            if (preloadedAd != null) return;
            Logger.log("startPreload id : " + adUnitId);
            loadStartTime = System.currentTimeMillis();
            // Outside debug mode this bumps the shared loadAdCount: loadAd resets it to 0 and
            // counts the main request as 1, and the preload then makes it 2.
            if (!debug) {
                loadAdCount++;
                Logger.log("loadAdCount == " + loadAdCount);
            }
            AdEventTracker.trackAdRequestDefault(com.adsdk.android.ads.config.AdFormat.INTERSTITIAL, adUnitId, requestTag);
            InterstitialAd.load(com.adsdk.android.ads.config.AdConfig.context, adUnitId, buildAdRequest(adUnitId), new PreloadCallback(this, placementId));
        }, preloadDelayMillis);
    }

    @Override
    public void loadAd(final String provider) {
        // A held main ad is reported as loaded at once, and no new request is made.
        if (loadedAd != null) {
            String adNet = loadedAd.getResponseInfo().getMediationAdapterClassName();
            reportLoaded(name, provider, elapsedSince(cacheTime), null, adNet, null, 0, 0L, null, 0.0);
            return;
        }
        // A held backup is reported, but this does not stop the main load below.
        if (hasPreloadedAd()) {
            String adNet = preloadedAd.getResponseInfo().getMediationAdapterClassName();
            reportLoaded(adUnitId, provider, elapsedSince(loadStartTime), null, adNet, null, 0, 0L, null, 0.0);
        }

        handler.post(() -> {
            if (!debug) {
                loadAdCount = 0;
                Logger.log("loadAdCount == " + loadAdCount);
            }
            getLoadStageHelper(provider);
            preloadIfNeeded(provider);
            if (!debug) {
                loadAdCount++;
                Logger.log("loadAdCount == " + loadAdCount);
            }
            // The wrapper's name serves as the ad unit for the main request, and LoadCallback
            // keeps provider as its load-time placement.
            InterstitialAd.load(com.adsdk.android.ads.config.AdConfig.context, name, buildAdRequest(name), new LoadCallback(this, provider));
        });
    }

    @Override
    public void showAd(final Activity activity, final String provider) {
        handler.post(() -> {
            if (!SdkUtils.hasNetworkConnection()) {
                reportError(provider, "Network unavailable");
                reportCachedAdInfo(provider, "Network unavailable");
                return;
            }
            if (!isReady()) {
                reportError(provider, "Ad Not Ready");
                return;
            }
            if (OxRemoteConfigHelper.isMemoryLimitReached(com.adsdk.android.ads.config.AdFormat.INTERSTITIAL)) {
                AdEventTracker.trackMemoryLimited(com.adsdk.android.ads.config.AdFormat.INTERSTITIAL, name, provider);
                reportCachedAdInfo(provider, "Memory limit reached");
                return;
            }
            reportError(provider, (String) null);
            super.showAd(activity, provider);
            // The main ad takes priority; showingPreloaded records the choice so release and the
            // close timing use the right slot.
            if (loadedAd != null) {
                showingPreloaded = false;
                loadedAd.show(activity);
            } else if (hasPreloadedAd()) {
                showingPreloaded = true;
                showStartTime = System.currentTimeMillis();
                preloadedAd.show(activity);
            } else {
                reportCachedAdInfo(provider, "Ad Not Ready");
            }
        });
    }

    @Override
    public void release() {
        super.release();
        // Only the slot that was last shown is cleared, so a backup survives a showing of the main
        // ad, and the reverse.
        if (showingPreloaded) preloadedAd = null;
        else loadedAd = null;
    }

    @Override
    public boolean isReady() {
        return (loadedAd != null || preloadedAd != null) && SdkUtils.hasNetworkConnection();
    }

    public void preloadIfNeeded(String placementId) {
        if (hasPreloadedAd()) return;
        schedulePreload(placementId);
    }

    public boolean hasPreloadedAd() {
        // An empty adUnitId disables the backup entirely, matching the early return in
        // schedulePreload.
        if (TextUtils.isEmpty(adUnitId)) return false;
        return preloadedAd != null;
    }
}
