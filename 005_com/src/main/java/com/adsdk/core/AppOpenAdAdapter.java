/*
 * Loads an app-open ad through the Google Mobile Ads SDK and shows it, reporting each stage to the
 * OpenAd base class. loadAd calls beginLoad and then posts AppOpenAd.load to the main thread. The
 * load callback stores the ad in appOpenAd, and isReady checks that field. setAdInfo is the show
 * step: it needs a loaded ad, attaches a FullScreenCallback and a paid-event listener, and then
 * shows the ad on the main thread. reset and the dismiss callback both clear appOpenAd, so the
 * next load starts empty.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.android.ads.config.AdFormat;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenAdAdapter extends OpenAd {

    public AppOpenAd appOpenAd;

    public AppOpenAdAdapter(Activity activity, String adUnitId, String adInfo) {
        super(activity, adUnitId, adInfo);
    }

    @Override
    public void loadAd(final String revenueAdUnitId) {
        beginLoad(revenueAdUnitId);
        AppOpenAd.AppOpenAdLoadCallback callback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd appOpenAd) {
                super.onAdLoaded(appOpenAd);
                AppOpenAdAdapter.this.appOpenAd = appOpenAd;
                ResponseInfo responseInfo = appOpenAd.getResponseInfo();
                String mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
                Logger.logDebug(
                        "onAdLoaded, ResponseInfo : " + responseInfo.getResponseExtras());
                // Load latency is elapsedSince(startTime); the other details are passed as null or
                // 0 because only the adapter class name is read here.
                onAdLoaded2(adUnitId, revenueAdUnitId, elapsedSince(startTime),
                        null, mediationAdapterClassName,
                        null, 0,
                        0, null, 0);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Logger.logAdmobLoadFailure(loadAdError);
                // Code and message are joined with no separator, so code 3 with message "No fill."
                // gives "3No fill.".
                onAdLoadFailed4(
                        adUnitId,
                        loadAdError.getCode() + loadAdError.getMessage(),
                        revenueAdUnitId,
                        elapsedSince(startTime));
            }
        };
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper's handler runs the load on the main thread, whatever thread
        // called loadAd.
        mainHandler.post(() -> {
            AppOpenAd.load(activity, adUnitId, buildAdRequest(adUnitId),
                    callback);
        });
    }

    @Override
    public void reset() {
        appOpenAd = null;
        super.reset();
    }

    @Override
    public boolean isReady() {
        return appOpenAd != null;
    }

    @Override
    public void setAdInfo(String adInfo) {
        // With no loaded ad, the failure timer is cleared with the reason "Ad Not Ready" and
        // nothing is shown.
        if (!isReady()) {
            clearFailureTimer(adInfo, "Ad Not Ready");
            return;
        }
        clearFailureTimer(adInfo, null);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            FullScreenCallback callback = new FullScreenCallback(this, adInfo);
            appOpenAd.setFullScreenContentCallback(callback);
            appOpenAd.setOnPaidEventListener(adValue -> {
                String adNetwork = "unknown";
                // The field is read when the payment arrives; if dismissal has already cleared it,
                // the network stays "unknown".
                AppOpenAd currentAd = appOpenAd;
                if (currentAd != null) {
                    adNetwork = currentAd.getResponseInfo().getMediationAdapterClassName();
                }
                AdEventTracker.trackAdMobAdRevenue(adUnitId, AdFormat.OPEN_ADS,
                        adNetwork, adValue, this.adInfo);
            });
            // The ad is shown only after both callbacks are attached, so its show and paid events
            // reach them.
            appOpenAd.show(activity);
        });
        super.setAdInfo(adInfo);
    }
}
