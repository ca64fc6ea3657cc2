/*
 * Loads and shows one Google Mobile Ads app-open ad on top of BaseOpenAds, trying an ordered list
 * of ad unit ids in turn. The public loadAd resets frequencyIndex to -1. It then either replays an
 * already held, still-fresh ad through reloadAd, or starts the private loadAd. The private loadAd
 * takes the next id and, on failure, calls itself again; a load failure is reported only after the
 * last id fails. A successful load keeps the AppOpenAd and its wall-clock loadTime, which
 * isConnected checks with AppUtils.isWithinHours(4, loadTime). showAd attaches an
 * AppOpenEventCallback and shows the ad from a block posted to the main looper.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.adsdk.android.ads.config.AdFormat;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

import java.util.Date;

/**
 * 下一代开屏广告加载类
 */
public class NextGenOpenAdsHelper extends BaseOpenAds {

    /**
     * Wall-clock millis of the last successful load; isConnected passes it to AppUtils.isWithinHours.
     */
    public long loadTime = 0;
    /**
     * Set just before AppOpenAd.load and cleared in both load callbacks. The public loadAd checks
     * it to reject overlapping requests.
     */
    public boolean isLoading = false;
    /**
     * Shared with AppOpenEventCallback, which nulls it after dismissal or show failure; destroy
     * also nulls it.
     */
    public AppOpenAd appOpenAd;

    public NextGenOpenAdsHelper(Activity activity, String openAdId, String openPosition) {
        super(activity, openAdId, openPosition);
    }

    @Override
    public void loadAd(String unitId, boolean reload) {
        // A call made while a request is in flight is only logged. Its unitId is not recorded, and
        // no load callback fires for it.
        if (isLoading) {
            AdLog.debug("Request " + "NextGenOpenAdsHelper " + " is Loading，" + unitId + ", mAdUnitIds : " + adUnitIds.toString());
            return;
        }
        currentUnitId = unitId;
        // Starting at -1 lets the private loadAd's pre-increment select index 0 on its first call.
        frequencyIndex = -1;
        super.loadAd(unitId, reload);
        // Only a non-reload call may reuse a held ad. With reload true, a new request is always
        // made, even when isConnected is true.
        if (!reload) {
            reloadPending = false;
            if (isConnected()) {
                reloadAd();
                return;
            }
        }
        AdLog.debug("Request " + "NextGenOpenAdsHelper ，" + unitId + ", mAdUnitIds : " + adUnitIds.toString());
        loadAd();
    }

    private void loadAd() {
        // The increment comes before the get, so with three ids the successive calls of one
        // sequence use indices 0, 1 and 2.
        frequencyIndex++;
        adId = adUnitIds.get(frequencyIndex);
        isLoading = true;
        // Fixed before the request so the failure callback knows whether another id remains; with
        // three ids it becomes true only at index 2.
        isLastAdUnitId = !adUnitIds.isEmpty() && (frequencyIndex == (adUnitIds.size() - 1));
        AdLog.debug("Request " + "NextGenOpenAdsHelper " + "frequency " + frequencyIndex + ", id = " + adUnitIds);
        AdRequest adRequest = new AdRequest.Builder(adId).build();
        startLoadTracking(adFormat);
        AppOpenAd.load(adRequest, new AdLoadCallback<>() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
                AdLoadCallback.super.onAdLoaded(appOpenAd);
                NextGenOpenAdsHelper.this.appOpenAd = appOpenAd;
                // Wall-clock stamp for isConnected, kept apart from the lastLoadTime used for the
                // elapsed values reported below.
                loadTime = (new Date()).getTime();
                isLoading = false;
                String adapterClassName = NextGenOpenAdsHelper.this.appOpenAd.getResponseInfo().getAdapterClassName();
                AdEventReporter.reportAdAdapterLoadedNoFloor(getConfig(), adId, getAdUnitId(), getRetryDelay(getLoadTime()), null, adapterClassName, null, 0, 0, null, 0.0, getLoadTimeout());
                runOnLoadAttempt(() -> {
                    NextGenOpenAdsHelper.super.onAdLoaded(
                            adId,
                            getAdUnitIdForLoaded(),
                            getRetryDelayForLoaded(getLoadTimeForLoaded()),
                            null,
                            adapterClassName, null, 0, 0, null, 0.0
                    );
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                AdLoadCallback.super.onAdFailedToLoad(adError);
                // Cleared before the retry so the recursive loadAd can set it again for the next
                // id.
                isLoading = false;
                AdLog.logAdmobLoadFail(adError);
                AdEventReporter.reportAdAdapterFailed(getConfig(), adId, getAdUnitId(), adError.getMessage(), getRetryDelay(getLoadTime()), getLoadTimeout());
                // Every failure except the last is only reported to AdEventReporter before moving
                // to the next id. The base class hears nothing until the final id fails.
                if (!isLastAdUnitId) {
                    loadAd();
                    return;
                }
                runOnLoadAttempt(() -> {
                    // The second argument is the bare code as text; the third joins code and
                    // message with no separator.
                    NextGenOpenAdsHelper.super.onAdLoadFailed(
                            adId,
                            adError.getCode() + "",
                            adError.getCode() + adError.getMessage(),
                            getAdUnitIdForFailure(),
                            getRetryDelayForLoadFail(getLoadTimeForFailure())
                    );
                });
            }
        });
    }
    /**
     * These getters read base fields at call time. getLoadTimeout returns requestTime, and
     * getRetryDelay returns elapsedSince of the time passed in.
     */
    private AdFormat getConfig() {
        return adFormat;
    }

    @NonNull
    private String getAdUnitId() {
        return currentUnitId;
    }

    private long getLoadTime() {
        return lastLoadTime;
    }

    private long getRetryDelay(long startTime) {
        return elapsedSince(startTime);
    }

    private long getLoadTimeout() {
        return requestTime;
    }

    private void runOnLoadAttempt(Runnable block) {
        runOnMainThread(block);
    }

    // 已有可用广告时直接回调加载成功
    public final void reloadAd() {
        // Reports success for the ad already held, with no new request. adId and lastLoadTime
        // therefore still describe the earlier load.
        String adapterClassName = getAdapterClassName2();
        runOnMainThread(() -> {
            super.onAdLoaded(
                    adId,
                    currentUnitId,
                    elapsedSince(lastLoadTime),
                    null,
                    adapterClassName, null, 0, 0, null, 0.0
            );
        });
    }

    private String getAdUnitIdForLoaded() {
        return currentUnitId;
    }

    private long getLoadTimeForLoaded() {
        return lastLoadTime;
    }

    private long getRetryDelayForLoaded(long loadTime) {
        return elapsedSince(loadTime);
    }

    private String getAdUnitIdForFailure() {
        return currentUnitId;
    }

    private long getLoadTimeForFailure() {
        return lastLoadTime;
    }

    private long getRetryDelayForLoadFail(long loadTime) {
        return elapsedSince(loadTime);
    }

    /**
     * These four static wrappers let AppOpenEventCallback reach runOnMainThread; each forwards its
     * block unchanged.
     */
    public static void runOnClickAttempt(NextGenOpenAdsHelper helper, Runnable block) {
        helper.runOnMainThread(block);
    }

    public static void runOnDismissAttempt(NextGenOpenAdsHelper helper, Runnable block) {
        helper.runOnMainThread(block);
    }

    public static void runOnFailAttempt(NextGenOpenAdsHelper helper, Runnable block) {
        helper.runOnMainThread(block);
    }

    public static void runOnImpressionAttempt(NextGenOpenAdsHelper helper, Runnable block) {
        helper.runOnMainThread(block);
    }

    private void reportNotReady(String unitId, String message) {
        // Used when appOpenAd is null inside the posted show block; getAdapterClassName2 then
        // returns null, so the adapter name passed is null.
        runOnMainThread(() -> {
            super.onAdDisplayFailed(adId, message, unitId, null, getAdapterClassName2(), null, 0, null, elapsedSince(lastLoadTime));
        });
    }

    @Override
    public boolean isConnected() {
        // True only while an ad is held and AppUtils.isWithinHours(4, loadTime) returns true.
        return appOpenAd != null && AppUtils.isWithinHours(4, loadTime);
    }

    @Override
    public void showAd(final Activity activity, String unitId) {
        super.showAd(activity, unitId);
        // onCallbackResult receives "Ad Not Ready" when no fresh ad is held, or null when one is,
        // before any show attempt.
        if (!isConnected()) {
            onCallbackResult(unitId, "Ad Not Ready");
            return;
        }
        onCallbackResult(unitId, null);
        Handler handler = new Handler(Looper.getMainLooper());
        // appOpenAd is checked again inside the posted block because it can be cleared between the
        // check above and the moment the block runs.
        handler.post(() -> {
            if (appOpenAd != null) {
                // A new callback is attached on every show, so events from this display carry this
                // call's unitId.
                appOpenAd.setAdEventCallback(new AppOpenEventCallback(this, unitId));
                appOpenAd.show(activity);
            } else {
                reportNotReady(unitId, "Ad Is Null");
            }
        });
        super.showAd(activity, unitId);
    }

    final String getAdapterClassName2() {
        // Null when no ad is held or its response info is null, so callers asking after appOpenAd
        // was cleared get null.
        ResponseInfo responseInfo = appOpenAd == null ? null : appOpenAd.getResponseInfo();
        if (responseInfo != null) {
            return responseInfo.getAdapterClassName();
        }
        return null;
    }

    @Override
    public void destroy() {
        if (appOpenAd != null) {
            // The event callback is detached before the reference is dropped, so later events from
            // this ad are not routed to an AppOpenEventCallback tied to this helper.
            appOpenAd.setAdEventCallback(null);
            appOpenAd = null;
        }
        super.destroy();
    }
}
