/*
 * Base class for rewarded video ads, built on BaseFullscreenAd. The factory returns a
 * NextGenRewardedAd or a DefaultRewardedAd. requestAd clears loadFailed, displayFailed and
 * suppressed before delegating, and subclasses report outcomes through the callbacks, which pass
 * each event to the RewardedAdListener and to AdEventReporter. The display check is cancelled on
 * display, display failure, close and destroy. A load failure leads to reloadOnLoadFailed, a
 * display failure to reloadOnAdShowFail, and a close to reloadOnAdClosed.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.rewarded.RewardedAdListener;

/**
 * 激励视频广告基类，定义广告 API
 */
public abstract class BaseRewardedAd extends BaseFullscreenAd {

    public RewardedAdListener rewardedListener;

    public BaseRewardedAd(Activity activity, String placeId, String adUnitId) {
        super(activity, placeId, adUnitId);
    }

    public static BaseRewardedAd create(Activity activity, Mediation mediation, String placeId, String adUnitId) {
        if (mediation == Mediation.NextGen) {
            return new NextGenRewardedAd(activity, placeId, adUnitId);
        }
        return new DefaultRewardedAd(activity, placeId, adUnitId);
    }
    @Override
    public AdFormat getAdFormat() {
        return AdFormat.REWARDED;
    }

    @Override
    public void onCallbackResult(String adLoss, String adError) {
        if ("Ad Not Ready".equals(adError)) {
            adError = withFailureReason(adError);
        }
        AdEventReporter.reportAdShowSimple(adFormat, getUnitIds(), adLoss, adError, elapsedSince(lastFailTime), isConnected(), requestTime, lastError);
        super.onCallbackResult(adLoss, adError);
    }

    @Override
    public void requestAd(String adId, Mediation mediation) {
        loadFailed = false;
        displayFailed = false;
        // Clearing suppressed lets the first load failure of the new request reach the listener
        // again.
        suppressed = false;
        super.requestAd(adId, mediation);
    }

    @Override
    public void loadAd(String adUnitId, boolean adId) {
        super.loadAd(adUnitId, adId);
    }

    public void showAd(Activity activity, String id) {
        AdLog.debugTagged("OxRewardedAd", "show ad");
        // The activity is replaced before the unit is recorded and the show is reported.
        setActivity(activity);
        this.showingUnitId = id;
        AdEventReporter.reportAdShow(adFormat, getUnitIds(), id, adPosition, adLayout, requestTime, adId);
    }


    public void setAdListener(RewardedAdListener listener) {
        this.rewardedListener = listener;
    }

    @Override
    public void destroy() {
        // The superclass teardown runs first; clearing the listener and cancelling the display
        // check follow.
        super.destroy();
        AdLog.debugTagged("OxRewardedAd", "destroy ad for " + adId);
        rewardedListener = null;
        status = "Ad is idle";
        cancelDisplayCheck();
    }

    @Override
    public void forceCloseAd(String adUnit, String uid) {
        // The listener is told of a display failure with uid as the error; no event is reported.
        if (rewardedListener != null) {
            rewardedListener.onAdDisplayFailed(uid);
        }
    }

    public void onAdLoaded(String sdk, String adUnit, long gid, String adUnitId, String cid, String tierKey, int lossTier, long duration, String nid, double refer) {
        AdLog.debugTagged("OxRewardedAd", "Ad loaded for " + sdk);
        // No guard applies here: every success reaches the listener and the report. cid and nid
        // are stored as adPosition and adLayout for the showAd report.
        retryCount = 0;
        adPosition = cid;
        adLayout = nid;
        status = "Ad load success";
        lastError = "";
        if (rewardedListener != null) {
            rewardedListener.onAdLoaded();
        }
        AdEventReporter.reportAdLoaded(adFormat, sdk, adUnit, gid, adUnitId, cid, tierKey, lossTier, duration, nid, refer, requestTime);
    }

    public void onAdLoadFailed(String serial, String ecpm, String mid, String uuid, long adLossOpport) {
        AdLog.debugTagged("OxRewardedAd", "Ad failed to load for " + serial + ", error info: " + mid);
        // The first reported failure sets suppressed. While it stays set, later failures are only
        // logged as interrupts; requestAd resets it.
        if (rewardedListener != null && !loadFailed && !suppressed) {
            suppressed = true;
            status = "Ad load failed";
            lastError = ecpm;
            AdEventReporter.reportAdFailed(adFormat, getUnitIds(), uuid, mid, adLossOpport, requestTime);
            rewardedListener.onAdLoadFailed(mid);
        } else if (rewardedListener == null) {
            AdEventReporter.reportListenerInterrupt(adFormat, getUnitIds(), uuid, "Ad_Failed", "listener is null", requestTime);
        } else {
            AdEventReporter.reportListenerInterrupt(adFormat, getUnitIds(), uuid, "Ad_Failed", "load status idle", requestTime);
        }
        // Runs in all three branches, even when the failure was suppressed.
        reloadOnLoadFailed();
    }

    public void onAdDisplayed(String sdk, String adUnit, String adKey, String err, String adError, int adLoss, long trackFactor, String riskFactor, double errorPrecision) {
        AdLog.debugTagged("OxRewardedAd", "Ad displayed for " + sdk);
        reloadPending = true;
        // The display check is cancelled as soon as the display is confirmed.
        cancelDisplayCheck();
        status = "Ad has already shown";
        lastCloseTime = System.currentTimeMillis();
        if (rewardedListener != null) {
            rewardedListener.onAdDisplayed();
        }
        AdEventReporter.reportAdImpression(adFormat, adId, adUnit, adKey, err, adError, adLoss, trackFactor, riskFactor, errorPrecision, requestTime);
    }

    public void onAdDisplayFailed(String sdk, String uuid, String uid, String err, String adErrorC, String errorCodeMsg, int supportVersionError, String mid, long suggestAdClick) {
        AdLog.debugTagged("OxRewardedAd", "Ad display failed for " + sdk + ", error info: " + uuid);
        cancelDisplayCheck();
        // The listener is skipped when displayFailed is set, but the report and reloadOnAdShowFail
        // still run.
        if (rewardedListener != null && !displayFailed) {
            rewardedListener.onAdDisplayFailed(uuid);
        }
        AdEventReporter.reportAdShowFailed(adFormat, adId, uid, err, adErrorC, errorCodeMsg, supportVersionError, mid, uuid, suggestAdClick, requestTime);
        reloadOnAdShowFail();
    }

    public void onAdClicked(String serial, String gid, String nid, String adTier, String adSourceName, int pid, String auctiontype, double adLoss) {
        AdLog.debugTagged("OxRewardedAd", "Ad clicked for " + serial);
        if (rewardedListener != null) {
            rewardedListener.onAdClicked();
        }
        AdEventReporter.reportAdClick(adFormat, adId, gid, nid, adTier, adSourceName, pid, auctiontype, adLoss, requestTime);
    }

    public void onAdClosed(String serial, String gid, String nid, String adTier, String adSourceName, int pid, long cid, String auctiontype, double adLoss, long adType) {
        AdLog.debugTagged("OxRewardedAd", "Ad closed for " + serial);
        cancelDisplayCheck();
        status = "Ad is close";
        if (rewardedListener != null) {
            rewardedListener.onAdClosed();
        }
        AdEventReporter.reportAdClose(adFormat, adId, gid, nid, adTier, adSourceName, pid, cid, auctiontype, adLoss, adType, requestTime);
        // The reload starts only after the listener and the close report have been handled.
        reloadOnAdClosed();
    }

    public void onUserRewarded(AdReward adTime, String did, String pid, String adLoss, String showTime, int publicIp, String platformIp, double publicSid) {
        AdLog.debugTagged("OxRewardedAd", "onUserRewarded: " + did);
        if (rewardedListener != null) {
            // The AdReward object is handed to the listener as is; the credit report passes null
            // in its fourth argument.
            rewardedListener.onUserRewarded(adTime);
        }
        AdEventReporter.reportAdGottenCredit(adFormat, did, pid, null, adLoss, showTime, publicIp, platformIp, publicSid, requestTime);
    }

}
