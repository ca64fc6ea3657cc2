/*
 * Wraps a PAG interstitial ad as a BaseAdapter. load() sends the request, starts a timeout on
 * timeoutHandler and tells the AdLoader callback whether it succeeded or failed, keeping the ad
 * and a price read from its extra info. show() reports a win bid, then displays the ad on the main
 * thread with interactionCallback attached, and that callback passes clicks, impressions, closes
 * and show failures to analytics and to the InterstitialListener. The timer, both load outcomes
 * and destroy() all clear timeoutHandler. load() must succeed before show(), otherwise show()
 * reports "ad is null".
 */
package com.adsdk.cache;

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

public class PangleInterstitialAdapter extends BaseAdapter {
    public final Activity activity;
    /**
     * The no-argument constructor binds to the looper of the thread that builds the adapter, and
     * the timeout runnable runs there; it carries only the load timeout, so clearing all of its
     * messages cancels just that.
     */
    public final Handler timeoutHandler = new Handler();
    public final InterstitialListener listener;
    /**
     * Non-null only between a successful load and destroy(); isReady() and show() test it.
     */
    public PAGInterstitialAd interstitialAd;
    /**
     * Set by show() and passed back in every listener event for that showing.
     */
    public String showId;
    public final String placementId;
    public AdLoader.AdLoadListener loadCallback;
    /**
     * Wall-clock start of the latest load, used for load latency and, on show failure, for time
     * since the request.
     */
    public long requestTime;
    /**
     * Set by show() before the display is posted; onAdDismissed measures view duration from it.
     */
    public long showTime;
    public final String networkName = "Pangle";


    /**
     * slotId, adType and timeoutMillis are inherited fields; timeoutMillis is only passed to
     * events here, while the timer length comes from OxRemoteConfigHelper in startTimeout().
     */
    public PangleInterstitialAdapter(String slotId, Activity activity, String placementId, InterstitialListener listener, long timeoutMillis) {
        this.slotId = slotId;
        this.activity = activity;
        this.placementId = placementId;
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
        this.adType = "interstitial";
    }


    @Override
    public void load(AdLoader.AdLoadListener callback) {
        // Stored first so that both the SDK callbacks and the timeout runnable report to the
        // caller of the latest load.
        this.loadCallback = callback;
        requestTime = System.currentTimeMillis();
        // Started before the request is sent, so the whole network wait counts against the timer.
        startTimeout();

        AdEventUtil.trackAdAdapterRequestEvent(adType, slotId, placementId, floorName, timeoutMillis);
        PAGInterstitialRequest request = new PAGInterstitialRequest();
        PAGInterstitialAd.loadAd(slotId, request, new PAGInterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(PAGInterstitialAd pagInterstitialAd) {
                Logger.log("OxPangleInterstitialAd onAdLoaded, " + slotId);

                // Cancels the pending timeout so the loader is not also told this request timed
                // out.
                timeoutHandler.removeCallbacksAndMessages(null);
                interstitialAd = pagInterstitialAd;

                // The reported price is divided by 1000 before use.
                Object priceObj = pagInterstitialAd.getExtraInfo("price");
                // A missing or non-numeric price gives 0; for example extra info "1500" gives
                // price 1.5.
                if (priceObj != null && AppUtils.isDouble(priceObj.toString())) {
                    price = Double.parseDouble(priceObj.toString()) / 1000;
                } else {
                    price = 0;
                }
                // Latency example: requestTime 10,000 and now 10,350 report 350 ms.
                AdEventUtil.trackAdAdapterLoadedEvent(adType, slotId, placementId, elapsedSince(requestTime), "", networkName, "", 0, 0, auxId, price,
                        timeoutMillis);
                if (loadCallback != null) {
                    loadCallback.onLoaded(PangleInterstitialAdapter.this);
                }
            }

            @Override
            public void onError(int code, String message) {
                Logger.log("OxPangleInterstitialAd onError : " + message);
                AdEventUtil.trackAdAdapterLoadFailedEvent(adType, slotId, placementId, message, elapsedSince(requestTime), timeoutMillis);
                // Clearing the timer keeps the loader from getting a second, timeout failure for
                // this request.
                timeoutHandler.removeCallbacksAndMessages(null);
                if (loadCallback != null) {
                    loadCallback.onLoadFailed(PangleInterstitialAdapter.this, message);
                }
            }
        });
    }

    @Override
    public void show(String showId) {
        // Without a loaded ad nothing is displayed and the listener gets a show failure instead.
        if (interstitialAd != null) {
            // For price 1.5 the win reported below is 1.485; a zero or negative price reports 0.
            this.showId = showId;
            // Report the win at 99% of the loaded price.
            interstitialAd.win(price > 0 ? price * 0.99 : 0);
            showTime = System.currentTimeMillis();
            // The display runs on the main looper, and the field is read again inside the task
            // because destroy() may clear it before the task runs.
            new Handler(Looper.getMainLooper()).post(() -> {
                PAGInterstitialAd ad = interstitialAd;
                if (ad == null) {
                    return;
                }
                // Attached just before show so that every display event of this ad reaches
                // interactionCallback.
                ad.setAdInteractionListener(interactionCallback);
                ad.show(activity);
            });
        } else {
            if (listener != null) {
                listener.onAdShowFailed(slotId, "ad is null", showId, "", networkName, "pangle", 0, auxId, 0);
            }
        }
    }

    @Override
    public void destroy() {
        // Dropping the reference makes isReady() false, and clearing the handler cancels any load
        // timeout still pending.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null;
    }

    @Override
    public void reportFailure() {
        if (listener != null) {
            // Reports a load failure with the time since the last request and the current price;
            // the code -1 and empty strings fill the listener's remaining fields.
            listener.onAdLoadFailed(slotId, placementId, elapsedSince(requestTime), null, networkName, "",
                    -1, 0, "", price);
        }
    }


    public final void startTimeout() {
        Logger.log("OxPangleInterstitialAd TimeOut " + OxRemoteConfigHelper.getTimeoutMill());

        // A non-positive configured timeout turns the timer off, so the load then waits only on
        // the SDK.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) return;
        // Removes a timer left by an earlier load so that only one timeout is pending.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(() -> {
            Logger.log("Request OxPangleInterstitialAd onAdLoadFailed Adapter request timeout");
            if (loadCallback != null) {
                // The reason is the floor name plus a fixed suffix, for example floor "high" gives
                // "high_Floor_Timeout".
                loadCallback.onLoadFailed(PangleInterstitialAdapter.this, floorName + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    /**
     * One shared instance attached in show(); its handlers read the showId and price fields as
     * they are when each event fires.
     */
    public PAGInterstitialAdInteractionCallback interactionCallback = new PAGInterstitialAdInteractionCallback() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();

            // The click event sends 0.0 as its value, while the listener receives price.
            AdEventUtil.trackAdAdapterClickEvent(adType, slotId, placementId, null, networkName, "", -1, "", 0.0, timeoutMillis, delayMillis);

            if (listener != null) {
                listener.onAdClicked(slotId, showId, null, networkName, "", -1, "", price);
            }
        }

        @Override
        public void onAdShowed() {
            super.onAdShowed();
            Logger.log("OxPangleInterstitialAd onAdShowed ");
            AdEventUtil.trackAdAdapterImpressionEvent(adType, slotId, placementId, null,
                    networkName, "", -1, 0, "", price, timeoutMillis, delayMillis);
            AdEventUtil.logPangleImpressionRevenue(slotId, price, adType, networkName, placementId, timeoutMillis, delayMillis);
            if (listener != null) {
                listener.onAdImpression(slotId, showId, null, networkName, "", -1, 0, "", price);
            }
        }

        @Override
        public void onAdDismissed() {
            super.onAdDismissed();

            AdEventUtil.trackAdAdapterCloseEvent(adType, slotId, placementId, null, networkName, "", -1, 0, "", price,
                    elapsedSince(showTime), timeoutMillis, delayMillis);
            if (listener != null) {
                listener.onAdClosed(slotId, showId, null, networkName, "", -1, 0, "",
                        price, elapsedSince(showTime));
            }

            // The dismissed ad is released, so isReady() turns false until the next load.
            destroy();
        }

        @Override
        public void onAdShowFailed(PAGErrorModel pagErrorModel) {
            Logger.log("OxPangleInterstitialAd onAdShowFailed " + pagErrorModel.getErrorMessage());

            super.onAdShowFailed(pagErrorModel);
            // Elapsed time here is measured from the load request, not from show().
            AdEventUtil.trackAdAdapterShowFailedEvent(adType, slotId, placementId, null, networkName, "", -1, "", pagErrorModel.getErrorMessage(), elapsedSince(requestTime), timeoutMillis, delayMillis);
            if (listener != null) {
                listener.onAdShowFailed(slotId, pagErrorModel.getErrorMessage(), showId, null, networkName, "",
                        -1, "", elapsedSince(requestTime));
            }

            // A failed display also releases the ad, so a new load is needed before showing again.
            destroy();
        }
    };

    /**
     * Wall-clock milliseconds since start, for example start 5,000 at 5,420 gives 420.
     */
    public long elapsedSince(long start) {
        return System.currentTimeMillis() - start;
    }

}
