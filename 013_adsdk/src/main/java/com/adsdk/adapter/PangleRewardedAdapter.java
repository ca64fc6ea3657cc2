/*
 * Wraps one Pangle rewarded ad unit so it can run as a load task. load starts a remote-configured
 * timeout and calls PAGRewardedAd.loadAd. A timeout clears loadCallback so a later SDK result no
 * longer reaches the caller, and a successful load stores the ad and its price. show sends a win
 * price and displays the ad on the main thread with interactionListener. interactionListener
 * passes impression, click, reward and close events to analytics and to listener, then destroys
 * the ad on dismissal.
 */
package com.adsdk.adapter;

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

public class PangleRewardedAdapter extends CachedRewardedAd {
    public PAGRewardedAd rewardedAd;
    public final Activity activity;
    public final String placement;
    public final AdEventCallback listener;
    public long requestTime;
    public long showTime;
    public AdTask.AdAdapterListener loadCallback;
    public String tag;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this adapter. Only timeout runnables go through it, so clearing it with a null token cancels
     * just those.
     */
    public final Handler timeoutHandler = new Handler();

    public PangleRewardedAdapter(String adUnitId, Activity activity, String placement, AdEventCallback listener, long timeout) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.placement = placement;
        this.listener = listener;
        this.timeout = timeout;
        this.adType = "rewarded";
    }

    public final void scheduleTimeout() {
        // 只有timeoutMills 大于 0 时才启动超时计时
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        // Clears any earlier timer so a repeated load never leaves two timeouts pending.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(() -> {
            AdLogger.log("Request OxPangleRewardedAd onAdLoadFailed " + "Adapter request timeout");
            if (loadCallback != null) {
                // loadCallback is cleared before the call, so the timeout fires once and a later
                // onError or onAdLoaded from the SDK no longer reaches the caller.
                AdTask.AdAdapterListener callback = loadCallback;
                loadCallback = null;
                callback.onAdLoadFailed(this, adSource + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    @Override
    public void load(AdTask.AdAdapterListener callback) {
        // The callback must be stored before scheduleTimeout, since the timeout runnable reads
        // loadCallback.
        this.loadCallback = callback;
        requestTime = System.currentTimeMillis();

        scheduleTimeout();
        AdEventUtil.trackAdAdapterRequestEvent(adType, adUnitId, placement, adSource, timeout);

        // 实例化广告请求
        PAGRewardedRequest request = new PAGRewardedRequest();
        AdLogger.log("OxPangleRewardedAd loadAd : " + adUnitId);
        /// 加载广告
        PAGRewardedAd.loadAd(adUnitId, request, new PAGRewardedAdLoadCallback() {

            @Override
            public void onError(PAGErrorModel pagErrorModel) {
                AdLogger.log("OxPangleRewardedAd onError : " + pagErrorModel.getErrorMessage());
                AdEventUtil.trackAdAdapterLoadFailedEvent(adType, adUnitId, placement, pagErrorModel.getErrorMessage(), elapsedSince(requestTime), timeout);
                // Cancels the timeout so it cannot report a second failure.
                timeoutHandler.removeCallbacksAndMessages(null);
                if (loadCallback != null) {
                    loadCallback.onAdLoadFailed(PangleRewardedAdapter.this, pagErrorModel.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(PAGRewardedAd ad) {
                AdLogger.log("OxPangleRewardedAd onAdLoaded, " + adUnitId);
                timeoutHandler.removeCallbacksAndMessages(null);
                rewardedAd = ad;
                Object valueObj = ad.getExtraInfo("price");
                if (valueObj != null && AppUtils.isDouble(valueObj.toString())) {
                    // The extra info price is divided by 1000; for example "2500" gives 2.5. A
                    // missing or non-numeric value gives 0.
                    price = Double.parseDouble(valueObj.toString()) / 1000d;
                } else {
                    price = 0d;
                }
                AdEventUtil.trackAdAdapterLoadedEvent(adType, adUnitId, placement, elapsedSince(requestTime), "", networkName, "pangle", 0, 0L, creativeId, price, timeout);
                if (loadCallback != null) {
                    loadCallback.onAdLoaded(PangleRewardedAdapter.this);
                }
            }
        });
    }

    @Override
    public void show(String key) {
        tag = key;
        // With a loaded ad, win receives 99% of price, for example 2.5 becomes 2.475, or 0 when
        // price is not positive.
        if (rewardedAd != null) {
            // 上报竞胜价格
            rewardedAd.win(price > 0 ? price * 0.99d : 0.0);
            showTime = System.currentTimeMillis();
            new Handler(Looper.getMainLooper()).post(() -> {
                // The field is read again on the main thread because destroy may have cleared it
                // before the posted runnable runs.
                PAGRewardedAd ad = rewardedAd;
                if (ad == null) {
                    return;
                }
                ad.setAdInteractionListener(interactionListener);
                ad.show(activity);
            });
        } else {
            if (listener != null) {
                // Without a loaded ad, the failure goes straight to listener with empty or zero
                // fields.
                listener.onAdDisplayFailed(adUnitId, "ad is null", tag, "", networkName, "pangle", 0, creativeId, 0L);
            }
        }
    }

    @Override
    public void destroy() {
        if (rewardedAd != null) {
            // Only drops the reference and cancels the timeout, after which isReady returns false.
            rewardedAd = null;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null;
    }

    public long elapsedSince(long requestTime) {
        return System.currentTimeMillis() - requestTime;
    }

    public final String networkName = "Pangle";

    /**
     * 广告展示结果回调
     */
    public PAGRewardedAdInteractionListener interactionListener = new PAGRewardedAdInteractionListener() {
        // 广告展示成功
        @Override
        public void onAdShowed() {
            AdEventUtil.trackAdAdapterImpressionEvent(adType, adUnitId, placement, null, networkName, "", -1, 0L, "", price, timeout, extraTag);
            AdEventUtil.logPangleImpressionRevenue(adUnitId, price, adType, networkName, placement, timeout, extraTag);
            if (listener != null) {
                listener.onAdDisplayed(adUnitId, tag, null, networkName, "", -1, 0L, "", price);
            }
        }

        // 广告点击
        public void onAdClicked() {
            AdEventUtil.trackAdAdapterClickEvent(adType, adUnitId, placement, null, networkName, "", -1, "", 0.0, timeout, extraTag);
            if (listener != null) {
                listener.onAdClicked(adUnitId, tag, null, networkName, "", -1, "", price);
            }
        }

        // 用户获得奖励
        public void onUserEarnedReward(PAGRewardItem item) {
            AdEventUtil.trackAdAdapterGottenCredit(adType, adUnitId, placement, null, networkName, "", -1, "", price, timeout, extraTag);
            if (listener != null) {
                AdReward mAdReward = new AdReward();
                mAdReward.setLabel("label");
                mAdReward.setAmount(0);
                // The reward passed on always has label "label" and amount 0; the PAGRewardItem is
                // not read.
                listener.onUserRewarded(mAdReward, adUnitId, tag, networkName, "", -1, "", price);
            }
        }

        // 广告消失
        public void onAdDismissed() {
            // Close events carry the time since show was called, and destroy then clears the ad so
            // isReady reports false.
            AdEventUtil.trackAdAdapterCloseEvent(adType, adUnitId, placement, null, networkName, "", -1, 0L, "", price, elapsedSince(showTime), timeout, extraTag);
            if (listener != null) {
                listener.onAdHidden(adUnitId, tag, null, networkName, "", -1, 0L, "", price, elapsedSince(showTime));
            }
            destroy();
        }

        // 用户获得奖励失败
        public void onUserEarnedRewardFail(int code, String msg) {
        }
    };

    @Override
    public void reportLoadFailure() {
        if (listener != null) {
            // Sends the failure with the time since the latest load request and the current price.
            listener.onAdLoadFailed(adUnitId, placement, elapsedSince(requestTime), null, networkName, "", -1, 0L, "", price);
        }
    }
}
