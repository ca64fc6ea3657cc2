/*
 * Wraps one MAX interstitial ad unit so the shared ad task code can load, score, show and release
 * it. setListener starts a load cycle: it creates the MAX ad on first use, then either fetches an
 * APS bid or calls loadMaxAd. The APS callback passes its result into the ad and loads, while
 * loadMaxAd may set a dynamic floor price before loading. The MAX listener stores the loaded ad or
 * the load error, which reportLoad and recordError later read to fill metrics and compute the
 * score. Display, click and close callbacks log adapter events and forward them to the optional
 * listener3.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MaxInterstitialWrapper extends BaseAd {

    /**
     * Created lazily by createAd and set back to null by release; updateFloorPrice requires it to
     * exist, which holds when it is reached from setListener after createAd.
     */
    public MaxInterstitialAd interstitialAd;

    /**
     * Set by onAdLoaded and read by reportLoad to fill load metrics and the score; cleared by
     * release.
     */
    public MaxAd loadedAd;
    /**
     * Holds the last load failure so recordError can read its waterfall name.
     */
    public MaxError loadError;
    /**
     * Optional outward listener for display, click and close events; it may be null, and every
     * call site checks it.
     */
    public final AdEventListener listener3;

    public MaxInterstitialWrapper(PlacementParams placementParams, IdConfig idConfig,
                           Activity activity,
                           final HashMap<String, String> extraParameters, AdEventListener listener) {
        super(placementParams, idConfig, activity, extraParameters);
        this.listener3 = listener;
    }


    /**
     * Each call begins a fresh load: dynamicFloorPrice is reset to 0 so a floor from an earlier
     * cycle does not raise the score in reportLoad. Both the APS path and the direct MAX path then
     * end in resetLoadState, which triggers the MAX load.
     */
    @Override
    public void setListener(AdTask.AdTaskListener listener) {
        this.listener = listener;

        dynamicFloorPrice = 0;

        if (interstitialAd == null) {
            createAd();
        }
        if (shouldLoadAps()) {
            loadApsAd();
        } else {
            loadMaxAd();
        }
    }

    /**
     * This shows the ad. After the delay it marks the display in metrics, stores the placement as
     * custom data and shows only if the ad is still ready, so a call when nothing is loaded does
     * nothing. The activity check runs before scheduling, not inside the delayed task.
     */
    @Override
    public void loadAd(String placement) {
        if (!isActivityAlive()) {
            return;
        }

        runDelayed(() -> {
            getMetrics().markDisplayed();
            getPlacementParams().setCustomData(placement);
            if (interstitialAd != null && interstitialAd.isReady()) {
                // The revenue listener is attached right before showing so paid revenue is
                // reported with this wrapper's metrics.
                interstitialAd.setRevenueListener(ad1 -> AdEventLogger.trackMaxRevenue(ad1, getMetrics()));
                interstitialAd.showAd(placement, customData);
            }
        });

    }


    /**
     * Both branches record the APS outcome in metrics, then hand the bid response or error to MAX
     * as a local extra parameter and start the MAX load through resetLoadState; if the ad was
     * released meanwhile, no load is started.
     */
    public final ApsAdCallback apsCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object object) {
            AdLog.debug("OxMaxInterstitialAd", "Request OxMaxInterstitialAd Aps onSuccess");
            getMetrics().setStatus("Success", null);
            AdEventLogger.logApsFinish(getPlacementParams(), getMetrics());
            if (interstitialAd != null) {
                interstitialAd.setLocalExtraParameter("amazon_ad_response", object);
                resetLoadState();
            }
        }

        @Override
        public void onFailure(Object object) {
            AdLog.debug("OxMaxInterstitialAd", "Request OxMaxInterstitialAd Aps onFailure");
            // A null failure object becomes a fixed text so metrics always receive a non-null
            // message.
            String loadError = object != null ? object.toString() : "Aps Error Is Null";
            getMetrics().setStatus("Failed", loadError);
            AdEventLogger.logApsFinish(getPlacementParams(), getMetrics());
            if (interstitialAd != null) {
                interstitialAd.setLocalExtraParameter("amazon_ad_error", object);
                resetLoadState();
            }
        }
    };

    public final MaxAdListener adListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {
            AdLog.debug("OxMaxInterstitialAd", "Request OxMaxInterstitialAd onAdLoaded, " + getAdUnitId());
            // Stored before notifySuccess so that reportLoad has the loaded ad to read.
            loadedAd = maxAd;
            notifySuccess(MaxInterstitialWrapper.this);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            AdLog.debug("OxMaxInterstitialAd", "Request OxMaxInterstitialAd onAdLoadFailed " + error.getMessage() + ", adUnitId -> " + adUnitId);
            // Kept for recordError, which reads its waterfall to name the network in the failure
            // metrics.
            loadError = error;
            notifyFailure(MaxInterstitialWrapper.this, error.getMessage());
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
            getMetrics().setLoadResult(error.getMessage());
            AdEventLogger.logAdAdapterShowFailed(getPlacementParams(), getMetrics());
            if (listener3 != null) listener3.onAdDisplayFailed(getMetrics(), error.getCode(), error.getMessage());
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {

            getMetrics().markDisplayed();
            AdEventLogger.logAdAdapterImpression(getPlacementParams(), getMetrics());
            if (listener3 != null) listener3.onAdDisplayed(getMetrics());
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            AdEventLogger.logAdAdapterClose(getPlacementParams(), getMetrics());
            if (listener3 != null) listener3.onAdClosed(getMetrics());
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            AdEventLogger.logAdAdapterClick(getPlacementParams(), getMetrics());
            if (listener3 != null) listener3.onAdClicked(getMetrics());
        }
    };

    @Override
    public boolean isReady() {
        return interstitialAd != null && interstitialAd.isReady();
    }

    /**
     * After release, the next load recreates the ad through createAd, since setListener and
     * resetLoadState both check for null.
     */
    @Override
    public void release() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        loadedAd = null;
    }

    @Override
    public void notifyEvent(String key, String value) {
        if (interstitialAd != null) {
            interstitialAd.setExtraParameter(key, value);
        }
    }

    /**
     * Copies every configured extra parameter onto the given MAX ad; called from createAd so each
     * recreated ad gets them again.
     */
    public void applyExtraParameters(MaxInterstitialAd ad) {
        if (extraParameters.isEmpty()) return;

        for (Map.Entry<String, String> entry : extraParameters.entrySet()) {
            ad.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void recordError(String errorMessage) {
        // The waterfall name, when present, is written as the network name before the base class
        // records the error.
        if(loadError != null){
            MaxAdWaterfallInfo waterfall = loadError.getWaterfall();
            if (waterfall != null) {
                String waterfallName = waterfall.getName();
                AdLog.debug( "onAdLoadFailed waterfallName : " + waterfallName);
                getMetrics().setNetworkName(waterfallName);
            }
        }
        super.recordError(errorMessage);
    }

    @Override
    public void reportLoad() {
        // Returns without reporting when no ad has loaded in this cycle.
        if (loadedAd == null) return;

        // 获取瀑布流信息
        MaxAdWaterfallInfo waterfallInfo = loadedAd.getWaterfall();
        String waterfallName = (waterfallInfo != null) ? waterfallInfo.getName() : null;
        // When the waterfall is missing, its name is null and the size and latency fall back to
        // -1.
        int waterfallSize = (waterfallInfo != null) ? waterfallInfo.getNetworkResponses().size() : -1;
        long waterfallLatencyMillis = (waterfallInfo != null) ? waterfallInfo.getLatencyMillis() : -1;

        AdLog.debug( "OxMaxInterstitialAd","Request OxMaxInterstitialAd onAdLoaded, waterfallName == " + waterfallName);

        // 设置详细的广告加载信息
        getMetrics().setLoadDetails(
                loadedAd.getSize().toString(),
                loadedAd.getNetworkName(),
                waterfallName,
                waterfallSize,
                waterfallLatencyMillis,
                loadedAd.getCreativeId(),
                loadedAd.getRevenue()
        );

        double creative = 0.0;
        // dynamicFloorPrice is stored scaled by 1000, so it is divided back before comparing with
        // the ad's revenue, and the score is the higher of the two. For example, a floor revenue
        // of 0.002 with a dynamic value of 0.5 gives dynamicFloorPrice 3.0, and an ad revenue of
        // 0.0025 then scores max(0.0025, 0.003) = 0.003.
        if (dynamicFloorPrice == 0) {
            creative = loadedAd.getRevenue();
        } else {
            creative = Math.max(loadedAd.getRevenue(), dynamicFloorPrice  / 1000);
        }
        setScore(creative);
        super.reportLoad();
    }

    /**
     * Builds the MAX ad for the configured unit id and attaches the shared listener before any
     * load. When caching is enabled for this id, automatic retries inside MAX are turned off
     * through an extra parameter. The PubMatic test setting follows the SDK debug flag.
     */
    public final void createAd() {
        interstitialAd = new MaxInterstitialAd(idConfig.getId());
        interstitialAd.setListener(adListener);
        applyExtraParameters(interstitialAd);

        PubMaticBridge.getInstance().setInterstitialTest(interstitialAd, OxAdSdkManager.getInstance().isDebugEnabled());

        if(idConfig.isCacheEnabled()){
            interstitialAd.setExtraParameter("disable_auto_retries", "true");
        }
    }

    /**
     * Asks the APS manager whether this unit's APS id should get an APS bid before the MAX load.
     */
    public final boolean shouldLoadAps() {
        return OxApsAdManager.getInstance().shouldLoadApsInterstitial(idConfig.getMaxApsId());
    }

    public final void loadApsAd() {
        AdLog.debug( "OxMaxInterstitialAd","Request OxMaxInterstitialAd Aps " + idConfig.getId());
        // The load start time is set here, before the APS request, so timing covers the bid fetch
        // as well as the later MAX load.
        getMetrics().setLoadStartTime(System.currentTimeMillis());
        AdEventLogger.logApsRequest(placementParams, metrics);
        OxApsAdManager.getInstance().loadApsInterstitialAd(
                OxAdSdkManager.getInstance().getContext(),
                apsCallback,
                idConfig.getMaxApsId(),
                idConfig.getApsType()
        );
    }

    /**
     * Without a usable dynamic value and floor revenue, the floor parameter is cleared to null and
     * the ad loads with no floor. Otherwise the floor is computed and set first, and then the load
     * starts.
     */
    public final void loadMaxAd() {
        double jumpHeightPercentage = idConfig.getDynamic();
        double adFloorRevenue = getPlacementParams().getRevenue();
        AdLog.debug( "OxMaxInterstitialAd",String.format(Locale.ENGLISH, "Request OxMaxInterstitialAd %s, FloorRevenue: %s, JumpHeightPer: %s",
                idConfig.getId(), adFloorRevenue, jumpHeightPercentage));
        if(!bothPositive(jumpHeightPercentage, adFloorRevenue)){
            if (interstitialAd != null) {
                interstitialAd.setExtraParameter("jC7Fp", null);
            }
            resetLoadState();
            return;
        }
        updateFloorPrice(jumpHeightPercentage, adFloorRevenue);
        resetLoadState();
    }

    public final void updateFloorPrice(double jumpHeightPercentage, double adFloorRevenue) {
        MaxSdkWrapper.getInstance().disableCacheForAdUnit(idConfig.getId());
        // Floor is floor revenue times (1 + dynamic value) times 1000; for example, 0.002 and 0.5
        // give 0.002 × 1.5 × 1000 = 3.0. Caching for this unit id is disabled in the MAX settings
        // before the floor is applied.
        dynamicFloorPrice = adFloorRevenue * (jumpHeightPercentage + 1) * 1000.0;
        AdLog.debug( "OxMaxInterstitialAd","Dynamic floorPrice: " + dynamicFloorPrice);
        interstitialAd.setExtraParameter("jC7Fp", formatPrice(dynamicFloorPrice));
    }

    /**
     * Shared end of every load path: clears per-load state in the base class, recreates the ad if
     * it was released, then asks MAX to load.
     */
    public final void resetLoadState() {
        clearLoadState();
        if (interstitialAd == null) {
            createAd();
        }
        interstitialAd.loadAd();
    }

}
