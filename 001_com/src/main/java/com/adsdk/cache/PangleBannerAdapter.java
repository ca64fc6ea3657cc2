/*
 * Wraps a Pangle banner as an AdLoader. loadAd requests an adaptive banner, waiting first for the
 * app to be in the foreground, arms a timeout and hands the result to PangleBannerLoadListener,
 * which fills bannerAd, loaded and price. showAd then places the banner view in a container on the
 * main thread and attaches interactionCallback, which reports impression, click, close and
 * show-failure events to AdEventUtil and the AdEventListener. The shared handler's pending
 * messages are cleared by scheduleTimeout, the load listener and destroy.
 */
package com.adsdk.cache;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public class PangleBannerAdapter extends AdLoader {

    public final String networkName = "Pangle";
    /**
     * Bound to the looper of the thread that builds the adapter; only the load timeout is posted
     * here, so clearing it with null cancels that timeout.
     */
    public final Handler handler = new Handler();
    public final Activity activity;
    public final String placementId;
    public PAGBannerAd bannerAd;
    /**
     * Volatile so isReady on any thread sees the value the load listener last wrote.
     */
    public volatile boolean loaded;
    public final AdEventListener callback;
    public AdLoader.AdLoadListener listener;
    public long requestTime;
    public long showTime;
    public ViewGroup container;
    public String groupName;

    /**
     * The first argument is stored as adUnitId, the ID passed to PAGBannerAd.loadAd, and delay is
     * stored as floor_sec, which this adapter only passes to tracking events.
     */
    public PangleBannerAdapter(String userId, Activity activity, String placementId, AdEventListener callback, long delay) {
        this.adType = "banner";
        this.adUnitId = userId;
        this.activity = activity;
        this.placementId = placementId;
        this.callback = callback;
        this.floor_sec = delay;
    }

    @Override
    public void loadAd(AdLoader.AdLoadListener listener) {
        this.listener = listener;
        // Reset on every request so isReady stays false until onAdLoaded sets it again.
        loaded = false;
        // Taken before any wait for the foreground, so load and show-failure durations include
        // that wait.
        requestTime = System.currentTimeMillis();

        Runnable task = () -> {
            // The timeout starts only when the request really runs, not while waiting for the
            // foreground.
            scheduleTimeout();

            AdEventUtil.trackAdAdapterRequestEvent(adType, adUnitId, placementId, layers, floor_sec);

            // The size below is an anchored adaptive banner for the current orientation, as wide
            // as the screen in dp.
            Activity activity = this.activity;

            // dp（注意）
            PAGBannerSize adSize =
                    PAGBannerSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                            activity,
                            AppUtils.getScreenWidthInDp(activity)
                    );

            PAGBannerRequest pagBannerRequest = new PAGBannerRequest(adSize);

            // 加载广告
            PAGBannerAd.loadAd(adUnitId, pagBannerRequest, new PangleBannerLoadListener(this));
        };

        // In the background the whole request, including the timeout and request tracking, is
        // postponed until AppForegroundHelper reports the foreground.
        if (AppForegroundHelper.getInstance().isInForeground()) {
            task.run();
        } else {
            AppForegroundHelper.getInstance().runWhenInForeground(activity, task);
        }
    }

    public final void scheduleTimeout() {
        // With a configured timeout of zero or less no timer is armed, and only the load listener
        // can end the request.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) return;

        // Clearing first keeps at most one pending timeout across repeated loads.
        handler.removeCallbacksAndMessages(null);

        // Fires only if neither onAdLoaded nor onError cleared the handler in time; the failure
        // message is the layers value followed by _Floor_Timeout, and loaded is left as it is.
        handler.postDelayed(() -> {
            Logger.log("Request " + "OxPangleBannerAd" + " onAdLoadFailed Adapter request timeout");
            if (listener != null) {
                listener.onAdLoadFailed(this, layers + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    /**
     * 显示广告
     *
     * @param container 广告容器
     */
    public void showAd(ViewGroup container, String groupName) {
        // Stored before the null check so the failure report and later interaction events carry
        // this group name.
        this.groupName = groupName;

        // Nothing is posted when no ad has loaded or no container is given; the reported duration
        // runs from the last request.
        if (bannerAd == null || container == null) {
            Logger.log("OxPangleBannerAd showAd failed, mBannerAd or adContainer is null");

            if (callback != null) {
                callback.onAdShowFailed(adUnitId, "ad is null", this.groupName, null, networkName, "", -1, "", elapsedSince(requestTime));
            }
            return;
        }

        // View work is posted to the main looper even when showAd already runs there, so the
        // banner is attached after this method returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {

            this.container = container;
            container.setVisibility(View.VISIBLE);

            // Reports the win at 99% of the loaded price, e.g. price 2.0 sends 1.98; a price of
            // zero or less sends 0.
            bannerAd.win(price > 0 ? price * 0.99 : 0);
            showTime = System.currentTimeMillis();
            // Interaction events read the groupName field when they fire, so they carry the group
            // from the latest showAd.
            bannerAd.setAdInteractionListener(interactionCallback);

            View bannerView = bannerAd.getBannerView();
            // Without a banner view the container stays visible with its old children.
            if (bannerView == null) return;

            // 防止多次 show 重复 addView
            ViewParent parent = bannerView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(bannerView);
            }

            // Clearing the container drops whatever it held, so only this banner is shown.
            container.removeAllViews();
            container.addView(bannerView);
        });

    }

    /**
     * Releases the Pangle ad and cancels any pending timeout; a later showAd then reports "ad is
     * null".
     */
    public void destroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }

        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isReady() {
        return loaded;
    }

    /**
     * Milliseconds from the given timestamp to now, used for load, show-failure and close
     * durations.
     */
    public long elapsedSince(long time) {
        return System.currentTimeMillis() - time;
    }


    /**
     * Acts only on the container from the last posted show; before one has run it does nothing.
     */
    public void hideContainer() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * One instance serves every showAd; each event is tracked through AdEventUtil first, then
     * forwarded to the AdEventListener if one was given.
     */
    public PAGBannerAdInteractionCallback interactionCallback = new PAGBannerAdInteractionCallback() {

        @Override
        public void onAdShowed() {
            super.onAdShowed();
            Logger.log("OxPangleBannerAd onAdShowed, " + adUnitId);

            AdEventUtil.trackAdAdapterImpressionEvent(adType, adUnitId, placementId, null, networkName, "", -1, 0L, "", price, floor_sec, trackingValue);

            if (callback != null) {
                callback.onAdImpression(adUnitId, groupName, null, networkName, "", -1, 0L, "", price);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            Logger.log("OxPangleBannerAd onAdClicked, " + adUnitId);

            AdEventUtil.trackAdAdapterClickEvent(adType, adUnitId, placementId, null, networkName, "", -1, "", 0.0, floor_sec, trackingValue);

            if (callback != null) {
                callback.onAdClick(adUnitId, groupName, null, networkName, "", -1, "", price);
            }
        }

        @Override
        public void onAdDismissed() {
            super.onAdDismissed();
            Logger.log("OxPangleBannerAd onAdDismissed, " + adUnitId);

            // Close duration runs from showTime, set when the banner was placed.
            AdEventUtil.trackAdAdapterCloseEvent(adType, adUnitId, placementId, null, networkName, "", -1, 0L, "", price, elapsedSince(showTime), floor_sec, trackingValue);

            if (callback != null) {
                callback.onAdClose(adUnitId, groupName, null, networkName, "", -1, 0L, "", price, elapsedSince(showTime));
            }
        }

        @Override
        public void onAdShowFailed(PAGErrorModel model) {
            super.onAdShowFailed(model);
            Logger.log("OxPangleBannerAd onAdShowFailed, " + adUnitId);

            // Show-failure duration runs from the load request, not from showAd.
            AdEventUtil.trackAdAdapterShowFailedEvent(adType, adUnitId, placementId, null, networkName, "", -1, "", model.getErrorMessage(), elapsedSince(requestTime), floor_sec, trackingValue);

            if (callback != null) {
                callback.onAdShowFailed(adUnitId, model.getErrorMessage(), groupName, null, networkName, "", -1, "", elapsedSince(requestTime));
            }
        }
    };
}
