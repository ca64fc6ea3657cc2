/*
 * Base for banner placements built on AdHelper: create picks NextGenBannerAd for the NextGen
 * mediation and a DefaultBannerAd for any other. loadAd and show only record state and send
 * events, while the onAd callbacks update status and lastError, notify the app's BannerAdListener
 * when one is set, and report each event with the unit ids and the requestTime set by the last
 * loadAd.
 */
package com.adsdk.core;

import android.app.Activity;
import android.view.ViewGroup;

import com.adsdk.android.ads.banner.BannerAdListener;
import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;

public abstract class BannerAd extends AdHelper implements AdCallbackListener {
    public Activity activity;
    public BannerAdListener bannerListener;

    @Override
    public AdFormat getAdFormat() {
        return AdFormat.BANNER;
    }

    public BannerAd(Activity activity, String unitIds, String adUnitName) {
        super(unitIds, adUnitName);
        this.activity = activity;
    }

    public static BannerAd create(Activity activity, Mediation mediation, String unitIds, String adUnitName) {
        BannerAd bannerAd;
        if (mediation == Mediation.NextGen) {
            bannerAd = new NextGenBannerAd(activity, unitIds, adUnitName);
        } else {
            // The empty braces create an anonymous subclass of DefaultBannerAd rather than an
            // instance of it directly.
            bannerAd = new DefaultBannerAd(activity, unitIds, adUnitName) {};
        }
       return bannerAd;
    }

    @Override
    public void loadAd(String unitId, boolean force) {
        AdLog.debugTagged("OxBannerAd", "Loading ad for " + adId);
        loadingUnitId = unitId;
        status = "Ad is loading";
        // lastLoadTime and requestTime are both set to the current time; every later report from
        // the callbacks carries requestTime, tying it to this request.
        lastLoadTime = System.currentTimeMillis();
        requestTime = System.currentTimeMillis();
        AdEventReporter.reportAdRequestIdle(adFormat,adUnitIds.toString(),unitId,requestTime);
    }

    @Override
    public void onCallbackResult(String unitId, String errorMessage) {
        // Only the "Ad Not Ready" message is extended with status and failure interval, which also
        // moves lastFailTime to now before elapsedSince reads it; the super call then resets
        // lastFailTime when errorMessage is null.
        if ("Ad Not Ready".equals(errorMessage)){
            errorMessage = withFailureReason(errorMessage);
        }
        AdEventReporter.reportAdShowSimple(adFormat,getUnitIds(),unitId,errorMessage,elapsedSince(lastFailTime),isConnected(),requestTime,lastError);
        super.onCallbackResult(unitId, errorMessage);
    }
    public void show(ViewGroup container, String unitId) {
        AdLog.debugTagged("OxBannerAd", "show ad for " + adId);
        shownUnitId = unitId;
        AdEventReporter.reportAdShowing(adFormat,getUnitIds(),unitId, adPosition, adLayout, requestTime,adId);
    }

    public void setListener(BannerAdListener listener) {
        this.bannerListener = listener;
    }

    @Override
    public void destroy() {
        AdLog.debugTagged("OxBannerAd", "destroy ad for " + adId);
        // Clears only the listener and status; AdHelper.destroy is not called from this override.
        this.bannerListener = null;
        this.status = "Ad is idle";
    }

    public void onAdLoaded(String unitId, String currentUnitId, long requestResult, String metaNetworkName, String adPosition, String adLayout, int layerLevel, long requestElapsedTime, String sdkVersion, double revenue) {
        AdLog.debugTagged("OxBannerAd", "Ad loaded for " + unitId);
        this.adPosition  = adPosition;
        this.adLayout  = sdkVersion;
        this.status = "Ad load success";
        // Success clears lastError so later onCallbackResult reports no longer carry the previous
        // failure reason.
        this.lastError = "";
        this.lastLoadTime = System.currentTimeMillis();
        if (bannerListener != null) {
            bannerListener.onAdLoaded();
        }
        AdEventReporter.reportAdLoaded(adFormat,getUnitIds(),currentUnitId, requestResult, metaNetworkName, adPosition, adLayout, layerLevel, requestElapsedTime, sdkVersion, revenue, requestTime);
        // The memory-limit check runs after the load report, and its own report follows
        // onMemoryLimitReached.
        if(OxRemoteConfigHelper.isMemoryLimitReached(adFormat)) {
            onMemoryLimitReached();
            AdEventReporter.reportMemoryLimited(adFormat,getUnitIds(),currentUnitId,requestTime);
        }
    }

    public void onAdLoadFailed(String unitId, String reason, String errorMessage, String currentUnitId, long requestElapsedTime) {
        AdLog.debugTagged("OxBannerAd", "Ad failed to load for " + unitId + ", error info: " + errorMessage);
        this.status = "Ad load failed";
        // reason, not errorMessage, is kept as lastError for later reports; errorMessage goes to
        // the listener and to the failure report.
        this.lastError = reason;
        this.lastLoadTime = System.currentTimeMillis();
        if (this.bannerListener != null) {
            this.bannerListener.onAdLoadFailed(errorMessage);
        }
        AdEventReporter.reportAdFailed(adFormat,getUnitIds(),currentUnitId,errorMessage,requestElapsedTime,requestTime);
    }

    public void onAdDisplayed(String currentUnitId, String metaNetworkName, String placement, String adCreativeId, String rawData, int layerLevel, long requestElapsedTime, String sdkVersion, double revenue) {
        AdLog.debugTagged("OxBannerAd", "Ad displayed for " + currentUnitId);
        this.status = "Ad has already shown";
        if (bannerListener != null) {
            bannerListener.onAdDisplayed();
        }
        AdEventReporter.reportAdImpression(adFormat,getUnitIds(), metaNetworkName, placement, adCreativeId, rawData, layerLevel, requestElapsedTime, sdkVersion, revenue, requestTime);
    }

    public void onAdClicked(String currentUnitId, String metaNetworkName, String placement, String adCreativeId, String rawData, int layerLevel, String sdkVersion, double revenue) {
        AdLog.debugTagged("OxBannerAd", "Ad clicked for " + currentUnitId);
        if (this.bannerListener != null) {
            this.bannerListener.onAdClicked();
        }
        AdEventReporter.reportAdClick(adFormat,getUnitIds(), metaNetworkName, placement, adCreativeId, rawData, layerLevel, sdkVersion, revenue, requestTime);
    }

    public void onAdOpened() {
        if (this.bannerListener != null) {
            this.bannerListener.onAdOpened();
        }
    }

    public void onAdClosed(String currentUnitId, String metaNetworkName, String placement, String adCreativeId, String rawData, int layerLevel, long requestElapsedTime, String sdkVersion, double revenue, long time) {
        AdLog.debugTagged("OxBannerAd", "Ad closed for " + currentUnitId);
        if (this.bannerListener != null) {
            this.bannerListener.onAdClosed();
        }

        AdEventReporter.reportAdClose(adFormat,getUnitIds(), metaNetworkName, placement, adCreativeId, rawData, layerLevel, requestElapsedTime, sdkVersion, revenue, time, requestTime);
    }

    public void onAdExpanded() {
        // Reading the field once into a local means the null check and the call use the same
        // listener even if another thread clears the field in between.
        BannerAdListener bannerAdListener = this.bannerListener;
        if (bannerAdListener != null) {
            bannerAdListener.onAdExpanded();
        }
    }

    public void onAdCollapsed() {
        BannerAdListener bannerAdListener = this.bannerListener;
        if (bannerAdListener != null) {
            bannerAdListener.onAdCollapsed();
        }
    }

}
