/*
 * Relays the Google Mobile Ads app-open events for one shown ad to the NextGenOpenAdsHelper that
 * showed it. Each event works in two steps: an immediate AdEventReporter call built from the
 * helper's adFormat, adId, requestTime and timing fields, then a helper method passed through one
 * of the helper's static runOn...Attempt wrappers. All state lives in the shared helper; this
 * class keeps only the helper and the unit id given to showAd. Dismissal and show failure clear
 * the helper's appOpenAd, so isConnected turns false and a later onAdPaid reports "unknown".
 */
package com.adsdk.core;

import androidx.annotation.NonNull;

import com.adsdk.android.ads.config.AdFormat;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;

/**
 * 开屏广告事件回调类，用于处理用户交互事件
 *
 */
public class AppOpenEventCallback implements AppOpenAdEventCallback {
    
    /**
     * 开屏广告帮助类实例
     */
    public final NextGenOpenAdsHelper mOpenAdsHelper;
    
    /**
     * 广告单元ID
     */
    public final String mUnitId;

    /**
     * 构造函数
     * @param openAdsHelper 开屏广告帮助类实例
     * @param unitId 广告单元ID
     */
    public AppOpenEventCallback(NextGenOpenAdsHelper openAdsHelper, String unitId) {
        mOpenAdsHelper = openAdsHelper;
        mUnitId = unitId;
    }

    /**
     * 广告点击事件回调
     */
    @Override
    public void onAdClicked() {
        // The interface default runs first. The adapter name is then captured once, so the report
        // and the deferred helper call use the same value.
        AppOpenAdEventCallback.super.onAdClicked();
        String adapterClassName = mOpenAdsHelper.getAdapterClassName2();
        // 上报广告适配器点击事件
        AdEventReporter.reportAdAdapterClick(getConfigForClick(), mOpenAdsHelper.adId, mUnitId, null, adapterClassName, null, 0, null, 0.0, getRequestTimeForClick(), getRequestTimeForClickRetry());
        // 在主线程中处理点击事件
        NextGenOpenAdsHelper.runOnClickAttempt(mOpenAdsHelper, () -> {
            // Unlike the dismiss and impression paths, the click forwards mUnitId (the id given to
            // showAd) rather than the helper's shownUnitId.
            mOpenAdsHelper.onAdClicked(mOpenAdsHelper.adId, mUnitId, null, adapterClassName, null, 0, null, 0.0);
        });
    }

    /**
     * 广告全屏内容关闭事件回调
     */
    @Override
    public void onAdDismissedFullScreenContent() {
        AppOpenAdEventCallback.super.onAdDismissedFullScreenContent();
        // The name must be read before appOpenAd is cleared on the next line, because
        // getAdapterClassName2 returns null once no ad is held.
        String adapterClassName = mOpenAdsHelper.getAdapterClassName2();
        // Dropping the shown ad makes isConnected false, so a later loadAd(unitId, false) starts a
        // new request instead of replaying this ad through reloadAd.
        mOpenAdsHelper.appOpenAd = null;
        // 上报广告适配器关闭事件
        AdEventReporter.reportAdAdapterClose(getConfigForDismiss(), mOpenAdsHelper.adId, mUnitId, null, adapterClassName, null, 0, 0, null, 0.0, getRetryDelayForDismiss(getFrequencyIndex()), getRequestTimeForDismiss(), getRequestTimeForDismissRetry());
        // 在主线程中处理关闭事件
        NextGenOpenAdsHelper.runOnDismissAttempt(mOpenAdsHelper, () -> {
            // The elapsed value is computed when the block runs, not when the event arrived, so it
            // can be larger than the one sent in the report above.
            mOpenAdsHelper.onAdClosed(mOpenAdsHelper.adId, getAdUnitIdForDismissShow(), null, adapterClassName, null, 0, 0, null, 0.0,  getRetryDelayForDismissCallback(getFrequencyIndexForDismiss()));
        });
    }

    /**
     * 广告显示失败事件回调
     * @param error 错误信息
     */
    @Override
    public void onAdFailedToShowFullScreenContent( @NonNull FullScreenContentError error) {
        AppOpenAdEventCallback.super.onAdFailedToShowFullScreenContent(error);
        String adapterClassName = mOpenAdsHelper.getAdapterClassName2();
        // The ad is cleared after the adapter name is captured, as on dismiss, so the helper no
        // longer counts a failed ad as ready.
        mOpenAdsHelper.appOpenAd = null;
 
        // 上报广告适配器显示失败事件
        AdEventReporter.reportAdAdapterShowFailed(getConfigForFailure(), mOpenAdsHelper.adId, mUnitId, null, adapterClassName, null, 0, null, error.getMessage(), getRetryDelayForFailure(getLoadTimeForDisplayFail()), getRequestTimeForFailure(), getRequestTimeForFailureRetry());
        // 在主线程中处理失败事件
        NextGenOpenAdsHelper.runOnFailAttempt(mOpenAdsHelper, () -> {
            // The helper gets the code and message joined with no separator, so code 1 with
            // message "x" becomes "1x"; the report above gets only the message. The elapsed value
            // here starts from lastLoadTime, not lastCloseTime.
            mOpenAdsHelper.onAdDisplayFailed(mOpenAdsHelper.adId, error.getCode() + error.getMessage(), getAdUnitIdForDismiss(), null, adapterClassName, null, 0, null, getRetryDelayForDisplayFail(getLoadTimeForDismiss()));
        });
    }

    /**
     * 广告展示事件回调
     */
    @Override
    public void onAdImpression() {
        AppOpenAdEventCallback.super.onAdImpression();
        String adapterClassName = mOpenAdsHelper.getAdapterClassName2();
        // 上报广告适配器展示事件
        AdEventReporter.reportAdAdapterImpression(getConfigForImpression(), mOpenAdsHelper.adId, mUnitId, null, adapterClassName, null, 0, 0, null, 0.0, getRequestTimeForImpression(), getRequestTimeForImpressionRetry());
        // 在主线程中处理展示事件
        NextGenOpenAdsHelper.runOnImpressionAttempt(mOpenAdsHelper, () -> {
            // Impression forwards the helper's shownUnitId, not mUnitId, and fills the unused
            // slots with zeros and nulls, as the close path does.
            mOpenAdsHelper.onAdDisplayed(mOpenAdsHelper.adId, getAdUnitIdForImpression(), null, adapterClassName, null, 0, 0, null, 0.0);
        });
    }
 
    /**
     * 广告收益上报事件回调
     * @param adValue 广告价值信息
     */
    @Override
    public void onAdPaid(AdValue adValue) {
        AppOpenAdEventCallback.super.onAdPaid(adValue);
        // Stays "unknown" when the helper no longer holds an ad, for example when the paid event
        // arrives after dismissal or show failure has cleared appOpenAd.
        String responseId = "unknown";
        if (mOpenAdsHelper.appOpenAd != null) {
            // The value sent as responseId is the adapter class name from the ad's response info.
            responseId = mOpenAdsHelper.appOpenAd.getResponseInfo().getAdapterClassName();
        }
        // 上报广告收益事件
        AdEventReporter.reportNextGenImpressionRevenue(mOpenAdsHelper.adId, getConfigForPaid(), responseId, adValue, getAdUnitIdForClick(), getRequestTimeForPaid(), getRequestTimeForPaidRetry());
    }

    /**
     * 广告显示事件回调
     */
    @Override
    public void onAdShowedFullScreenContent() {
        // Nothing is reported or forwarded here; the helper learns of the display through
        // onAdImpression.
        AppOpenAdEventCallback.super.onAdShowedFullScreenContent();
    }

    /**
     * Each private getter below reads one helper field when it is called, with no caching. Every
     * ...Retry variant returns the same requestTime as its plain counterpart.
     */
    private AdFormat getConfigForClick() {
        return mOpenAdsHelper.adFormat;
    }

    private long getRequestTimeForClick() {
        return mOpenAdsHelper.requestTime;
    }

    private long getRequestTimeForClickRetry() {
        return mOpenAdsHelper.requestTime;
    }

    private AdFormat getConfigForDismiss() {
        return mOpenAdsHelper.adFormat;
    }

    private long getFrequencyIndex() {
        return mOpenAdsHelper.lastCloseTime;
    }

    /**
     * Converts a stored timestamp into an elapsed value through elapsedSince. The dismiss path
     * passes lastCloseTime, while both failure paths pass lastLoadTime.
     */
    private long getRetryDelayForDismiss(long lastCloseTime) {
        return mOpenAdsHelper.elapsedSince(lastCloseTime);
    }

    private long getRequestTimeForDismiss() {
        return mOpenAdsHelper.requestTime;
    }

    private long getRequestTimeForDismissRetry() {
        return mOpenAdsHelper.requestTime;
    }

    /**
     * shownUnitId is a helper field, so it can differ from this callback's mUnitId.
     */
    private String getAdUnitIdForDismissShow() {
        return mOpenAdsHelper.shownUnitId;
    }

    private long getFrequencyIndexForDismiss() {
        return mOpenAdsHelper.lastCloseTime;
    }

    private long getRetryDelayForDismissCallback(long lastCloseTime) {
        return mOpenAdsHelper.elapsedSince(lastCloseTime);
    }

    private AdFormat getConfigForFailure() {
        return mOpenAdsHelper.adFormat;
    }

    private long getLoadTimeForDisplayFail() {
        return mOpenAdsHelper.lastLoadTime;
    }

    private long getRetryDelayForFailure(long lastLoadTime) {
        return mOpenAdsHelper.elapsedSince(lastLoadTime);
    }

    private long getRequestTimeForFailure() {
        return mOpenAdsHelper.requestTime;
    }

    private long getRequestTimeForFailureRetry() {
        return mOpenAdsHelper.requestTime;
    }

    private String getAdUnitIdForDismiss() {
        return mOpenAdsHelper.shownUnitId;
    }

    private long getLoadTimeForDismiss() {
        return mOpenAdsHelper.lastLoadTime;
    }

    private long getRetryDelayForDisplayFail(long lastLoadTime) {
        return mOpenAdsHelper.elapsedSince(lastLoadTime);
    }

    private AdFormat getConfigForImpression() {
        return mOpenAdsHelper.adFormat;
    }

    private long getRequestTimeForImpression() {
        return mOpenAdsHelper.requestTime;
    }

    private long getRequestTimeForImpressionRetry() {
        return mOpenAdsHelper.requestTime;
    }

    private AdFormat getConfigForPaid() {
        return mOpenAdsHelper.adFormat;
    }

    private String getAdUnitIdForImpression() {
        return mOpenAdsHelper.shownUnitId;
    }

    private String getAdUnitIdForClick() {
        return mOpenAdsHelper.shownUnitId;
    }

    private long getRequestTimeForPaid() {
        return mOpenAdsHelper.requestTime;
    }

    private long getRequestTimeForPaidRetry() {
        return mOpenAdsHelper.requestTime;
    }
}
