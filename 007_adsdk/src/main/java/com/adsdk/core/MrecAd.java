/*
 * Loads and shows a 300x250 AppLovin MAX MREC banner, trying the configured ad unit IDs in order
 * until one fills. loadAd resets the index and calls requestNextAdUnit, which replaces any earlier
 * MaxAdView with a new one carrying the stored extra parameters and listeners. It then loads that
 * view either at once or after an APS bid request attaches its response or error. Listener
 * callbacks report each event through AdEventReporter and forward it to the base class, and a
 * failed load moves on to the next unit ID. The autoRefresh flag, set by pauseRefresh and
 * resumeRefresh, decides whether refresh is stopped before each load and restarted on show.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

public class MrecAd  extends BaseMrecAd {
    /**
     * Set true only in onAdLoaded and cleared on every new request and failure; volatile so
     * isAdLoaded sees the latest write from any thread.
     */
    public volatile boolean adLoaded;
    public MaxAdView adView;
    /**
     * When false, loadAdView stops refresh before each load, and showAd does not restart it.
     */
    public boolean autoRefresh = true;

    public MrecAd(Activity activity, String adUnitID, String slotId) {
        super(activity, adUnitID, slotId);
    }

    /**
     * Needs adUnitIndex + 1 to be a valid index into adUnitIds, or get throws. With three IDs,
     * loadAd sets the index to -1, so the first call uses index 0 with isLastAttempt false, and
     * the third call uses index 2 with isLastAttempt true.
     */
    private void requestNextAdUnit() {
        adUnitIndex++;
        isLastAttempt = !adUnitIds.isEmpty() && adUnitIndex == adUnitIds.size() - 1;
        maxAdUnitId = adUnitIds.get(adUnitIndex);

        AdLog.debugTagged("MaxMrecAdHelper", "Request MaxMrecAdHelper frequency " + adUnitIndex + ", id = " + maxAdUnitId);
        prepareRequest(adFormat);

        // The old view is destroyed before its replacement is built, so only one MaxAdView from
        // this object stays live.
        adLoaded = false;
        if (adView != null) {
            adView.destroy();
        }
        adView = new MaxAdView(maxAdUnitId, MaxAdFormat.MREC, AdSdkConfig.context);
        // Every attempt builds a fresh view, so stored extra parameters must be applied again
        // here.
        applyExtraParameters(adView);

        adView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd maxAd) {
                MrecAd.super.onAdExpanded();
            }

            @Override
            public void onAdCollapsed(MaxAd maxAd) {
                MrecAd.super.onAdCollapsed();
            }

            @Override
            public void onAdLoaded(MaxAd maxAd) {
                adLoaded = true;
                // dspId is the number of network responses in the waterfall, not an ID; dspId and
                // latency fall back to -1, and the name to null, when MAX gives no waterfall.
                MaxAdWaterfallInfo waterfall  = maxAd.getWaterfall();
                String dspName = waterfall != null ? waterfall.getName() : null;
                int dspId = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
                // The event is reported first, and then the base class is notified with the same
                // load time.
                AdEventReporter.reportAdAdapterLoadedNoFloor(adFormat, maxAdUnitId, adUnitId, elapsedSince(loadStartTime), null,
                        maxAd.getNetworkName(), dspName, dspId, latencyMillis, requestId, maxAd.getRevenue(), requestTimestamp);
                MrecAd.super.onAdLoaded(maxAdUnitId, adUnitId, elapsedSince(loadStartTime), maxAd.getSize().toString(), maxAd.getNetworkName(), dspName, dspId, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue());
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfall  = maxAd.getWaterfall();
                String dspName = waterfall != null ? waterfall.getName() : null;
                int dspId = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
                AdEventReporter.reportAdAdapterImpression(adFormat, maxAdUnitId, adUnitId, null,
                        maxAd.getNetworkName(), dspName, dspId, latencyMillis,
                        maxAd.getCreativeId(), maxAd.getRevenue(), requestTimestamp, requestTimestamp);
                MrecAd.super.onAdDisplayed(maxAdUnitId, slotId, maxAd.getSize().toString(),
                        maxAd.getNetworkName(), dspName, dspId, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue());
            }

            @Override
            public void onAdHidden(MaxAd maxAd) {

            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
                MaxAdWaterfallInfo waterfall  = maxAd.getWaterfall();
                String dspName = waterfall != null ? waterfall.getName() : null;
                int dspId = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                AdEventReporter.reportAdAdapterClick(adFormat, maxAdUnitId, adUnitId, maxAd.getSize().toString(),
                        maxAd.getNetworkName(), dspName, dspId, maxAd.getCreativeId(), maxAd.getRevenue(), requestTimestamp, requestTimestamp);
                MrecAd.super.onAdClicked(maxAdUnitId, slotId, maxAd.getSize().toString(),
                        maxAd.getNetworkName(), dspName, dspId, maxAd.getCreativeId(), maxAd.getRevenue());
            }

            @Override
            public void onAdLoadFailed(String unitId, MaxError maxError) {
                AdLog.logMaxLoadFail(maxError);
                adLoaded = false;
                // Reports the unit ID that actually failed, then decides whether to fall back.
                AdEventReporter.reportAdFailed(adFormat, unitId, adUnitId,maxError.getMessage(), elapsedSince(loadStartTime), requestTimestamp);
                // With two IDs, a failure at index 0 passes 0 < 1 and retries with index 1, while
                // a failure at index 1 reaches the base failure callback. A destroyed ad, where
                // adView is null, never retries.
                if (adView != null && adUnitIndex < adUnitIds.size() - 1) {
                    requestNextAdUnit();
                    return;
                }
                // The second argument is the bare error code and the third is the code followed
                // directly by the message.
                MrecAd.super.onAdLoadFailed(unitId, "" + maxError.getCode(), "" + maxError.getCode() + maxError.getMessage(), adUnitId, elapsedSince(loadStartTime));
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

            }
        });

        // Paid-impression revenue is reported per slot, apart from the display callback.
        adView.setRevenueListener((ad) -> {
            AdEventReporter.reportMaxImpressionRevenue(ad, slotId, requestTimestamp, requestTimestamp);
        });

        // The fixed 300x250 dp MREC size is converted to pixels for the frame layout params.
        int widthDp = 300;
        int width = AppLovinSdkUtils.dpToPx(AdSdkConfig.context, widthDp);
        int height = AppLovinSdkUtils.dpToPx(AdSdkConfig.context, 250);
        ((View) adView).setLayoutParams(
                new FrameLayout.LayoutParams(
                        width,
                        height
                )
        );

        // The placement is the ID passed to loadAd, and it is skipped when that ID is empty.
        if (!TextUtils.isEmpty(adUnitId)) {
            adView.setPlacement(adUnitId);
        }

        // Without an APS bid the view loads at once; otherwise loading waits for the APS callback.
        if(!ApsAdManager.getInstance().shouldLoadMrec(activity, Mediation.MAX)) {
            loadAdView();
        } else {
            ApsAdManager.getInstance().loadMrecAd(activity, new ApsAdCallback() {
                @Override
                public void onSuccess(Object response) {
                    AdLog.debug("APS onSuccess");
                    // The view may have been destroyed while the APS request was pending, so the
                    // load only runs if a view still exists.
                    if (adView != null) {
                        adView.setLocalExtraParameter("amazon_ad_response", response);
                        loadAdView();
                    }
                }

                @Override
                public void onFailure(Object error) {
                    AdLog.debug("APS onFailure");
                    if (adView != null) {
                        // The load goes ahead on failure too; the error is only attached when one
                        // was given.
                        if (error != null) {
                            adView.setLocalExtraParameter("amazon_ad_error", error);
                        }
                        loadAdView();
                    }
                }
            });
        }
    }

    private void loadAdView() {
        // Refresh is stopped before loadAd so a paused state carries over to the newly built view.
        if(!autoRefresh) {
            disableAutoRefresh();
        }

        adView.loadAd();
    }

    private void disableAutoRefresh() {
        if(adView != null) {
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    @Override
    public void loadAd(String adUnitID, boolean isLoadAction) {
        // The base class runs first; then the index is reset to -1 so requestNextAdUnit starts at
        // the first ID.
        super.loadAd(adUnitID, isLoadAction);
        adLoaded = false;
        adUnitId = adUnitID;
        adUnitIndex = -1;
        AdLog.debugTagged("MaxMrecAdHelper", "Request MaxMrecAdHelper ，" + adUnitID + ", mAdUnitIds : " + adUnitIds.toString());
        requestNextAdUnit();
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Nulling the view makes later show, hide and APS callbacks skip it, and it stops failure
        // fallback.
        adView = null;
        super.destroy();
    }

    @Override
    public boolean isAdLoaded() {
        return adLoaded;
    }

    @Override
    public void showAd(ViewGroup adContainer, String slot) {
        if (adView == null || adContainer == null) {
            onCallbackResult(slot, "AdView is null or AdContainer is null");
            return;
        }
        // The caller gets "Ad Not Ready" when nothing has loaded yet, but the view is still
        // attached below.
        onCallbackResult(slot , isAdLoaded() ? null : "Ad Not Ready");
        // Under the memory limit the event is reported and the view is not attached.
        if (OxRemoteConfigHelper.isMemoryLimitReached(adFormat)) {
            AdEventReporter.reportMemoryLimited(adFormat, maxAdUnitId, slot, requestTimestamp);
            return;
        }


        if(autoRefresh) {
            adView.startAutoRefresh();
        }
        adView.setVisibility(View.VISIBLE);
        // Detaching from any old parent and clearing the container lets the same view move between
        // containers.
        ViewUtils.removeFromParent(adView);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        super.showAd(adContainer, slot);
    }

    @Override
    public void hide() {
        if (adView == null) {
            return;
        }
        // The autoRefresh flag is left unchanged, so a later showAd restarts refresh if it is
        // still true.
        adView.setVisibility(View.GONE);
        disableAutoRefresh();
    }

    @Override
    public void pauseRefresh() {
        // The flag persists, so views built by later loads also start with refresh stopped.
        autoRefresh = false;
        disableAutoRefresh();
    }

    @Override
    public void resumeRefresh() {
        autoRefresh = true;
        if(adView != null) {
            adView.startAutoRefresh();
        }
    }

    @Override
    public void setExtraParameter(String key, String value)  {
        // Storing the pair as well makes requestNextAdUnit apply it to every later view, not only
        // the current one.
        if (adView != null) {
            adView.setExtraParameter(key, value);
        }
        extraParameters.put(key, value);
    }

    /**
     * 应用额外的广告请求参数
     */
    public void applyExtraParameters(MaxAdView maxAdView) {
        // Returns early when no parameters have been stored.
        if (extraParameters.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : extraParameters.entrySet()) {
            maxAdView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }
}
