/*
 * Wraps a MAX interstitial ad so its load, display, click, close and failure callbacks are
 * reported through the inherited on* methods with network, waterfall, creative and timing details.
 * loadAd builds the MAX ad once and attaches listeners; when the APS format is available, it runs
 * an APS request first and passes the result into the MAX load. Later calls reuse the same ad.
 * Load failures back off through scheduleRetry, and display failures reload at once through
 * forceLoad. show checks network, readiness and memory limits before showing, and destroy releases
 * the MAX ad so the next load starts fresh.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.Map;

public class MaxInterstitialAdapter extends AdBase {

    public MaxInterstitialAd interstitialAd;
    /**
     * Set only in onAdLoaded and cleared at each load start and on destroy, so it is non-null only
     * between a successful load and the next request.
     */
    public MaxAd loadedAd;

    public MaxInterstitialAdapter(Activity activity, String adUnitId, String pubName) {
        super(activity, adUnitId, pubName);
    }

    /**
     * Without a loaded ad, network, waterfall and creative are passed as null with -1 responses;
     * otherwise they come from the loaded ad, with -1 when it has no waterfall.
     */
    public final void notifyShowFailed(String placementId, String error) {
        if (loadedAd == null) {
            onDisplayFailed(adUnitId, error, placementId, null, null, null, -1, null, elapsedSince(loadStartTime));
        } else {
            MaxAdWaterfallInfo waterfall = loadedAd.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int responses = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            onDisplayFailed(adUnitId, error, placementId, null, loadedAd.getNetworkName(), waterfallName, responses, loadedAd.getCreativeId(), elapsedSince(loadStartTime));
        }
    }

    @Override
    public void loadAd(String placementId) {
        startLoading(placementId);

        // Cleared before any request so notifyShowFailed does not report a previous ad's details.
        loadedAd = null;
        // A reused ad keeps its first listener, whose callbacks report the placement id captured
        // when that listener was created.
        if (interstitialAd != null) {
            interstitialAd.loadAd();
            return;
        }
        interstitialAd = new MaxInterstitialAd(adUnitId);

        // Parameters set before the ad existed are copied now; setExtraParameter covers later
        // ones.
        applyExtraParameters(interstitialAd);

        interstitialAd.setListener(new MaxAdListener() {

            @Override
            public void onAdLoaded(MaxAd maxAd) {
                loadedAd = maxAd;
                // Resetting the count restarts the backoff at 2 seconds for the next failure.
                retryCount = 0;
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                // Without a waterfall, the name is null and both the response count and latency
                // fall back to -1.
                int requests = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long latency = waterfall != null ? waterfall.getLatencyMillis() : -1;
                onLoaded(adUnitId, placementId, elapsedSince(loadStartTime), null, maxAd.getNetworkName(), waterfallName, requests, latency, maxAd.getCreativeId(), maxAd.getRevenue());
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int requests = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long latency = waterfall != null ? waterfall.getLatencyMillis() : -1;
                onDisplayed(adUnitId, adInfo, null, maxAd.getNetworkName(), waterfallName, requests, latency, maxAd.getCreativeId(), maxAd.getRevenue());
            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int requests = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long latency = waterfall != null ? waterfall.getLatencyMillis() : -1;
                onClosed(adUnitId, adInfo, null, maxAd.getNetworkName(), waterfallName, requests, latency, maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(displayedTime));
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int requests = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                onClicked(adUnitId, adInfo, null, maxAd.getNetworkName(), waterfallName, requests, maxAd.getCreativeId(), maxAd.getRevenue());
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                Logger.logMaxLoadFailure(maxError);
                // Joins the numeric code and the message with no separator, so a code of 5 and
                // message Timeout give 5Timeout.
                String code = maxError.getCode() + maxError.getMessage();
                onLoadFailed(adUnitId, code, placementId, elapsedSince(loadStartTime));
                // scheduleRetry adds the exponential delay, and for this type it has no attempt
                // cap.
                scheduleRetry(placementId);
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int requests = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                // This local hides the field, so the report uses the unit id taken from the failed
                // ad.
                String adUnitId = maxAd.getAdUnitId();
                String code = maxError.getCode() + maxError.getMessage();
                String networkName = maxAd.getNetworkName();
                String creativeId = maxAd.getCreativeId();
                onDisplayFailed(adUnitId, code, adInfo, null, networkName, waterfallName, requests, creativeId, elapsedSince(loadStartTime));
                // Reloads at once so another ad can be ready for the next show call.
                forceLoad(placementId);

            }
        });

        interstitialAd.setRevenueListener(maxAd -> AdEventTracker.trackMaxAdRevenue(maxAd, adInfo));

        Mediation mediation = Mediation.MAX;
        boolean isAmazonAvailable = ApsAdManager.isFormatAvailable(mediation, AdFormat.INTERSTITIAL);
        if (!isAmazonAvailable) {
            interstitialAd.loadAd();
        } else {
            loadAdCount = 1;
            // The MAX load starts only from onResponse or onError, so it waits for the APS
            // request; the response, or any non-null error, is attached as a local extra parameter
            // first.
            ApsAdManager.loadInterstitialAd(mediation, new ApsAdManager.AdLoadListener() {
                @Override
                public void onResponse(Object extra) {
                    MaxInterstitialAd ad = interstitialAd;
                    // The null check skips loading when destroy ran before the APS request
                    // returned.
                    if (ad != null) {
                        ad.setLocalExtraParameter("amazon_ad_response", extra);
                        ad.loadAd();
                    }
                }

                @Override
                public void onError(Object extra) {
                    MaxInterstitialAd ad = interstitialAd;
                    if (ad != null) {
                        if (extra != null) {
                            ad.setLocalExtraParameter("amazon_ad_error", extra);
                        }

                        ad.loadAd();
                    }
                }
            });
        }
    }

    @Override
    public void show(Activity activity, String placementId) {
        if (!SdkUtils.hasNetworkConnection()) {
            clearFailureTimer(placementId, "Network unavailable");

            notifyShowFailed(placementId, "Network unavailable");
            return;
        }
        // An unready ad clears the timer but, unlike the other early exits, sends no show failure.
        if (!isReady()) {
            clearFailureTimer(placementId, "Ad Not Ready");
            return;
        }

        AdFormat format = AdFormat.INTERSTITIAL;
        boolean memoryLimited = OxRemoteConfigHelper.isMemoryLimitReached(format);
        if (memoryLimited) {
            AdEventTracker.trackMemoryLimited(format, adUnitId, placementId);

            notifyShowFailed(placementId, "Memory limit reached");
            return;
        }

        // Passes a null reason because every check passed.
        clearFailureTimer(placementId, (String) null);

        super.show(activity, placementId);

        // new Handler() binds to the calling thread's looper, so show must run on a looper thread;
        // the MAX show runs 100 ms after super.show, and a destroy in between makes it skip.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (interstitialAd != null) {
                interstitialAd.showAd(placementId);
            }
        }, 100);

    }

    @Override
    public void destroy() {
        super.destroy();
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // Nulling the ad makes the next loadAd build a new one with fresh listeners.
        interstitialAd = null;
        loadedAd = null;
    }

    @Override
    public boolean isReady() {
        // Also requires a network connection, so going offline makes a loaded ad report not ready.
        return interstitialAd != null && interstitialAd.isReady() && SdkUtils.hasNetworkConnection();
    }

    @Override
    public void setExtraParameter(String key, String value) {
        if (interstitialAd != null) {
            interstitialAd.setExtraParameter(key, value);
        }
        // Stored even when applied live, so a new MAX ad built after destroy gets the same
        // parameters.
        extraParameters.put(key, value);
    }

    public void applyExtraParameters(MaxInterstitialAd interstitialAd) {
        if (extraParameters.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : extraParameters.entrySet()) {
            interstitialAd.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }
}
