/*
 * Wraps a Google Mobile Ads AdView as a banner on top of AdHelper. loadAd destroys any previous
 * view, builds a fresh one sized to the screen width, and attaches listeners that report load,
 * click, impression and paid events to AdHelper and AdEventTracker before requesting an ad. show
 * moves the view into a caller's frame, while hide and onAdReady pause it and onAdDismissed
 * resumes it. The listener callbacks set adLoaded, which isReady returns, and resumeOnShow decides
 * whether show resumes the view.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public class BannerAd extends AdHelper {

    public volatile boolean adLoaded;
    public AdView adView;
    // Whether the banner may resume when it is shown
    public boolean resumeOnShow = true;

    public BannerAd(
            Activity context,
            String adUnitId,
            String adPlacement
    ) {
        super(context, adUnitId, adPlacement);
    }

    @Override
    public void loadAd(String adPlaceId) {
        requestLoad(adPlaceId);
        adLoaded = false;
        // The old view is detached and destroyed first, so a replaced banner neither stays in the
        // layout nor keeps running.
        if (adView != null) {
            ViewParent oldParent = adView.getParent();
            if (oldParent instanceof ViewGroup) {
                ((ViewGroup) oldParent).removeView(adView);
            }
            adView.destroy();
        }
        adView = new AdView(activity);
        // Captured so callbacks arriving from a view that has since been replaced can be told
        // apart from those of the live one.
        final AdView currentView = adView;
        // A new view starts paused, and show resumes it only while resumeOnShow is true.
        pauseView();
        adView.setAdSize(buildAdSize(activity));
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                AdLog.logAdmobLoadFailure(loadAdError);
                adLoaded = false;
                if (adView != null) {
                    // The reason string joins the code and message with no separator, so code 3
                    // with message "No fill" becomes "3No fill".
                    BannerAd.super.onAdLoadFailed2(adUnitId, loadAdError.getCode() + loadAdError.getMessage(), adPlaceId, elapsedSince(loadStartTime));
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                BannerAd.super.onAdOpenedEvent();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A stale view that finishes loading after a newer loadAd call leaves adLoaded and
                // the success event untouched.
                if (adView != currentView) {
                    return;
                }
                adLoaded = true;
                ResponseInfo responseInfo = adView.getResponseInfo();
                AdLog.logDebug("onAdLoaded, ResponseInfo : " + (responseInfo != null ? responseInfo.getResponseExtras() : ""));
                String networkName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
                BannerAd.super.onAdLoadSuccess(adUnitId, adPlaceId, elapsedSince(loadStartTime), null, networkName, null, 0, 0, null, 0);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                String networkName = null;
                if (adView != null) {
                    ResponseInfo info = adView.getResponseInfo();
                    networkName = info != null ? info.getMediationAdapterClassName() : null;
                    BannerAd.super.onAdClickedEvent(adUnitId, adInfo, null, networkName, null, 0, null, 0);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                String networkName = null;
                if (adView != null) {
                    ResponseInfo info = adView.getResponseInfo();
                    networkName = info != null ? info.getMediationAdapterClassName() : null;

                    BannerAd.super.onAdDisplayedEvent(adUnitId, adInfo, null, networkName, "", 0, 0, null, 0);
                }
            }
        });

        // Revenue is reported with the network name "unknown" when no response info is available
        // yet.
        adView.setOnPaidEventListener(value -> {
            String networkName = "unknown";
            if (adView != null && adView.getResponseInfo() != null) {
                networkName = adView.getResponseInfo().getMediationAdapterClassName();
            }

            AdEventTracker.trackAdMobAdRevenue(
                    adUnitId, AdFormat.BANNER, networkName, value, adInfo);
        });

        adView.loadAd(buildAdRequest(adUnitId));
    }

    @Override
    public void show(ViewGroup adFrame, String adPlaceId) {
        // With no frame or view, the failure timer is cleared with a reason and nothing is shown.
        if (adFrame == null || adView == null) {
            clearFailureTimer(adPlaceId, "AdView is null or AdContainer is null");
            return;
        }
        // A null reason marks a ready ad, and otherwise the timer is cleared with "Ad Not Ready"
        // but showing still goes ahead.
        clearFailureTimer(adPlaceId, isReady() ? null : "Ad Not Ready");

        // Skip showing when the remote memory limit for banners is reached
        if (OxRemoteConfigHelper.isMemoryLimitReached(AdFormat.BANNER)) {
            AdEventTracker.trackMemoryLimited(AdFormat.BANNER, adUnitId, adPlaceId);
            return;
        }
        if (resumeOnShow) {
            adView.resume();
        }
        adView.setVisibility(View.VISIBLE);
        // A View can have only one parent, so it is removed from its current one before addView,
        // which would otherwise throw.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        adFrame.removeAllViews();
        adFrame.addView(adView);
        super.show(adFrame, adPlaceId);
    }

    @Override
    public void hide() {
        if (adView == null) {
            return;
        }
        adView.setVisibility(View.GONE);
        pauseView();
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Clearing the field makes later show and hide calls return early.
        adView = null;
        super.destroy();
    }

    @Override
    public boolean isReady() {
        return adLoaded;
    }

    @Override
    public void onAdReady() {
        // Keeps a later show from resuming the banner until onAdDismissed sets the flag back.
        resumeOnShow = false;
        pauseView();
    }

    @Override
    public void onAdDismissed() {
        resumeOnShow = true;
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * The width in dp is pixels divided by density, so 1080 px at density 2.75 gives 392 dp for an
     * adaptive anchored size, and any context other than an Activity gets the fixed BANNER size.
     */
    public final AdSize buildAdSize(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float widthPx = outMetrics.widthPixels;
            float density = outMetrics.density;
            int adWidth = (int) (widthPx / density);

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
        }

        return AdSize.BANNER;
    }

    public final void pauseView() {
        if (adView != null) {
            adView.pause();
        }
    }

}
