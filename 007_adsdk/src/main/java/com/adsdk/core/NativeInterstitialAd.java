/*
 * Loads one AppLovin MAX native ad and shows it full-screen as an interstitial. loadAd builds a
 * MaxNativeAdLoader, starts the request and arms a main-thread timeout; nativeAdListener then
 * records the ad, cancels the timeout, reports analytics and notifies the AdLoader callback.
 * showBanner logs the show and calls showAd, which renders the ad into a view built from
 * viewBinder and hands the view and this controller to OxNativeInterstitialActivity. reportDisplay
 * reports the close, and destroyBanner releases the ad and clears state. Extra parameters from
 * onAdEvent are kept in extraParams and applied to each new loader.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.interstitial.max.OxNativeInterstitialActivity;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.union.core.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NativeInterstitialAd extends BaseBannerAd {
    /**
     * Main-looper handler used only for the load timeout; loading, failing, reportDisplay and
     * destroyBanner all clear its pending messages.
     */
    public final Handler requestTimeOut;


    /**
     * Shared by every loader that loadAd creates; its callbacks report events and drive the
     * AdLoader callback.
     */
    public final MaxNativeAdListener nativeAdListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(MaxNativeAdView maxNativeAdView, MaxAd ad) {
            super.onNativeAdLoaded(maxNativeAdView, ad);

            waterfallAd = ad;
            creativeId = ad.getCreativeId();
            networkName = ad.getNetworkName();
            revenue = ad.getRevenue();

            // A load that arrives after the timeout already reported failure is still kept, by
            // handing this ad to AdCacheManager; the callback below still fires as well.
            if (timedOut) {
                AdCacheManager.getInstance().addAd(NativeInterstitialAd.this);
            }
            // The previously loaded ad is destroyed before being replaced, so it is released
            // rather than simply overwritten.
            if (nativeAdLoader != null && loadedAd != null) {
                nativeAdLoader.destroy(loadedAd);
            }

            loadedAd = ad;
            // Cancels the pending timeout so it cannot fail a load that has already succeeded.
            requestTimeOut.removeCallbacksAndMessages(null);

            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            AdLog.debugTagged("OxNativeInterstitialAd", tag + " onAdLoaded, waterfallName == " + waterfallName);
            // The value -1 marks stats as unavailable when MAX returns no waterfall info; the
            // click, show and close reports use the same convention.
            int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

            // Load latency is measured from loadStartTime set in loadAd; for example, a start at
            // 10000 ms and a load at 12500 ms reports 2500.
            AdEventReporter.reportAdAdapterLoadedNoFloor(adType, tag, placement,
                    elapsedSince(loadStartTime), null,
                    networkName, waterfallName,
                    networkResponses, latencyMillis,
                    creativeId,
                    ad.getRevenue(), loadTimeout);

            if (callback != null) {
                callback.onAdLoaded(NativeInterstitialAd.this);
            }
        }

        @Override
        public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
            super.onNativeAdLoadFailed(adUnitId, error);

            AdLog.debugTagged("OxNativeInterstitialAd", adUnitId + " onAdLoadFailed " + error.getMessage());
            // Failure also cancels the timeout, so the callback receives only this failure and
            // never a later timeout one.
            requestTimeOut.removeCallbacksAndMessages(null);
            // Reported under the MAX ad unit id passed in, whereas the other reports use tag.
            AdEventReporter.reportAdAdapterFailed(adType, adUnitId,
                    placement, error.getMessage(),
                    elapsedSince(loadStartTime), loadTimeout);
            if (callback != null) {
                callback.onAdLoadFailed(NativeInterstitialAd.this, error.getMessage());
            }
        }

        @Override
        public void onNativeAdClicked(MaxAd ad) {
            super.onNativeAdClicked(ad);
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;

            // Click reports carry sourceTag as set by showBanner; before any show it is null.
            AdEventReporter.reportAdAdapterClick(adType, tag,
                    placement, null, ad.getNetworkName(),
                    waterfallName,
                    networkResponses,
                    ad.getCreativeId(), ad.getRevenue(),
                    loadTimeout, extraValue);
            if (listener != null) {
                listener.trackClick(tag, sourceTag,
                        null, ad.getNetworkName(),
                        waterfallName,
                        networkResponses, ad.getCreativeId(),
                        ad.getRevenue());
            }
        }
    };
    /**
     * View ids for the native layout; createAdView copies them into a MAX binder each time it
     * builds a view.
     */
    public final ViewBinder viewBinder;
    public final Activity activity;
    public final String placement;
    /**
     * Wall-clock milliseconds at request start, the basis for the reported load latency.
     */
    public long loadStartTime;
    public MaxNativeAdView adView;
    public String sourceTag;
    public MaxAd loadedAd;
    /**
     * Optional; every tracking call checks it for null first.
     */
    public final EventTracker listener;
    /**
     * Raw map; entries must be String keys and String values because applyExtraParameters casts
     * them.
     */
    public final HashMap extraParams;
    public MaxNativeAdLoader nativeAdLoader;
    /**
     * Set by loadAd; load, failure and timeout outcomes are delivered here when it is non-null.
     */
    public AdLoader.AdLoadCallback callback;
    public long shownTime;

    public NativeInterstitialAd(final String tag, final Activity activity, final String placement,
                                final int layers, final HashMap extraParams, final EventTracker listener,
                                final long loadTimeout, String adUnitCode) {
        // Bound to the main looper so the timeout runnable runs on the main thread.
        this.requestTimeOut = new Handler(Looper.getMainLooper());
        this.tag = tag;
        this.activity = activity;
        this.placement = placement;
        this.layers = layers;
        this.extraParams = extraParams;
        this.listener = listener;
        this.loadTimeout = loadTimeout;
        // Reports go out under the INTERSTITIAL format even though the creative is native.
        this.adType = AdFormat.INTERSTITIAL;
        this.adUnitCode = adUnitCode;
        // The ids point into layout_native_interstitial_applovin; media, icon, title, body, action
        // button and options view are mapped.
        viewBinder = new ViewBinder.Builder()
                .setLayoutId(R.layout.layout_native_interstitial_applovin)
                .setMediaId(R.id.flMedia)
                .setIconId(R.id.ivIcon)
                .setTitleId(R.id.tvTitle)
                .setBodyId(R.id.tvDesc)
                .setActionId(R.id.btnCreative)
                .setOptionViewId(R.id.rlLogo)
                .build();
    }

    private void scheduleTimeout() {
        // A non-positive configured timeout disables it, leaving the load to end only through the
        // listener.
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) return;
        AdLog.debugTagged("OxNativeInterstitialAd", tag + " loadTimeOut: adsdk_timeout_seconds = " + OxRemoteConfigHelper.getTimeoutMill());
        // Clears any earlier timeout so repeated loads keep a single pending one.
        requestTimeOut.removeCallbacksAndMessages(null);
        requestTimeOut.postDelayed(() -> {
            AdLog.debugTagged("OxNativeInterstitialAd", tag + " onAdLoadFailed " + "Adapter request timeout");
            // This flag lets a late onNativeAdLoaded still cache the ad after failure was
            // reported.
            timedOut = true;
            if (nativeAdLoader != null && loadedAd != null) {
                try {
                    nativeAdLoader.destroy(loadedAd);
                } catch (Exception e) {
                    AdLog.debugTagged("OxNativeInterstitialAd", e.getMessage());
                }
            }
            if (callback != null) {
                // The reason encodes the layer; for example, layers 2 gives "2_Floor_Timeout".
                callback.onAdLoadFailed(NativeInterstitialAd.this, layers + "_Floor_Timeout");
            }
        }, OxRemoteConfigHelper.getTimeoutMill());
    }


    public final MaxNativeAdView createAdView(Activity activity) {
        // Builds a fresh binder and view on each call, so each showAd renders into a new view.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(viewBinder.getLayoutId())
                .setTitleTextViewId(viewBinder.getTitleId())
                .setBodyTextViewId(viewBinder.getBodyId())
                .setIconImageViewId(viewBinder.getIconId())
                .setMediaContentViewGroupId(viewBinder.getMediaId())
                .setCallToActionButtonId(viewBinder.getActionId())
                .setAdvertiserTextViewId(viewBinder.getAdvertiserId())
                .setOptionsContentViewGroupId(viewBinder.getOptionViewId())
                .build();
        return new MaxNativeAdView(binder, activity);
    }

    public final void showAd(Activity activity) {
        try {
            adView = createAdView(activity);
            adView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Render the Native Ad
            nativeAdLoader.render(adView, loadedAd);
            Intent intent = new Intent(activity, OxNativeInterstitialActivity.class);
            // SINGLE_TOP reuses the interstitial activity if it is already on top instead of
            // stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The controller and view go through static setters before startActivity, so they are
            // already stored when the activity launches.
            OxNativeInterstitialActivity.setPendingController(this);
            OxNativeInterstitialActivity.setNativeAdView(adView);
            activity.startActivity(intent);
        } catch (Throwable e) {
            AdLog.debug(e.getMessage());
        }
    }

    @Override
    public void loadAd(AdLoader.AdLoadCallback callbacks) {
        AdEventReporter.reportAdAdapterRequest(adType, tag, placement,
                layers, loadTimeout);

        // Stored before the request starts so that the listener and timeout callbacks can reach
        // it.
        this.callback = callbacks;

        // A new loader for each load call, with tag as the ad unit id; the earlier loader
        // reference is dropped.
        nativeAdLoader = new MaxNativeAdLoader(tag, activity);
        // Parameters collected so far through onAdEvent are applied before loading.
        applyExtraParameters(nativeAdLoader);
        nativeAdLoader.setNativeAdListener(nativeAdListener);
        nativeAdLoader.setRevenueListener(ad -> AdEventReporter.reportMaxImpressionRevenue(ad, sourceTag, loadTimeout, extraValue));
        // Placement is optional; null or empty leaves the loader's placement unset.
        if (!TextUtils.isEmpty(placement)) {
            nativeAdLoader.setPlacement(placement);
        }

        loadStartTime = System.currentTimeMillis();
        AdLog.debug(tag + "Request " + tag + ", Layers" + layers);
        prepareLoad(activity);
        nativeAdLoader.loadAd();
        // Armed after the request is issued; the listener cancels it when the load ends either
        // way.
        scheduleTimeout();
    }

    @Override
    public void showBanner(Activity activity, String sourceTag) {
        super.showBanner(activity, sourceTag);
        // Kept for the click and close tracking that follows this show.
        this.sourceTag = sourceTag;
        // Show tracking is skipped when no ad is loaded, but showAd is still attempted.
        if (listener != null && loadedAd != null) {
            MaxAdWaterfallInfo waterfallInfo = loadedAd.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            listener.trackShow(tag, this.sourceTag,
                    null, loadedAd.getNetworkName(),
                    waterfallName,
                    networkResponses, latencyMillis, loadedAd.getCreativeId(),
                    loadedAd.getRevenue());
        }
        showAd(activity);
    }

    public void reportDisplay() {
        // Cancels any pending timeout before reporting the close.
        requestTimeOut.removeCallbacksAndMessages(null);
        // destroyBanner clears waterfallAd; without it the close is reported with empty-string and
        // zero placeholders.
        if (waterfallAd != null) {
            MaxAdWaterfallInfo waterfallInfo = waterfallAd.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            // Display duration comes from elapsedSince(shownTime); for example, shownTime 5000 and
            // now 9000 gives 4000 ms.
            AdEventReporter.reportAdAdapterClose(adType, tag,
                    placement, null, waterfallAd.getNetworkName(),
                    waterfallName,
                    networkResponses,
                    latencyMillis, waterfallAd.getCreativeId(),
                    waterfallAd.getRevenue(),
                    elapsedSince(shownTime), loadTimeout, extraValue);
        } else {
            AdEventReporter.reportAdAdapterClose(adType, tag,
                    placement, null, "",
                    "", 0, 0L, "", 0.0,
                    elapsedSince(shownTime), loadTimeout, extraValue);
        }
        // Listener close tracking happens only when ad details exist; unlike the report above,
        // there is no placeholder version.
        if (listener != null && waterfallAd != null) {
            MaxAdWaterfallInfo waterfallInfo = waterfallAd.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int networkResponses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            listener.trackClose(tag, sourceTag,
                    null, waterfallAd.getNetworkName(),
                    waterfallName,
                    networkResponses, latencyMillis, waterfallAd.getCreativeId(),
                    waterfallAd.getRevenue(), elapsedSince(shownTime));
        }
    }

    @Override
    public void destroyBanner() {
        // Destroy failures are logged, and the state below is cleared regardless.
        if (nativeAdLoader != null && loadedAd != null) {
            try {
                nativeAdLoader.destroy(loadedAd);
            } catch (final Exception e) {
                AdLog.debugTagged("OxNativeInterstitialAd", e.getMessage());
            }
        }
        nativeAdLoader = null;
        // These nulls make isReady false, and a later showAd ends in its catch block.
        loadedAd = null;
        adView = null;
        requestTimeOut.removeCallbacksAndMessages(null);
        waterfallAd = null;
    }

    @Override
    public boolean isReady() {
        return loadedAd != null;
    }

    @Override
    public void onAdEvent(String key, String value) {
        // Forwarded to the live loader if there is one, and stored so the next loader created by
        // loadAd receives it too.
        if (nativeAdLoader != null) {
            nativeAdLoader.setExtraParameter(key, value);
        }
        extraParams.put(key, value);
    }

    public void applyExtraParameters(MaxNativeAdLoader adLoader) {
        if (extraParams.isEmpty()) return;
        final Set extraParameters = extraParams.entrySet();
        for (final Object extraParameter : extraParameters) {
            // Unchecked casts: a non-String key or value throws ClassCastException here.
            adLoader.setExtraParameter((String) ((Map.Entry) extraParameter).getKey(), (String) ((Map.Entry) extraParameter).getValue());
        }
    }


    public long elapsedSince(final long time) {
        // Wall-clock difference in ms; for example, time 1000 and now 1750 gives 750. Clock
        // changes on the device skew it.
        return System.currentTimeMillis() - time;
    }
}
