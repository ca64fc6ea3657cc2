/*
 * Runs a Google Mobile Ads interstitial through the BaseAd contract. setListener stores the task
 * listener and starts a load on the main thread. loadCallback keeps the loaded ad, attaches the
 * full-screen and paid-event callbacks, and reports the outcome through notifyLoaded or
 * notifyLoadFailed. loadAd does not request anything; it shows the ad already held. The
 * interstitialAd field is the shared state: isReady reports whether it is non-null, and release
 * clears it after a dismiss or a failed show, so the next display needs a new setListener call.
 */
package com.adsdk.core;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.HashMap;

/**
 * Admob 插屏广告
 */
public class AdmobInterstitialAd2 extends BaseAd {

    /**
     * Null until onAdLoaded runs and null again after release. isReady, loadAd, reportLoad and the
     * paid-event listener all read it.
     */
    public InterstitialAd interstitialAd;
    /**
     * May be null; every use below checks it first.
     */
    public final AdEventListener eventCallback;

    public final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            super.onAdLoaded(ad);
            interstitialAd = ad;
            // Both callbacks are attached before notifyLoaded, so a caller reacting to the load
            // already finds them in place.
            interstitialAd.setFullScreenContentCallback(fullScreenCallback);
            interstitialAd.setOnPaidEventListener(paidEventListener);
            notifyLoaded(AdmobInterstitialAd2.this);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // Only the message text is forwarded; the error code is dropped here.
            String reason = loadAdError.getMessage();
            notifyLoadFailed(AdmobInterstitialAd2.this, reason);
        }
    };

    public final OnPaidEventListener paidEventListener = adValue -> {
        String adapterClassName = "unknown";
        // With no ad held, revenue is still tracked, attributed to the adapter name "unknown".
        if (interstitialAd != null) {
            ResponseInfo responseInfo = interstitialAd.getResponseInfo();
            adapterClassName = responseInfo.getMediationAdapterClassName();
        }
        AdEventLogger.trackAdmobRevenue(adapterClassName, adValue, getMetrics());
    };

    public final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            // The impression is marked before logging, so both the log and onAdDisplayed see the
            // updated metrics.
            getMetrics().markImpression();
            AdEventLogger.logAdAdapterImpression(getPlacementParams(), getMetrics());
            if (eventCallback != null) {
                eventCallback.onAdDisplayed(getMetrics());
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            getMetrics().setShowError(adError.getMessage());
            AdEventLogger.logAdAdapterShowFailed(getPlacementParams(), getMetrics());
            // The ad is cleared before eventCallback runs, so isReady is already false inside
            // onAdDisplayFailed.
            release();
            if (eventCallback != null) {
                eventCallback.onAdDisplayFailed(getMetrics(), adError.getCode(), adError.getMessage());
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            AdEventLogger.logAdAdapterClick(getPlacementParams(), getMetrics());
            if (eventCallback != null) {
                eventCallback.onAdClicked(getMetrics());
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            AdEventLogger.logAdAdapterClose(getPlacementParams(), getMetrics());
            // The ad is dropped before onAdClosed is reported, so a caller that checks isReady
            // from that callback gets false.
            release();
            if (eventCallback != null) {
                eventCallback.onAdClosed(getMetrics());
            }
        }
    };

    public AdmobInterstitialAd2(PlacementParams params, IdConfig idConfig, Activity activity, HashMap<String, Object> extraParams,
                               AdEventListener eventCallback) {
        super(params, idConfig, activity, extraParams);
        this.eventCallback = eventCallback;
    }

    @Override
    public void setListener(AdTaskListener listener) {
        this.adListener = listener;
        // Every call records stats and sends a new request on the main thread. The result arrives
        // through loadCallback.
        runOnMain(() -> {
            AdLog.debug("OxAdmobInterstitialAd", "Request AdmobInterstitialAd frequency, id = " + getAdUnitId());
            recordStats();
            AdRequest request = new AdRequest.Builder().build();
            InterstitialAd.load(activity, getAdUnitId(), request, loadCallback);
        });
    }

    @Override
    public void notifyEvent(String eventName, String value) {

    }

    @Override
    public void loadAd(String placementId) {
        // placementId is unused. The show runs about 100 ms later and only if the activity is
        // still alive. If no ad is held by then, nothing happens and no callback fires.
        postIfActive(() -> {
            if (interstitialAd != null) {
                interstitialAd.show(activity);
            }
        });
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null;
    }

    @Override
    public void release() {
        interstitialAd = null;
    }

    @Override
    public void reportLoad() {
        // Returns without calling super.reportLoad, so nothing is reported when no ad is held.
        if (interstitialAd == null) {
            return;
        }
        ResponseInfo responseInfo = interstitialAd.getResponseInfo();
        String adSourceText = responseInfo.getMediationAdapterClassName();
        // Only the mediation adapter class name is filled in; the other load-info slots are null
        // or 0.
        getMetrics().setLoadInfo(null, adSourceText, null, 0, 0, null, 0);
        super.reportLoad();
    }
}
