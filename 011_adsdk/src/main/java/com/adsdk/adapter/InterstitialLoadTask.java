/*
 * Wraps one AppLovin MAX interstitial ad unit as an AdAdapter that loads, shows and reports its
 * own lifecycle. load() creates the MAX ad once, then either asks OxApsAdManager for an APS bid
 * first, or applies an optional floor price, and loadInterstitial() starts the real request along
 * with a load timeout. MAX results arrive in adListener, which updates the inherited loaded-ad
 * fields, logs tracking events and forwards results to loadCallback or the AdEventListener2.
 * retryTimer gates the show-phase callbacks: its onComplete and onTimeout callbacks run
 * handleShowTimeout() and fallbackOnAdHidden(), which report a show failure or a close using
 * loadedAd.
 */
package com.adsdk.adapter;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InterstitialLoadTask extends AdAdapter {

    /**
     * Used to attach the ad before loading and as the host when showing.
     */
    public final Activity activity;
    /**
     * Created lazily in load() and set to null by resetState() and destroy(), so a load after
     * either builds a new MAX object with the listener and extra parameters.
     */
    public MaxInterstitialAd interstitialAd;

    public final String placement;
    public final HashMap extraParameters;
    public final AdEventListener2 listener;
    public final boolean apsEnabled;
    public long requestStartTime;
    public long apsRequestTime;
    public long showStartTime;
    public String showPlacement;
    /**
     * Per-mille floor sent with the request. It stays 0 when no floor applies, and load() resets
     * it to 0 each time before deciding.
     */
    public double floorPrice = 0;

    public AdLoader.LoadCallback loadCallback;
    /**
     * Set to true when an APS request starts, and shouldUseAps() returns false while it is true.
     */
    public boolean apsLoading;

    /**
     * Created on the constructing thread's Looper, so the constructor must run on a thread that
     * has one. retryTimer is given this same handler, and removeCallbacksAndMessages(null) on it
     * clears everything posted through it.
     */
    public final Handler handler = new Handler();

    public final AdShowTimer retryTimer;

    public InterstitialLoadTask(final String adUnitId, Activity activity, String placement, final int layers, HashMap extraParameters, AdEventListener2 listener, boolean apsEnabled, long configId, List floorUnitIds, float jumpHeightPercent, double floorRevenue, String sdkTag) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.placement = placement;
        this.layers = layers;
        this.extraParameters = extraParameters;
        this.listener = listener;
        this.apsEnabled = apsEnabled;
        this.configId = configId;
        this.adFormat = "interstitial";
        this.floorUnitIds = floorUnitIds;
        this.jumpHeightPercent = jumpHeightPercent;
        this.floorRevenue = floorRevenue;
        this.sdkTag = sdkTag;

        // The timeout length comes from remote config when the adapter is built. onComplete
        // reports a show failure and onTimeout reports a close, both without a MAX callback.
        retryTimer = new AdShowTimer(activity, handler, OxRemoteConfigHelper.getTimeoutMill(), new AdShowTimer.TimerCallback() {
            @Override
            public void onComplete() {
                handleShowTimeout();
            }

            @Override
            public void onTimeout(String cause) {
                fallbackOnAdHidden(cause);
            }
        });
    }

    /**
     * Gives a load a deadline: after getTimeoutMill() milliseconds, loadCallback gets a failure
     * whose reason is layers plus "_Floor_Timeout", e.g. layers 3 gives "3_Floor_Timeout".
     */
    public final void startTimeout() {
        // A zero or negative configured timeout turns the load deadline off entirely.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) return;
        // Clears any earlier pending timeout so only the latest request's deadline is live.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                AdLog.log("Request MaxInterstitialAd onAdLoadFailed Adapter request timeout");
                if (loadCallback != null) {
                    loadCallback.onLoadFailed(InterstitialLoadTask.this, layers + "_Floor_Timeout");
                }
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    /**
     * Both outcomes of the APS bid go on to the MAX load. The bid result or the error is attached
     * as a local extra parameter, and the request goes ahead only if the MAX ad object still
     * exists.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object bidInfo) {
            AdLog.log("Request MaxInterstitialAd Aps onSuccess");
            // Duration is measured from apsRequestTime, which load() records just before the APS
            // request.
            AdEventUtil.trackApsLoadFinishEvent("interstitial", adUnitId, placement, null, elapsedSince(apsRequestTime), "Success", configId);
            if (interstitialAd != null) {
                interstitialAd.setLocalExtraParameter("amazon_ad_response", bidInfo);
                loadInterstitial();
            }
        }

        @Override
        public void onFailure(Object error) {
            AdLog.log("Request MaxInterstitialAd Aps onFailure" + error);
            AdEventUtil.trackApsLoadFinishEvent("interstitial", adUnitId, placement, error != null ? error.toString() : "Aps Error Is Null", elapsedSince(apsRequestTime), "Failed", configId);
            if (interstitialAd != null) {
                interstitialAd.setLocalExtraParameter("amazon_ad_error", error);
                loadInterstitial();
            }
        }
    };

    /**
     * Requires interstitialAd to be non-null, since it calls loadAd() directly. It is reached from
     * load() or from the APS callbacks.
     */
    public final void loadInterstitial() {
        // The floor-less event variant is used when no floor was set; otherwise the formatted
        // floor and jump percentage are tracked too.
        if (floorPrice == 0) {
            AdEventUtil.trackAdAdapterRequestEvent("interstitial", adUnitId, placement, layers, configId);
        } else {
            AdEventUtil.trackAdAdapterRequestEvent("interstitial", adUnitId, placement, layers, configId, formatPrice(floorPrice), jumpHeightPercent, extraInfo);
        }
        // Every later load, impression and failure duration is computed from this timestamp.
        requestStartTime = System.currentTimeMillis();
        startTimeout();
        attachActivity(activity);
        interstitialAd.loadAd();
    }

    public final String formatPrice(double floorPrice) {
        // Locale.US keeps the decimal point a dot on any device, e.g. 12.0 gives "12.00".
        return String.format(Locale.US, "%.2f", floorPrice);
    }

    public final boolean shouldUseAps() {
        // APS goes first only when enabled for this adapter, not already flagged as loading, and
        // OxApsAdManager allows it for the activity.
        return !apsLoading && apsEnabled && OxApsAdManager.getInstance().shouldLoadApsInterstitial(activity);
    }

    public final MaxAdListener adListener = new MaxAdListener() {
        public void onAdLoaded(MaxAd maxAd) {
            AdLog.log("MaxInterstitialAd onAdLoaded, " + adUnitId);
            // Cached details of the loaded ad feed isReady(), notifyListener(), and the fallback
            // reports that run when MAX never calls back.
            loadedAd = maxAd;
            creativeId = maxAd.getCreativeId();
            networkName = maxAd.getNetworkName();
            // floorPrice is per-mille, so dividing by 1000 gives a per-impression value. With
            // floorPrice 12.0 and a MAX revenue of 0.008, revenue becomes max(0.008, 0.012) =
            // 0.012.
            revenue = floorPrice == 0 ? maxAd.getRevenue() : Math.max(maxAd.getRevenue(), floorPrice / 1000);
            // The load succeeded, so the pending load timeout is cancelled.
            handler.removeCallbacksAndMessages(null);
            retryTimer.markLoaded();

            loadTime = elapsedSince(requestStartTime);
            AdLog.log("Request MaxInterstitialAd onAdLoaded");
            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            String waterfallName = (waterfall != null ? waterfall.getName() : null);
            AdLog.log("Request MaxInterstitialAd onAdLoaded, waterfallName == " + waterfallName);
            // Holds the count of network responses in the waterfall, or -1 when MAX gives no
            // waterfall. The same pattern repeats in the other callbacks.
            int latencyMills = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long mediatorLatencyMills = waterfall != null ? waterfall.getLatencyMillis() : -1;
            // Tracking gets the raw MAX revenue, not the floor-adjusted revenue field.
            AdEventUtil.trackAdAdapterLoadedEvent("interstitial", adUnitId, placement, elapsedSince(requestStartTime), null, networkName, waterfallName, latencyMills, mediatorLatencyMills, creativeId, maxAd.getRevenue(), configId, formatPrice(floorPrice), jumpHeightPercent);
            if (loadCallback != null) loadCallback.onLoaded(InterstitialLoadTask.this);
        }

        public void onAdLoadFailed(String id, MaxError maxError) {
            AdLog.log("MaxInterstitialAd onAdLoadFailed " + maxError.getMessage() + ", adUnitId --> " + id);
            AdEventUtil.trackAdAdapterLoadFailedEvent("interstitial", id, placement, maxError.getMessage(), elapsedSince(requestStartTime), configId);
            // The timeout is cancelled first so loadCallback does not also receive a timeout
            // failure for this request.
            handler.removeCallbacksAndMessages(null);
            retryTimer.resetState(false);
            if (loadCallback != null) loadCallback.onLoadFailed(InterstitialLoadTask.this, maxError.getMessage());
        }

        public void onAdDisplayed(MaxAd maxAd) {
            // When retryTimer rejects this step, the display is treated as late and neither
            // tracked nor forwarded.
            if (!retryTimer.tryStartTimeout()) {
                AdLog.log("Ignore late onAdDisplayed for " + adUnitId);
                return;
            }
            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            String waterfallName = (waterfall != null ? waterfall.getName() : null);
            int latencyMills = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long mediatorLatencyMills = waterfall != null ? waterfall.getLatencyMillis() : -1;
            AdEventUtil.trackAdAdapterImpressionEvent("interstitial", adUnitId, placement, null, maxAd.getNetworkName(), waterfallName, latencyMills, mediatorLatencyMills, maxAd.getCreativeId(), maxAd.getRevenue(), configId, extraTime);
            if (listener != null) {
                // The listener gets showPlacement, while the tracking event above uses the load
                // placement.
                listener.onAdImpression(adUnitId, showPlacement, null, maxAd.getNetworkName(), waterfallName, latencyMills, mediatorLatencyMills, maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        public void onAdHidden(MaxAd maxAd) {
            // When retryTimer rejects this step, the close is treated as a duplicate, so close
            // tracking and onAdClosed happen at most once through this path.
            if (!retryTimer.tryFailTimeout()) {
                AdLog.log("Ignore duplicate onAdHidden for " + adUnitId);
                return;
            }
            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            String waterfallName = (waterfall != null ? waterfall.getName() : null);
            int latencyMills = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long mediatorLatencyMills = waterfall != null ? waterfall.getLatencyMillis() : -1;
            // Display duration is measured from showStartTime, which show() sets.
            AdEventUtil.trackAdAdapterCloseEvent("interstitial", adUnitId, showPlacement, null, maxAd.getNetworkName(), waterfallName, latencyMills, mediatorLatencyMills, maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(showStartTime), configId, extraTime);
            if (listener != null) {
                listener.onAdClosed(adUnitId, showPlacement, null, maxAd.getNetworkName(), waterfallName, latencyMills, mediatorLatencyMills, maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(showStartTime));
            }
        }

        public void onAdClicked(MaxAd maxAd) {
            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            String waterfallName = (waterfall != null ? waterfall.getName() : null);
            int latencyMills = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            // Unlike the other callbacks, click events carry no mediator latency, and clicks are
            // not gated by retryTimer.
            AdEventUtil.trackAdAdapterClickEvent("interstitial", adUnitId, placement, null, maxAd.getNetworkName(), waterfallName, latencyMills, maxAd.getCreativeId(), maxAd.getRevenue(), configId, extraTime);
            if (listener != null) {
                listener.onAdClicked(adUnitId, showPlacement, null, maxAd.getNetworkName(), waterfallName, latencyMills, maxAd.getCreativeId(), maxAd.getRevenue());
            }
        }

        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // When retryTimer rejects this step, the display failure is treated as a duplicate and
            // ignored.
            if (!retryTimer.tryComplete()) {
                AdLog.log("Ignore duplicate onAdDisplayFailed for " + adUnitId);
                return;
            }
            AdLog.log("onAdDisplayFailed error: " + error.getMessage());
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = (waterfall != null ? waterfall.getName() : null);
            int latencyMills = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterShowFailedEvent("interstitial", adUnitId, placement, null, ad.getNetworkName(), waterfallName, latencyMills, ad.getCreativeId(), error.getMessage(), elapsedSince(requestStartTime), configId, extraTime);
            // Destroys the MAX ad before notifying, so a listener that reloads from onAdShowFailed
            // gets a new MAX object.
            resetState();
            if (listener != null) {
                // The ad unit id here comes from the MAX ad rather than the adUnitId field.
                listener.onAdShowFailed(ad.getAdUnitId(), error.getMessage(), showPlacement, null, ad.getNetworkName(), waterfallName, latencyMills, ad.getCreativeId(), elapsedSince(requestStartTime));
            }
        }
    };

    /**
     * Starts a load and stores callback for every later load outcome, including the timeout. The
     * timer state is reset first so readiness reflects this new request.
     */
    @Override
    public void load(AdLoader.LoadCallback callback) {
        this.loadCallback = callback;
        retryTimer.resetState(false);
        // One-time setup per MAX object: listener, constructor extra parameters, impression
        // tracking registration and the auto-retry parameter. setExtraParameter() calls made
        // before this point are not replayed here.
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(adUnitId);
            interstitialAd.setListener(adListener);
            applyExtraParameters(interstitialAd);
            ImpressionTracker.getInstance().register(interstitialAd, OxAdSdkManager.getInstance().isDebugEnabled());
            interstitialAd.setExtraParameter("disable_auto_retries", "true");
        }
        floorPrice = 0;
        if (shouldUseAps()) {
            AdLog.log("Request MaxInterstitialAd Aps " + adUnitId + ", Layers" + layers);
            // The MAX load happens later, from apsCallback, once the bid answers.
            apsLoading = true;
            apsRequestTime = System.currentTimeMillis();
            AdEventUtil.trackApsLoadRequestEvent("interstitial", adUnitId, placement, configId);
            OxApsAdManager.getInstance().loadApsInterstitialAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
        } else {
            AdLog.log("Request MaxInterstitialAd " + adUnitId + ", Layers : " + layers + ", FloorRevenue : " + floorRevenue + ", JumpHeightPer : " + jumpHeightPercent);
            // A floor applies only when the jump percentage is not negative, this unit is listed
            // in floorUnitIds, and floorRevenue is positive. For example, floorRevenue 0.01 with
            // jumpHeightPercent 0.2 gives 0.01 × 1.2 × 1000 = 12.0.
            if (jumpHeightPercent >= 0 && floorUnitIds.contains(adUnitId) && floorRevenue > 0) {
                MaxSdkImpl.getInstance().disableAdCache(adUnitId);
                // Floor revenue raised by the jump percentage, as a per-mille price
                floorPrice = floorRevenue * (1 + jumpHeightPercent) * 1000;
                AdLog.log("floorPrice : " + floorPrice);
                // The floor goes to MAX as a two-decimal string under the key shown.
                interstitialAd.setExtraParameter("jC7Fp", formatPrice(floorPrice));
            }
            loadInterstitial();
        }
    }

    /**
     * Reports a show failure without a MAX callback: from retryTimer.onComplete, or from show()
     * when no MAX ad exists. Details come from loadedAd, and each becomes null, or -1 for the
     * count, when nothing is loaded.
     */
    public final void handleShowTimeout() {
        MaxAd ad = loadedAd;
        AdLog.log("Fallback onAdDisplayFailed for " + adUnitId);
        MaxAdWaterfallInfo waterfall = ad != null ? ad.getWaterfall() : null;
        String waterfallName = waterfall != null ? waterfall.getName() : null;
        int latencyMills = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
        String fallbackNetworkName = ad != null ? ad.getNetworkName() : null;
        String fallbackCreativeId = ad != null ? ad.getCreativeId() : null;
        AdEventUtil.trackAdAdapterShowFailedEvent("interstitial", adUnitId, placement, null, fallbackNetworkName, waterfallName, latencyMills, fallbackCreativeId, "MAX show callback timeout", elapsedSince(requestStartTime), configId, extraTime);
        // State is cleared before notifying so the listener sees an adapter ready for a fresh
        // load.
        resetState();
        if (listener != null) {
            listener.onAdShowFailed(adUnitId, "MAX show callback timeout", showPlacement, null, fallbackNetworkName, waterfallName, latencyMills, fallbackCreativeId, elapsedSince(requestStartTime));
        }
    }

    /**
     * Reports a close without MAX's onAdHidden, using cause from retryTimer. Like
     * handleShowTimeout, it falls back to null or -1 values when loadedAd is missing.
     */
    public final void fallbackOnAdHidden(String cause) {
        MaxAd ad = loadedAd;
        AdLog.log("Fallback onAdHidden for " + adUnitId + ", trigger = " + cause);
        MaxAdWaterfallInfo waterfall = ad != null ? ad.getWaterfall() : null;
        String waterfallName = waterfall != null ? waterfall.getName() : null;
        int latencyMills = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
        long mediatorLatencyMills = waterfall != null ? waterfall.getLatencyMillis() : -1;
        String fallbackNetworkName = ad != null ? ad.getNetworkName() : null;
        String fallbackCreativeId = ad != null ? ad.getCreativeId() : null;
        // Revenue is reported as 0 when no ad is cached.
        double fallbackRevenue = ad != null ? ad.getRevenue() : 0L;
        AdEventUtil.trackAdAdapterCloseEvent("interstitial", adUnitId, showPlacement, null, fallbackNetworkName, waterfallName, latencyMills, mediatorLatencyMills, fallbackCreativeId, fallbackRevenue, elapsedSince(showStartTime), configId, extraTime);
        resetState();
        if (listener != null) {
            listener.onAdClosed(adUnitId, showPlacement, null, fallbackNetworkName, waterfallName, latencyMills, mediatorLatencyMills, fallbackCreativeId, fallbackRevenue, elapsedSince(showStartTime));
        }
    }

    /**
     * Drops the MAX ad and the cached loaded-ad details so isReady() turns false and the next
     * load() rebuilds the MAX object. The shared handler, retryTimer and loadCallback are left
     * unchanged.
     */
    public final void resetState() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        loadedAd = null;
        creativeId = null;
        networkName = null;
        revenue = 0L;
    }

    @Override
    public void show(final String currentPlacement) {
        showStartTime = System.currentTimeMillis();
        // The timer is moved to its show phase before the ad is shown, so the gated callbacks in
        // adListener have a state to check.
        retryTimer.markLoading();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // showPlacement is set only when the delayed task runs, so callbacks and reports
                // before then see the previous value.
                showPlacement = currentPlacement;
                if (interstitialAd != null) {
                    // The revenue listener is attached at show time, so paid events are logged
                    // with the placement of this show.
                    interstitialAd.setRevenueListener(ad -> {
                        AdEventUtil.logMaxImpressionRevenue(ad, showPlacement, configId, extraTime);
                    });
                    AdLog.log("NetworkName: " + (loadedAd != null ? loadedAd.getNetworkName() : "") + ", adUnitId: " + adUnitId);
                    interstitialAd.showAd(currentPlacement, activity);
                } else {
                    // If the ad was destroyed or never created, a show failure is reported at once
                    // instead of calling MAX.
                    handleShowTimeout();
                }
            }
        }, 100);
    }

    @Override
    public void destroy() {
        retryTimer.resetState(false);
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        handler.removeCallbacksAndMessages(null);
        loadedAd = null;
    }

    @Override
    public boolean isReady() {
        // retryTimer has the final say, given whether MAX itself reports the ad ready; no MAX
        // object counts as not ready.
        return retryTimer.isReady(interstitialAd != null && interstitialAd.isReady());
    }

    @Override
    public void setExtraParameter(String key, String value) {
        if (interstitialAd != null) {
            interstitialAd.setExtraParameter(key, value);
        }
    }

    /**
     * Copies each entry of the constructor map onto the MAX ad. Keys and values are cast to
     * String, so a non-String entry throws ClassCastException.
     */
    public void applyExtraParameters(MaxInterstitialAd maxInterstitialAd) {
        if (extraParameters.isEmpty()) return;
        Iterator entryIterator = extraParameters.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            maxInterstitialAd.setExtraParameter(
                    (String) entry.getKey(),
                    (String) entry.getValue()
            );
        }
    }

    /**
     * Uses wall-clock time, so a start time that was never set (0) yields the full epoch
     * milliseconds rather than a small duration.
     */
    public long elapsedSince(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    @Override
    public void notifyListener() {
        if (listener == null || loadedAd == null) return;
        MaxAdWaterfallInfo waterfall = loadedAd.getWaterfall();
        String waterfallName = (waterfall != null ? waterfall.getName() : null);
        int latencyMills = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
        long mediatorLatencyMills = waterfall != null ? waterfall.getLatencyMillis() : -1;
        listener.onAdLoaded(adUnitId, placement, elapsedSince(requestStartTime), null, loadedAd.getNetworkName(), waterfallName, latencyMills, mediatorLatencyMills, loadedAd.getCreativeId(), loadedAd.getRevenue());
    }

}
