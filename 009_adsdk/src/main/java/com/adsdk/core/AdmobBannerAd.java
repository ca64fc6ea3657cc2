/*
 * Wraps an AdMob AdView for the ad-task framework. setListener stores the task listener and starts
 * the load on the main thread; the SDK's AdListener then reports success or failure to that
 * listener and to the optional event callback. Paid events forward revenue with the adapter class
 * name, and impressions, clicks and closes are logged before the callback runs. The view stays
 * paused until showInContainer; autoResume records whether that call may resume it.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.HashMap;

/**
 * Banner ad for AdMob.
 *
 * <p>Supports the anchored adaptive banner size (when told to do so), pausing while hidden,
 * and showing in an arbitrary {@link ViewGroup}.
 */
public class AdmobBannerAd extends ViewAdAdapter {
    public AdView bannerView;
    /**
     * Written from the SDK callbacks and read by isReady, hence volatile; release resets it
     * together with the view.
     */
    public volatile boolean loaded;
    public final AdEventListener callback;
    /**
     * Cleared by dismiss and set by unhide, so a banner the host has hidden is not resumed by a
     * later showInContainer.
     */
    public boolean autoResume = true;
    public boolean adaptiveSize;

    public AdmobBannerAd(PlacementParams request, IdConfig unit, Activity activity, HashMap<String, String> extra, AdEventListener callback, boolean anchoredAdaptiveMode) {
        super(request, unit, activity, extra);
        this.callback = callback;
        this.adaptiveSize = anchoredAdaptiveMode;
    }

    /**
     * Loading is tied to listener registration. When the activity is not alive, the listener is
     * still stored but no request is made.
     */
    @Override
    public void setListener(AdTaskListener listener) {
        this.listener = listener;
        if (!isActivityAlive()) return;
        runOnMain(() -> {
            createAdView();
            AdRequest adRequest = new AdRequest.Builder().build();
            recordStats();
            bannerView.loadAd(adRequest);
        });
    }

    /**
     * Creates the view at most once, so repeated setListener calls reuse it. It is paused straight
     * away and stays paused until a container shows it.
     */
    public final void createAdView() {
        if (bannerView != null) return;
        bannerView = new AdView(activity);
        pauseView();
        bannerView.setAdSize(computeAdSize(activity));
        bannerView.setAdUnitId(getAdUnitId());
        bannerView.setAdListener(adListener);
        bannerView.setOnPaidEventListener(paidListener);
    }

    public final AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // reportLoad runs first so the mediation adapter name is in the metrics before either
            // listener sees the success.
            loaded = true;
            reportLoad();
            reportLoaded();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            loaded = false;
            String msg = loadAdError.getMessage();
            recordError(msg);
            forwardError(msg);
        }

        @Override
        public void onAdClicked() {
            AdEventLogger.logAdAdapterClick(getPlacementParams(), getMetrics2());
            if (callback != null) callback.onAdClicked(getMetrics2());
        }

        @Override
        public void onAdImpression() {
            getMetrics2().markImpression();
            AdEventLogger.logAdAdapterImpression(getPlacementParams(), getMetrics2());
            if (callback != null) callback.onAdDisplayed(getMetrics2());
        }

        @Override
        public void onAdClosed() {
            AdEventLogger.logAdAdapterClose(getPlacementParams(), getMetrics2());
            if (callback != null) callback.onAdClosed(getMetrics2());
        }
    };

    public final OnPaidEventListener paidListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Falls back to "unknown" when the view is gone or has no response info.
            String mediationName = "unknown";
            if (bannerView != null && bannerView.getResponseInfo() != null) {
                mediationName = bannerView.getResponseInfo().getMediationAdapterClassName();
            }
            AdEventLogger.trackAdmobRevenue(mediationName, adValue, getMetrics2());
        }
    };

    @Override
    public void loadAd(String adUnit) {
        // Loading starts in setListener.
    }

    @Override
    public boolean isReady() {
        // release clears both the view and the flag, but only later on the main thread, so
        // checking both covers the time in between.
        return loaded && bannerView != null;
    }

    @Override
    public void showInContainer(ViewGroup container, String position) {
        // Does nothing for an unusable container or before createAdView has run. The view is
        // resumed only while autoResume is set.
        if (!isContainerReady(container) || bannerView == null) return;
        if (autoResume) bannerView.resume();
        showNativeAdView(bannerView, container, position);
    }

    @Override
    public void release() {
        // Destruction runs on the main thread, and the field is nulled so later calls treat the
        // banner as absent.
        runOnMain(() -> {
            if (bannerView != null) {
                bannerView.destroy();
                bannerView = null;
            }
            loaded = false;
        });
    }

    @Override
    public void notifyEvent(String name, String data) {
        AdLog.debug("OxAdmobBannerAd", "Admob Banner暂不支持setExtraParameter方法");
    }

    @Override
    public void reportLoad() {
        if (bannerView != null) {
            ResponseInfo responseInfo = bannerView.getResponseInfo();
            if (responseInfo != null) {
                String mediation = responseInfo.getMediationAdapterClassName();
                // Only the adapter class name is filled in; the remaining mediation fields are
                // passed as null or zero.
                getMetrics2().setMediationInfo(null, mediation, null, 0, 0, null, 0);
            }
        }
        super.reportLoad();
    }

    @Override
    public void dismiss() {
        // Pauses at once on the calling thread and blocks showInContainer from resuming until
        // unhide.
        autoResume = false;
        pauseView();
    }

    @Override
    public void unhide() {
        autoResume = true;
        runOnMain(() -> {
            if (bannerView != null) bannerView.resume();
        });
    }

    @Override
    public void ready() {
        // Hides and pauses the view on the main thread ahead of a later showInContainer;
        // autoResume is left as it is.
        runOnMain(() -> {
            if (bannerView == null) return;
            bannerView.setVisibility(View.GONE);
            pauseView();
        });
    }

    public final void reportLoaded() {
        runOnMain(() -> {
            if (listener != null) listener.onSuccess(this);
            if (callback != null) callback.onAdLoaded(getMetrics2());
        });
    }

    public final void forwardError(String msg) {
        runOnMain(() -> {
            if (listener != null) listener.onFailure(this, msg);
            // Failures are reported with code -1 because only the error message is carried over
            // from the AdMob error.
            if (callback != null) callback.onAdLoadFailed(getMetrics2(), -1, msg);
        });
    }

    public final void pauseView() {
        if (bannerView != null) bannerView.pause();
    }

    // Pick a size based on configuration.
    public final AdSize computeAdSize(Context context) {
        // Adaptive size uses the display width in dp: 1080 px at density 2.75 gives 392 dp. A
        // non-activity context, or adaptiveSize set to false, falls back to the fixed standard
        // banner.
        if (adaptiveSize && context instanceof Activity activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int widthDp = (int) (metrics.widthPixels / metrics.density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp);
        }
        return AdSize.BANNER;
    }
}
