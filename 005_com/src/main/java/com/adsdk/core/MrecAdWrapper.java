/*
 * Base class for medium-rectangle ads that picks a concrete implementation by mediation and turns
 * lifecycle callbacks into status text, listener calls and tracking events. startLoading records
 * customData and loadStartTime and reports the request. onAdLoadSuccess stores networkName and
 * creativeId, which show later reports with the impression. Each callback updates statusMessage,
 * calls adListener only when it is set, and then reports to AdEventTracker. destroy clears the
 * listener, so any callback after it only logs and tracks.
 */
package com.adsdk.core;

import android.app.Activity;
import android.view.ViewGroup;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.mrec.MrecAdListener;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;

public abstract class MrecAdWrapper extends AdController implements AutoRefreshable {
    public MrecAdListener adListener;

    /**
     * The activity argument is not passed to the superclass; only adUnitId and customData are.
     */
    public MrecAdWrapper(Activity activity, String adUnitId, String customData) {
        super( adUnitId, customData );
    }

    /**
     * ADMOB yields MrecAd; any other value, including null, falls to the else branch and yields
     * MaxMrecAd.
     */
    public static MrecAdWrapper create(Activity activity, Mediation mediation, String adUnitId, String customData) {
        if (mediation == Mediation.ADMOB) {
            return new MrecAd( activity, adUnitId, customData );
        } else {
            return new MaxMrecAd( activity, adUnitId, customData );
        }
    }

    @Override
    public void clearFailureTimer(String customData, String error) {
        // Only the exact text "Ad Not Ready" is reformatted, and the show result is tracked before
        // the superclass handles the error.
        if ("Ad Not Ready".equals( error )) {
            error = formatErrorMessage( error );
        }
        AdEventTracker.trackAdShow(AdFormat.MREC, adUnitId, customData, error, placement );
        super.clearFailureTimer(customData, error);
    }

    /**
     * Only records state and reports the request; no ad is fetched here.
     */
    public void startLoading(String customData) {
        Logger.logDebug( "Loading ad for " + adUnitId );
        this.customData = customData;
        this.statusMessage = "Ad is loading";
        loadStartTime = System.currentTimeMillis();
        AdEventTracker.trackAdRequestDefault( AdFormat.MREC, adUnitId, customData );
    }

    public void show(ViewGroup adContainer, String customData) {
        Logger.logDebugTagged("OxMrecAd", "show ad for " + adUnitId);
        // customData is kept in adInfo, and the reported network and creative are those stored by
        // the most recent onAdLoadSuccess.
        this.adInfo = customData;
        AdEventTracker.trackAdShowing(AdFormat.MREC, adUnitId, customData,
                networkName, creativeId);
    }

    public void setAdListener(MrecAdListener adListener) {
        this.adListener = adListener;
    }

    public void destroy() {
        Logger.logDebugTagged("OxMrecAd", "destroy ad for " + adUnitId);
        adListener = null;
        statusMessage = "Ad is idle";
    }

    /**
     * The placement2 argument is stored as creativeId, so later show tracking reports it as the
     * creative.
     */
    public void onAdLoadSuccess(String adUnit, String customData, long loadTime, String label, String network, String placement, int style2, long style3, String placement2, double revenue) {
        Logger.logDebugTagged("OxMrecAd", "Ad loaded for " + adUnit);
        networkName = network;
        creativeId = placement2;
        statusMessage = "Ad load success";

        if (adListener != null) {
            adListener.onAdLoaded();
        }

        final AdFormat curFormat = AdFormat.MREC;
        AdEventTracker.trackAdLoaded(curFormat, adUnit, customData, loadTime, label, network, placement, style2, style3, placement2, revenue);

        // The check runs after the listener has already heard onAdLoaded, so with the memory limit
        // reached the ad is hidden straight after a reported success.
        final boolean isMemoryLimited = OxRemoteConfigHelper.isMemoryLimitReached(curFormat);
        if (isMemoryLimited) {
            hide();
            AdEventTracker.trackMemoryLimited(curFormat, adUnit, customData);
        }
    }

    public void onAdLoadFailed(String adUnit, String error, String customData, long loadTime) {
        Logger.logDebugTagged( "OxMrecAd", "Ad failed to load for " + adUnit + ", error info: " + error);
        statusMessage = "Ad load failed";

        if (adListener != null) {
            adListener.onAdLoadFailed(error);
        }
        // Tracking uses the adUnitId field, while the log line uses the adUnit argument.
        AdEventTracker.trackAdFailed(AdFormat.MREC, adUnitId, customData, error, loadTime);
    }

    public void onAdDisplayed(String adUnit, String customData, String label, String network, String placement, int style2, long style3, String placement2, double revenue) {
        Logger.logDebugTagged( "OxMrecAd", "Ad displayed for " + adUnit);
        statusMessage = "Ad has already shown";

        if (adListener != null) {
            adListener.onAdDisplayed();
        }
        AdEventTracker.trackAdImpression(AdFormat.MREC, adUnitId, customData, label, network, placement, style2, style3, placement2, revenue);
    }

    public void onAdClicked(String adUnit, String customData, String label, String network, String placement, int style2, String placement2, double revenue) {
        Logger.logDebugTagged( "OxMrecAd", "Ad clicked for " + adUnit);

        if (adListener != null) {
            adListener.onAdClicked();
        }
        AdEventTracker.trackAdClick( AdFormat.MREC, adUnitId, customData, label, network, placement, style2, placement2, revenue);
    }

    public void notifyAdOpened() {
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }

    public void notifyAdExpanded() {
        if (adListener != null) {
            adListener.onAdExpanded();
        }
    }

    public void notifyAdCollapsed() {
        if (adListener != null) {
            adListener.onAdCollapsed();
        }
    }
}
