/*
 * Loads and shows an AppLovin MAX app open ad for one slot, and reports each lifecycle event to
 * AdEventReporter and then to the matching BaseOpenAds callback. loadAd resets the request state
 * and calls loadAdUnit, which takes the next id from mAdUnitIds and starts the SDK load. SDK
 * callbacks arrive on the listener set on the MaxAppOpenAd, which both reports the event and feeds
 * the base class. showAd asks isConnected before handing the ad to the SDK. destroy releases the
 * SDK instance, so the next load builds a new one.
 */
package com.adsdk.core;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;

public class AppOpenAdHelper extends BaseOpenAds {

    /**
     * Created lazily by loadAdUnit with the ad id current at that moment; null before the first
     * load and after destroy.
     */
    public MaxAppOpenAd appOpenAd;

    /**
     * Set to null at the start of every loadAd.
     */
    public MaxAd currentAd;

    public AppOpenAdHelper(Activity activity, String adFormat, String adLocation) {
        super(activity, adFormat, adLocation);
    }

    @Override
    public void loadAd(String adUnitId, boolean isPreLoad) {
        // The base load runs before the local reset, so the fields cleared below keep their reset
        // values after the base class has run.
        super.loadAd(adUnitId, isPreLoad);
        currentAd = null;
        this.adUnitId = adUnitId;
        // Starts at -1 because loadAdUnit increments before indexing, so the first request reads
        // mAdUnitIds.get(0).
        requestCount = -1;
        // Cleared so that a new load does not start with a show already pending.
        mPendingShow = false;
        AdLog.debugTagged("MaxOpenAdsHelper", "Request MaxOpenAdsHelper ，" + adUnitId + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadAdUnit();
    }

    // Moves on to the next configured ad unit id and loads it; the ad instance is created only once.
    private void loadAdUnit() {
        // Each call moves one step through mAdUnitIds: calls 1, 2 and 3 after loadAd read indexes
        // 0, 1 and 2.
        requestCount++;
        adId = mAdUnitIds.get(requestCount);
        AdLog.debugTagged("MaxOpenAdsHelper", "Request MaxOpenAdsHelper frequency " + requestCount + ", id = " + adId);
        reportRequest(adFormat);
        // When the instance already exists, it is reloaded as it is, keeping the id it was built
        // with.
        if (appOpenAd != null) {
            appOpenAd.loadAd();
        } else {
            appOpenAd = new MaxAppOpenAd(adId, activity);
            appOpenAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    // Waterfall details are optional: when the ad has no waterfall, the group name
                    // stays null and the call count and latency stay -1, and those values go into
                    // both reports.
                    MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    String groupName = null;
                    int waterfallNetworkCallCount = -1;
                    long waterfallLatencyMillis = -1;
                    if (waterfall != null) {
                        groupName = waterfall.getName();
                    }
                    if (waterfall != null) {
                        waterfallNetworkCallCount = waterfall.getNetworkResponses().size();
                    }
                    if (waterfall != null) {
                        waterfallLatencyMillis = waterfall.getLatencyMillis();
                    }
                    // The same load data goes first to the event reporter and then to the base
                    // class, which is given the creative id instead of the request and creation
                    // identifiers.
                    AdEventReporter.reportAdAdapterLoadedNoFloor(adFormat, adId, adUnitId, getElapsedTime(loadStartTime), null,
                            ad.getNetworkName(), groupName, waterfallNetworkCallCount, waterfallLatencyMillis, loadRequestId,
                            ad.getRevenue(), createTime);
                    // The qualified super call reaches the BaseOpenAds version from inside the
                    // anonymous listener.
                    AppOpenAdHelper.super.onAdLoaded2(adId, adUnitId, getElapsedTime(loadStartTime),
                            null, ad.getNetworkName(), groupName, waterfallNetworkCallCount, waterfallLatencyMillis, ad.getCreativeId(), ad.getRevenue());
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    String groupName = null;
                    int waterfallNetworkCallCount = -1;
                    long waterfallLatencyMillis = -1;
                    if (waterfall != null) {
                        groupName = waterfall.getName();
                    }
                    if (waterfall != null) {
                        waterfallNetworkCallCount = waterfall.getNetworkResponses().size();
                    }
                    if (waterfall != null) {
                        waterfallLatencyMillis = waterfall.getLatencyMillis();
                    }
                    AdEventReporter.reportAdAdapterImpression(adFormat, adId, adUnitId, null, ad.getNetworkName(), groupName, waterfallNetworkCallCount,
                            waterfallLatencyMillis, ad.getCreativeId(), ad.getRevenue(), createTime, createTime);
                    // Display and click events carry requestId, while the load path uses
                    // loadRequestId.
                    AppOpenAdHelper.super.onAdDisplayed2(adId, requestId, null, ad.getNetworkName(), groupName,
                            waterfallNetworkCallCount, waterfallLatencyMillis, ad.getCreativeId(), ad.getRevenue());
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    String groupName = null;
                    int waterfallNetworkCallCount = -1;
                    long waterfallLatencyMillis = -1;
                    if (waterfall != null) {
                        groupName = waterfall.getName();
                    }
                    if (waterfall != null) {
                        waterfallNetworkCallCount = waterfall.getNetworkResponses().size();
                    }
                    if (waterfall != null) {
                        waterfallLatencyMillis = waterfall.getLatencyMillis();
                    }
                    // Close reports measure time from showStartTime, so the duration covers how
                    // long the ad stayed on screen.
                    AdEventReporter.reportAdAdapterClose(adFormat, adId, adUnitId, null, ad.getNetworkName(), groupName,
                            waterfallNetworkCallCount, waterfallLatencyMillis, ad.getCreativeId(), ad.getRevenue(), getElapsedTime(showStartTime),
                            createTime, createTime);
                    AppOpenAdHelper.super.onAdClosed(adId,
                            requestId, null, ad.getNetworkName(), groupName,
                            waterfallNetworkCallCount, waterfallLatencyMillis, ad.getCreativeId(), ad.getRevenue(), getElapsedTime(showStartTime));
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    String groupName = null;
                    int waterfallNetworkCallCount = -1;
                    if (waterfall != null) {
                        groupName = waterfall.getName();
                    }
                    if (waterfall != null) {
                        waterfallNetworkCallCount = waterfall.getNetworkResponses().size();
                    }
                    // Click events skip the waterfall latency and report only the group name and
                    // the network call count.
                    AdEventReporter.reportAdAdapterClick(adFormat, adId, adUnitId, null, ad.getNetworkName(), groupName, waterfallNetworkCallCount,
                            ad.getCreativeId(), ad.getRevenue(), createTime, createTime);
                    AppOpenAdHelper.super.onAdClicked2(adId, requestId, null, ad.getNetworkName(), groupName, waterfallNetworkCallCount,
                            ad.getCreativeId(), ad.getRevenue());
                }

                @Override
                public void onAdLoadFailed(String unitId, MaxError maxError) {
                    // On load failure there is no MaxAd, so only the failing unit id and the error
                    // are available to report.
                    AdLog.logMaxLoadFail(maxError);
                    AdEventReporter.reportAdFailed(adFormat, unitId, adUnitId, maxError.getMessage(), getElapsedTime(loadStartTime), createTime);
                    // The code is sent twice: once on its own as a string, and once joined
                    // directly to the message with no separator. For example, code 204 with
                    // message "No fill" gives "204" and "204No fill".
                    AppOpenAdHelper.super.onAdLoadFailed2(unitId, "" + maxError.getCode(),
                            maxError.getCode() + maxError.getMessage(), adUnitId,
                            getElapsedTime(loadStartTime));
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
                    MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    String groupName = null;
                    int waterfallNetworkCallCount = -1;
                    if (waterfall != null) {
                        groupName = waterfall.getName();
                    }
                    if (waterfall != null) {
                        waterfallNetworkCallCount = waterfall.getNetworkResponses().size();
                    }
                    // Show failures measure elapsed time from loadStartTime, not showStartTime.
                    AdEventReporter.reportAdAdapterShowFailed(adFormat, adId, adUnitId, null, ad.getNetworkName(),
                            groupName, waterfallNetworkCallCount, ad.getCreativeId(), maxError.getMessage(), getElapsedTime(loadStartTime),
                            createTime, createTime);

                    // The base class is given the unit id that the SDK reports on the ad, not the
                    // adId field.
                    AppOpenAdHelper.super.onAdDisplayFailed2(ad.getAdUnitId(), maxError.getMessage(),
                            requestId, null, ad.getNetworkName(), groupName,
                            waterfallNetworkCallCount, ad.getCreativeId(), getElapsedTime(loadStartTime));
                }
            });
            // Revenue events go straight to the reporter with requestId and are not forwarded to
            // the base class.
            appOpenAd.setRevenueListener(ad -> {
                AdEventReporter.reportMaxImpressionRevenue(ad, requestId, createTime, createTime);
            });

            appOpenAd.loadAd();
        }
    }

    @Override
    public void destroy() {
        // After the SDK instance is destroyed the field is nulled, so that isConnected returns
        // false and the next loadAdUnit builds a fresh instance with a listener.
        if (appOpenAd != null) {
            appOpenAd.destroy();
            appOpenAd = null;
        }
        super.destroy();
    }

    @Override
    public boolean isConnected() {
        // An ad counts as ready only when the instance exists and the SDK reports it ready, so
        // this is false before any load and after destroy.
        return appOpenAd != null && appOpenAd.isReady();
    }

    @Override
    public void showAd(Activity activity, String entranceName) {
        // The base show runs before the readiness check, so it runs even when the ad is not ready.
        super.showAd(activity, entranceName);
        if (!isConnected()) {
            // When no ad is ready, the show attempt is only reported, with the reason "Ad Not
            // Ready", and nothing is displayed.
            reportShow(entranceName, "Ad Not Ready");
        } else {
            reportShow(entranceName, null);
            // The entrance name is passed to the SDK as the placement for this impression.
            appOpenAd.showAd(entranceName);
            super.showAd(activity, entranceName);
        }
    }
}
