/*
 * Medium-rectangle ad base that relays mediation callbacks to an MrecAdListener and to
 * AdEventReporter. create picks the NextGen or default implementation; loadAd only stamps times
 * and reports an idle request, and showAd reports a showing event with the position and layout
 * captured by the last onAdLoaded. This class has no retry, display timer or first-result gate:
 * each callback is forwarded, and a successful load is cleared at once when the remote memory
 * limit for MREC is reached.
 */
package com.adsdk.core;

import android.app.Activity;
import android.view.ViewGroup;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.mrec.MrecAdListener;

public abstract class BaseMrecAd extends AdHelper implements AdCallbackListener {

    public Activity activity;
    /**
     * Optional; each callback checks it for null and skips it silently, while the load, display
     * and click callbacks still send their report.
     */
    public MrecAdListener mrecAdListener;

    public BaseMrecAd(Activity activity, String adId, String adUnitId) {
        super(adId, adUnitId);
        this.activity = activity;
    }

    @Override
    public AdFormat getAdFormat() {
        return AdFormat.MREC;
    }

    public static BaseMrecAd create(
            Activity activity,
            Mediation mediation,
            String adId,
            String adUnitId
    ) {
        // Non-NextGen mediations, and null, give MrecAd.
        if (mediation == Mediation.NextGen) {
            return new NextGenMrecAd(activity, adId, adUnitId);
        } else {
            return new MrecAd(activity, adId, adUnitId);
        }
    }

    @Override
    public void onCallbackResult(String eventType, final String message) {
        String message1 = message;
        // Same substitution as for interstitials: "Ad Not Ready" becomes the waterfall failure
        // reason before reporting.
        boolean error = "Ad Not Ready".equals(message1);
        if (error) {
            message1 = getWaterfallFailureReason(message1);
        }
        AdEventReporter.reportCallbackResult(mAdFormat, getAdUnitId(), eventType, message1, getElapsedTime(mFailedTime), getNetworkStatus(), mRequestTime, mErrorCodes);
        super.onCallbackResult(eventType, message1);
    }

    @Override
    public void loadAd(String adUnitId, boolean isReload) {
        AdLog.debugTagged("OxMrecAd", "Loading ad for " + adId);
        mLoadAdUnitId = adUnitId;
        mAdStatus = "Ad is loading";
        mLastLoadTime = System.currentTimeMillis();
        mRequestTime = System.currentTimeMillis();
        // Reported as an idle request with no prior status or reload flag, unlike full-screen
        // loads.
        AdEventReporter.reportAdRequestIdle(mAdFormat, getAdUnitId(), adUnitId, mRequestTime);
    }

    public void showAd(ViewGroup viewGroup, String adUnitId) {
        AdLog.debugTagged("OxMrecAd", "show ad for " + adId);
        mShownUnitId = adUnitId;
        AdEventReporter.reportAdShowing(mAdFormat, getAdUnitId(), adUnitId, mPosition, mLayout, mRequestTime, adId);
    }

    public void setAdListener(MrecAdListener listener) {
        mrecAdListener = listener;
    }

    @Override
    public void destroy() {
        // After destroy, later callbacks still update status and report but reach no listener.
        AdLog.debugTagged("OxMrecAd", "destroy ad for " + adId);
        mrecAdListener = null;
        mAdStatus = "Ad is idle";
    }

    public void onAdLoaded(String adUnitId, String adId, long duration, String adSource, String response, String price, int revenuePrecision, long creativeId, String plans, double ecpm) {
        AdLog.debugTagged("OxMrecAd", "Ad loaded for " + adUnitId);
        // Stored so showAd can report the position (response) and layout (plans) of the loaded ad.
        mPosition = response;
        mLayout = plans;
        mAdStatus = "Ad load success";
        mErrorCodes = "";
        // The listener is notified before the load is reported.
        if (mrecAdListener != null) mrecAdListener.onAdLoaded();
        AdEventReporter.reportAdLoaded(mAdFormat, getAdUnitId(), adId, duration, adSource, response, price, revenuePrecision, creativeId, plans, ecpm, mRequestTime);
        // When the remote memory limit for MREC is reached, the ad just loaded is released right
        // after the listener heard onAdLoaded, and the drop is reported.
        if (OxRemoteConfigHelper.isMemoryLimitReached(mAdFormat)) {
            clearMemoryLimitedAd();
            AdEventReporter.reportMemoryLimited(mAdFormat, adUnitId, adId, mRequestTime);
        }
    }

    public void onAdLoadFailed(String adUnitId, String message, String displayInfo, String response, long duration) {
        AdLog.debugTagged("OxMrecAd", "Ad failed to load for " + adUnitId + ", error info: " + displayInfo);
        mAdStatus = "Ad load failed";
        mErrorCodes = message;
        // Each failure is forwarded as it comes; nothing here retries.
        if (mrecAdListener != null) mrecAdListener.onAdLoadFailed(displayInfo);
        AdEventReporter.reportAdFailed(mAdFormat, adId, response, displayInfo, duration, mRequestTime);
    }

    public void onAdDisplayed(String adUnitId, String adId, String adSource, String response, String price, int revenuePrecision, long creativeId, String plans, double ecpm) {
        AdLog.debugTagged("OxMrecAd", "Ad displayed for " + adUnitId);
        mAdStatus = "Ad has already shown";
        if (mrecAdListener != null) mrecAdListener.onAdDisplayed();
        AdEventReporter.reportAdImpression(mAdFormat, this.adId, adId, adSource, response, price, revenuePrecision, creativeId, plans, ecpm, mRequestTime);
    }

    public void onAdClicked(String adUnitId, String adId, String adSource, String response, String price, int revenuePrecision, String plans, double ecpm) {
        AdLog.debugTagged("OxMrecAd", "Ad clicked for " + adUnitId);
        if (mrecAdListener != null) mrecAdListener.onAdClicked();
        AdEventReporter.reportAdClick(mAdFormat, this.adId, adId, adSource, response, price, revenuePrecision, plans, ecpm, mRequestTime);
    }

    /**
     * Opened, expanded and collapsed events reach only the listener and send no report.
     */
    public void onAdOpened() {
        if (mrecAdListener != null) mrecAdListener.onAdOpened();
    }

    public void onAdExpanded() {
        if (mrecAdListener != null) mrecAdListener.onAdExpanded();
    }

    public void onAdCollapsed() {
        if (mrecAdListener != null) mrecAdListener.onAdCollapsed();
    }

}
