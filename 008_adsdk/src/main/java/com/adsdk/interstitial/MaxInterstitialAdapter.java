/*
 * Wraps an AppLovin MAX interstitial so a layered ad loader can load, show and track it. load()
 * either asks the APS manager for a bid first, with apsCallback then calling loadAd(), or may set
 * a raised floor price and call loadAd() directly. loadAd() records the request, arms a timeout on
 * the shared handler and starts the MAX load. maxListener cancels that timeout and reports success
 * or failure to the current LoadCallback, and later forwards display, click, close and
 * show-failure events to analytics and the AdEventListener. The timestamps, floorPrice and the
 * pending timeout are shared state across these steps, and destroy() clears them.
 */
package com.adsdk.interstitial;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MaxInterstitialAdapter extends AdAdapter {

    public final Activity activity;
    /**
     * Entries are applied as String key/value pairs, only when the MAX ad object is first created.
     */
    public final HashMap extraParams;
    public MaxInterstitialAd interstitialAd;
    public final String placementId;
    public final boolean apsEnabled;
    public final AdEventListener eventListener;
    /**
     * Replaced on every load() call, so load results and timeouts go to the most recent caller.
     */
    public AdAdapterCallbacks.LoadCallback loadCallback;
    /**
     * Used only for the load timeout; every path that ends a load clears it with
     * removeCallbacksAndMessages(null).
     */
    public final Handler handler = new Handler();

    /**
     * Set when the delayed show runs; passed on to the revenue and event listener callbacks.
     */
    public String adMarkup;
    /**
     * Floor in per-thousand units; 0 means the current load carries no floor.
     */
    public double floorPrice = 0D;

    public long loadStartTime;
    public long showStartTime;
    public long apsStartTime;

    /**
     * Most arguments go into fields inherited from AdAdapter, and the ad format is fixed to
     * "interstitial".
     */
    public MaxInterstitialAdapter(String adUnitId, Activity activity, String placementId, int layers, HashMap extraParams, AdEventListener eventListener, boolean apsEnabled, long timeoutMillis, List allowedAdUnits, float jumpHeightPercent, double floorRevenue, String extraInfo) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.placementId = placementId;
        this.layers = layers;
        this.extraParams = extraParams;
        this.eventListener = eventListener;
        this.apsEnabled = apsEnabled;
        this.timeoutMillis = timeoutMillis;
        this.adFormat = "interstitial";
        this.allowedAdUnits = allowedAdUnits;
        this.jumpHeightPercent = jumpHeightPercent;
        this.floorRevenue = floorRevenue;
        this.extraInfo = extraInfo;
    }

    // Reports a load failure if no result arrives within the remotely configured timeout.
    public final void scheduleTimeout() {
        long timeoutMillis = OxRemoteConfigHelper.getTimeoutMill();
        // A non-positive remote timeout disables the timer entirely.
        if (timeoutMillis <= 0) return;
        // Clears any earlier timeout so at most one is pending.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            AdLogger.log("Request MaxInterstitialAd onAdLoadFailed Adapter request timeout");
            if (loadCallback != null) {
                // With layers = 2, the reported reason is "2_Floor_Timeout".
                loadCallback.onLoadFailed(this, layers + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    public final void loadAd() {
        // Unfloored loads log the short request event; floored ones also log the formatted floor
        // and the jump percentage.
        if (floorPrice == 0) {
            AdEventUtil.trackAdAdapterRequestEvent("interstitial", adUnitId, placementId, layers, timeoutMillis);
        } else {
            AdEventUtil.trackAdAdapterRequestEvent("interstitial", adUnitId, placementId, layers, timeoutMillis, formatPrice(floorPrice), jumpHeightPercent);
        }
        loadStartTime = System.currentTimeMillis();
        // The timer is armed before the MAX load starts, so it also covers a load that never calls
        // back.
        scheduleTimeout();
        attachActivity(activity);
        // interstitialAd must already exist here; load() creates it before either path reaches
        // loadAd().
        interstitialAd.loadAd();
    }

    @Override
    public void load(AdAdapterCallbacks.LoadCallback callback) {
        loadCallback = callback;
        // The MAX object is reused across loads, so the listener, extra parameters, setup and
        // auto-retry setting are applied only once.
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(adUnitId);
            interstitialAd.setListener(maxListener);
            applyExtraParameters(interstitialAd);
            MaxAdSetup.getInstance().configure(interstitialAd, OxAdSdkManager.getInstance().isDebugEnabled());
            interstitialAd.setExtraParameter("disable_auto_retries", "true");
        }
        // Clears the floor parameter left by a previous floored load, so this request is not sent
        // with a stale floor.
        if (floorPrice != 0) {
            interstitialAd.setExtraParameter("jC7Fp", null);
        }
        // Reset before choosing a path, so an APS load or an ineligible load is treated as
        // unfloored by events and revenue.
        floorPrice = 0.0;
        // Both the manager check and apsEnabled must pass; the MAX load then continues
        // asynchronously from apsCallback, and no floor is applied on this path.
        if (OxApsAdManager.getInstance().shouldLoadApsInterstitial(activity) && apsEnabled) {
            AdLogger.log("Request MaxInterstitialAd Aps " + adUnitId + ", Layers" + layers);
            apsStartTime = System.currentTimeMillis();
            AdEventUtil.trackApsLoadRequestEvent("interstitial", adUnitId, placementId, timeoutMillis);
            OxApsAdManager.getInstance().loadApsInterstitialAd(OxAdSdkManager.getInstance().getContext(), apsCallback);
        } else {
            AdLogger.log("Request MaxInterstitialAd " + adUnitId + ", Layers : " + layers + ", FloorRevenue : " + floorRevenue + ", JumpHeightPer : " + jumpHeightPercent);
            // A floor applies only for a non-negative jump, an ad unit in the allowed list and a
            // positive floorRevenue.
            if (jumpHeightPercent >= 0 && allowedAdUnits.contains(adUnitId) && floorRevenue > 0) {
                BidManager.getInstance().recordFloorRequest(adUnitId);
                // For example, floorRevenue 0.002 and jumpHeightPercent 0.5 give 0.002 × 1.5 ×
                // 1000 = 3.0, sent as "3.00".
                floorPrice = floorRevenue * (1f + jumpHeightPercent) * 1000D;
                AdLogger.log("floorPrice : " + floorPrice);
                interstitialAd.setExtraParameter("jC7Fp", formatPrice(floorPrice));
            }
            loadAd();
        }
    }

    @Override
    public void show(String adMarkup) {
        showStartTime = System.currentTimeMillis();
        // Uses a fresh Handler, not the shared one, so destroy() does not cancel a pending show.
        new Handler().postDelayed(() -> {
            this.adMarkup = adMarkup;
            if (this.interstitialAd != null) {
                // The floor is reported only when one was applied; otherwise null is passed.
                interstitialAd.setRevenueListener(ad -> AdEventUtil.logMaxImpressionRevenue(ad, this.adMarkup, timeoutMillis, durationMillis, floorPrice == 0 ? null : formatPrice(floorPrice), jumpHeightPercent));
                AdLogger.log("NetworkName: " + getLoadedAd().getNetworkName() + ", adUnitId: " + adUnitId);
                this.interstitialAd.showAd(adMarkup, activity);
            }
        }, 100);
    }

    @Override
    public void destroy() {
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
            // Nulling the reference makes isReady() false and forces the next load() to build a
            // new MAX object.
            this.interstitialAd = null;
        }
        // Cancels a pending timeout so it cannot report a failure after destroy.
        handler.removeCallbacksAndMessages(null);
        maxAd = null;
    }

    @Override
    public boolean isReady() {
        return this.interstitialAd != null && this.interstitialAd.isReady();
    }

    @Override
    public void setExtraParameter(String key, String value) {
        // Does nothing before the first load() creates the MAX object.
        if (this.interstitialAd != null) {
            this.interstitialAd.setExtraParameter(key, value);
        }
    }

    public void applyExtraParameters(final MaxInterstitialAd ad) {
        if (extraParams.isEmpty()) return;
        for (Map.Entry<String, String> parameter : (Set<Map.Entry<String, String>>) extraParams.entrySet()) {
            ad.setExtraParameter(parameter.getKey(), parameter.getValue());
        }
    }

    /**
     * Both outcomes continue to loadAd(), handing the APS response or error to MAX as a local
     * extra parameter. If the ad was destroyed meanwhile, no MAX load starts. Because the timeout
     * is armed only in loadAd(), the callback then receives no result.
     */
    final public ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object object) {
            AdLogger.log("Request MaxInterstitialAd Aps onSuccess");
            AdEventUtil.trackApsLoadFinishEvent("interstitial", adUnitId, placementId, null, getElapsedTime(apsStartTime), "Success", timeoutMillis);
            if (interstitialAd != null) {
                interstitialAd.setLocalExtraParameter("amazon_ad_response", object);
                loadAd();
            }
        }

        @Override
        public void onFailure(Object object) {
            AdLogger.log("Request MaxInterstitialAd Aps onFailure" + object);
            String error = object != null ? object.toString() : "Aps Error Is Null";
            AdEventUtil.trackApsLoadFinishEvent("interstitial", adUnitId, placementId, error, getElapsedTime(apsStartTime), "Failed", timeoutMillis);
            if (interstitialAd != null) {
                interstitialAd.setLocalExtraParameter("amazon_ad_error", object);
                loadAd();
            }
        }
    };

    /**
     * Milliseconds since startTime, taken from the wall clock.
     */
    public long getElapsedTime(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    final public MaxAdListener maxListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(final MaxAd ad) {
            AdLogger.log("MaxInterstitialAd onAdLoaded, " + adUnitId);
            maxAd = ad;
            creativeId = ad.getCreativeId();
            networkName = ad.getNetworkName();
            // Credits at least the floor: with floorPrice 3.0 and a MAX revenue of 0.001,
            // adRevenue becomes max(0.001, 0.003) = 0.003.
            adRevenue = floorPrice == 0.0 ? ad.getRevenue() : Math.max(ad.getRevenue(), floorPrice / 1000D);
            // Cancels the timeout so a late timer cannot report failure for a load that succeeded.
            handler.removeCallbacksAndMessages(null);
            AdLogger.log("Request MaxInterstitialAd onAdLoaded");
            final MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            AdLogger.log("Request MaxInterstitialAd onAdLoaded, waterfallName == " + waterfallName);
            // The position is the number of network responses in the waterfall, or -1 when MAX
            // gives no waterfall.
            final int waterfallTestPosition = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            final long waterfallLatency = waterfall != null ? waterfall.getLatencyMillis() : -1L;
            // The event carries the raw MAX revenue, not adRevenue, and "0.00" as the floor when
            // none was applied.
            AdEventUtil.trackAdAdapterLoadedEvent("interstitial", adUnitId, placementId, getElapsedTime(loadStartTime), null, networkName, waterfallName, waterfallTestPosition, waterfallLatency, creativeId, ad.getRevenue(), timeoutMillis, formatPrice(floorPrice));
            if (loadCallback != null) {
                // The outer instance is passed, not the listener object.
                loadCallback.onLoaded(MaxInterstitialAdapter.this);
            }
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            final MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            final int waterfallTestPosition = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            final long waterfallLatency = waterfall != null ? waterfall.getLatencyMillis() : -1L;
            AdEventUtil.trackAdAdapterImpressionEvent("interstitial", adUnitId, placementId, null, ad.getNetworkName(), waterfallName, waterfallTestPosition, waterfallLatency, ad.getCreativeId(), ad.getRevenue(), timeoutMillis, durationMillis);
            if (eventListener != null) {
                eventListener.onAdImpression(adUnitId, adMarkup, null, ad.getNetworkName(), waterfallName, waterfallTestPosition, waterfallLatency, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            trackCloseEvent(ad, "Max", "");
            final MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            final int waterfallTestPosition = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            final long waterfallLatency = waterfall != null ? waterfall.getLatencyMillis() : -1L;
            // Close duration runs from the show() call, so it includes the 100 ms show delay.
            AdEventUtil.trackAdAdapterCloseEvent("interstitial", adUnitId, placementId, null, ad.getNetworkName(), waterfallName, waterfallTestPosition, waterfallLatency, ad.getCreativeId(), ad.getRevenue(), getElapsedTime(showStartTime), timeoutMillis, durationMillis);
            if (eventListener != null) {
                eventListener.onAdClosed(adUnitId, adMarkup, null, ad.getNetworkName(), waterfallName, waterfallTestPosition, waterfallLatency, ad.getCreativeId(), ad.getRevenue(), getElapsedTime(showStartTime));
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            final MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            final int waterfallTestPosition = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterClickEvent("interstitial", adUnitId, placementId, null, ad.getNetworkName(), waterfallName, waterfallTestPosition, ad.getCreativeId(), ad.getRevenue(), timeoutMillis, durationMillis);
            if (eventListener != null) {
                eventListener.onAdClicked(adUnitId, adMarkup, null, ad.getNetworkName(), waterfallName, waterfallTestPosition, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // Here adUnitId is the callback's parameter, which shadows the field of the same name.
            AdLogger.log("MaxInterstitialAd onAdLoadFailed " + error.getMessage() + adUnitId);
            AdEventUtil.trackAdAdapterLoadFailedEvent("interstitial", adUnitId, placementId, error.getMessage(), getElapsedTime(loadStartTime), timeoutMillis);
            // Cancels the timeout so a single load does not report failure twice.
            handler.removeCallbacksAndMessages(null);
            if (loadCallback != null) {
                loadCallback.onLoadFailed(MaxInterstitialAdapter.this, error.getMessage());
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            AdLogger.log("onAdDisplayFailed error: " + error.getMessage());
            final MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            final int waterfallTestPosition = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            // Elapsed time here runs from the load start, not the show start.
            AdEventUtil.trackAdAdapterShowFailedEvent("interstitial", adUnitId, placementId, null, ad.getNetworkName(), waterfallName, waterfallTestPosition, ad.getCreativeId(), error.getMessage(), getElapsedTime(loadStartTime), timeoutMillis, durationMillis);
            if (eventListener != null) {
                eventListener.onAdShowFailed(ad.getAdUnitId(), error.getMessage(), adMarkup, null, ad.getNetworkName(), waterfallName, waterfallTestPosition, ad.getCreativeId(), getElapsedTime(loadStartTime));
            }
        }
    };

    @Override
    public void reportImpression() {
        // Reports only after a successful load has set maxAd and only while it is set; destroy()
        // clears it.
        if (eventListener != null && maxAd != null) {
            final MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            final String waterfallName = waterfall != null ? waterfall.getName() : null;
            final int waterfallTestPosition = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            final long waterfallLatency = waterfall != null ? waterfall.getLatencyMillis() : -1L;
            eventListener.onAdReported(adUnitId, placementId, getElapsedTime(loadStartTime), null, maxAd.getNetworkName(), waterfallName, waterfallTestPosition, waterfallLatency, maxAd.getCreativeId(), maxAd.getRevenue());
        }
    }

    public final void trackCloseEvent(MaxAd ad, String network, String errorMessage) {
        // A null ad is tracked with empty network and ad unit strings.
        if (ad != null) {
            AdEventUtil.trackAdCloseEventTest("interstitial", ad.getNetworkName(), network, ad.getAdUnitId(), errorMessage);
        } else {
            AdEventUtil.trackAdCloseEventTest("interstitial", "", network, "", errorMessage);
        }
    }

    public final String formatPrice(double price) {
        // Locale.US keeps a dot as the decimal separator; 3.0 becomes "3.00".
        return String.format(Locale.US, "%.2f", price);
    }
}
