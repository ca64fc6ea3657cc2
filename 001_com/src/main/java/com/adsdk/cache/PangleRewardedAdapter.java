/*
 * Wraps a PAG rewarded ad as a BaseRewardedAdapter, using the same flow as the interstitial
 * adapter. load() starts a remote-config timeout and sends the request, then tells the AdLoader
 * callback whether it succeeded or failed, keeping the ad and a price taken from its extra info.
 * show() reports a win bid and displays the ad on the main thread with interactionListener, which
 * passes impressions, clicks, closes and earned rewards to analytics and the RewardedListener.
 * timeoutHandler is shared by the timer, both load outcomes and destroy(), and each of them
 * cancels any pending timeout.
 */
package com.adsdk.cache;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.util.AppUtils;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;

public class PangleRewardedAdapter extends BaseRewardedAdapter {

    public final Activity activity;
    public final String placementId;
    public final RewardedListener listener;
    /**
     * Bound to the looper of the constructing thread; it holds only the load timeout, so removing
     * all of its messages is safe for other work.
     */
    public final Handler timeoutHandler = new Handler();
    /**
     * Set on a successful load and cleared by destroy(); isReady() and show() depend on it.
     */
    public PAGRewardedAd rewardedAd;
    public AdLoader.AdLoadListener loadCallback;
    public String showId;
    /**
     * Start of the latest load, used for latency in the loaded, failed and reportFailure events.
     */
    public long requestTime;
    /**
     * Start of the current display, used for the close duration.
     */
    public long showTime;
    public final String networkName = "Pangle";

    /**
     * slotId, adType and timeoutMillis are inherited; the timer itself uses the remote-config
     * value, and timeoutMillis only goes into events.
     */
    public PangleRewardedAdapter(String slotId, Activity activity, String placementId, RewardedListener listener, long timeoutMillis) {
        this.slotId = slotId;
        this.activity = activity;
        this.placementId = placementId;
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
        this.adType = "rewarded";
    }


    @Override
    public void load(AdLoader.AdLoadListener callback) {
        // Saved before the request so that the SDK callbacks and the timeout runnable report to
        // the latest loader.
        this.loadCallback = callback;
        requestTime = System.currentTimeMillis();
        // Started before the request, so the timer covers the full wait for the SDK.
        startTimeout();
        AdEventUtil.trackAdAdapterRequestEvent(adType, slotId, placementId, floorName, timeoutMillis);
        PAGRewardedRequest request = new PAGRewardedRequest();
        Logger.log("OxPangleRewardedAd loadAd : "+slotId);
            PAGRewardedAd.loadAd(slotId, request, new PAGRewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(PAGRewardedAd pagRewardedAd) {
                    Logger.log("OxPangleRewardedAd onAdLoaded, " + slotId);

                    // Stops the timeout so a successful load is not also reported as a timeout
                    // failure.
                    timeoutHandler.removeCallbacksAndMessages(null);
                    rewardedAd = pagRewardedAd;

                    // The reported price is divided by 1000 before use.
                    Object priceObj = pagRewardedAd.getExtraInfo("price");
                    // Price falls back to 0 when extra info is missing or not numeric; "2500"
                    // becomes 2.5.
                    if (priceObj != null && AppUtils.isDouble(priceObj.toString())) {
                        price = Double.parseDouble(priceObj.toString()) / 1000;
                    } else {
                        price = 0;
                    }
                    // For a request at 3,000 ms answered at 3,800 ms the loaded event carries 800.
                    AdEventUtil.trackAdAdapterLoadedEvent(adType, slotId, placementId, elapsedSince(requestTime), "", networkName, "pangle", 0, 0, auxId,
                            price, timeoutMillis);
                    if (loadCallback != null) {
                        loadCallback.onLoaded(PangleRewardedAdapter.this);
                    }
                }

                @Override
                public void onError(PAGErrorModel pagErrorModel) {
                    Logger.log("OxPangleRewardedAd onError : " + pagErrorModel.getErrorMessage());
                    AdEventUtil.trackAdAdapterLoadFailedEvent(adType, slotId, placementId, pagErrorModel.getErrorMessage(), elapsedSince(requestTime), timeoutMillis);
                    // Cancels the timer so the loader hears only this error for the request.
                    timeoutHandler.removeCallbacksAndMessages(null);
                    if (loadCallback != null) {
                        loadCallback.onLoadFailed(PangleRewardedAdapter.this, pagErrorModel.getErrorMessage());
                    }
                }
            });
    }

    @Override
    public void show(String showId) {
        // Stored before the null check, so a failed show still carries its showId in the
        // listener's failure event.
        this.showId = showId;
        if (rewardedAd != null) {
            // Report the win at 99% of the loaded price.
            rewardedAd.win(price > 0 ? price * 0.99 : 0);
            showTime = System.currentTimeMillis();
            // Display happens on the main looper, and the task reads the field again in case
            // destroy() ran after posting.
            new Handler(Looper.getMainLooper()).post(() -> {
                PAGRewardedAd ad = rewardedAd;
                if (ad == null) {
                    return;
                }
                ad.setAdInteractionListener(interactionListener);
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
        if (rewardedAd != null) {
            rewardedAd = null;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null;
    }

    @Override
    public void reportFailure() {
        // Passes a load failure to the rewarded listener with the time since the last request and
        // the current price.
        if (listener != null) {
            listener.onAdLoadFailed(slotId, placementId, elapsedSince(requestTime), null, networkName, "",
                    -1, 0, "", price);
        }
    }

    public final void startTimeout() {
        // With a configured timeout of 0 or less no timer is posted and the load waits only on the
        // SDK.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) return;
        // Drops any timer from a previous load before posting a new one.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(() -> {
            Logger.log("Request OxPangleRewardedAd onAdLoadFailed Adapter request timeout");
            if (loadCallback != null) {
                // The reason combines the floor name and a suffix, so floor "mid" gives
                // "mid_Floor_Timeout".
                loadCallback.onLoadFailed(PangleRewardedAdapter.this, floorName + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    /**
     * A single listener instance is attached in show(); its events use the showId and price as
     * they are at the time of each event.
     */
    public PAGRewardedAdInteractionListener interactionListener = new PAGRewardedAdInteractionListener() {
        @Override
        public void onAdShowed() {
            // The impression is tracked for analytics and revenue before the listener is told.
            AdEventUtil.trackAdAdapterImpressionEvent(adType, slotId, placementId, null,
                    networkName, "", -1, 0, "", price, timeoutMillis, delayMillis);
            AdEventUtil.logPangleImpressionRevenue(slotId, price, adType, networkName, placementId, timeoutMillis, delayMillis);
            if (listener != null) {
                listener.onAdImpression(slotId, showId, null, networkName, "", -1, 0, "", price
                );
            }
        }

        @Override
        public void onAdClicked() {
            // The click event sends 0.0 as its value, while the listener gets the loaded price.
            AdEventUtil.trackAdAdapterClickEvent(adType, slotId, placementId, null, networkName, "", -1, "", 0.0, timeoutMillis, delayMillis);

            if (listener != null) {
                listener.onAdClicked(slotId, showId, null, networkName, "", -1, "", price
                );
            }
        }

        @Override
        public void onAdDismissed() {
            // The close event sends 0.0 as its value, while the listener gets price; the duration
            // is measured from showTime.
            AdEventUtil.trackAdAdapterCloseEvent(adType, slotId, placementId, null, networkName, "", -1, 0, "", 0.0,
                    elapsedSince(showTime), timeoutMillis, delayMillis);
            if (listener != null) {
                listener.onAdClosed(slotId, showId, null, networkName, "", -1, 0, "",
                        price, elapsedSince(showTime));
            }

            // After dismissal the ad is released, so a new load is needed before the next show.
            destroy();
        }

        @Override
        public void onUserEarnedReward(PAGRewardItem pagRewardItem) {

            // The earned reward is tracked even when no listener is set.
            AdEventUtil.trackAdAdapterGottenCredit(adType, slotId, placementId, null, networkName, "",
                    -1, "", price, timeoutMillis, delayMillis);
            if (listener != null) {
                // The PAGRewardItem is not read; the listener always gets the label "label" and
                // amount 0.
                AdReward adReward = new AdReward();
                adReward.setLabel("label");
                adReward.setAmount(0);
                listener.onUserRewarded(adReward, slotId, showId, networkName, "", -1, "", price
                );
            }
        }

        @Override
        public void onUserEarnedRewardFail(int errorCode, String errorMessage) {
            // Reward failures are not reported.
        }
    };

    /**
     * Wall-clock milliseconds since start, for example start 7,000 at 7,250 gives 250.
     */
    public long elapsedSince(long start) {
        return System.currentTimeMillis() - start;
    }

}
