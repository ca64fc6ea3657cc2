/*
 * Shows a 300 by 250 dp MREC banner through an AppLovin MaxAdView and maps its callbacks onto the
 * shared MREC wrapper. Each loadAd(requestId) destroys any previous view, builds a fresh one, and
 * reapplies the stored extra parameters. It then loads either directly or after an Amazon APS bid
 * request, whose response or error is attached to the view first. The show method moves the view
 * into the given container. Auto-refresh is governed by the autoRefresh flag, which hide,
 * onAdReady and onAdDismissed turn on and off together with the view's refresh timer.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

public class MaxMrecAd extends MrecAdWrapper {

    /**
     * Replaced on every loadAd(requestId) and set to null by destroy, so each method that touches
     * it checks for null first.
     */
    public MaxAdView adView;
    /**
     * Set true only by the loaded callback and false at load start or failure; isReady returns it
     * directly.
     */
    public volatile boolean isLoaded;
    public boolean autoRefresh = true;

    public MaxMrecAd(Activity activity, String adUnit, String configType) {
        super(activity, adUnit, configType);
    }

    @Override
    public void loadAd(final String requestId) {
        // Tracking runs before the old view is torn down, and isLoaded is cleared so show reports
        // "Ad Not Ready" until the new view loads.
        startLoading(requestId);
        isLoaded = false;
        if (adView != null) {
            adView.destroy();
        }
        adView = new MaxAdView(adUnitId, MaxAdFormat.MREC);
        applyExtraParameters(adView);
        adView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
                MaxMrecAd.super.onExpanded();
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                MaxMrecAd.super.onCollapsed();
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                isLoaded = true;
                MaxAdWaterfallInfo maxAdWaterfallInfo = ad.getWaterfall();
                String waterfallName = null;
                // When MAX supplies no waterfall info, the loaded event carries a null name and -1
                // for both the response count and the latency.
                int networkResponses = -1;
                long latencyMillis = -1;
                if (maxAdWaterfallInfo != null) {
                    waterfallName = maxAdWaterfallInfo.getName();
                    networkResponses = maxAdWaterfallInfo.getNetworkResponses().size();
                    latencyMillis = maxAdWaterfallInfo.getLatencyMillis();
                }
                MaxMrecAd.super.onAdLoadSuccess(adUnitId, requestId,
                        elapsedSince(loadStartTime), ad.getSize().toString(),
                        ad.getNetworkName(), waterfallName, networkResponses, latencyMillis,
                        ad.getCreativeId(), ad.getRevenue());
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                MaxAdWaterfallInfo maxAdWaterfallInfo = ad.getWaterfall();
                String waterfallName = null;
                int networkResponses = -1;
                long latencyMillis = -1;
                if (maxAdWaterfallInfo != null) {
                    waterfallName = maxAdWaterfallInfo.getName();
                    networkResponses = maxAdWaterfallInfo.getNetworkResponses().size();
                    latencyMillis = maxAdWaterfallInfo.getLatencyMillis();
                }
                MaxMrecAd.super.onAdDisplayed2(adUnitId, adInfo, ad.getSize().toString(),
                        ad.getNetworkName(), waterfallName, networkResponses,
                        latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }

            @Override
            public void onAdHidden(MaxAd ad) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                MaxAdWaterfallInfo maxAdWaterfallInfo = ad.getWaterfall();
                String waterfallName = null;
                int networkResponses = -1;
                if (maxAdWaterfallInfo != null) {
                    waterfallName = maxAdWaterfallInfo.getName();
                    networkResponses = maxAdWaterfallInfo.getNetworkResponses().size();
                }
                MaxMrecAd.super.onAdClicked2(adUnitId, adInfo, ad.getSize().toString(),
                        ad.getNetworkName(), waterfallName, networkResponses,
                        ad.getCreativeId(), ad.getRevenue());
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Logger.logMaxLoadFailure(error);
                isLoaded = false;
                // Code and message are joined with no separator, so code 204 with message "No
                // fill" is reported as "204No fill".
                MaxMrecAd.super.onAdLoadFailed3(adUnitId, error.getCode() + error.getMessage(),
                        requestId, elapsedSince(loadStartTime));
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            }
        });
        // Revenue events are tagged with adInfo, the request id kept by the superclass, and not
        // with the load's requestId.
        adView.setRevenueListener(ad -> AdEventTracker.trackMaxAdRevenue(ad, adInfo));

        int widthDp = 300;
        int heightDp = 250;
        // Converts the 300 by 250 dp MREC size to pixels for the current screen density, so the
        // view keeps the standard aspect on every device.
        int width = AppLovinSdkUtils.dpToPx(AdSdkConfig.context, widthDp);
        int height = AppLovinSdkUtils.dpToPx(AdSdkConfig.context, heightDp);
        adView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        // Set placement
        if (!TextUtils.isEmpty(requestId)) {
            adView.setPlacement(requestId);
        }

        // Without APS for MAX MREC, the view loads at once; otherwise loading waits for one of the
        // two bid callbacks below.
        if (!ApsAdManager.isFormatAvailable(Mediation.MAX, AdFormat.MREC)) {
            loadAd();
            return;
        }
        // Attach the Amazon bid response or error to the ad view before loading it
        ApsAdManager.loadMrecAd(Mediation.MAX, new ApsAdManager.AdLoadListener() {
            @Override
            public void onLoaded(Object obj) {
                // The view may have been destroyed while the bid was pending; in that case nothing
                // loads. The bid is attached to whichever view the field holds when the callback
                // fires.
                if (MaxMrecAd.this.adView != null) {
                    MaxMrecAd.this.adView.setLocalExtraParameter("amazon_ad_response", obj);
                    MaxMrecAd.this.loadAd();
                }
            }

            @Override
            public void onError(Object obj) {
                if (MaxMrecAd.this.adView != null) {
                    // A null error loads the ad with no APS data attached.
                    if (obj != null) {
                        MaxMrecAd.this.adView.setLocalExtraParameter("amazon_ad_error", obj);
                    }
                    MaxMrecAd.this.loadAd();
                }
            }
        });
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        super.destroy();
    }

    @Override
    public boolean isReady() {
        return isLoaded;
    }

    @Override
    public void show(ViewGroup adContainer, String requestId) {
        if (adView == null || adContainer == null) {
            // The failure is reported and nothing is attached.
            clearFailureTimer(requestId, "AdView is null or AdContainer is null");
            return;
        }
        // A null reason marks a successful show; a view that is not loaded is still placed in the
        // container after the failure is reported.
        String failureReason = isReady() ? null : "Ad Not Ready";
        clearFailureTimer(requestId, failureReason);
        // Once the memory limit is reached, the view is neither attached nor made visible, even
        // though the show was already reported above.
        if (OxRemoteConfigHelper.isMemoryLimitReached(AdFormat.MREC)) {
            AdEventTracker.trackMemoryLimited(AdFormat.MREC, adUnitId, requestId);
            return;
        }
        if (autoRefresh) {
            adView.startAutoRefresh();
        }
        ((View) adView).setVisibility(View.VISIBLE);
        ViewParent parent = ((View) adView).getParent();
        // The view must leave its old parent first, since Android throws if a view that already
        // has a parent is added again.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        adContainer.removeAllViews();
        adContainer.addView(adView);

        super.show(adContainer, requestId);
    }

    @Override
    public void hide() {
        if (adView == null) {
            return;
        }
        // autoRefresh is left as it is, so the next show restarts refreshing when the flag is
        // still set.
        adView.setVisibility(View.GONE);
        disableAutoRefresh();
    }

    @Override
    public void onAdReady() {
        // Clearing the flag keeps later loads and shows from restarting refresh until
        // onAdDismissed sets it again.
        autoRefresh = false;
        disableAutoRefresh();
    }

    @Override
    public void onAdDismissed() {
        autoRefresh = true;
        if (adView != null) {
            adView.startAutoRefresh();
        }
    }

    @Override
    public void setExtraParameter(String key, String value) {
        if (adView != null) {
            adView.setExtraParameter(key, value);
        }
        // Stored as well as applied, because each loadAd(requestId) creates a new view that gets
        // its parameters only from this map.
        extraParameters.put(key, value);
    }

    public void applyExtraParameters(MaxAdView adView) {
        if (extraParameters.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : extraParameters.entrySet()) {
            adView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    public final void loadAd() {
        // Requires adView to be set; both callers either have just created it or check it for null
        // first.
        if (!autoRefresh) {
            disableAutoRefresh();
        }
        adView.loadAd();
    }

    // Lets MAX pause the refresh timer right away instead of after the current cycle
    public final void disableAutoRefresh() {
        if (adView != null) {
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }
}
