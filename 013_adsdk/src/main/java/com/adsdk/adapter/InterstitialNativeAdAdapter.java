/*
 * Loads an AppLovin MAX native ad and shows it full-screen as an interstitial inside
 * OxNativeInterstitialActivity. load() sets up a fresh MaxNativeAdLoader with extra parameters,
 * listener, revenue listener and placement, starts the request and arms a timeout. The listener
 * callbacks cache the ad, cancel the timeout, and report to both the per-load callback and the
 * adapter listener while tracking analytics events. showWithFailure and showWithActivity hand this
 * adapter to the interstitial activity; createAndRenderNativeAdView builds the view from the
 * cached ad, trackClose reports the close, and destroy2 releases everything. Show and render only
 * produce an ad after load has delivered one, because both need loadedAd and nativeAdLoader.
 */
package com.adsdk.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.prilaren.core.R;

import java.util.HashMap;
import java.util.Map;

/**
 * adUnitId, layers, exposureTime, adType, adLayer, currentAd, creativeId, networkName, revenue and
 * exposureDuration are not declared here, so they come from AdAdapter; this class fills them in
 * during construction and on load.
 */
public class InterstitialNativeAdAdapter extends AdAdapter {

    /**
     * Maps a layout code to its interstitial layout. getLayoutId sends any code not in this map,
     * such as "1" or "7", to the default layout_native_interstitial_applovin.
     */
    public static final Map<String, Integer> LAYOUT_IDS_BY_CODE =
            new HashMap<String, Integer>() {
                {
                    put("2", R.layout.layout_native_interstitial_applovin2);
                    put("3", R.layout.layout_native_interstitial_applovin3);
                    put("4", R.layout.layout_native_interstitial_applovin4);
                    put("5", R.layout.layout_native_interstitial_applovin5);
                }
            };

    private final String TAG = "OxNativeInterstitialAd";
    public final Activity activity;
    public final HashMap extraParameters;
    public final ViewBinder viewBinder;
    public final String placement;
    public final AdAdapterListener adapterListener;
    /**
     * A no-argument Handler posts to the Looper of the thread that builds the adapter.
     * removeCallbacksAndMessages(null) on it clears every pending timeout at once, which is how
     * load success, load failure, a restart and destroy2 all cancel the timer.
     */
    public final Handler timeoutHandler = new Handler();
    public MaxNativeAdLoader nativeAdLoader;
    /**
     * The ad that render and destroy act on; isReady is true exactly while this is non-null.
     */
    public MaxAd loadedAd;
    public View adView;
    /**
     * Callback from the latest load() call; load results and the timeout both report through it.
     */
    public AdTask.AdAdapterListener loadCallback;
    /**
     * Set just before loadAd so elapsedSince measures request latency; showStartTime is set just
     * before the activity starts and is used for the close duration.
     */
    public long requestStartTime;
    public long showStartTime;
    /**
     * Stays null until showWithFailure stores it; it is then passed into click, show-failure,
     * close and revenue reports.
     */
    public String failureReason;
    public final MaxNativeAdListener nativeAdListener =
            new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                    super.onNativeAdLoaded(nativeAdView, ad);
                    AdLogger.log(TAG, "Request onNativeAdLoaded " + adUnitId);
                    // currentAd is updated even when this is a repeat load, so trackImpression and
                    // trackClose always describe the latest ad.
                    currentAd = ad;
                    creativeId = ad.getCreativeId();
                    networkName = ad.getNetworkName();
                    revenue = ad.getRevenue();

                    //广告被重复load
                    if (nativeAdLoader != null && loadedAd != null) {
                        nativeAdLoader.destroy(loadedAd);
                    }
                    loadedAd = ad;
                    // Cancels the pending timeout so a successful load is not followed by a late
                    // "_Floor_Timeout" failure.
                    timeoutHandler.removeCallbacksAndMessages(null);
                    if (loadCallback != null) loadCallback.onAdapterLoaded(InterstitialNativeAdAdapter.this);
                    AdLogger.log(TAG, "Request onAdLoaded");
                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    String waterfallName =
                            waterfallInfo != null ? waterfallInfo.getName() : null;
                    AdLogger.log(TAG, "Request onAdLoaded, waterfallName == " + waterfallName);
                    // -1 for the response count and latency marks that the ad carried no waterfall
                    // info, so it cannot be confused with a real zero.
                    int waterfallResponseCount =
                            waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                    long waterfallLatency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
                    // Track loaded ad event
                    AdEventUtil.trackAdAdapterLoadedEvent(
                            "interstitial",
                            adUnitId,
                            placement,
                            elapsedSince(requestStartTime),
                            null,
                            networkName,
                            waterfallName,
                            waterfallResponseCount,
                            waterfallLatency,
                            creativeId,
                            ad.getRevenue(),
                            exposureTime);
                    if (adapterListener != null) {
                        adapterListener.onAdLoaded(
                                adUnitId,
                                placement,
                                elapsedSince(requestStartTime),
                                null,
                                networkName,
                                waterfallName,
                                waterfallResponseCount,
                                waterfallLatency,
                                creativeId,
                                ad.getRevenue());
                    }
                }

                @Override
                public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                    super.onNativeAdLoadFailed(adUnitId, error);
                    AdLogger.log(TAG, "Request onAdLoadFailed " + error.getMessage() + adUnitId);
                    // Failure also cancels the timeout, so the load callback is not given a second
                    // failure from the timer.
                    timeoutHandler.removeCallbacksAndMessages(null);
                    if (loadCallback != null)
                        loadCallback.onAdapterLoadFailed(InterstitialNativeAdAdapter.this, error.getMessage());
                    // Track load ad fail event
                    AdEventUtil.trackAdAdapterLoadFailedEvent(
                            "interstitial",
                            adUnitId,
                            placement,
                            error.getMessage(),
                            elapsedSince(requestStartTime),
                            exposureTime);
                    if (adapterListener != null) {
                        // The numeric MaxError code is turned into a string by concatenating it
                        // with "", for example code -5001 becomes "-5001".
                        adapterListener.onAdLoadFailed(
                                adUnitId,
                                error.getCode() + "",
                                error.getMessage(),
                                placement,
                                elapsedSince(requestStartTime));
                    }
                }

                @Override
                public void onNativeAdClicked(MaxAd ad) {
                    super.onNativeAdClicked(ad);

                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    String waterfallName =
                            waterfallInfo != null ? waterfallInfo.getName() : null;
                    int waterfallResponseCount =
                            waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;

                    // Track click ad event
                    AdEventUtil.trackAdAdapterClickEvent(
                            "interstitial",
                            adUnitId,
                            placement,
                            null,
                            ad.getNetworkName(),
                            waterfallName,
                            waterfallResponseCount,
                            ad.getCreativeId(),
                            ad.getRevenue(),
                            exposureTime, exposureDuration);

                    if (adapterListener != null) {
                        // The second argument here is failureReason, which stays null unless
                        // showWithFailure ran first.
                        adapterListener.onAdClicked(
                                adUnitId,
                                failureReason,
                                null,
                                ad.getNetworkName(),
                                waterfallName,
                                waterfallResponseCount,
                                ad.getCreativeId(),
                                ad.getRevenue());
                    }
                }
            };

    /**
     * code becomes adLayer and ad_layout_code picks the layout through getLayoutId; showTime is
     * kept as exposureTime and sent with every tracked event.
     */
    public InterstitialNativeAdAdapter(
            String adUnitId,
            Activity activity,
            String placement,
            int layers,
            HashMap extraParameters,
            AdAdapterListener adapterListener,
            long showTime, String code, String ad_layout_code) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.placement = placement;
        this.layers = layers;
        this.extraParameters = extraParameters;
        this.adapterListener = adapterListener;
        this.exposureTime = showTime;
        this.adType = "interstitial";
        this.adLayer = code;

        int activityLayoutId = getLayoutId(ad_layout_code);

        // Only layout "5" binds an advertiser text view; every other layout uses the same ids
        // without setAdvertiserId.
        if ("5".equals(ad_layout_code)) {
            viewBinder =
                    new ViewBinder.Builder()
                            .setLayoutId(activityLayoutId)
                            .setMediaId(R.id.flMedia)
                            .setIconId(R.id.ivIcon)
                            .setTitleId(R.id.tvTitle)
                            .setBodyId(R.id.tvDesc)
                            .setActionId(R.id.btnCreative)
                            .setOptionViewId(R.id.rlLogo)
                            .setAdvertiserId(R.id.tvAdvertiser)
                            .build();
        } else {
            viewBinder =
                    new ViewBinder.Builder()
                            .setLayoutId(activityLayoutId)
                            .setMediaId(R.id.flMedia)
                            .setIconId(R.id.ivIcon)
                            .setTitleId(R.id.tvTitle)
                            .setBodyId(R.id.tvDesc)
                            .setActionId(R.id.btnCreative)
                            .setOptionViewId(R.id.rlLogo)
                            .build();
        }
    }

    /**
     * Null or empty codes and codes missing from LAYOUT_IDS_BY_CODE both fall back to the default
     * layout; for example "3" gives layout_native_interstitial_applovin3 and "9" gives the
     * default.
     */
    public final int getLayoutId(String ad_layout_code) {
        if (TextUtils.isEmpty(ad_layout_code)) {
            return R.layout.layout_native_interstitial_applovin;
        }

        Integer layoutId = LAYOUT_IDS_BY_CODE.get(ad_layout_code);
        return layoutId != null
                ? layoutId
                : R.layout.layout_native_interstitial_applovin;
    }

    /**
     * A non-positive remote timeout disables the timer completely. With a timeout of 5000 ms and
     * layers 2, the load callback gets "2_Floor_Timeout" after 5 s unless a load result clears the
     * handler first.
     */
    public final void startTimeoutTimer() {
        if (OxRemoteConfigHelper.getTimeoutMill() <= 0) return;
        // Clears any timer left over from an earlier load so only one timeout is pending.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(
                () -> {
                    AdLogger.log(TAG, "Request onAdLoadFailed Adapter request timeout");
                    // The timeout only tells loadCallback. It tracks no event and does not notify
                    // adapterListener, and a load result that arrives later can still call
                    // loadCallback again.
                    if (loadCallback != null) loadCallback.onAdapterLoadFailed(this, layers + "_Floor_Timeout");
                },
                OxRemoteConfigHelper.getTimeoutMill());
    }

    /**
     * Copies the resource ids held by viewBinder into a MAX binder, so the layout chosen in the
     * constructor decides which views the SDK fills.
     */
    public final MaxNativeAdView createNativeAdView(Context context) {
        MaxNativeAdViewBinder binder =
                new MaxNativeAdViewBinder.Builder(viewBinder.getLayoutId())
                        .setTitleTextViewId(viewBinder.getTitleId())
                        .setBodyTextViewId(viewBinder.getBodyId())
                        .setIconImageViewId(viewBinder.getIconId())
                        .setMediaContentViewGroupId(viewBinder.getMediaId())
                        .setCallToActionButtonId(viewBinder.getActionId())
                        .setAdvertiserTextViewId(viewBinder.getAdvertiserId())
                        .setOptionsContentViewGroupId(viewBinder.getOptionViewId())
                        .build();
        return new MaxNativeAdView(binder, context);
    }

    /**
     * Each call replaces nativeAdLoader with a new loader. Extra parameters and listeners are
     * attached before loadAd, and the timeout starts only after the request is issued.
     */
    @Override
    public void load(AdTask.AdAdapterListener callback) {
        // Track request ad event
        AdEventUtil.trackAdAdapterRequestEvent(
                "interstitial", adUnitId, placement, layers, exposureTime);
        loadCallback = callback;
        nativeAdLoader = new MaxNativeAdLoader(adUnitId);
        applyExtraParameters(nativeAdLoader);
        nativeAdLoader.setNativeAdListener(nativeAdListener);
        // The revenue listener reads failureReason and exposureDuration when revenue is reported,
        // not when load is called, so it picks up a reason set later by showWithFailure.
        nativeAdLoader.setRevenueListener(ad -> AdEventUtil.logMaxImpressionRevenue(ad, failureReason, exposureTime, exposureDuration, null, 0.0F));
        // The placement is only set when it is non-empty; otherwise the loader keeps its default
        // placement.
        if (!TextUtils.isEmpty(placement)) {
            nativeAdLoader.setPlacement(placement);
        }
        requestStartTime = System.currentTimeMillis();
        AdLogger.log("Request MaxInterstitialAdHelper " + adUnitId + ", Layers" + layers);
        prepareLoad(activity);
        nativeAdLoader.loadAd();
        startTimeoutTimer();
    }

    /**
     * Any Throwable thrown while validating or starting the activity is caught, logged and sent to
     * adapterListener as a show failure, so nothing propagates to the caller.
     */
    public final void showWithActivity(Activity activity) {
        try {
            if (!isActivityValid(activity)) {
                AdLogger.log(TAG, "showWithActivity skipped: activity is invalid");
                if (adapterListener != null) {
                    // In show-failure reports the time is measured from requestStartTime, not from
                    // the show attempt, and -1 stands in for the unknown waterfall count.
                    adapterListener.onAdShowFailed(
                            adUnitId,
                            "activity is invalid",
                            failureReason,
                            null,
                            null,null, -1, null,
                            elapsedSince(requestStartTime));
                }
                return;
            }
            Intent intent = new Intent(activity, OxNativeInterstitialActivity.class);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The adapter reaches the activity through this static setter rather than through the
            // intent, so it must be set before startActivity.
            OxNativeInterstitialActivity.setAdAdapter(this);
            showStartTime = System.currentTimeMillis();
            activity.startActivity(intent);
        } catch (Throwable e) {
            AdLogger.log(TAG, e.getMessage());
            if (adapterListener == null) {
                return;
            }
            adapterListener.onAdShowFailed(
                    adUnitId,
                    e.getMessage(),
                    failureReason,
                    null,
                    null,null, -1, null, elapsedSince(requestStartTime));
        }
    }

    /**
     * A destroyed or finishing activity cannot host a new activity or inflate views, so both are
     * treated like null.
     */
    public final boolean isActivityValid(Activity activity) {
        if (activity == null) return false;
        if (activity.isFinishing()) return false;
        return !activity.isDestroyed();
    }

    /**
     * Records the reason and reports onAdShow only when an ad is loaded, but it then calls
     * showWithActivity with the constructor's activity whether or not an ad is loaded.
     */
    @Override
    public void showWithFailure(String failureReason) {
        this.failureReason = failureReason;
        if (adapterListener != null && loadedAd != null) {
            MaxAdWaterfallInfo waterfallInfo = loadedAd.getWaterfall();
            String waterfallName =
                    waterfallInfo != null ? waterfallInfo.getName() : null;
            int waterfallResponseCount =
                    waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long waterfallLatency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            adapterListener.onAdShow(
                    adUnitId,
                    this.failureReason,
                    null,
                    loadedAd.getNetworkName(),
                    waterfallName,
                    waterfallResponseCount,
                    waterfallLatency,
                    loadedAd.getCreativeId(),
                    loadedAd.getRevenue());
        }
        this.showWithActivity(activity);
    }

    /**
     * Returns null in three cases: the activity is invalid, load has not produced an ad, or the
     * MAX render call returns false. On success the view fills the width, wraps its height, and is
     * kept in adView for getAdView.
     */
    public View createAndRenderNativeAdView(Activity activity) {
        if (!isActivityValid(activity)) {
            AdLogger.log(TAG, "createAndRenderNativeAdView skipped: activity is invalid");
            return null;
        }
        if (loadedAd != null && nativeAdLoader != null) {
            MaxNativeAdView nativeAdView = createNativeAdView(activity);
            boolean rendered = nativeAdLoader.render(nativeAdView, loadedAd);
            AdLogger.log(TAG, "render native ad result: " + rendered);
            if (!rendered) {
                return null;
            }
            nativeAdView.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adView = nativeAdView;
            return nativeAdView;
        }
        AdLogger.log(TAG, "createAndRenderNativeAdView skipped: native ad is not ready");
        return null;
    }

    public View getAdView() {
        return adView;
    }

    /**
     * The destroy call is wrapped so an SDK exception is only logged. Nulling the fields
     * afterwards makes isReady false and makes createAndRenderNativeAdView return null until load
     * runs again.
     */
    @Override
    public void destroy2() {
        if (nativeAdLoader != null && loadedAd != null) {
            try {
                nativeAdLoader.destroy(loadedAd);
            } catch (Exception e) {
                AdLogger.log(TAG, e.getMessage());
            }
        }
        nativeAdLoader = null;
        loadedAd = null;
        adView = null;
        timeoutHandler.removeCallbacksAndMessages(null);
        // Clearing currentAd makes a later trackClose take its placeholder branch and skips
        // trackImpression.
        currentAd = null;
    }

    @Override
    public boolean isReady() {
        return loadedAd != null;
    }

    /**
     * The value goes to the current loader right away and is also stored, so applyExtraParameters
     * reapplies it to the new loader that each later load() creates. extraParameters is used
     * without a null check, so the constructor must receive a non-null map.
     */
    @Override
    public void setExtraParameter(String key, String value) {
        if (nativeAdLoader != null) {
            nativeAdLoader.setExtraParameter(key, value);
        }
        extraParameters.put(key, value);
    }

    /**
     * Every key and value is cast to String, so any other type stored in the map throws
     * ClassCastException here during load().
     */
    public void applyExtraParameters(MaxNativeAdLoader loader) {
        if (extraParameters.isEmpty()) {
            return;
        }
        for (Object o : extraParameters.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            loader.setExtraParameter((String) entry.getKey(), (String) entry.getValue());
        }
    }

    /**
     * For example, a request at 1000 ms with now at 1350 ms gives 350. A timestamp that was never
     * set (0) gives the full current epoch time.
     */
    public long elapsedSince(long timestamp) {
        return System.currentTimeMillis() - timestamp;
    }

    /**
     * The impression is reported through adapterListener.onAdLoaded with currentAd's network,
     * waterfall, creative and revenue data, and nothing is reported when no ad has loaded or the
     * adapter was destroyed.
     */
    @Override
    public void trackImpression() {
        if (adapterListener != null && currentAd != null) {
            MaxAdWaterfallInfo waterfallInfo = currentAd.getWaterfall();
            String waterfallName =
                    waterfallInfo != null ? waterfallInfo.getName() : null;
            int waterfallResponseCount =
                    waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long waterfallLatency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            adapterListener.onAdLoaded(
                    adUnitId,
                    placement,
                    elapsedSince(requestStartTime),
                    null,
                    currentAd.getNetworkName(),
                    waterfallName,
                    waterfallResponseCount,
                    waterfallLatency,
                    currentAd.getCreativeId(),
                    currentAd.getRevenue());
        }
    }

    /**
     * The close event is always tracked, and the duration counts from showStartTime.
     * adapterListener.onAdClosed is only called when currentAd is still set.
     */
    public void trackClose() {
        if (currentAd != null) {
            MaxAdWaterfallInfo waterfallInfo = currentAd.getWaterfall();
            String waterfallName =
                    waterfallInfo != null ? waterfallInfo.getName() : null;
            int waterfallResponseCount =
                    waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long waterfallLatency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            AdEventUtil.trackAdAdapterCloseEvent(
                    "interstitial",
                    adUnitId,
                    placement,
                    null,
                    currentAd.getNetworkName(),
                    waterfallName,
                    waterfallResponseCount,
                    waterfallLatency,
                    currentAd.getCreativeId(),
                    currentAd.getRevenue(),
                    elapsedSince(showStartTime),
                    exposureTime, exposureDuration);
        } else {
            // With no current ad, empty strings and zeros take the place of network, waterfall,
            // creative and revenue values, so the close event is still recorded.
            AdEventUtil.trackAdAdapterCloseEvent(
                    "interstitial",
                    adUnitId,
                    placement,
                    null,
                    "",
                    "",
                    0, 0L,
                    "",
                    0.0,
                    elapsedSince(showStartTime),
                    exposureTime, exposureDuration);
        }
        // The waterfall values are read again here because the listener report is separate from
        // the tracking branch above and needs currentAd to be present.
        if (adapterListener != null && currentAd != null) {
            MaxAdWaterfallInfo waterfallInfo = currentAd.getWaterfall();
            String waterfallName =
                    waterfallInfo != null ? waterfallInfo.getName() : null;
            int waterfallResponseCount =
                    waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long waterfallLatency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            adapterListener.onAdClosed(
                    adUnitId,
                    failureReason,
                    null,
                    currentAd.getNetworkName(),
                    waterfallName,
                    waterfallResponseCount,
                    waterfallLatency,
                    currentAd.getCreativeId(),
                    currentAd.getRevenue(),
                    elapsedSince(showStartTime));
        }
    }
}
