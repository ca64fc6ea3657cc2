/*
 * Wraps an AppLovin MAX app-open ad so that the base helper's load, show and destroy calls drive a
 * single MaxAppOpenAd instance. loadAdInternal resets the waterfall index and builds, configures
 * and loads an ad for the first id in mAdUnitIds. The shared adListener turns each MAX callback
 * into an AdEventUtil tracking event and a matching mInternalAdListener call, adding waterfall
 * name, response count and latency where available. Load failures schedule mRetryRunnable on the
 * main handler with a growing delay, and display failures reload at once. Both happen only when
 * mReload is set, and both reuse the current ad object.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.core.AdLog;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.core.ThreadHandlers;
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
    public MaxAppOpenAd appOpenAd;
    public MaxAd currentAd;
    /**
     * Posted to the main handler by onAdLoadFailed and removed in destroyAd, so a destroyed helper
     * has no pending retry left.
     */
    private final Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            MaxOpenAdsHelper.this.retryLoad(placement);
        }
    };

    /**
     * Every callback reads the waterfall through null checks and falls back to a null name and -1
     * counts, so tracking still fires when MAX gives no waterfall info.
     */
    public final MaxAdListener adListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            // Keeping the loaded ad lets reportShowError attach network and creative details to
            // show errors that happen later.
            MaxOpenAdsHelper.this.currentAd = ad;
            // Resetting the counter means the next run of failures starts again at the shortest
            // delay, 2 seconds.
            mRetryAttempt = 0;
            String waterfallName = null;
            int networkResponseSize = -1;
            long latencyMillis = -1;
            final MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            if (waterfall != null) {
                waterfallName = waterfall.getName();
            }
            AdLog.logDebug("MaxOpenAdsHelper", "Request onAdLoaded, waterfallName == " + waterfallName);
            if (waterfall != null) {
                networkResponseSize = waterfall.getNetworkResponses().size();
            }
            if (waterfall != null) {
                latencyMillis = waterfall.getLatencyMillis();
            }
            AdEventUtil.trackAdAdapterLoadedEvent("opneAds", adUnitId, placement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), waterfallName, networkResponseSize, latencyMillis, mCreativeId, ad.getRevenue(), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), waterfallName, networkResponseSize, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            String waterfallName = null;
            int networkResponseSize = -1;
            long latencyMillis = -1;
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            if (waterfall != null) {
                waterfallName = waterfall.getName();
            }
            if (waterfall != null) {
                networkResponseSize = waterfall.getNetworkResponses().size();
            }
            if (waterfall != null) {
                latencyMillis = waterfall.getLatencyMillis();
            }
            AdEventUtil.trackAdAdapterImpressionEvent("opneAds", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponseSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null) {
                // Listener calls for display, hide and click report mShowPlacement, the placement
                // given to showAd, while the tracking events use the load placement.
                mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, null, ad.getNetworkName(), waterfallName, networkResponseSize, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            String waterfallName = null;
            int networkResponseSize = -1;
            long latencyMillis = -1;
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            if (waterfall != null) {
                waterfallName = waterfall.getName();
            }
            if (waterfall != null) {
                networkResponseSize = waterfall.getNetworkResponses().size();
            }
            if (waterfall != null) {
                latencyMillis = waterfall.getLatencyMillis();
            }
            // The shown duration is measured from mShowingTimestamp, not from the request time.
            AdEventUtil.trackAdAdapterCloseEvent("opneAds", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponseSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdHidden(adUnitId, mShowPlacement, null, ad.getNetworkName(), waterfallName, networkResponseSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp));
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            String waterfallName = null;
            int networkResponseSize = -1;
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            if (waterfall != null) {
                waterfallName = waterfall.getName();
            }
            if (waterfall != null) {
                networkResponseSize = waterfall.getNetworkResponses().size();
            }
            AdEventUtil.trackAdAdapterClickEvent("opneAds", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponseSize, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, null, ad.getNetworkName(), waterfallName, networkResponseSize, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdLoadFailed(final String adInstance, MaxError error) {
            AdEventUtil.trackAdAdapterLoadFailedEvent("opneAds", adInstance, placement, error.getMessage(), getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adInstance, error.getCode() + "", error.getMessage(), placement, getDuration(mRequestTimestamp));
            }
            // Retries happen only when the last load asked for reload. Each one calls retryLoad,
            // which reuses the existing ad object, so the waterfall does not restart.
            if (mReload) {
                mIsReloadingInLoadFailed = true;
                mRetryAttempt++;
                // Exponential backoff in seconds, capped by mMaxRetryAttempt
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0d, Math.min(mMaxRetryAttempt, mRetryAttempt)));
                ThreadHandlers.getInstance().getMainHandler().postDelayed(mRetryRunnable, delayMillis);
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            String waterfallName = null;
            int networkResponseSize = -1;
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            if (waterfall != null) {
                waterfallName = waterfall.getName();
            }
            if (waterfall != null) {
                networkResponseSize = waterfall.getNetworkResponses().size();
            }
            AdEventUtil.trackAdAdapterShowFailedEvent("opneAds", adUnitId, placement, null, ad.getNetworkName(), waterfallName, networkResponseSize, ad.getCreativeId(), error.getMessage(), getDuration(mRequestTimestamp), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayFailed(ad.getAdUnitId(), error.getMessage(), mShowPlacement, null, ad.getNetworkName(), waterfallName, networkResponseSize, ad.getCreativeId(), getDuration(mRequestTimestamp));
            }
            // Unlike load failures, a display failure retries at once with no backoff and does not
            // change mRetryAttempt.
            if (mReload) {
                mIsReloadingInDisplayFailed = true;
                retryLoad(placement);
            }
        }
    };

    public MaxOpenAdsHelper(Activity activity, String id) {
        super(activity, id);
    }

    /**
     * Advances layers by one and builds a new MaxAppOpenAd for that id. Stored extra parameters
     * are applied before "disable_auto_retries" is set, so that key is always "true" at load time
     * and retries come only from this class's own backoff.
     */
    private void loadNextAdUnit() {
        int i = layers + 1;
        this.layers = i;
        this.adUnitId = this.mAdUnitIds.get(i);
        AdLog.logDebug("MaxOpenAdsHelper", "Request MaxOpenAdsHelper frequency " + this.layers + ", id = " + this.adUnitId);
        MaxAppOpenAd maxAppOpenAd = new MaxAppOpenAd(this.adUnitId);
        this.appOpenAd = maxAppOpenAd;
        applyExtraParameters(maxAppOpenAd);
        this.appOpenAd.setListener(this.adListener);
        // Revenue is logged with the show placement and tag at the moment MAX reports it.
        this.appOpenAd.setRevenueListener(maxAd ->
                AdEventUtil.logMaxImpressionRevenue(maxAd, this.mShowPlacement, this.mTag, this.mTag, null, 0.0f));
        this.appOpenAd.setExtraParameter("disable_auto_retries", "true");
        // True only when the id just requested is the last one in the list. For example, with a
        // single id, layers becomes 0 and 0 == 1 - 1, so it is true on the first load.
        this.isAllFailed = !this.mAdUnitIds.isEmpty() && this.layers == this.mAdUnitIds.size() + (-1);
        trackAdAdapterRequest("opneAds");
        setSegment();
        this.appOpenAd.loadAd();
    }

    @Override
    public void loadAdInternal(String placement, boolean reload) {
        super.loadAdInternal(placement, reload);
        this.currentAd = null;
        this.placement = placement;
        this.layers = -1;
        AdLog.logDebug("MaxOpenAdsHelper", "Request MaxOpenAdsHelper ，" + placement + ", mAdUnitIds : " + this.mAdUnitIds.toString());
        loadNextAdUnit();
    }

    // Reloads the current ad unit without restarting the waterfall.
    public final void retryLoad(String placement) {
        // Does nothing after destroyAd has cleared the ad, so a retry that was already queued
        // cannot bring a destroyed helper back. The base class is told reload is true after loadAd
        // is started.
        MaxAppOpenAd maxAppOpenAd = this.appOpenAd;
        if (maxAppOpenAd != null) {
            maxAppOpenAd.loadAd();
            super.loadAdInternal(placement, true);
        }
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(final String placement) {
        if (AdRestrictManager.getInstance().canShowAd("opneAds")) {
            AdLog.logDebug("MaxOpenAdsHelper", "show ad Restrict " + this.adUnitId);
            callShowRestrict();
        } else if (!isReady()) {
            reportShowError(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
        } else if (OxRemoteConfigHelper.isMemoryLimitReached("opneAds")) {
            AdEventUtil.trackAdMemoryLimitedEvent("opneAds", this.adUnitId, placement, this.mTag);
            reportShowError(placement, "Memory limit reached");
        } else {
            clientInvokingShowAd(placement, null);
            super.showAd(placement);
            // The no-arg Handler is bound to the calling thread's Looper. The show runs 100 ms
            // later and checks appOpenAd again, because destroyAd may have cleared it in the
            // meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MaxOpenAdsHelper.this.appOpenAd != null) {
                        MaxOpenAdsHelper.this.appOpenAd.showAd(placement);
                    }
                }
            }, 100L);
        }
    }

    @Override
    public void destroyAd() {
        // Destroys the MAX ad and drops every reference to it, and cancels any pending retry,
        // before the base class tears down its own state.
        MaxAppOpenAd maxAppOpenAd = this.appOpenAd;
        if (maxAppOpenAd != null) {
            maxAppOpenAd.destroy();
        }
        this.appOpenAd = null;
        ThreadHandlers.getInstance().getMainHandler().removeCallbacks(mRetryRunnable);
        this.currentAd = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // False both before any load and after destroyAd, since either way appOpenAd is null.
        MaxAppOpenAd maxAppOpenAd = this.appOpenAd;
        return maxAppOpenAd != null && maxAppOpenAd.isReady();
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (this.appOpenAd != null) {
            this.appOpenAd.setExtraParameter(key, value);
        }
        this.mMaxExtraParameterMap.put(key, value);
    }

    public void applyExtraParameters(MaxAppOpenAd appOpenAd) {
        // Entries are set in map order. A key already on the ad is overwritten with the map's
        // value.
        if (!this.mMaxExtraParameterMap.isEmpty()) {
            for (Map.Entry<String, String> entry : this.mMaxExtraParameterMap.entrySet()) {
                appOpenAd.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Sends a display failure only to the internal listener, with no tracking event. When no ad
     * has loaded yet, network, waterfall and creative fields are null and the response count is
     * -1.
     */
    private void reportShowError(String showPlacement, String msg) {
        if (this.mInternalAdListener != null) {
            if (this.currentAd == null) {
                this.mInternalAdListener.onAdDisplayFailed(this.adUnitId, msg, showPlacement, null, null, null, -1, null, getDuration(this.mRequestTimestamp));
                return;
            }
            String waterfallName = null;
            int networkResponseSize = -1;
            MaxAdWaterfallInfo waterfall = this.currentAd.getWaterfall();
            if (waterfall != null) {
                waterfallName = waterfall.getName();
            }
            if (waterfall != null) {
                networkResponseSize = waterfall.getNetworkResponses().size();
            }
            this.mInternalAdListener.onAdDisplayFailed(this.adUnitId, msg, showPlacement, null, this.currentAd.getNetworkName(), waterfallName, networkResponseSize, this.currentAd.getCreativeId(), getDuration(this.mRequestTimestamp));
        }
    }
}
