/*
 * Base class for app-open ads, built on BaseFullscreenAd. The factory returns a
 * NextGenOpenAdsHelper or an AppOpenAdHelper. requestAd clears the load and display flags before
 * delegating, and subclasses then report outcomes through the *2 callbacks and onAdClosed, which
 * pass each event to the OpenAdsListener and to AdEventReporter. loadReturned limits each request
 * to one load result at the listener. Every load failure also calls reloadOnLoadFailed, and every
 * display failure calls reloadOnAdShowFail.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.openads.OpenAdsListener;

/**
 * 开屏广告基类，定义广告 API
 */
public abstract class BaseOpenAds extends BaseFullscreenAd {

    public OpenAdsListener openAdsListener;
    /**
     * Cleared by requestAd and set by the first success or reported failure of that request.
     */
    public boolean loadReturned = false;

    public BaseOpenAds(Activity activity, String placeId, String adUnitId) {
        super(activity, placeId, adUnitId);
    }

    public static BaseOpenAds create(Activity activity, Mediation mediation, String placeId, String adUnitId) {
        if (mediation == Mediation.NextGen) {
            return new NextGenOpenAdsHelper(activity, placeId, adUnitId);
        }
        return new AppOpenAdHelper(activity, placeId, adUnitId);
    }

    @Override
    public AdFormat getAdFormat() {
        return AdFormat.OPEN_ADS;
    }

    @Override
    public void forceCloseAd(String serial, String nid) {
        if (openAdsListener != null) {
            openAdsListener.onAdDisplayFailed(nid);
        }
    }

    @Override
    public void requestAd(String unitId, Mediation mediation) {
        // All three flags are cleared before delegating, so any callback that super.requestAd
        // triggers already sees the fresh per-request state.
        loadFailed = false;
        displayFailed = false;
        loadReturned = false;
        super.requestAd(unitId, mediation);
    }

    @Override
    public void loadAd(String adUnit, boolean adWin) {
        super.loadAd(adUnit, adWin);
    }

    /**
     * Does not display anything itself: it records the unit and reports the show using adPosition
     * and adLayout captured by onAdLoaded2.
     */
    public void showAd(Activity activity, String serial) {
        AdLog.debugTagged("BaseOpenAdsHelper", "show ad");
        this.showingUnitId = serial;
        AdEventReporter.reportAdShow(adFormat, getUnitIds(), serial, adPosition, adLayout, requestTime, adId);
    }

    @Override
    public void destroy() {
        // The superclass teardown runs first; the listener is cleared afterwards.
        super.destroy();
        AdLog.debugTagged("BaseOpenAdsHelper", "destroy ad for " + adId);
        openAdsListener = null;
        status = "Ad is idle";

    }

    public void setAdListener(OpenAdsListener listener) {
        this.openAdsListener = listener;
    }

    public void onAdLoaded2(String nid, String adUnit, long innPosition, String paid, String adType, String adUnitId, int extraParamInt, long loadTime, String adTypeName, double value) {
        // retryCount is reset even when the result is ignored. adType and adTypeName become
        // adPosition and adLayout for the later showAd report.
        retryCount = 0;
        if (!loadReturned) {
            loadReturned = true;
            this.adPosition = adType;
            this.adLayout = adTypeName;
            status = "Ad load success";
            lastError = "";
            if (openAdsListener != null) {
                openAdsListener.onAdLoaded();
            }

            // Unlike the native class, the loaded event is reported whether or not a listener is
            // attached.
            AdEventReporter.reportAdLoaded(adFormat, nid, adUnit, innPosition, paid, adType, adUnitId, extraParamInt, loadTime, adTypeName, value, requestTime);
        } else {
            AdEventReporter.reportListenerInterrupt(adFormat, getUnitIds(), adUnit, "Ad_Loaded", "load status idle", requestTime);
        }
    }


    public void onAdLoadFailed2(String serial, String nid, String reason, String adPaid, long lT) {
        AdLog.debugTagged("BaseOpenAdsHelper", "Ad failed to load for " + serial + ", error info: " + reason);

        // The listener hears about a failure at most once per request, and never once loadFailed
        // is set or a result has already returned. reloadOnLoadFailed below runs in every case.
        if (openAdsListener != null && !loadFailed && !loadReturned) {
            loadReturned = true;
            status = "Ad load failed";
            lastError = nid;
            AdEventReporter.reportAdFailed(adFormat, getUnitIds(), adPaid, reason, lT, requestTime);
            openAdsListener.onAdLoadFailed(reason);
        } else if (openAdsListener == null) {
            AdEventReporter.reportListenerInterrupt(adFormat, getUnitIds(), adPaid, "Ad_Failed", "listener is null", requestTime);
        } else {
            AdEventReporter.reportListenerInterrupt(adFormat, getUnitIds(), adPaid, "Ad_Failed", "load status idle", requestTime);
        }
        reloadOnLoadFailed();
    }

    public void onAdDisplayed2(String serial, String pid, String l, String adKey, String adLoss, int adTime, long creative, String ip, double adType) {
        AdLog.debugTagged("BaseOpenAdsHelper", "Ad displayed for " + serial);
        // Set on every display.
        reloadPending = true;
        status = "Ad has already shown";
        lastCloseTime = System.currentTimeMillis();
        if (openAdsListener != null) {
            openAdsListener.onAdDisplayed();
        }
        AdEventReporter.reportAdImpression(adFormat, adId, pid, l, adKey, adLoss, adTime, creative, ip, adType, requestTime);
    }

    public void onAdDisplayFailed2(String serial, String errorCode, String token, String network, String priority, String auction, int minimumBid, String nid, long bidMultiplier) {
        // The failure is passed to the listener unless displayFailed is already set.
        if (openAdsListener != null && !displayFailed) {
            openAdsListener.onAdDisplayFailed(errorCode);
        }
        AdEventReporter.reportAdShowFailed(adFormat, adId, token, network, priority, auction, minimumBid, nid, errorCode, bidMultiplier, requestTime);
        // The reload runs after the report, whether or not the listener was told.
        reloadOnAdShowFail();
    }

    public void onAdClicked2(String serial, String pid, String adLoaded, String adKey, String adLoss, int adTime, String nid, double bidMultiplier) {
        if (openAdsListener != null) {
            openAdsListener.onAdClicked();
        }
        AdEventReporter.reportAdClick(adFormat, adId, pid, adLoaded, adKey, adLoss, adTime, nid, bidMultiplier, requestTime);
    }

    public void onAdClosed(String serial, String pid, String adLoaded, String adKey, String adLoss, int adTime, long creative, String ip, double adType, long yrGid) {
        AdLog.debugTagged("BaseOpenAdsHelper", "Ad closed for " + serial);
        // Status and listener are updated before the close event is reported.
        status = "Ad is close";
        if (openAdsListener != null) {
            openAdsListener.onAdClosed();
        }
        AdEventReporter.reportAdClose(adFormat, adId, pid, adLoaded, adKey, adLoss, adTime, creative, ip, adType, yrGid, requestTime);
    }
}
