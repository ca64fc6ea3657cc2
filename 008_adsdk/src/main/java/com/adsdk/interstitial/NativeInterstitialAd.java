/*
 * Loads one native ad through the AppLovin MAX native loader and shows it full screen by handing
 * the rendered view to a separate activity. load stores the caller's callback, applies saved extra
 * parameters, starts the request into a view built from the fixed layout binding, and can arm a
 * timeout. The listener then records the ad, cancels the timer, and reports success or failure to
 * the callback, analytics and the event listener. show records the action and start time and
 * launches the activity, trackClose reports the display duration from that start time, and
 * destroy2 releases the ad and clears state so isReady turns false.
 */
package com.adsdk.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.max.OxNativeInterstitialActivity;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.prilaren.core.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NativeInterstitialAd extends AdAdapter {

    private final String placement;
    /**
     * Created with no Looper argument, so it binds to the Looper of the constructing thread, which
     * must have one. It only ever carries the timeout runnable, so clearing all its callbacks
     * cancels just that timeout.
     */
    private final Handler handler = new Handler();
    private final Activity activity;
    /**
     * Kept for the adapter's lifetime: entries added by setExtraParameter are copied onto every
     * new loader in load. The raw map is iterated as String keys to String values.
     */
    private final HashMap extraParams;
    private final ViewBinder viewBinder;
    private AdAdapterCallbacks.LoadCallback callback;
    /**
     * Set only on a successful load and cleared in destroy2; isReady depends on nothing else.
     */
    private MaxAd loadedAd;
    private MaxNativeAdLoader nativeAdLoader;
    /**
     * Written by show and read by trackClose to measure how long the ad was on screen.
     */
    private long showTime;
    private View adView;
    /**
     * Written in load just before the request; load, failure and impression durations are measured
     * from it.
     */
    private long requestTime;
    /**
     * Holds the name passed to show and is reused for click, revenue and close reports, so events
     * before the first show carry null.
     */
    private String action;
    private final AdEventListener eventListener;

    public NativeInterstitialAd(String key, Activity activity, String placement, int layer, HashMap extraParams, AdEventListener eventListener, long loadId, String sessionId) {
        adUnitId = key;
        this.activity = activity;
        this.placement = placement;
        layers = layer;
        this.extraParams = extraParams;
        this.eventListener = eventListener;
        this.loadId = loadId;
        adFormat = "interstitial";
        this.sessionId = sessionId;
        // Maps each role in the native interstitial layout to its view ID; createAdView turns this
        // into the loader's own binder.
        this.viewBinder = new ViewBinder.Builder()
                .setLayoutId(R.layout.layout_native_interstitial_applovin)
                .setMediaId(R.id.flMedia)
                .setIconId(R.id.ivIcon)
                .setTitleId(R.id.tvTitle)
                .setBodyId(R.id.tvDesc)
                .setActionId(R.id.btnCreative)
                .setOptionViewId(R.id.rlLogo).build();

    }

    /**
     * A single listener instance shared by every loader that load creates.
     */
    private final MaxNativeAdListener adListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(MaxNativeAdView maxNativeAdView, MaxAd maxAd) {
            super.onNativeAdLoaded(maxNativeAdView, maxAd);

            displayedAd = maxAd;
            creativeId = maxAd.getCreativeId();
            networkName = maxAd.getNetworkName();
            revenue = maxAd.getRevenue();

            // Cleanup any pre-existing native ad to prevent memory leaks.
            if (nativeAdLoader != null && loadedAd != null) {
                nativeAdLoader.destroy(loadedAd);
            }

            // Gives the view full width and a height that wraps its content before it is stored
            // for the activity to display.
            maxNativeAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            loadedAd = maxAd;
            adView = maxNativeAdView;

            // Cancels the pending timeout before success is reported, so the timer cannot later
            // report a failure for an ad that did load.
            handler.removeCallbacksAndMessages(null);
            if (callback != null) {
                callback.onAdLoaded(NativeInterstitialAd.this);
            }

            AdLogger.logWithTag("OxNativeInterstitialAd", "Request onAdLoaded");
            String waterfallName = maxAd.getWaterfall() != null ? maxAd.getWaterfall().getName() : null;
            AdLogger.logWithTag("OxNativeInterstitialAd", "Request onAdLoaded, waterfallName == " + waterfallName);
            // A missing waterfall is reported as -1 for both size and latency, which keeps it
            // distinct from an empty response list, whose size is 0.
            int networkResponseSize = maxAd.getWaterfall() != null ? maxAd.getWaterfall().getNetworkResponses().size() : -1;
            long latencyMillis = maxAd.getWaterfall() != null ? (maxAd.getWaterfall().getLatencyMillis()) : -1L;
            // The load duration is wall-clock time since the request; for example, a request at
            // 10,000 ms that loads at 10,850 ms reports 850.
            AdEventUtil.trackAdAdapterLoadedEvent(
                    "interstitial",
                    adUnitId,
                    placement,
                    elapsedSince(requestTime),
                    null,
                    networkName,
                    waterfallName,
                    networkResponseSize,
                    latencyMillis,
                    creativeId, maxAd.getRevenue(), loadId);
            if (eventListener != null) {
                eventListener.onAdLoaded(
                        adUnitId,
                        placement,
                        elapsedSince(requestTime),
                        null,
                        networkName,
                        waterfallName,
                        networkResponseSize,
                        latencyMillis,
                        creativeId, maxAd.getRevenue());
            }

        }

        @Override
        public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
            super.onNativeAdLoadFailed(adUnitId, error);
            AdLogger.logWithTag("OxNativeInterstitialAd", "Request onAdLoadFailed " + error.getMessage() + adUnitId);
            // Same timeout cancel as on success, so only one outcome reaches the callback from
            // this path.
            handler.removeCallbacksAndMessages(null);
            if (callback != null) {
                callback.onAdLoadFailed(NativeInterstitialAd.this, error.getMessage());
            }

            AdEventUtil.trackAdAdapterLoadFailedEvent(
                    "interstitial",
                    adUnitId,
                    placement,
                    error.getMessage(),
                    elapsedSince(requestTime),
                    loadId);
            if (eventListener != null) {
                eventListener.onAdLoadFailed(adUnitId,
                        error.getCode() + "",
                        error.getMessage(),
                        placement,
                        elapsedSince(requestTime));
            }
        }

        @Override
        public void onNativeAdClicked(final MaxAd ad) {
            super.onNativeAdClicked(ad);
            // Click data comes from the clicked ad itself rather than from loadedAd, and the
            // current action is attached to the report.
            String waterfallName = ad.getWaterfall() != null ? ad.getWaterfall().getName() : null;
            int networkResponseSize = ad.getWaterfall() != null ? ad.getWaterfall().getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterClickEvent(
                    "interstitial",
                    adUnitId,
                    placement,
                    null,
                    ad.getNetworkName(),
                    waterfallName,
                    networkResponseSize,
                    ad.getCreativeId(),
                    ad.getRevenue(),
                    loadId, sessionTime);
            if (eventListener != null) {
                eventListener.onAdClicked(adUnitId, action, null, ad.getNetworkName(), waterfallName, networkResponseSize, ad.getCreativeId(), ad.getRevenue());
            }
        }
    };

    private void scheduleTimeout() {
        // A timeout of zero or less disables the timer, so the load then waits on the loader
        // alone.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) {
            return;
        }
        // Clears any earlier pending timeout so at most one is armed at a time.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            AdLogger.logWithTag("OxNativeInterstitialAd", "Request onAdLoadFailed Adapter request timeout");
            // The callback is read when the timer fires, so the timeout reaches whichever callback
            // the latest load stored. With layers = 3 the reason string is "3_Floor_Timeout".
            AdAdapterCallbacks.LoadCallback currentCallback = this.callback;
            if (currentCallback != null) {
                currentCallback.onAdLoadFailed(this, layers + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }

    private MaxNativeAdView createAdView() {
        // Copies each view ID from the ViewBinder into the MAX binder; the view is created with
        // the activity as its context.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(viewBinder.getLayoutId())
                .setTitleTextViewId(viewBinder.getTitleId())
                .setBodyTextViewId(viewBinder.getBodyId())
                .setIconImageViewId(viewBinder.getIconId())
                .setMediaContentViewGroupId(viewBinder.getMediaId())
                .setCallToActionButtonId(viewBinder.getActionId())
                .setAdvertiserTextViewId(viewBinder.getAdvertiserId())
                .setOptionsContentViewGroupId(viewBinder.getOptionViewId()).build();

        return new MaxNativeAdView(binder, activity);
    }

    private void launch(Activity activity) {
        try {
            Intent intent = new Intent(activity, OxNativeInterstitialActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A View cannot travel inside an Intent, so the adapter and its view are handed over
            // through static setters before startActivity is called.
            OxNativeInterstitialActivity.setInterstitialAd(this);
            OxNativeInterstitialActivity.setNativeAdView(this.adView);
            activity.startActivity(intent);
        } catch (Throwable e) {
            AdLogger.log(e.getMessage());
        }
    }


    @Override
    public void load(AdAdapterCallbacks.LoadCallback callback) {
        // The request event includes the layer, so analytics can tell apart requests made at
        // different floors.
        AdEventUtil.trackAdAdapterRequestEvent("interstitial", adUnitId, placement, layers, loadId);
        this.callback = callback;

        // Each call creates a fresh loader; destroy2 and later destroy calls act on whichever
        // loader is current.
        nativeAdLoader = new MaxNativeAdLoader(adUnitId);
        // Extra parameters go onto the loader before loadAd, so the request carries them.
        applyExtraParameters(nativeAdLoader);
        nativeAdLoader.setNativeAdListener(adListener);
        // The revenue lambda reads action and sessionTime when revenue arrives, not when load
        // runs.
        nativeAdLoader.setRevenueListener(ad -> {
            AdEventUtil.logMaxImpressionRevenue(
                    ad,
                    action,
                    loadId,
                    sessionTime,
                    null, 0);

        });

        // A null or empty placement leaves the loader's placement unset.
        if (!TextUtils.isEmpty(placement)) {
            nativeAdLoader.setPlacement(placement);
        }

        // Recorded before loadAd so the measured duration covers the whole request.
        requestTime = System.currentTimeMillis();
        AdLogger.log("Request MaxInterstitialAdHelper " + adUnitId + ", Layers" + layers);
        if (viewBinder == null) {
            preload(activity);
            nativeAdLoader.loadAd();
            scheduleTimeout();
        } else {
            MaxNativeAdView adView = createAdView();
            preload(activity);
            nativeAdLoader.loadAd(adView);
            scheduleTimeout();
        }
    }

    @Override
    public void show(String actionName) {
        action = actionName;
        showTime = System.currentTimeMillis();
        // The show event needs both a listener and a loaded ad, but launch runs whether or not an
        // ad is loaded.
        if (eventListener != null && loadedAd != null) {
            int networkResponseSize = loadedAd.getWaterfall() != null ? loadedAd.getWaterfall().getNetworkResponses().size() : -1;
            long latencyMillis = loadedAd.getWaterfall() != null ? (loadedAd.getWaterfall().getLatencyMillis()) : -1L;
            eventListener.onAdShow(adUnitId, action, null, loadedAd.getNetworkName(),
                    loadedAd.getWaterfall() != null ? loadedAd.getWaterfall().getName() : null,
                    networkResponseSize,
                    latencyMillis,
                    loadedAd.getCreativeId(),
                    loadedAd.getRevenue());
        }
        launch(activity);
    }

    public void trackClose() {
        // When no ad was displayed, a close event is still sent, with empty strings and zero
        // values in place of ad data. The duration is still measured from showTime: shown at 1,000
        // ms and closed at 6,000 ms gives 5,000.
        if (displayedAd != null) {
            int networkResponseSize = displayedAd.getWaterfall() != null ? displayedAd.getWaterfall().getNetworkResponses().size() : -1;
            long latencyMillis = displayedAd.getWaterfall() != null ? (displayedAd.getWaterfall().getLatencyMillis()) : -1L;
            AdEventUtil.trackAdAdapterCloseEvent(
                    "interstitial",
                    adUnitId,
                    placement,
                    null,
                    displayedAd.getNetworkName(),
                    displayedAd.getWaterfall() != null ? displayedAd.getWaterfall().getName() : null,
                    networkResponseSize,
                    latencyMillis,
                    displayedAd.getCreativeId(),
                    displayedAd.getRevenue(),
                    elapsedSince(showTime),
                    loadId,
                    sessionTime);
        } else {
            AdEventUtil.trackAdAdapterCloseEvent(
                    "interstitial",
                    adUnitId,
                    placement,
                    null,
                    "",
                    "",
                    0,
                    0,
                    "",
                    0,
                    elapsedSince(showTime),
                    loadId,
                    sessionTime);
        }

        // The listener is told about the close only when there is a displayed ad to describe.
        if (eventListener != null && displayedAd != null) {
            int networkResponseSize = displayedAd.getWaterfall() != null ? displayedAd.getWaterfall().getNetworkResponses().size() : -1;
            long latencyMillis = displayedAd.getWaterfall() != null ? (displayedAd.getWaterfall().getLatencyMillis()) : -1L;
            eventListener.onAdClosed(adUnitId, action, null, displayedAd.getNetworkName(),
                    displayedAd.getWaterfall() != null ? displayedAd.getWaterfall().getName() : null,
                    networkResponseSize,
                    latencyMillis,
                    displayedAd.getCreativeId(),
                    displayedAd.getRevenue(), elapsedSince(showTime));
        }
    }

    /**
     * Plain wall-clock difference in milliseconds, so a start value of 0 yields the current epoch
     * time.
     */
    public long elapsedSince(long start) {
        return System.currentTimeMillis() - start;
    }

    @Override
    public void destroy2() {
        // Destroys the ad only when both the loader and the ad exist; a thrown exception is logged
        // so the field clearing below still runs.
        if (nativeAdLoader != null && loadedAd != null) {
            try {
                nativeAdLoader.destroy(loadedAd);
            } catch (Exception e) {
                AdLogger.logWithTag("OxNativeInterstitialAd", e.getMessage());
            }
        }
        nativeAdLoader = null;
        loadedAd = null;
        adView = null;
        // Cancels any pending timeout so it cannot fire after the adapter is torn down.
        handler.removeCallbacksAndMessages(null);
        displayedAd = null;
    }

    @Override
    public boolean isReady() {
        return loadedAd != null;
    }

    @Override
    public void setExtraParameter(String key, String value) {
        // Applied to the current loader at once, and also stored so the next load reapplies it;
        // reusing a key overwrites the earlier value.
        if (nativeAdLoader != null) {
            nativeAdLoader.setExtraParameter(key, value);
        }
        extraParams.put(key, value);
    }

    public void applyExtraParameters(MaxNativeAdLoader loader) {
        // An empty map leaves the loader untouched.
        if (extraParams.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, String>> entries = extraParams.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            loader.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void trackImpression() {
        // Reports through the listener's loaded callback using displayedAd, timed from
        // requestTime; nothing is sent without both a listener and a displayed ad.
        if (eventListener != null && displayedAd != null) {
            int networkResponseSize = displayedAd.getWaterfall() != null ? displayedAd.getWaterfall().getNetworkResponses().size() : -1;
            long latencyMillis = displayedAd.getWaterfall() != null ? (displayedAd.getWaterfall().getLatencyMillis()) : -1L;
            eventListener.onAdLoaded(adUnitId, placement, elapsedSince(requestTime), null,
                    displayedAd.getNetworkName(),
                    displayedAd.getWaterfall() != null ? displayedAd.getWaterfall().getName() : null,
                    networkResponseSize,
                    latencyMillis,
                    displayedAd.getCreativeId(),
                    displayedAd.getRevenue());
        }
    }
}
