/*
 * Shows a Google Mobile Ads medium-rectangle banner through the BaseNativeAdController contract.
 * setListener creates one AdView on the main thread and loads it. adViewListener sets the loaded
 * flag and forwards load results to adListener on the main thread, and forwards clicks,
 * impressions and closes to the FullscreenAdListener. render attaches the view to a container,
 * while onClosed, onLoadSuccess and onShown pause or resume it through autoRefresh. isReady needs
 * both loaded and a non-null adView. release destroys the view on the main thread.
 */
package com.adsdk.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.HashMap;

/**
 * Admob MREC advertisement class
 */
public class AdmobMrecAd extends BaseNativeAdController {

    public static final AdSize MREC_SIZE = AdSize.MEDIUM_RECTANGLE;

    public AdView adView;
    /**
     * Written by the AdListener callbacks and by release. It is volatile because isReady may read
     * it from another thread.
     */
    public volatile boolean loaded;
    /**
     * Starts true. onClosed clears it and onLoadSuccess sets it again; render resumes the view
     * only while it is true.
     */
    public boolean autoRefresh = true;

    public final FullscreenAdListener listener;

    public final AdListener adViewListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // loaded is set before the listener is notified, so isReady already returns true
            // inside onSuccess.
            loaded = true;
            reportLoad();
            notifyAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            loaded = false;
            String reason = loadAdError.getMessage();
            // The error is recorded on the metrics before the failure is reported.
            recordError(reason);
            notifyFailure(reason);
        }

        @Override
        public void onAdClicked() {
            AdEventLogger.logAdAdapterClick(getPlacementParams(), getMetrics());
            if (listener != null) {
                listener.onAdClicked(getMetrics());
            }
        }

        @Override
        public void onAdImpression() {
            getMetrics().markImpression();
            AdEventLogger.logAdAdapterImpression(getPlacementParams(), getMetrics());
            if (listener != null) {
                listener.onAdDisplayed(getMetrics());
            }
        }

        @Override
        public void onAdClosed() {
            AdEventLogger.logAdAdapterClose(getPlacementParams(), getMetrics());
            if (listener != null) {
                listener.onAdClosed(getMetrics());
            }
        }

    };

    public final OnPaidEventListener paidEventListener = adValue -> {
        String adapterClassName = "unknown";
        // Both the view and its response info are null-checked; if either is missing, revenue is
        // attributed to "unknown".
        if (adView != null && adView.getResponseInfo() != null) {
            ResponseInfo responseInfo = adView.getResponseInfo();
            adapterClassName = responseInfo.getMediationAdapterClassName();
        }
        AdEventLogger.trackAdmobRevenue(adapterClassName, adValue, getMetrics());
    };

    public AdmobMrecAd(PlacementParams params, IdConfig idConfig, Activity activity,
                       HashMap<String, Object> extraParams, FullscreenAdListener listener) {
        super(params, idConfig, activity, extraParams);
        this.listener = listener;
    }

    @Override
    public void setListener(AdTaskListener listener) {
        this.adListener = listener;
        // The listener is stored even when the activity is gone, but no request is made, so no
        // success or failure callback will follow.
        if (!isActivityAlive()) {
            return;
        }
        runOnMain(() -> {
            // Reuses an existing view, so calling setListener again reloads the same AdView rather
            // than building a new one.
            createAdView();
            AdRequest request = new AdRequest.Builder().build();
            recordStats();
            adView.loadAd(request);
        });
    }

    @Override
    public void notifyEvent(String eventName, String value) {
        // Only logs; extra parameters are not supported for this format.
        AdLog.debug("OxAdmobMrecAd", "Admob MREC暂不支持setExtraParameter方法");
    }

    @Override
    public void reportLoad() {
        // Load info is set only when both the view and its response info exist. super.reportLoad
        // runs either way.
        if (adView != null) {
            ResponseInfo responseInfo = adView.getResponseInfo();
            if (responseInfo != null) {
                String adSourceText = responseInfo.getMediationAdapterClassName();
                getMetrics().setLoadInfo(null, adSourceText, null, 0, 0, null, 0);
            }
        }
        super.reportLoad();
    }

    /**
     * Empty, because display goes through render instead.
     */
    @Override
    public void loadAd(String placementId) {

    }

    @Override
    public void render(ViewGroup container, String placementId) {
        // Returns without attaching when canAttach fails or no view exists. loaded is not checked
        // here.
        if (!canAttach(container)  || adView == null) {
            return;
        }
        if (autoRefresh) {
            adView.resume();
        }
        attachView(adView, container, placementId);
    }

    @Override
    public boolean isReady() {
        return loaded && adView != null;
    }

    @Override
    public void release() {
        // Runs on the main thread, like creation. Until the posted task runs, loaded and adView
        // keep their old values, so isReady can still return true. Once adView is nulled, the next
        // setListener builds a fresh view.
        runOnMain(() -> {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            loaded = false;
        });
    }


    @Override
    public void onClosed() {
        autoRefresh = false;
        // Pauses on the calling thread directly, not through runOnMain.
        pauseAdView();
    }

    @Override
    public void onLoadSuccess() {
        autoRefresh = true;
        runOnMain(() -> {
            if (adView != null) {
                adView.resume();
            }
        });
    }

    @Override
    public void onShown() {
        if (adView == null) {
            return;
        }
        runOnMain(() -> {
            // Hides the view and pauses it. render does not change visibility back.
            adView.setVisibility(View.GONE);
            pauseAdView();
        });
    }

    /**
     * Must run on the main thread, as setListener ensures. The view is paused immediately, so it
     * does not refresh until render or onLoadSuccess resumes it.
     */
    public final void createAdView() {
        if (adView != null) {
            return;
        }
        adView = new AdView(activity);
        pauseAdView();
        adView.setAdSize(MREC_SIZE);
        adView.setAdUnitId(getAdUnitId());
        adView.setAdListener(adViewListener);
        adView.setOnPaidEventListener(paidEventListener);
    }

    public final void notifyAdLoaded() {
        // Both notify methods post to the main thread, so adListener is always called there
        // whatever thread the load callback used.
        runOnMain(() -> {
            if (adListener != null) {
                adListener.onSuccess(this);
            }
        });

    }

    public final void notifyFailure(String reason) {
        runOnMain(() -> {
            if (adListener != null) {
                adListener.onFailure(this, reason);
            }
        });
    }

    public final void pauseAdView() {
        if (adView != null) {
            adView.pause();
        }
    }
}
