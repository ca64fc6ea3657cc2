/*
 * Base class for native ads. The static factory picks the NextGen or the default loader subclass
 * from the mediation value. Subclasses start loads through loadAd and feed results back through
 * the onAd* callbacks, which pass each event to the NativeAdListener when one is set and report it
 * through AdEventReporter. loadReturned lets only the first success or the final failure of a load
 * reach the listener, and nothing in this class sets it back to false. When every unit has failed,
 * a delayed reload is posted on mainHandler3, and destroy removes those posts and drops the
 * listener.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdContainerView;
import com.adsdk.android.ads.nativead.OxNativeAdInfo;
import com.adsdk.android.ads.nativead.ViewBinder;

import java.util.concurrent.TimeUnit;

/**
 * 原生广告基类，定义广告 API
 */
public abstract class BaseNativeAd2 extends AdHelper implements BaseCallbackListener {

    public NativeAdListener listener;
    public ViewBinder viewBinder;
    public OxNativeAdContainerView adContainerView;
    public Context context;
    public OxNativeAdInfo adInfo;
    /**
     * Set by the first success or the terminal failure that reaches the listener; after that,
     * further onAdLoaded and onAdLoadFailed calls are only reported as "load status idle"
     * interrupts.
     */
    public boolean loadReturned = false;
    /**
     * isReloadOnNetworkBack returns this value, so it decides whether reloadOnLoadFailed schedules
     * anything.
     */
    public boolean reloadEnabled;
    /**
     * Set to true whenever reloadOnLoadFailed passes its reload and network checks, including on
     * the path that returns without posting a retry.
     */
    public boolean reloadPending2 = false;
    /**
     * Main-looper handler that runs the delayed reload retries; destroy and reloadOnLoadFailed
     * clear all of its callbacks, so at most one retry is queued at a time.
     */
    public final Handler mainHandler3 =  new Handler(Looper.getMainLooper());

    public BaseNativeAd2(Context context, String adId, String key) {
        super(adId, key);
        this.context = context;
        // isEnableWaterfall is read once here, after super(adId, key) has run, so later changes to
        // that setting do not affect this instance.
        reloadEnabled = isEnableWaterfall();
    }

    /**
     * Any mediation other than NextGen, including null, yields a MaxNativeAdLoader2.
     */
    public static BaseNativeAd2 create(Context context, Mediation mediation, String placeId, String adUnitId) {
        if (mediation == Mediation.NextGen) {
            return new NextGenNativeAd(context, placeId, adUnitId);
        }
        return new MaxNativeAdLoader2(context, placeId, adUnitId);
    }

    public OxNativeAdInfo getAdInfo() {
        return adInfo;
    }

    @Override
    public AdFormat getAdFormat() {
        return AdFormat.NATIVE;
    }


    public abstract boolean isReadyToShow();

    public void setViewBinder(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    public void setAdContainerView(OxNativeAdContainerView adContainerView) {
        this.adContainerView = adContainerView;
    }

    @Override
    public boolean isReloadOnNetworkBack() {
        return reloadEnabled;
    }

    @Override
    public void loadAd(String source, boolean rw) {
        AdLog.debugTagged("OxNativeAd", "Loading ad for " + adId);
        loadingUnitId = source;
        status = "Ad is loading";
        lastLoadTime = System.currentTimeMillis();
        requestTime = System.currentTimeMillis();
        AdEventReporter.reportAdRequest(adFormat, getUnitIds(), source, errorCode, requestTime, status, rw);
    }

    @Override
    public void onCallbackResult(String adLoss, String adError) {
        // An "Ad Not Ready" error is enriched with a failure reason before it is reported; any
        // other error passes unchanged to both the report and the super implementation.
        if ("Ad Not Ready".equals(adError)) {
            adError = withFailureReason(adError);
        }
        AdEventReporter.reportAdShowSimple(adFormat, getUnitIds(), adLoss, adError, elapsedSince(lastFailTime), isConnected(), requestTime, lastError);
        super.onCallbackResult(adLoss, adError);
    }

    public void showAd(ViewGroup view, String nid) {
        AdLog.debugTagged("OxNativeAd", "show ad for " + adId);
        this.showingUnitId = nid;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        AdLog.debugTagged("OxNativeAd", "destroy ad for " + adId);
        mainHandler3.removeCallbacksAndMessages(null);
        listener = null;
        status = "Ad is idle";
    }

    public void onAdLoaded(String adSource, String uuid, long noFill, String adMsg, String adType, String codeAlias, int loadDuration, long impDuration, String errorHint, double realRevenue) {
        AdLog.debugTagged("OxNativeAd", "Ad loaded for " + adSource);
        // retryCount is reset even when the result is ignored below, so the back-off in
        // reloadOnLoadFailed starts again from 2 seconds.
        retryCount = 0;
        if (!loadReturned) {
            status = "Ad load success";
            loadReturned = true;
            lastError = "";
            if (listener != null) {
                // The loaded event is reported only when a listener is present; without one, only
                // a "listener is null" interrupt is recorded.
                AdEventReporter.reportAdLoaded(adFormat, getUnitIds(), uuid, noFill, adMsg, adType, codeAlias, loadDuration, impDuration, errorHint, realRevenue, requestTime);
                listener.onAdLoaded();
            } else {
                AdEventReporter.reportListenerInterrupt(adFormat, getUnitIds(), uuid, "Ad_Loaded",  "listener is null", requestTime);
            }
        } else {
            AdEventReporter.reportListenerInterrupt(adFormat, getUnitIds(), uuid, "Ad_Loaded", "load status idle", requestTime);
        }
    }


    public void onAdLoadFailed(String adSourceUnit, String err, String adErr, String msg, long loadTime) {
        AdLog.debug("onAdLoadFailed mAdStatus = " + status + ", isAllFailed : " + allFailed + ",isReturn : " + loadReturned);
        // The listener is told only once every unit has failed (allFailed) and no result has been
        // returned. A listener that is present while allFailed is still false lands in the last
        // branch and is logged as a "load status idle" interrupt.
        if (listener != null && allFailed && !loadReturned) {
            loadReturned = true;
            status = "Ad load failed";
            lastError = err;
            AdEventReporter.reportAdFailed(adFormat, getUnitIds(), msg, adErr, loadTime, requestTime);
            listener.onAdLoadFailed(adErr);
        } else if (listener == null) {
            AdEventReporter.reportListenerInterrupt(adFormat, getUnitIds(), msg, "Ad_Failed",  "listener is null", requestTime);
        } else {
            AdEventReporter.reportListenerInterrupt(adFormat, getUnitIds(), msg, "Ad_Failed", "load status idle", requestTime);
        }
        // The reload runs whether or not a listener is set. It needs allFailed and either a
        // current unit that is not missing or a current unit equal to the failing one.
        if (allFailed && (!isCurrentUnitMissing() || currentUnitId.equals(adSourceUnit))) {
            AdLog.debugTagged("OxNativeAd", "reloadOnLoadFailed");
            reloadOnLoadFailed();
        }

    }

    public void onAdDisplayed(String serial, String nid, String adMsg, String sdkName, String placementName, int tier, long noRenTime, String limit, double version) {
        AdLog.debugTagged("OxNativeAd", "Ad displayed for " + serial);
        status = "Ad has already shown";
        // lastCloseTime is stamped when the ad is displayed, not when it is closed.
        lastCloseTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onAdDisplayed();
        }
        // The impression is reported even when no listener is attached, as are the show-failed,
        // click and close reports below.
        AdEventReporter.reportAdImpression(adFormat, adId, nid, adMsg, sdkName, placementName, tier, noRenTime, limit, version, requestTime);
    }


    public void onAdDisplayFailed(String adGid, String errCode, String adTime, String impLog, String mid,String ecpm,int sourcePrice,String dspId, long clickTime) {
        if (listener != null) {
            listener.onAdDisplayFailed(errCode);
        }
        AdEventReporter.reportAdShowFailed(adFormat, adId, adTime, impLog, mid, ecpm, sourcePrice, dspId, errCode, clickTime, requestTime);
    }

    public void onAdClicked(String adGroupUnit, String uid, String netId, String groupId, String eventTag, int cid, String reasonDetail, double click) {
        AdLog.debugTagged("OxNativeAd", "Ad clicked for " + adGroupUnit);
        if (listener != null) {
            listener.onAdClicked();
        }
        AdEventReporter.reportAdClick(adFormat, adId, uid, netId, groupId, eventTag, cid, reasonDetail, click, requestTime);
    }

    public void onAdClosed(String adSource, String unitId, String adUnit, String errCode, String msgError, int tier, long showDuration, String network, double revenue, long closeDuration) {
        if (listener != null) {
            listener.onAdClosed();
        }
        AdEventReporter.reportAdClose(adFormat, adId, unitId, adUnit, errCode, msgError, tier, showDuration, network, revenue, closeDuration, requestTime);
    }


    /**
     * The retry count is incremented before the cap check. For a subclass other than
     * MaxNativeAdLoader2, the seventh consecutive call returns without posting, because retryCount
     * is then 7. For MaxNativeAdLoader2, isRetryable is false, so the cap never applies. Worked
     * delay with reloadInterval 5: retryCount 3 gives 2^3 = 8 s (8000 ms), and retryCount 6 gives
     * 2^5 = 32 s.
     */
    public void reloadOnLoadFailed() {
        AdLog.debug("reloadOnLoadFailed isNetworkAvailable : " + NetworkUtils.isNetworkAvailable());
        mainHandler3.removeCallbacksAndMessages(null);
        if (isReloadOnNetworkBack() && NetworkUtils.isNetworkAvailable()) {
            reloadPending2 = true;
            retryCount++;
            if (retryCount > 6 && isRetryable()) {
                return;
            }
            // Exponential back-off, capped by the reload interval
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(reloadInterval, retryCount)));
            // The retry loads pendingUnitId, not the unit that failed.
            mainHandler3.postDelayed(() -> loadAd(pendingUnitId, true), delayMillis);
        }
    }

    /**
     * Returns false only for MaxNativeAdLoader2 and its subclasses, which turns off the six-retry
     * cap in reloadOnLoadFailed.
     */
    public final boolean isRetryable() {
        return !(this instanceof MaxNativeAdLoader2);
    }
}
