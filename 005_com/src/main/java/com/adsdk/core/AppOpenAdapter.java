/*
 * Wraps an AppLovin MAX app-open ad and forwards its load, display, click, hide and failure
 * callbacks to the OpenAd base class, along with network, creative, revenue and waterfall details.
 * loadAd creates the MaxAppOpenAd and its listeners once, then reuses that instance for later
 * loads. reset destroys the instance, so the next loadAd builds a fresh one. setAdInfo shows the
 * ad only when isReady reports a loaded ad; otherwise it reports the failure through
 * clearFailureTimer.
 */
package com.adsdk.core;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;

public class AppOpenAdapter extends OpenAd {

    /**
     * Null until the first loadAd and again after reset; isReady, and therefore setAdInfo, treats
     * null as not ready.
     */
    public MaxAppOpenAd appOpenAd;

    public AppOpenAdapter(Activity activity, String adUnitId, String placement) {
        super(activity, adUnitId, placement);
    }

    @Override
    public void loadAd(final String ab) {

        load(ab);

        // An existing instance already has the listeners below attached, so only a new load is
        // requested and nothing is registered twice.
        if (appOpenAd != null) {
            appOpenAd.loadAd();
            return;
        }

        // Bound to the adUnitId given to the constructor and kept until reset destroys it.
        appOpenAd = new MaxAppOpenAd(adUnitId);
        appOpenAd.setListener(new MaxAdListener() {

            @Override
            public void onAdLoaded(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                // When MAX supplies no waterfall, the name is null and both numeric values are
                // reported as -1 rather than dereferencing null.
                String wfName = waterfall != null ? waterfall.getName() : null;
                int latencyCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long wfLatency = waterfall != null ? waterfall.getLatencyMillis() : -1;
                // Load time is the time elapsed since loadStartTime when MAX reports the load.
                AppOpenAdapter.super.onAdLoaded2(adUnitId, ab, elapsedSince(loadStartTime), null, maxAd.getNetworkName(), wfName, latencyCount, wfLatency, maxAd.getCreativeId(), maxAd.getRevenue());
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                String wfName = waterfall != null ? waterfall.getName() : null;
                int latencyCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long wfLatency = waterfall != null ? waterfall.getLatencyMillis() : -1;
                AppOpenAdapter.super.onAdDisplayed3(adUnitId, adInfo, null, maxAd.getNetworkName(), wfName, latencyCount, wfLatency, maxAd.getCreativeId(), maxAd.getRevenue());
            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                String wfName = waterfall != null ? waterfall.getName() : null;
                int latencyCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long wfLatency = waterfall != null ? waterfall.getLatencyMillis() : -1;
                // The last argument is the time elapsed since displayedTime, measured when the
                // hidden callback fires.
                AppOpenAdapter.super.onAdClosed(adUnitId, adInfo, null, maxAd.getNetworkName(), wfName, latencyCount, wfLatency, maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(displayedTime));
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                String wfName = waterfall != null ? waterfall.getName() : null;
                int latencyCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                // The click report takes no waterfall latency, so only the name and response count
                // are read.
                AppOpenAdapter.super.onAdClicked3(adUnitId, adInfo, null, maxAd.getNetworkName(), wfName, latencyCount, maxAd.getCreativeId(), maxAd.getRevenue());
            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {
                Logger.logMaxLoadFailure(maxError);
                // Code and message are joined with no separator, e.g. code 204 and message "No
                // Fill" become "204No Fill".
                AppOpenAdapter.super.onAdLoadFailed4(s, "" + maxError.getCode() + maxError.getMessage(), ab, elapsedSince(loadStartTime));
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                String wfName = waterfall != null ? waterfall.getName() : null;
                int latencyCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                // Uses the ad unit id carried by the failed MaxAd rather than the adapter field,
                // and measures time from loadStartTime, not from a display time.
                AppOpenAdapter.super.onAdDisplayFailed2(maxAd.getAdUnitId(), maxError.getMessage(), adInfo, null, maxAd.getNetworkName(), wfName, latencyCount, maxAd.getCreativeId(), elapsedSince(loadStartTime));
            }
        });

        // Revenue is reported outside the listener, and adInfo is read from the field each time
        // the event fires.
        appOpenAd.setRevenueListener(ad -> AdEventTracker.trackMaxAdRevenue(ad, adInfo));
        appOpenAd.loadAd();
    }

    @Override
    public void reset() {
        // Destroy comes before nulling so the MAX instance is released; the null then makes the
        // next loadAd build a new one with fresh listeners.
        if (appOpenAd != null) {
            appOpenAd.destroy();
            appOpenAd = null;
        }
        super.reset();
    }

    @Override
    public boolean isReady() {
        return appOpenAd != null && appOpenAd.isReady();
    }

    @Override
    public void setAdInfo(String ab) {

        // A missing or unloaded ad is reported with the "Ad Not Ready" message and nothing is
        // shown.
        if (!isReady()) {
            clearFailureTimer(ab, "Ad Not Ready");
            return;
        }

        // A null message records a successful show attempt before showAd is called with ab as its
        // placement.
        clearFailureTimer(ab, (String) null);
        appOpenAd.showAd(ab);
        super.setAdInfo(ab);
    }
}
