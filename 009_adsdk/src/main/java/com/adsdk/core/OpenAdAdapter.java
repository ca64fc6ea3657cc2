/*
 * Loads and shows one Google Mobile Ads app-open ad for a placement and turns its callbacks into
 * metrics, logs and listener events. setListener sends the request on the main thread. On load,
 * loadCallback keeps the ad, attaches the full-screen and paid callbacks, reports the load and
 * tells the listener. showAd presents the stored ad, and the reference is dropped after the ad is
 * dismissed or fails to show, so a new load is needed after each show.
 */
package com.adsdk.core;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.HashMap;

/**
 * AdMob 应用开屏广告适配器
 */
public class OpenAdAdapter extends AdActivityBase {

    private static final String TAG = "OxAdmobOpenAdsAd";

    public AppOpenAd appOpenAd;

    public final AdEventListener eventListener;

    public OpenAdAdapter(PlacementParams adParam,
                         IdConfig idInfo,
                         Activity activity,
                         HashMap methodLatency,
                         AdEventListener listener) {
        super(adParam, idInfo, activity, methodLatency);
        this.eventListener = listener;
    }

    /**
     * 发送加载请求并注册监听。
     */
    @Override
    public void setListener(AdTaskListener listener) {
        // A dead activity leaves the listener set but sends no request.
        this.listener = listener;
        if (!isActivityAlive()) return;

        runOnMain(() -> {
            AdLog.debug(TAG,  "Request AdmobOpenAdsAd frequency, id = " + getAdUnitId());
            recordStats();
            AdRequest request = new AdRequest.Builder().build();
            // Unlike the native adapter, the activity itself is passed to the load call.
            AppOpenAd.load(activity, getAdUnitId(), request, loadCallback);
        });
    }


    @Override
    public void showAd(String phase) {
        // Does nothing when no ad is loaded.
        runWhenShown(() -> {
            if (appOpenAd != null) {
                appOpenAd.show(activity);
            }
        });
    }

    @Override
    public boolean isReady() {
        return appOpenAd != null;
    }

    /**
     * 清理广告引用。
     */
    @Override
    public void release() {
        // Only clears the reference; isReady turns false until a new load.
        runOnMain(() -> appOpenAd = null);
    }

    @Override
    public void notifyEvent(String event, String category) {
        AdLog.debug(TAG, "Admob开屏广告暂不支持setExtraParameter方法");
    }

    @Override
    public void reportLoad() {
        // With no ad, returns without calling the base reportLoad, so no load is reported.
        if (appOpenAd == null) return;

        ResponseInfo info = appOpenAd.getResponseInfo();
        String network = info.getMediationAdapterClassName();
        getMetrics2().setMediationInfo(null, network, null, 0, 0, null, 0);
        super.reportLoad();
    }

    public final void notifyLoaded() {
        runOnMain(() -> {
            if (listener != null) {
                listener.onSuccess(OpenAdAdapter.this);
            }
        });
    }

    public final void notifyFailed(String message) {
        runOnMain(() -> {
            if (listener != null) {
                listener.onFailure(OpenAdAdapter.this, message);
            }
        });
    }

    /**
     * 加载回调：注册全屏回调和收益回调。
     */
    public final AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(AppOpenAd ad) {
            // Stored first because the following calls and reportLoad read appOpenAd.
            OpenAdAdapter.this.appOpenAd = ad;
            appOpenAd.setFullScreenContentCallback(fullScreenCallback);
            appOpenAd.setOnPaidEventListener(paidEventListener);
            reportLoad();
            notifyLoaded();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            String msg = error.getMessage();
            notifyLoadFailed(msg);
            notifyFailed(msg);
        }
    };

    /**
     * 全屏展示结果回调。
     */
    public final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            getMetrics2().markImpression();
            AdEventLogger.logAdAdapterImpression(getPlacementParams(), getMetrics2());
            if (eventListener != null) eventListener.onAdDisplayed(getMetrics2());
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError error) {
            // The error message goes into the metrics' scene name before the show failure is
            // logged.
            getMetrics2().setSceneName(error.getMessage());
            AdEventLogger.logAdAdapterShowFailed(getPlacementParams(), getMetrics2());
            // The failed ad is released so it is not shown again.
            release();
            if (eventListener != null) {
                // Forwards the error code and message from the ads library.
                eventListener.onAdDisplayFailed(getMetrics2(), error.getCode(), error.getMessage());
            }
        }

        @Override
        public void onAdClicked() {
            AdEventLogger.logAdAdapterClick(getPlacementParams(), getMetrics2());
            if (eventListener != null) eventListener.onAdClicked(getMetrics2());
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            AdEventLogger.logAdAdapterClose(getPlacementParams(), getMetrics2());
            // A dismissed app-open ad is dropped; the next show needs a fresh load.
            release();
            if (eventListener != null) eventListener.onAdClosed(getMetrics2());
        }
    };

    /**
     * 付费事件回调，用于广告价值统计。
     */
    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Falls back to "unknown" when no ad is stored.
            String network = "unknown";
            if (appOpenAd != null) {
                network = appOpenAd.getResponseInfo().getMediationAdapterClassName();
            }
            AdEventLogger.trackAdmobRevenue(network, adValue, getMetrics2());
        }
    };
}
