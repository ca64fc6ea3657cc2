/*
 * Loads and shows AppLovin MAX app-open ads by walking a waterfall of ad unit ids, reporting every
 * callback to AdEventUtil tracking and to mInternalAdListener. loadAdInternal resets the layer
 * index, and loadNextAd then builds a fresh MaxAppOpenAd for the next id. The shared maxAdListener
 * drives the flow. A load failure advances to the next id; after the last id, and only when
 * mReload is set, it schedules mRetryRunnable with exponential backoff on the ThreadManager
 * handler. showAd gates on restriction, readiness and a memory limit before showing after a short
 * delay. destroyAd releases the ad object and cancels any pending retry.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.interstitial.AdRestrictionManager;
import com.adsdk.interstitial.AdLogger;
import com.adsdk.interstitial.ThreadManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MaxOpenAdsHelper extends OxOpenAdsHelper {
    private static final String TAG = "MaxOpenAdsHelper";

    public MaxAppOpenAd appOpenAd;
    public MaxAd loadedAd; // Store information of the current ad
    /**
     * Kept as one field instance so destroyAd can cancel exactly this runnable with
     * removeCallbacks; it reads placement when it runs, not when it is created.
     */
    private final Runnable mRetryRunnable = () -> reloadAd(placement);

    public MaxOpenAdsHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void loadAdInternal(String placement, boolean reload) {
        super.loadAdInternal(placement, reload);
        // Cleared so that notifyAdFailed reports no network details until a new load succeeds.
        loadedAd = null;
        this.placement = placement;

        // Starts at -1 because loadNextAd increments before indexing, so the first request uses
        // mAdUnitIds.get(0).
        layers = -1;
        AdLogger.log(TAG, "Request MaxOpenAdsHelper ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadNextAd();
    }

    // Load the next ad
    public final void loadNextAd() {
        // With no unit ids nothing is requested, so no listener callback will ever arrive for this
        // load.
        if (mAdUnitIds.isEmpty()) {
            return;
        }
        layers++;
        // layers must stay below mAdUnitIds.size(); onAdLoadFailed only calls back into this
        // method while layers < size - 1.
        adUnitId = mAdUnitIds.get(layers);
        AdLogger.log(TAG, "Request MaxOpenAdsHelper frequency " + layers + ", id = " + adUnitId);

        // Each layer gets a new ad object and overwrites the field, so isReady, showAd and
        // reloadAd act on the most recent unit id only.
        appOpenAd = new MaxAppOpenAd(adUnitId);

        // Replays parameters recorded by setExtraParametersForMax, since they were set on the
        // earlier object and the new one starts without them.
        applyExtraParameters(appOpenAd);

        appOpenAd.setListener(maxAdListener);
        appOpenAd.setRevenueListener(ad -> {
            AdEventUtil.logMaxImpressionRevenue(ad, mShowPlacement, mTag, mTag, null, 0.0F);
        });

        // SDK-side retries are turned off because retrying is done by the backoff in
        // onAdLoadFailed; this runs after applyExtraParameters, so it wins over a stored value for
        // the same key.
        appOpenAd.setExtraParameter("disable_auto_retries", "true");

        // True only on the last unit id; for example, with three ids it becomes true when layers
        // is 2.
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;

        trackAdAdapterRequest("opneAds");
        setSegment();
        appOpenAd.loadAd();
    }

    /**
     * Retries the current layer's existing ad object rather than restarting the waterfall from the
     * first id, and does nothing after destroyAd has nulled the object.
     */
    public final void reloadAd(String placement) {
        if (appOpenAd != null) {
            appOpenAd.loadAd();
            super.loadAdInternal(placement, true);
        }
    }


    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String placement) {
        // Skip showing when ads of this type are restricted
        if (AdRestrictionManager.getInstance().isRestricted("opneAds")) {
            // The restricted case returns before readiness is checked, so no failure is sent to
            // the internal listener here.
            AdLogger.log(TAG, "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        // A not-ready ad is reported twice: as a display failure to the internal listener and as a
        // refused show request with its reason.
        if (!isReady()) {
            notifyAdFailed(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        // Only this branch records a memory-limited tracking event before failing the show.
        if (OxRemoteConfigHelper.isMemoryLimitReached("opneAds")) {
            AdEventUtil.trackAdMemoryLimitedEvent("opneAds", adUnitId, placement, mTag);
            notifyAdFailed(placement, "Memory limit reached");
            return;
        }
        // A null reason marks a show request that passed every check.
        clientInvokingShowAd(placement, null);

        super.showAd(placement);

        final String showPlacement = placement;
        // new Handler() binds to the calling thread's Looper, so showAd must run on a thread that
        // has one. The null check covers destroyAd running during the 100 ms delay.
        new Handler().postDelayed(() -> {
            if (appOpenAd != null) {
                appOpenAd.showAd(showPlacement);
            }
        }, 100);
    }


    @Override
    public void destroyAd() {
        if (appOpenAd != null) {
            appOpenAd.destroy();
        }
        // Nulling the field makes isReady return false and turns reloadAd and a pending delayed
        // show into no-ops.
        appOpenAd = null;
        // This cancels the backoff retry posted by onAdLoadFailed.
        ThreadManager.getInstance().getHandler().removeCallbacks(mRetryRunnable);
        loadedAd = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // Needs both a current ad object and the SDK reporting it ready; a destroyed helper is
        // never ready.
        return appOpenAd != null && appOpenAd.isReady();
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (appOpenAd != null) {
            appOpenAd.setExtraParameter(key, value);
        }
        // Stored as well as applied, so later waterfall layers receive the same parameter through
        // applyExtraParameters.
        mMaxExtraParameterMap.put(key, value);
    }

    /**
     * Apply custom parameters to the next ad
     */
    public void applyExtraParameters(MaxAppOpenAd appOpenAd) {
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            appOpenAd.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }



    public final MaxAdListener maxAdListener = new MaxAdListener() {

        public void onAdLoaded(MaxAd ad) {
            // Keeping the ad lets notifyAdFailed report its network, and resetting mRetryAttempt
            // restarts the backoff at 2 seconds for the next failure run.
            loadedAd = ad;
            mRetryAttempt = 0;
            MaxAdWaterfallInfo maxAdWaterfallInfo = ad.getWaterfall();
            String waterfallName = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;

            AdLogger.log(TAG, "Request onAdLoaded, waterfallName == " + waterfallName);
            // Uses -1 for the response count and latency when the SDK gives no waterfall info.
            int responseSize = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getLatencyMillis() : -1;

            AdEventUtil.trackAdAdapterLoadedEvent("opneAds", adUnitId, placement, getDuration(mRequestTimestamp), null,
                    ad.getNetworkName(), waterfallName, responseSize, latencyMillis, mCreativeId, ad.getRevenue(), mTag);
            // Notify the internal listener
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null,
                        ad.getNetworkName(), waterfallName, responseSize, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }
        }


        public void onAdDisplayed(final MaxAd ad) {
            MaxAdWaterfallInfo maxAdWaterfallInfo = ad.getWaterfall();
            String waterfallName = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;
            int responseSize = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getLatencyMillis() : -1;
            AdEventUtil.trackAdAdapterImpressionEvent("opneAds", adUnitId, placement, null, ad.getNetworkName(), waterfallName, responseSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
            // Notify the internal listener
            if (mInternalAdListener != null) {
                // Tracking uses the load placement, while the internal listener receives
                // mShowPlacement for display, hide and click.
                mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, null,
                        ad.getNetworkName(), waterfallName, responseSize, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }
        }

        public void onAdHidden(MaxAd ad) {
            MaxAdWaterfallInfo maxAdWaterfallInfo = ad.getWaterfall();
            String waterfallName = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;
            int responseSize = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getLatencyMillis() : -1;
            // getDuration(mShowingTimestamp) is passed as the close duration alongside the ad
            // details.
            AdEventUtil.trackAdAdapterCloseEvent("opneAds", adUnitId, placement, null, ad.getNetworkName(), waterfallName, responseSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp), mTag, mTag);
            // Notify the internal listener
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdHidden(adUnitId, mShowPlacement, null,
                        ad.getNetworkName(), waterfallName, responseSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp));
            }
        }

        public void onAdClicked(MaxAd ad) {

            MaxAdWaterfallInfo maxAdWaterfallInfo = ad.getWaterfall();
            String waterfallName = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;
            int responseSize = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterClickEvent("opneAds", adUnitId, placement, null, ad.getNetworkName(), waterfallName, responseSize, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
            // Notify the internal listener
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, null,
                        ad.getNetworkName(), waterfallName, responseSize, ad.getCreativeId(), ad.getRevenue());
            }
        }

        // The adUnitId parameter shadows the field, so the tracking event and the listener get the
        // id the SDK reports as failing.
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            AdEventUtil.trackAdAdapterLoadFailedEvent("opneAds", adUnitId, placement,
                    error.getMessage(), getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId, String.valueOf(error.getCode()), error.getMessage(), placement, getDuration(mRequestTimestamp));
            }
            // With three ids, failures at layers 0 and 1 move to the next id, and a failure at
            // layer 2 falls through to the retry branch.
            if (layers < mAdUnitIds.size() - 1) {
                loadNextAd();
            } else if (mReload) {
                mIsReloadingInLoadFailed = true;
                mRetryAttempt++;
                // Retry with exponential backoff, the exponent capped at mMaxRetryAttempt
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
                // The retry reloads the last layer's ad object through reloadAd, not the whole
                // waterfall.
                ThreadManager.getInstance().getHandler().postDelayed(mRetryRunnable, delayMillis);
            }
        }

        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            MaxAdWaterfallInfo maxAdWaterfallInfo = ad.getWaterfall();
            String waterfallName = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;
            int responseSize = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterShowFailedEvent("opneAds", adUnitId, placement, null,
                    ad.getNetworkName(), waterfallName, responseSize, ad.getCreativeId(), error.getMessage(),
                    getDuration(mRequestTimestamp), mTag, mTag);
            // Notify the internal listener
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayFailed(ad.getAdUnitId(), error.getMessage(), mShowPlacement, null,
                        ad.getNetworkName(), waterfallName, responseSize, ad.getCreativeId(),
                        getDuration(mRequestTimestamp));
            }
            // A display failure reloads the same ad object straight away, without backoff.
            if (mReload) {
                mIsReloadingInDisplayFailed = true;
                reloadAd(placement);
            }
        }
    };


    /**
     * Without a loaded ad, the network name, waterfall name and creative id are null and the
     * response size is -1; otherwise they come from loadedAd. Nothing is sent when no internal
     * listener is set.
     */
    public final void notifyAdFailed(String placement, String message) {
        if (mInternalAdListener != null){
            if (loadedAd == null) {
                mInternalAdListener.onAdDisplayFailed(adUnitId, message, placement,
                        null, null, null, -1, null, getDuration(mRequestTimestamp));
            }else {

                MaxAdWaterfallInfo maxAdWaterfallInfo = loadedAd.getWaterfall();
                String waterfallName = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;
                int responseSize = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;

                mInternalAdListener.onAdDisplayFailed(adUnitId, message, placement, null,
                        loadedAd.getNetworkName(), waterfallName, responseSize, loadedAd.getCreativeId(), getDuration(mRequestTimestamp));
            }
        }
    }
}
