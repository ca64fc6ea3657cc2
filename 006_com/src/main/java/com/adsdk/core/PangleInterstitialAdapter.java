/*
 * Loads and shows one full-screen Pangle interstitial, reporting each stage to the event tracker
 * and to the AdCallbackBase listener. load arms a timeout and requests the ad, and the inline load
 * listener stores the ad and its price before reporting success or failure to the AdTaskCallback.
 * handleEvent shows a loaded ad from the main thread with interactionCallback attached. When the
 * ad is dismissed or fails to show, onAdClosed drops it, so isReady turns false again after each
 * show attempt ends.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public class PangleInterstitialAdapter extends AdEventHandler {
    public final Activity activity;
    public final String adUnitId3;
    /**
     * Start of the current load; load durations and show-failure durations are measured from it.
     */
    public long requestTime;
    /**
     * Set in handleEvent; dismissal reports time on screen from it.
     */
    public long showTime;
    public final AdCallbackBase listener;
    public final String networkName3 = "Pangle";
    /**
     * Loaded ad. A non-null value means ready, and onAdClosed clears it.
     */
    public PAGInterstitialAd interstitialAd;
    public String showTag;
    /**
     * Bound to the looper of the constructing thread; it only carries the load timeout.
     */
    public final Handler timeoutHandler = new Handler();
    public AdTaskCallback loadListener;
    public PangleInterstitialAdapter(String placementId, Activity activity, String adUnitId3, AdCallbackBase listener, long createdTime) {
        this.adUnitId = placementId;
        this.activity = activity;
        this.adUnitId3 = adUnitId3;
        this.listener = listener;
        this.createdTime = createdTime;
        placement = "interstitial";
    }

    /**
     * Arms a single load-failure timer from the remote-configured timeout, replacing any earlier
     * one; zero or less disables it. The reason sent is the frequency followed by _Floor_Timeout.
     */
    private void startTimeout() {
        AdLog.logDebug("OxPangleInterstitialAd TimeOut " + OxRemoteConfigHelper.getTimeoutMill());
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(() -> {
            AdLog.logDebug("Request OxPangleInterstitialAd onAdLoadFailed " + "Adapter request timeout");
            if (loadListener != null) {
                loadListener.onTaskFinished(PangleInterstitialAdapter.this, frequency + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    @Override
    public void load(AdTaskCallback loadListener) {
        this.loadListener = loadListener;
        requestTime = System.currentTimeMillis();
        // The timer starts before the tracking event and the SDK request, so its countdown covers
        // the whole request.
        startTimeout();

        AdEventUtil.trackAdAdapterRequestEvent(placement, adUnitId, adUnitId3, frequency, createdTime);

        PAGInterstitialRequest pagInterstitialRequest = new PAGInterstitialRequest();
        PAGInterstitialAd.loadAd(adUnitId, pagInterstitialRequest, new PAGInterstitialAdLoadListener() {
            @Override
            public void onError(int i, String s) {
                AdLog.logDebug("OxPangleInterstitialAd onError : " + s);
                AdEventUtil.trackAdAdapterLoadFailedEvent(placement, adUnitId, adUnitId3, s, elapsedSince(requestTime), createdTime);

                // Cancels the timer so that it does not also report this request after the error.
                timeoutHandler.removeCallbacksAndMessages(null);
                if (PangleInterstitialAdapter.this.loadListener != null) {
                    PangleInterstitialAdapter.this.loadListener.onTaskFinished(PangleInterstitialAdapter.this, s);
                }
            }

            @Override
            public void onAdLoaded(PAGInterstitialAd pagInterstitialAd) {
                AdLog.logDebug("OxPangleInterstitialAd onAdLoaded, " + adUnitId);
                // Cancels the pending timeout before the success is stored and reported.
                timeoutHandler.removeCallbacksAndMessages(null);

                interstitialAd = pagInterstitialAd;

                // A numeric price text is divided by 1000, so a price of 4 gives revenue 0.004 and
                // a win report of 0.00396; anything else gives 0.
                Object priceObj = pagInterstitialAd.getExtraInfo("price");

                if (priceObj != null && AppUtils.isDouble(priceObj.toString())) {
                    revenue = Double.parseDouble(priceObj.toString()) / 1000;
                } else {
                    revenue = 0;
                }
                AdEventUtil.trackAdAdapterLoadedEvent(placement
                        , adUnitId, adUnitId3, elapsedSince(requestTime)
                        , "", "Pangle", "", 0
                        , 0, creativeId, revenue, createdTime);

                if (PangleInterstitialAdapter.this.loadListener != null) {
                    PangleInterstitialAdapter.this.loadListener.onTaskSuccess(PangleInterstitialAdapter.this);
                }
            }
        });
    }

    @Override
    public void handleEvent(String showTag) {
        // The win price and the show time are set on the calling thread; only the SDK show is
        // posted to the main looper.
        if (interstitialAd != null) {
            this.showTag = showTag;
            // report the win at 99% of the loaded price
            interstitialAd.win(revenue > 0 ? revenue * 0.99 : 0);
            showTime = System.currentTimeMillis();

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // The field is re-read inside the posted task because onAdClosed may clear it
                // before the task runs; the local copy keeps it from changing between the check
                // and the show.
                PAGInterstitialAd ad = interstitialAd;
                if (ad == null) {
                    return;
                }
                ad.setAdInteractionListener(interactionCallback);
                ad.show(activity);
            });

        } else {
            // With no loaded ad, the display failure carries zero elapsed time and the tag from
            // the previous show, because this call's tag is not stored.
            if (listener != null) {
                listener.onAdDisplayFailed(adUnitId, "ad is null", this.showTag, "", "Pangle", "pangle", 0,
                        creativeId, 0);
            }
        }
    }

    /**
     * Callbacks for a shown interstitial. Dismissal and show failure both end in onAdClosed, so
     * the spent ad is dropped.
     */
    public PAGInterstitialAdInteractionCallback interactionCallback = new PAGInterstitialAdInteractionCallback() {
        @Override
        public void onAdShowed() {
            super.onAdShowed();

            AdLog.logDebug("OxPangleInterstitialAd onAdShowed ");

            AdEventUtil.trackAdAdapterImpressionEvent(placement
                    , adUnitId, adUnitId3, null, networkName3
                    , "", -1, 0
                    , "", revenue, createdTime, duration);
            // Impressions also log revenue through a Pangle-specific tracking call, which the
            // banner adapter does not make.
            AdEventUtil.logPangleImpressionRevenue(adUnitId, revenue, placement, networkName3
                    , adUnitId3, createdTime, duration);
            if (listener != null) {
                listener.onAdDisplayed(adUnitId, showTag, null, networkName3, "", -1, 0, "", revenue);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();

            AdEventUtil.trackAdAdapterClickEvent(placement, adUnitId, adUnitId3, null, networkName3, "", -1, "", 0.0, createdTime, duration);
            if (listener != null) {
                listener.onAdClicked(adUnitId, showTag, null, networkName3, "", -1, "", revenue);
            }
        }

        @Override
        public void onAdDismissed() {
            super.onAdDismissed();

            // Time on screen counts from the showTime set in handleEvent.
            AdEventUtil.trackAdAdapterCloseEvent(placement, adUnitId, adUnitId3, null, networkName3, "", -1, 0, "", revenue, elapsedSince(showTime), createdTime, duration);
            if (listener != null) {
                listener.onAdHidden(adUnitId, showTag, null, networkName3, "", -1, 0, "", revenue, elapsedSince(showTime));
            }

            PangleInterstitialAdapter.this.onAdClosed();
        }

        @Override
        public void onAdShowFailed(PAGErrorModel pagErrorModel) {
            AdLog.logDebug("OxPangleInterstitialAd onAdShowFailed " + pagErrorModel.getErrorMessage());
            super.onAdShowFailed(pagErrorModel);

            // Show failures are timed from the load request, not from handleEvent.
            AdEventUtil.trackAdAdapterShowFailedEvent(placement, adUnitId, adUnitId3, null, networkName3, "", -1, "", pagErrorModel.getErrorMessage(), elapsedSince(requestTime), createdTime, duration);
            if (listener != null) {
                listener.onAdDisplayFailed(adUnitId, pagErrorModel.getErrorMessage(), showTag, null, networkName3, "", -1, "", elapsedSince(requestTime));
            }

            PangleInterstitialAdapter.this.onAdClosed();
        }
    };

    @Override
    public void onAdClosed() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null;
    }

    /**
     * Milliseconds from the given start to now.
     */
    public long elapsedSince(long l) {
        return System.currentTimeMillis() - l;
    }

    @Override
    public void onAdShown() {
        if (listener != null) {
            listener.onAdLoaded(adUnitId, adUnitId3, elapsedSince(requestTime), null, "Pangle", "", -1, 0, "", revenue);
        }
    }
}
