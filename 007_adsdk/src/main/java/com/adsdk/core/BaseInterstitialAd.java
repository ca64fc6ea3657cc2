/*
 * Interstitial layer over BaseFullscreenAd that turns mediation callbacks into listener calls and
 * analytics events. create picks the concrete class from the mediation; requestAd resets
 * per-request flags, loads go through the parent, and the onAd* callbacks update mAdStatus, report
 * to AdEventReporter and then notify mListeners. A load success resets the retry counter, a final
 * failure may schedule a backoff reload, and the display, display-failure and close callbacks
 * cancel the display-check timer that showAd starts. When no listener is set, most callbacks
 * report a listener interrupt instead.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;

/**
 * Routes interstitial callbacks to one listener. isReturn makes sure the listener hears at most
 * one load result per requestAd.
 */
public abstract class BaseInterstitialAd extends BaseFullscreenAd {

    /**
     * Single listener; setAdListener replaces it and destroy clears it.
     */
    public InterstitialAdListener mListeners;
    public boolean isReturn = false;

    public BaseInterstitialAd(Activity activity, String adId, String adUnitId) {
        super(activity, adId, adUnitId);
    }

    @Override
    public AdFormat getAdFormat() {
        return AdFormat.INTERSTITIAL;
    }

    public static BaseInterstitialAd create(
            Activity activity,
            Mediation mediation,
            String adId,
            String adUnitId
    ) {
        // Any mediation other than NextGen, including null, yields the Max helper.
        if (mediation == Mediation.NextGen) {
            return new NextGenInterstitialAd(activity, adId, adUnitId);
        } else {
            return new MaxInterstitialAdHelper(activity, adId, adUnitId);
        }
    }

    @Override
    public void onCallbackResult(String adId, final String message) {
        String message1 = message;
        // A bare "Ad Not Ready" is replaced by the waterfall's failure reason, so both the report
        // and the parent receive the underlying cause.
        boolean error = "Ad Not Ready".equals(message1);
        if (error) {
            message1 = getWaterfallFailureReason(message1);
        }
        AdEventReporter.reportCallbackResult(
                mAdFormat, getAdUnitId(), adId, message1,
                getElapsedTime(mFailedTime), getNetworkStatus(),
                mRequestTime, mErrorCodes
        );
        super.onCallbackResult(adId, message1);
    }

    @Override
    public void requestAd(String adUnitId, Mediation mediation) {
        isReloadFailed = false;
        isShowFailed = false;
        // Cleared before super.requestAd so that results of the new request can reach the listener
        // again.
        isReturn = false;
        super.requestAd(adUnitId, mediation);
    }

    @Override
    public void loadAd(String adUnitId, boolean isReload) {
        super.loadAd(adUnitId, isReload);
    }

    public void showAd(Activity activity, String adUnitId) {
        AdLog.debugTagged("BaseInterstitialAdHelper", "show ad");
        // Arms the 10-second stuck-display check; onAdDisplayed, onAdDisplayFailed or onAdClosed
        // cancel it.
        startDisplayCheck(activity);
        mShownUnitId = adUnitId;
        AdEventReporter.reportAdShowing(mAdFormat, getAdUnitId(), adUnitId, mPosition, mLayout, mRequestTime, adId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListeners = listener;
    }

    @Override
    public void destroy() {
        super.destroy();
        AdLog.debugTagged("BaseInterstitialAdHelper", "destroy ad for " + adId);
        mListeners = null;
        mAdStatus = "Ad is idle";
        cancelDisplayCheck();
    }

    @Override
    public void forceCloseAd(String adId, String info) {
        // Copied to a local so the null check and the call use the same reference; with no
        // listener, the forced close goes unreported.
        AdEventListener2 listeners = mListeners;
        if (listeners != null) {
            listeners.onAdDisplayFailed(info);
        }
    }

    public void onAdLoaded(
            String adId,
            String adUnitId,
            long duration,
            String adSource,
            String price,
            String account,
            int revenuePrecision,
            long creativeId,
            String plans,
            double ecpm
    ) {
        AdLog.debugTagged("BaseInterstitialAdHelper", "Ad loaded for " + adId);
        // Any success, even one ignored below, resets the backoff counter, so the next failure
        // waits 2^1 = 2 s if mMaxRetryAttempt is at least 1.
        mRetryAttempt = 0;
        // Only the first load result of a request reaches the listener; a later one, such as a
        // retry that succeeds after a reported failure, is logged as an interrupt.
        if (!isReturn) {
            mAdStatus = "Ad load success";
            isReturn = true;
            mErrorCodes = "";
            if (mListeners != null) {
                AdEventReporter.reportAdLoaded(mAdFormat, getAdUnitId(), adUnitId, duration, adSource, price, account, revenuePrecision, creativeId, plans, ecpm, mRequestTime);
                mListeners.onAdLoaded();
            } else {
                AdEventReporter.reportListenerInterrupt(mAdFormat, getAdUnitId(), adUnitId, "Ad_Loaded", "listener is null", mRequestTime);
            }
        } else {
            AdEventReporter.reportListenerInterrupt(mAdFormat, getAdUnitId(), adUnitId, "Ad_Loaded", "load status idle", mRequestTime);
        }
    }

    public void onAdLoadFailed(String adId, String message, String placement, String network, long duration) {
        AdLog.debug("onAdLoadFailed mAdStatus = " + mAdStatus + ", isAllFailed : " + isAllFailed + "," + "isReturn : " + isReturn);
        // The listener hears of a failure only once all sources failed, outside a retry cycle, and
        // only if no result was delivered yet; failures of retry loads stay silent.
        if (mListeners != null && !isReloadFailed && isAllFailed && !isReturn) {
            isReturn = true;
            mAdStatus = "Ad load failed";
            mErrorCodes = message;
            AdEventReporter.reportAdFailed(mAdFormat, getAdUnitId(), network, placement, duration, mRequestTime);
            mListeners.onAdLoadFailed(placement);
        } else {
            if (mListeners == null) {
                AdEventReporter.reportListenerInterrupt(mAdFormat, getAdUnitId(), network, "Ad_Failed", "listener is null", mRequestTime);
            } else {
                AdEventReporter.reportListenerInterrupt(mAdFormat, getAdUnitId(), network, "Ad_Failed", "load status idle", mRequestTime);
            }
        }
        // A reload is scheduled when every source failed and either isCurrentUnitMissing() is
        // false or currentUnitId equals adId; this runs even when the listener was not told.
        if (isAllFailed && (!isCurrentUnitMissing() || currentUnitId.equals(adId))) {
            AdLog.debugTagged("BaseInterstitialAdHelper", "reloadOnLoadFailed");
            reloadOnLoadFailed();
        }
    }

    public void onAdDisplayed(String adId, String adUnitId, String adSource, String price, String account, int revenuePrecision, long creativeId, String plans, double ecpm) {
        AdLog.debugTagged("BaseInterstitialAdHelper", "Ad displayed for " + adId);
        // canReload is set on display and cleared again by the next requestAd in the parent.
        canReload = true;
        cancelDisplayCheck();
        mAdStatus = "Ad has already shown";
        timeClosed = System.currentTimeMillis();
        if (mListeners != null) {
            AdEventReporter.reportAdImpression(mAdFormat, getAdUnitId(), adUnitId, adSource, price, account, revenuePrecision, creativeId, plans, ecpm, mRequestTime);
            mListeners.onAdDisplayed();
        } else {
            AdEventReporter.reportListenerInterrupt(mAdFormat, getAdUnitId(), adUnitId, "Ad_Show", "listener is null", mRequestTime);
        }
    }

    public void onAdDisplayFailed(String adId, final String message, String adSource, String price, String account, String tag, int revenuePrecision, String displayRoot, long duration) {
        AdLog.debugTagged("BaseInterstitialAdHelper", "Ad display failed for " + adId + ", error info: " + message);
        cancelDisplayCheck();
        // With isShowFailed set, the notice is skipped and reported under the same interrupt tag
        // as a missing listener.
        if (mListeners != null && !isShowFailed) {
            AdEventReporter.reportAdShowFailed(mAdFormat, getAdUnitId(), adSource, price, account, tag, revenuePrecision, displayRoot, message, duration, mRequestTime);
            mListeners.onAdDisplayFailed(message);
        } else {
            AdEventReporter.reportListenerInterrupt(mAdFormat, getAdUnitId(), adSource, "Ad_Show_Failed", "listener is null", mRequestTime);
        }
        // The show-failure reload runs whether or not the listener was notified.
        reloadOnAdShowFail();
    }

    public void onAdClicked(String adId, String adUnitId, String adSource, String price, String account, int revenuePrecision, String plans, double ecpm) {
        AdLog.debugTagged("BaseInterstitialAdHelper", "Ad clicked for " + adId);
        if (mListeners != null) {
            AdEventReporter.reportAdClick(mAdFormat, getAdUnitId(), adUnitId, adSource, price, account, revenuePrecision, plans, ecpm, mRequestTime);
            mListeners.onAdClicked();
        } else {
            AdEventReporter.reportListenerInterrupt(mAdFormat, getAdUnitId(), adUnitId, "Ad_Click", "listener is null", mRequestTime);
        }
    }

    public void onAdClosed(String adId, String adUnitId, String adSource, String price, String account, int revenuePrecision, long creativeId, String plans, double ecpm, long closeTime) {
        AdLog.debugTagged("BaseInterstitialAdHelper", "Ad closed for " + adId);
        cancelDisplayCheck();
        mAdStatus = "Ad is close";
        if (mListeners != null) {
            AdEventReporter.reportAdClose(mAdFormat, getAdUnitId(), adUnitId, adSource, price, account, revenuePrecision, creativeId, plans, ecpm, closeTime, mRequestTime);
            mListeners.onAdClosed();
        } else {
            AdEventReporter.reportListenerInterrupt(mAdFormat, getAdUnitId(), adUnitId, "Ad_Close", "listener is null", mRequestTime);
        }
        // The close reload comes after the listener's onAdClosed, so the app sees the close first.
        reloadOnAdClose();
    }

}
