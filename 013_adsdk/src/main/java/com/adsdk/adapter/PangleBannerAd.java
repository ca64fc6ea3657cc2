/*
 * Wraps one Pangle banner ad unit as an AdTask. loadAd starts the request once the SDK initializer
 * is ready and arms a timeout. The result reaches the AdAdapterListener through a static listener
 * that holds the adapter weakly. A loaded banner is stored and marks the adapter ready.
 * showInContainer then posts to the main thread, where it attaches the banner view, reports the
 * win price and registers the interaction callback. That callback turns Pangle show, click,
 * dismiss and show-failure events into tracking events and AdapterListener calls. The timeout
 * clears loadCallback so a late result is dropped, and a load result cancels the pending timeout.
 */
package com.adsdk.adapter;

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

import java.lang.ref.WeakReference;

public class PangleBannerAd extends AdTask {
    private final String networkName = "Pangle";
    final String placement;
    private final Activity activity;
    private final AdapterListener listener;
    private PAGBannerAd bannerAd;
    /**
     * Reset at each loadAd and set true only by the load listener; isReady returns it.
     */
    private volatile boolean adLoaded;
    private String showTag;
    /**
     * Only the timeout runnable is posted here, so every removeCallbacksAndMessages(null) on it
     * cancels that timeout.
     */
    final Handler handler = new Handler();
    private long showTime;
    private long requestTime;
    private ViewGroup adContainer;
    /**
     * Listener of the current load; once the timeout sets it to null, later Pangle results return
     * early without reporting.
     */
    private AdAdapterListener loadCallback;
    /**
     * Shared by every show of this adapter; events use showTag from the latest showInContainer
     * call.
     */
    private PAGBannerAdInteractionCallback interactionCallback = new PAGBannerAdInteractionCallback() {
        @Override
        public void onAdShowed() {
            super.onAdShowed();
            AdLogger.log("OxPangleBannerAd onAdShowed, " + adUnitId);
            AdEventUtil.trackAdAdapterImpressionEvent(adType, adUnitId, placement, null, networkName, "", -1, 0, "", price, loadTime, showTimeBase);
            if (listener != null) {
                listener.onAdDisplayed(adUnitId, showTag, null, networkName, "", -1, 0, "", price);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            AdLogger.log("OxPangleBannerAd onAdClicked, " + adUnitId);
            AdEventUtil.trackAdAdapterClickEvent(adType, adUnitId, placement, null, networkName, "", -1, "", 0.0, loadTime, showTimeBase);
            if (listener != null) {
                listener.onAdClicked(adUnitId, showTag, null, networkName, "", -1, "", price);
            }
        }

        @Override
        public void onAdDismissed() {
            super.onAdDismissed();
            AdLogger.log("OxPangleBannerAd onAdDismissed, " + adUnitId);
            AdEventUtil.trackAdAdapterCloseEvent(adType, adUnitId, placement, null, networkName, "", -1, 0, "", price, getElapsedTime(showTime), loadTime, showTimeBase);
            if (listener != null) {
                listener.onAdHidden(adUnitId, showTag, null, networkName, "", -1, 0, "", price, getElapsedTime(showTime));
            }
        }

        @Override
        public void onAdShowFailed(PAGErrorModel pagErrorModel) {
            super.onAdShowFailed(pagErrorModel);
            AdLogger.log("OxPangleBannerAd onAdShowFailed, " + adUnitId);
            // The duration of a show failure is counted from the load request, not from the show.
            AdEventUtil.trackAdAdapterShowFailedEvent(adType, adUnitId, placement, null, networkName, "", -1, "", pagErrorModel.getErrorMessage(), getElapsedTime(requestTime), loadTime, showTimeBase);
            if (listener != null) {
                listener.onAdDisplayFailed(adUnitId, pagErrorModel.getErrorMessage(), showTag, null, networkName, "", -1, "", getElapsedTime(requestTime));
            }
        }
    };

    public PangleBannerAd(String adId, Activity activity, String placement, AdapterListener listener, long loadTime) {
        this.adUnitId = adId;
        this.activity = activity;
        this.placement = placement;
        this.listener = listener;
        // loadTime is passed unchanged into every tracking event; adType is fixed to banner.
        this.loadTime = loadTime;
        this.adType = "banner";
    }

    private void scheduleTimeout() {
        // A timeout of zero or less disables the timeout. Any earlier pending timeout is dropped
        // first, so only one is armed at a time. When it fires, loadCallback is copied and cleared
        // before onLoadFailed, with the tag plus "_Floor_Timeout" as the reason.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            AdLogger.log("Request OxPangleBannerAd onAdLoadFailed Adapter request timeout");
            if (loadCallback != null) {
                AdAdapterListener callback = loadCallback;
                loadCallback = null;
                callback.onLoadFailed(this, tag + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    @Override
    public void loadAd(AdAdapterListener adapterListener) {
        this.loadCallback = adapterListener;
        adLoaded = false;
        // requestTime starts now, but the timeout and the request event start inside loadTask.
        // Time spent waiting for SDK initialization therefore counts in the elapsed load time but
        // not against the timeout.
        requestTime = System.currentTimeMillis();
        Runnable loadTask = () -> {
            scheduleTimeout();
            AdEventUtil.trackAdAdapterRequestEvent(adType, adUnitId, placement, tag, loadTime);
            // Adaptive anchored size for the current orientation, based on the screen width in dp.
            PAGBannerSize pagBannerSize = PAGBannerSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, AppUtils.getScreenWidthInDp(activity));
            PAGBannerRequest request = new PAGBannerRequest(pagBannerSize);
            // The listener holds this adapter weakly; if it has been collected, the callbacks
            // return without doing anything.
            PAGBannerAd.loadAd(adUnitId, request, new PangleBannerAd.BannerLoadListener(this));
        };
        if (SdkInitializer.getInstance().isInitialized()) {
            loadTask.run();
        } else {
            SdkInitializer.getInstance().runWhenReady(activity, loadTask);
        }
    }

    /**
     * 显示广告方式
     */
    public void showInContainer(ViewGroup viewGroup, String aShowTag) {
        this.showTag = aShowTag;
        // A missing banner or container fails at once through the listener; otherwise the view
        // work is posted to the main thread.
        if (bannerAd == null || viewGroup == null) {
            AdLogger.log("OxPangleBannerAd showAd failed, mBannerAd or adContainer is null");
            if (listener != null) {
                listener.onAdDisplayFailed(adUnitId, "ad is null", showTag, null, networkName, "", -1, "", getElapsedTime(requestTime));
            }
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            this.adContainer = viewGroup;
            viewGroup.setVisibility(View.VISIBLE);
            // The win price is 99% of a positive price, otherwise 0. For example, a price of 2.0
            // reports 1.98.
            double dPrice = this.price > 0 ? (this.price * 0.99) : 0;
            bannerAd.win(dPrice);
            showTime = System.currentTimeMillis();
            bannerAd.setAdInteractionListener(interactionCallback);
            View view = bannerAd.getBannerView();
            if (view != null) {
                // A View can have only one parent, so the banner is detached from any earlier
                // container. The target's other children are cleared before it is added.
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
                viewGroup.removeAllViews();
                viewGroup.addView(view);
            }
        });
    }

    void hideBanner() {
        // Hides only the container from the last successful show; the banner view stays attached
        // to it.
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Milliseconds from the given timestamp to now; called with both showTime and requestTime.
     */
    public long getElapsedTime(long showTime) {
        return System.currentTimeMillis() - showTime;
    }

    @Override
    public boolean isReady() {
        return adLoaded;
    }

    public void destroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        // Also cancels any pending load timeout.
        handler.removeCallbacksAndMessages(null);
    }

    private static class BannerLoadListener implements PAGBannerAdLoadListener {
        WeakReference<PangleBannerAd> alternateBannerAd;

        public BannerLoadListener(PangleBannerAd alternateBannerAd) {
            this.alternateBannerAd = new WeakReference(alternateBannerAd);
        }

        @Override
        public void onError(int code, String message) {
            PangleBannerAd pangleBannerAd = alternateBannerAd.get();
            if (pangleBannerAd == null) {
                return;
            }
            // The timeout is removed before loadCallback is checked, so a result that arrives
            // after a timeout leaves no timer and reports nothing.
            if (pangleBannerAd.handler != null) {
                pangleBannerAd.handler.removeCallbacksAndMessages(null);
            }
            if (pangleBannerAd.loadCallback == null) {
                return;
            }
            String errorMessage = "OxPangleBannerAd onLoadError, " + pangleBannerAd.adUnitId + ", message is " + message;
            AdLogger.log(errorMessage);
            AdEventUtil.trackAdAdapterLoadEvent(pangleBannerAd.adType, pangleBannerAd.adUnitId, pangleBannerAd.placement, pangleBannerAd.getElapsedTime(pangleBannerAd.requestTime),
                    false, message, pangleBannerAd.tag, pangleBannerAd.networkName, "", -1, 0);
            pangleBannerAd.loadCallback.onLoadFailed(alternateBannerAd.get(), errorMessage);
        }

        @Override
        public void onAdLoaded(PAGBannerAd bannerAd) {
            PangleBannerAd pangleBannerAd = alternateBannerAd.get();
            if (pangleBannerAd == null) {
                return;
            }
            if (pangleBannerAd.handler != null) {
                pangleBannerAd.handler.removeCallbacksAndMessages(null);
            }
            if (pangleBannerAd.loadCallback == null) {
                return;
            }
            // A success callback without a banner is tracked and reported as a load failure.
            if (bannerAd == null) {
                String errorMessage = "OxPangleBannerAd onLoadError, ad is null";
                AdEventUtil.trackAdAdapterLoadEvent(pangleBannerAd.adType, pangleBannerAd.adUnitId, pangleBannerAd.placement, pangleBannerAd.getElapsedTime(pangleBannerAd.requestTime),
                        false, "ad is null", pangleBannerAd.tag, pangleBannerAd.networkName, "", -1, 0);
                pangleBannerAd.loadCallback.onLoadFailed(alternateBannerAd.get(), errorMessage);
                return;
            }
            AdLogger.log("OxPangleBannerAd onAdLoaded, " + pangleBannerAd.adUnitId);
            AdEventUtil.trackAdAdapterLoadEvent(pangleBannerAd.adType, pangleBannerAd.adUnitId, pangleBannerAd.placement, pangleBannerAd.getElapsedTime(pangleBannerAd.requestTime), true, "", pangleBannerAd.tag, "Pangle", "", -1, 0);
            // The banner is stored and marked ready before onLoaded, so the listener sees isReady
            // true. price is reset to 0 here, which makes the win price in showInContainer 0.
            pangleBannerAd.bannerAd = bannerAd;
            pangleBannerAd.adLoaded = true;
            pangleBannerAd.price = 0;
            pangleBannerAd.loadCallback.onLoaded(alternateBannerAd.get());
        }
    }
}
