/*
 * Shows one AdMob medium-rectangle banner inside a caller's container and reports its lifecycle
 * through the MrecAdWrapper callbacks. loadAd throws away any earlier AdView, builds a fresh
 * paused one and wires load, click, impression and paid-event listeners. show moves that view into
 * the container and resumes it, while hide, pause, resume and destroy manage the same view. The
 * autoResume flag carries a pause() across later show calls, and loaded, written from ad
 * callbacks, backs isReady.
 */
package com.adsdk.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public class MrecAd extends MrecAdWrapper {
    public AdView adView;
    public boolean autoResume = true;
    public volatile boolean loaded;
    public MrecAd(@NonNull Activity activity, @NonNull String adunitId, @NonNull String config) {
        super(activity, adunitId, config);
    }

    @Override
    public void loadAd(String adInfo) {
        onLoadStart(adInfo);
        loaded = false;
        // Only one AdView exists at a time; the old one is destroyed before it is replaced.
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(AdSdkConfig.context);
        // The view stays paused from creation until show, which resumes it only when autoResume is
        // set.
        pauseAd();
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Logger.logAdmobLoadFailure(loadAdError);
                loaded = false;
                if (adView != null) {
                    // The reason is the code and message joined with no separator: code 3 with
                    // message "No fill." gives "3No fill.". The null check skips reporting once
                    // destroy has cleared adView.
                    onAdLoadFailed3(adUnitId, loadAdError.getCode() + loadAdError.getMessage(), adInfo, elapsedSince(loadStartTime));
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                notifyAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loaded = true;
                if (adView != null) {
                    ResponseInfo info = adView.getResponseInfo();
                    Logger.logDebug("onAdLoaded, ResponseInfo : " + (info != null ? info.getResponseExtras() : ""));
                    String mediationAdapter = info != null ? info.getMediationAdapterClassName(): null;
                    // Only the mediation adapter class name is known here; the other result fields
                    // are passed as null or zero.
                    onAdLoadSuccess(adUnitId, adInfo, elapsedSince(loadStartTime), null, mediationAdapter, null, 0, 0L, null, 0.0D);
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (adView != null) {
                    ResponseInfo info = adView.getResponseInfo();
                    String mediationAdapter = info != null ? info.getMediationAdapterClassName(): null;
                    onAdClicked2(adUnitId, adFormat, null, mediationAdapter, null, 0, null, 0.0D);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if (adView != null) {
                    ResponseInfo info = adView.getResponseInfo();
                    String mediationAdapter = info != null ? info.getMediationAdapterClassName(): null;
                    onAdDisplayed2(adUnitId, adFormat, null, mediationAdapter, "", 0, 0L, null, 0.0D);
                }
            }
        });
        adView.setOnPaidEventListener(value -> {
            // Revenue is still tracked when no response info is available, with the network
            // reported as unknown.
            String adNetwork = "unknown";
            if (adView != null && adView.getResponseInfo() != null) {
                adNetwork = adView.getResponseInfo().getMediationAdapterClassName();
            }
            AdEventTracker.trackAdMobAdRevenue(adUnitId, AdFormat.MREC, adNetwork, value, adFormat);
        });
        adView.loadAd(buildAdRequest(adUnitId));
    }

    @Override
    public void show(ViewGroup container, String adInfo) {
        if (adView != null && container != null) {
            // The pending failure timer is cleared before any early return, with "Ad Not Ready" as
            // the reason when nothing has loaded yet.
            clearFailureTimer(adInfo, isReady() ? null: "Ad Not Ready");
            // Over the memory limit the view is not attached at all; only the limit event is
            // tracked.
            if (OxRemoteConfigHelper.isMemoryLimitReached(AdFormat.MREC)) {
                AdEventTracker.trackMemoryLimited(AdFormat.MREC, adUnitId, adInfo);
                return;
            }
            if (autoResume) {
                adView.resume();
            }
            adView.setVisibility(View.VISIBLE);
            // 移除
            ViewParent parent = adView.getParent();
            // A View can have only one parent, so it is detached from any earlier container before
            // addView; the target container is also emptied first.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
            container.removeAllViews();
            container.addView(adView);
            super.show(container, adInfo);
        } else {
            clearFailureTimer(adInfo, "AdView is null or AdContainer is null");
        }
    }

    @Override
    public void hide() {
        if (adView == null) {
            return;
        }
        // autoResume is left untouched, so the next show resumes the view unless pause was called.
        adView.setVisibility(View.GONE);
        pauseAd();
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
        return loaded;
    }

    @Override
    public void pause() {
        autoResume = false;
        pauseAd();
    }

    @Override
    public void resume() {
        autoResume = true;
        if (adView != null) {
            adView.resume();
        }
    }

    public final void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }
}
