/*
 * Loads and shows one Pangle banner ad, reporting each stage to the event tracker and to the
 * AdStateCallback listener. load records the request time and starts the request once the Pangle
 * SDK is initialized, with a timeout racing the SDK's answer. BannerLoadListener stores the loaded
 * ad and its price into the adapter, then reports success or failure to the AdTaskCallback. showAd
 * must follow a successful load: on the main thread it puts the banner view into the given
 * container and attaches interactionCallback, which reports impressions, clicks, dismissals and
 * show failures. destroy releases the ad and cancels any pending timeout.
 */
package com.adsdk.core;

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
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public class PangleBannerAdapter extends AdTask  {

    /**
     * Tag from the latest showAd call, passed along with every display, click and hide report.
     */
    public String showTag;
    /**
     * Container the banner was last placed in; hide does nothing until showAd has set it.
     */
    public ViewGroup adContainer;

    public final Activity activity;
    public final String adUnitId2;
    /**
     * Wall-clock millis when load was called; load durations and show-failure durations are
     * measured from it.
     */
    public long requestTime;
    /**
     * Set when the banner is attached, and used to measure how long it stayed up when it is
     * dismissed.
     */
    public long showTime;
    /**
     * Volatile so that a value written by the SDK load callbacks is seen by isReady on any thread.
     */
    public volatile boolean loaded;
    public final AdStateCallback listener;
    public final String networkName2 = "Pangle";
    /**
     * Ad from the last successful load; null before that and after destroy.
     */
    public PAGBannerAd bannerAd;
    public AdTaskCallback loadListener;
    /**
     * Bound to the looper of the thread that builds the adapter; it only ever carries the load
     * timeout.
     */
    public final Handler timeoutHandler = new Handler();

    public PangleBannerAdapter(String adUnitId,Activity activity, String adUnitId2, AdStateCallback listener, long createdTime) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.adUnitId2 = adUnitId2;
        this.listener = listener;
        this.createdTime = createdTime;
        placement = "banner";
    }

    /**
     * Schedules a load failure after the remote-configured timeout, and a timeout of zero or less
     * disables it. Any timeout already pending is removed first, so only one is armed at a time.
     * The reason sent is the frequency followed by _Floor_Timeout, so a frequency of 2 gives
     * 2_Floor_Timeout.
     */
    public final void startTimeout() {
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(() -> {
            AdLog.logDebug("Request OxPangleBannerAd onAdLoadFailed " + "Adapter request timeout");
            if (loadListener != null) {
                loadListener.onTaskFinished(PangleBannerAdapter.this, frequency + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    @Override
    public void load(AdTaskCallback loadListener) {
        this.loadListener = loadListener;
        // Cleared so isReady stays false while this request is pending.
        loaded = false;
        requestTime = System.currentTimeMillis();

        // The request is wrapped so it can either run now or be handed to the initializer. The
        // timeout is armed inside it, so time spent initializing does not count toward the
        // timeout.
        Runnable runnable = () -> {
            startTimeout();

            AdEventUtil.trackAdAdapterRequestEvent(placement, adUnitId, adUnitId2, frequency, createdTime);

            // The banner height adapts to the screen width in dp for the current orientation.
            PAGBannerSize pagBannerSize =  PAGBannerSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, AppUtils.getScreenWidthInDp(activity));

            PAGBannerRequest pagBannerRequest = new PAGBannerRequest(pagBannerSize);

            // A static listener class that holds this adapter receives the result.
            PAGBannerAd.loadAd(adUnitId, pagBannerRequest, new BannerLoadListener(this));
        };

        if (PangleInitializer.getInstance().isInitialized()) {
            runnable.run();
            return;
        }
        // The SDK is not initialized yet, so the initializer receives the request instead of it
        // running here.
        PangleInitializer.getInstance().initialize(activity, runnable);
    }

    /**
     * Requires a prior successful load. Without a loaded ad or a container, the listener gets a
     * display failure carrying the time since the request.
     */
    public void showAd(ViewGroup adContainer, String showTag) {
        this.showTag = showTag;
        if (bannerAd == null || adContainer == null) {
            AdLog.logDebug("OxPangleBannerAd showAd failed, mBannerAd or adContainer is null");
            if (listener != null) {
                listener.onAdDisplayFailed(adUnitId, "ad is null", this.showTag,  null, "Pangle", "", -1,
                        "", elapsedSince(requestTime));
            }
            return;
        }

        // View changes and SDK calls are posted to the main looper, because Android views may only
        // be touched on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            this.adContainer = adContainer;
            adContainer.setVisibility(View.VISIBLE);
            // report the win at 99% of the loaded price
            bannerAd.win(revenue > 0? revenue * 0.99: 0);
            showTime = System.currentTimeMillis();
            bannerAd.setAdInteractionListener(interactionCallback);

            View pangleBannerView = bannerAd.getBannerView();
            // The view is detached from any earlier parent because Android rejects adding a view
            // that already has one; the container's old contents are then replaced.
            if(pangleBannerView != null){
                ViewParent parent = pangleBannerView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(pangleBannerView);
                }
                adContainer.removeAllViews();
                adContainer.addView(pangleBannerView);
            }
        });
    }

    /**
     * Only hides the container; the ad and its view stay attached.
     */
    public void hide() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Releases the SDK ad and cancels any armed timeout; a later showAd then reports the ad as
     * null.
     */
    public void destroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * SDK callbacks once the banner is shown. Each one logs, sends a tracking event and forwards
     * to the listener when one is set.
     */
    public PAGBannerAdInteractionCallback interactionCallback = new PAGBannerAdInteractionCallback() {
        @Override
        public void onAdShowed() {
            super.onAdShowed();

            AdLog.logDebug("OxPangleBannerAd onAdShowed, " + adUnitId);
            AdEventUtil.trackAdAdapterImpressionEvent(placement
                    , adUnitId, adUnitId2, null, networkName2
                    , "", -1, 0
                    , "", revenue, createdTime, duration);

            if (listener != null){
                listener.onAdDisplayed(adUnitId, showTag, null, networkName2, "", -1, 0, "", revenue);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();

            AdLog.logDebug("OxPangleBannerAd onAdClicked, " + adUnitId);
            AdEventUtil.trackAdAdapterClickEvent(placement, adUnitId, adUnitId2, null, networkName2, "", -1, "", 0.0, createdTime, duration);
            if (listener != null){
                listener.onAdClicked(adUnitId, showTag, null, networkName2, "", -1,  "", revenue);
            }
        }

        @Override
        public void onAdDismissed() {
            super.onAdDismissed();

            AdLog.logDebug("OxPangleBannerAd onAdDismissed, " + adUnitId);
            // Time on screen is measured from the attach time set in showAd.
            AdEventUtil.trackAdAdapterCloseEvent(placement, adUnitId, adUnitId2, null, networkName2, "", -1, 0, "", revenue, elapsedSince(showTime), createdTime, duration);
            if (listener != null){
                listener.onAdHidden(adUnitId, showTag, null, networkName2, "", -1, 0L, "", revenue, elapsedSince(showTime));
            }
        }

        @Override
        public void onAdShowFailed(PAGErrorModel pagErrorModel) {
            super.onAdShowFailed(pagErrorModel);

            AdLog.logDebug("OxPangleBannerAd onAdShowFailed, " + adUnitId);
            AdEventUtil.trackAdAdapterShowFailedEvent(placement, adUnitId, adUnitId2, null, networkName2, "", -1,  "", pagErrorModel.getErrorMessage(), elapsedSince(requestTime), createdTime, duration);

            if (listener != null){
                listener.onAdDisplayFailed(adUnitId, pagErrorModel.getErrorMessage(), showTag,  null, networkName2, "", -1,  "", elapsedSince(requestTime));
            }
        }
    };

    @Override
    public boolean isReady() {
        return loaded;
    }

    /**
     * Static, so it holds only an explicit adapter reference; it writes the load result straight
     * into that adapter's fields.
     */
    public static class BannerLoadListener implements PAGBannerAdLoadListener{
        public final PangleBannerAdapter adapter;
        public BannerLoadListener(PangleBannerAdapter adapter){
            this.adapter = adapter;
        }

        @Override
        public void onError(int i, String s) {
            AdLog.logDebug("OxPangleBannerAd onError, " + s);
            adapter.loaded = false;
            AdEventUtil.trackAdAdapterLoadFailedEvent(adapter.placement, adapter.adUnitId, adapter.adUnitId2, s, adapter.elapsedSince(adapter.requestTime), adapter.createdTime);

            // Cancels the timer so that it does not also report this request after the error.
            adapter.timeoutHandler.removeCallbacksAndMessages(null);
            if (adapter.loadListener != null) {
                adapter.loadListener.onTaskFinished(adapter, s);
            }
        }

        @Override
        public void onAdLoaded(PAGBannerAd pagBannerAd) {
            AdLog.logDebug("OxPangleBannerAd onAdLoaded, " + adapter.adUnitId);
            adapter.loaded = true;
            // Cancels the pending timeout, so only this success is reported from here.
            adapter.timeoutHandler.removeCallbacksAndMessages(null);

            adapter.bannerAd = pagBannerAd;

            // The price extra is parsed only when its text is a double; otherwise revenue is 0. It
            // is divided by 1000, so a price of 2.5 gives revenue 0.0025, later reported as a win
            // of 0.002475.
            Object priceObj = pagBannerAd.getExtraInfo("price");

            if (priceObj != null && AppUtils.isDouble(priceObj.toString())) {
                adapter.revenue = Double.parseDouble(priceObj.toString()) / 1000;
            } else {
                adapter.revenue = 0;
            }
            AdEventUtil.trackAdAdapterLoadedEvent(adapter.placement
                    ,adapter.adUnitId, adapter.adUnitId2, adapter.elapsedSince(adapter.requestTime)
                    , "", "Pangle", "", 0
                    , 0, adapter.creativeId, adapter.revenue, adapter.createdTime);

            if (adapter.loadListener != null) {
                adapter.loadListener.onTaskSuccess(adapter);
            }
        }
    }

    /**
     * Milliseconds from the given start to now; a start that was never set (0) yields the whole
     * current epoch time.
     */
    public long elapsedSince(long l) {
        return System.currentTimeMillis() - l;
    }
}
