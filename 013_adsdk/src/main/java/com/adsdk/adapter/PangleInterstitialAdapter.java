/*
 * Wraps a single Pangle interstitial unit behind the AdAdapter contract. loadAd arms a timeout,
 * requests the ad, takes the price from the loaded ad and reports to the task's LoadListener.
 * showAd declares a win price and shows the ad on the main thread, and the interaction callback
 * forwards impression, click, dismiss and show-failure to the AdAdapterListener and to tracking.
 * The timeout and its cancellation share one handler, and dismissal or show failure calls destroy,
 * so isReady turns false after use.
 */
package com.adsdk.adapter;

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

public class PangleInterstitialAdapter extends AdAdapter {

    public final String networkName = "Pangle";
    /**
     * The no-argument constructor binds the handler to the Looper of the thread that builds the
     * adapter.
     */
    public final Handler handler = new Handler();
    public final String placement;
    public final Activity activity;
    public final AdAdapterListener listener;
    /**
     * A non-null value is what isReady reports as ready; destroy clears it.
     */
    public PAGInterstitialAd pangleAd;
    public AdTask.LoadListener loadListener;
    public String requestId;
    public long loadStartTime;
    public long showStartTime;

    public PangleInterstitialAdapter(String adUnitId, Activity activity, String placement,
                                     AdAdapterListener listener, long sequence) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.placement = placement;
        this.listener = listener;
        this.sequence = sequence;
        adType = "interstitial";
    }

    public final void startTimeout() {
        AdLogger.log("OxPangleInterstitialAd TimeOut " + OxRemoteConfigHelper.getTimeoutMill());
        // A timeout of zero or less disables the timer entirely.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        // Clearing everything first leaves only one pending timeout per load.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            AdLogger.log("Request OxPangleInterstitialAd onAdLoadFailed Adapter request timeout");
            if (loadListener != null) {
                loadListener.onAdLoadFailed(PangleInterstitialAdapter.this, floorTag + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    @Override
    public void loadAd(AdTask.LoadListener adapterListener) {
        loadListener = adapterListener;
        // The same start time later feeds the load-failure, load and show-failure durations and
        // reportFailure.
        loadStartTime = System.currentTimeMillis();
        startTimeout();
        AdEventUtil.trackAdAdapterRequestEvent(adType, adUnitId, placement, this.floorTag, sequence);
        PAGInterstitialRequest request = new PAGInterstitialRequest();
        PAGInterstitialAd.loadAd(adUnitId, request, new PAGInterstitialAdLoadListener() {
            @Override
            public void onError(int i, String s) {
                AdLogger.log("OxPangleInterstitialAd onError : " + s);
                AdEventUtil.trackAdAdapterLoadFailedEvent(adType, adUnitId, placement, s,
                        elapsedSince(loadStartTime), sequence);
                // Cancelling the timer keeps a late timeout from reporting a second failure for
                // this load.
                handler.removeCallbacksAndMessages(null);
                if (loadListener != null) {
                    loadListener.onAdLoadFailed(PangleInterstitialAdapter.this, s);
                }
            }

            @Override
            public void onAdLoaded(PAGInterstitialAd ad) {
                AdLogger.log("OxPangleInterstitialAd onAdLoaded, " + adUnitId);
                handler.removeCallbacksAndMessages(null);
                pangleAd = ad;
                Object o = pangleAd.getExtraInfo("price");
                // The extra "price" value is divided by 1000: "2500" gives 2.5, and a missing or
                // non-numeric value gives 0.
                if (o != null && AppUtils.isDouble(o.toString())) {
                    price = Double.parseDouble(o.toString()) / 1000;
                } else {
                    price = 0.0D;
                }
                AdEventUtil.trackAdAdapterLoadedEvent(adType, adUnitId, placement,
                        elapsedSince(loadStartTime), "", networkName, "", 0, 0,
                        creativeId, price, sequence);
                if (loadListener != null) {
                    loadListener.onAdLoaded(PangleInterstitialAdapter.this);
                }
            }
        });
    }

    @Override
    public void showAd(String requestId) {
        if (this.pangleAd != null) {
            this.requestId = requestId;
            // The win price is 99% of the stored price, so 2.5 gives 2.475, and a price of 0 or
            // less gives 0.
            double showPrice = price > 0 ? price * 0.99 : 0;
            pangleAd.win(showPrice);
            showStartTime = System.currentTimeMillis();
            // The runnable reads pangleAd again because destroy may clear it before the posted
            // task runs.
            new Handler(Looper.getMainLooper())
                    .post(() -> {
                        PAGInterstitialAd ad = pangleAd;
                        if (ad == null) {
                            return;
                        }
                        ad.setAdInteractionListener(interactionCallback);
                        ad.show(activity);
                    });
        } else {
            // Without a loaded ad, the show is reported as failed with "ad is null" and no show is
            // attempted.
            if (listener != null) {
                listener.onShowFailed(adUnitId, "ad is null", this.requestId,
                        "", networkName, "pangle", 0,
                        creativeId, 0L);
            }
        }
    }

    /**
     * Each callback calls the SDK's base method, records a tracking event, then notifies the
     * adapter listener when one is set.
     */
    public PAGInterstitialAdInteractionCallback interactionCallback = new PAGInterstitialAdInteractionCallback() {

        @Override
        public void onAdShowed() {
            super.onAdShowed();
            AdLogger.log("OxPangleInterstitialAd onAdShowed ");
            AdEventUtil.trackAdAdapterImpressionEvent(adType, adUnitId, placement, null,
                    networkName, "", -1, 0L, "", price,
                    sequence, duration);
            // Revenue is logged from the price parsed at load time.
            AdEventUtil.logPangleImpressionRevenue(adUnitId, price, adType,
                    networkName, placement, sequence, duration);
            if (listener != null) {
                listener.onImpression(adUnitId, requestId, null,
                        networkName, "", -1, 0L, "", price);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            AdEventUtil.trackAdAdapterClickEvent(adType, adUnitId, placement, null,
                    networkName, "", -1, "", 0.0,
                    sequence, duration);
            if (listener != null) {
                listener.onClick(adUnitId, requestId, null,
                        networkName, "", -1, "", price);
            }
        }

        @Override
        public void onAdDismissed() {
            super.onAdDismissed();
            // The close event and the dismiss callback carry the time since showAd stored
            // showStartTime.
            AdEventUtil.trackAdAdapterCloseEvent(adType, adUnitId, placement, null,
                    networkName, "", -1, 0L, "", price,
                    elapsedSince(showStartTime), sequence, duration);
            if (listener != null) {
                listener.onDismiss(adUnitId, requestId, null,
                        networkName, "", -1, 0L, "", price,
                        elapsedSince(showStartTime));
            }
            //Destroy ad after ad dismiss
            destroy();
        }

        @Override
        public void onAdShowFailed(PAGErrorModel pagErrorModel) {
            AdLogger.log("OxPangleInterstitialAd onAdShowFailed " + pagErrorModel.getErrorMessage());
            super.onAdShowFailed(pagErrorModel);
            // The duration reported here counts from loadStartTime, not from the show.
            AdEventUtil.trackAdAdapterShowFailedEvent(adType, adUnitId, placement, null,
                    networkName, "", -1, "", pagErrorModel.getErrorMessage(),
                    elapsedSince(loadStartTime), sequence, duration);
            if (listener != null) {
                listener.onShowFailed(adUnitId, pagErrorModel.getErrorMessage(), requestId,
                        null, networkName, "", -1,
                        "", elapsedSince(loadStartTime));
            }
            // Dropping the ad after a failed show makes isReady false.
            destroy();
        }
    };

    @Override
    public void destroy() {
        if (pangleAd != null) {
            pangleAd = null;
        }
        // Destroy also cancels any pending timeout, so no timeout failure arrives after teardown.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isReady() {
        return pangleAd != null;
    }

    /**
     * Returns milliseconds between start and now.
     */
    public long elapsedSince(long start) {
        return System.currentTimeMillis() - start;
    }

    @Override
    public void reportFailure() {
        if (listener != null) {
            // The failure report carries the time since the load started and whatever price is
            // currently stored.
            listener.onLoadFailed(adUnitId, placement, elapsedSince(loadStartTime),
                    null, networkName, "", -1,
                    0L, "", price);
        }
    }
}
