/*
 * Base helper for rewarded ads. Ad-network callbacks reach mInternalAdListener, which updates
 * status fields, tracks analytics events and forwards each result to the app's RewardedAdListener.
 * Loading passes a restriction check and then loadAdInternal; failed loads retry with exponential
 * backoff on mReloadHandler. Showing starts a helper activity and arms a 10-second watchdog on
 * mAdDisplayCallbackCheckHandler; display, failure and close callbacks stop it. createAd picks the
 * concrete subclass from the mediation platform setting.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.ActivityHelper;
import com.adsdk.core.AdLogger;
import com.adsdk.core.AdRestrictionManager;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.core.FullScreenHelper;
import com.adsdk.core.InternalAdListener;
import com.adsdk.core.MaxRewardedAdHelper;
import com.adsdk.core.StandardRewardedAdHelper;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.concurrent.TimeUnit;

public abstract class OxRewardedAdHelper extends BaseAdHelper implements FullScreenHelper {

    private final static String TAG = "OxRewardedAd";

    /**
     * Set when a retry is scheduled after a failed load; while true, further load failures are not
     * passed to the listener. Only loadAd clears it, so it stays set even if the retry cap stops
     * further attempts.
     */
    protected boolean mIsReloadingInLoadFailed = false;
    /**
     * Cleared by loadAd; while true, onAdDisplayFailed does not forward the failure to the
     * listener.
     */
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * Read from remote config in the constructor and in updateRemoteConfig; setReloadAfterFailed
     * can override it until the next config update.
     */
    protected boolean mReload;
    protected boolean mCloseReload;
    /**
     * true if the load is a retry after a failed load
     */
    protected boolean isLoadFailRetry = false;
    private RewardedAdListener mAdListener;
    /**
     * Empty after a reported load success and the failing adUnitName after a reported load
     * failure; it is sent with show events.
     */
    protected String mErrorCode = "";

    /**
     * Holds the pending delayed retry; loadAdInternal and destroyAd clear it, so a new load
     * cancels any retry waiting to run.
     */
    private final Handler mReloadHandler;

    /**
     * Carries only the display watchdog task, so clearing all of its callbacks cancels just that
     * timer.
     */
    protected Handler mAdDisplayCallbackCheckHandler;

    /**
     * Set once the load result of the current request has been reported
     */
    protected boolean isReturn = false;

    protected InternalAdListener mInternalAdListener;

    public OxRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);

        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one, normally the main thread.
        mAdDisplayCallbackCheckHandler = new Handler();

        mReloadHandler = new Handler();

        mReload = getIsReload("rewarded");
        mCloseReload = getIsCloseReload("rewarded");

        AdLogger.log(TAG, "mReload : " + mReload);

        mInternalAdListener = new InternalAdListener() {
            @Override
            public void onAdLoaded(String adUnitId, String networkId, long loadCost, String flowId, String creativeId
                    , String fillLayer, int fillLayerSeq, long loadTime, String placementTag, double est_revenue) {
                AdLogger.log(TAG, "Ad loaded for " + adUnitId);

                // A successful load resets the backoff, so the next failure retries after 2
                // seconds again.
                mRetryAttempt = 0;

                // Only the first load result after a fresh request reaches the listener. Retries
                // run with isReload true and do not reset isReturn, so a retry that succeeds after
                // a failure was already reported is tracked only as an interrupt.
                if (!isReturn) {
                    isReturn = true;
                    mErrorCode = "";
                    mAdStatus = "Ad load success";
                    if (mAdListener != null) {
                        AdEventUtil.trackAdLoadedEvent("rewarded", getPlacementName(), networkId, loadCost, flowId, creativeId, fillLayer,
                                fillLayerSeq, loadTime, placementTag, est_revenue, mTag);
                        mAdListener.onAdLoaded();
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), networkId, "Ad_Loaded"
                                , "listener is null", mTag);
                    }
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), networkId, "Ad_Loaded"
                            , "load status idle", mTag);
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, String adUnitName, String errorInfo, String fillLayer, long loadTime) {
                AdLogger.log(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorInfo);
                AdLogger.log("onAdLoadFailed mAdStatus = " + mAdStatus + ", isAllFailed : " + isAllFailed + ",isReturn : " + isReturn);
                // The failure is reported only once every layer has failed, no retry is pending
                // and no result has been reported for this request.
                if (mAdListener != null && !mIsReloadingInLoadFailed && isAllFailed && !isReturn) {
                    isReturn = true;
                    mErrorCode = adUnitName;
                    mAdStatus = "Ad load failed";
                    AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), fillLayer, errorInfo, loadTime, mTag);
                    mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorInfo);
                } else if (mAdListener == null) {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), fillLayer, "Ad_Failed"
                            , "listener is null", mTag);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), fillLayer, "Ad_Failed"
                            , "load status idle", mTag);
                }
                // A retry is scheduled only when all layers have failed, and then only when
                // exploring is off or the failing unit is mFloorID.
                if (isAllFailed && (!isOpenExplored() || mFloorID.equals(adUnitId))) {
                    AdLogger.log(TAG, "reloadOnLoadFailed");
                    reloadOnLoadFailed();
                }
            }

            @Override
            public void onAdDisplayed(String adUnitId, String networkId, String creativeId, String fillLayer, String placementTag
                    , int fillLayerSeq, long loadTime, String flowId, double est_revenue) {
                // mDisplayCalled is what the watchdog in checkAdDisplayCallback reads, so setting
                // it here stops a forced close even before the timer is cancelled.
                AdLogger.log(TAG, "Ad displayed for " + adUnitId);

                // Set DisplayCalled to true
                mDisplayCalled = true;

                //remove showLayer activity when display success.
                finishHelperActivityAndCancelTimer();

                mAdStatus = "Ad has already shown";
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("rewarded", getPlacementName(), networkId, creativeId, fillLayer, placementTag, fillLayerSeq,
                            loadTime, flowId, est_revenue, mTag);
                    mAdListener.onAdDisplayed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), networkId, "Ad_Show"
                            , "listener is null", mTag);
                }
            }

            @Override
            public void onAdDisplayFailed(String adUnitId, String error, String networkId, String creativeId, String fillLayer, String placementTag
                    , int fillLayerSeq, String lineItemName, long loadTime) {
                AdLogger.log(TAG, "Ad display failed for " + adUnitId + ", error info: " + error);

                finishHelperActivityAndCancelTimer();

                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("rewarded", getPlacementName(), networkId, creativeId, fillLayer, placementTag, fillLayerSeq, lineItemName,
                            error, loadTime, mTag);
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), error);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), networkId, "Ad_Show_Failed"
                            , "listener is null", mTag);
                }

                // Runs after the listener has been told, whichever branch was taken.
                reloadOnAdShowFail();
            }

            @Override
            public void onAdClicked(String adUnitId, String networkId, String creativeId, String fillLayer, String placementTag
                    , int fillLayerSeq, String flowId, double est_revenue) {
                AdLogger.log(TAG, "Ad clicked for " + adUnitId);

                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("rewarded", getPlacementName(), networkId, creativeId, fillLayer, placementTag, fillLayerSeq, flowId
                            , est_revenue, mTag);
                    mAdListener.onAdClicked();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), networkId, "Ad_Click"
                            , "listener is null", mTag);
                }
            }

            @Override
            public void onAdClosed(String adUnitId, String adNetworkId, String creativeId, String page, String placementTag, int page_seq
                    , long duration, String sessionId, double est_revenue, long closeTimestamp) {
                AdLogger.log(TAG, "Ad closed for " + adUnitId);

                finishHelperActivityAndCancelTimer();

                mAdStatus = "Ad is close";
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("rewarded", getPlacementName(), adNetworkId, creativeId, page, placementTag, page_seq, duration
                            , sessionId, est_revenue, closeTimestamp, mTag);
                    mAdListener.onAdClosed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), adNetworkId, "Ad_Close"
                            , "listener is null", mTag);
                }
                // 在此处重新加载
                reloadOnAdClose("rewarded");
            }

            @Override
            public void onUserRewarded(AdReward reward, String adUnitId, String adNetworkId, String creativeId
                    , String page, int page_seq, String sessionId, double est_revenue) {
                AdLogger.log(TAG, "onUserRewarded: " + adUnitId);
                if (mAdListener != null) {
                    AdEventUtil.trackAdGottenCredit("rewarded", getPlacementName(), adNetworkId, null, creativeId, page, page_seq, sessionId, est_revenue, mTag);
                    mAdListener.onUserRewarded(reward);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), adNetworkId, "Ad_GottenCredit"
                            , "listener is null", mTag);
                }
            }
        };
    }

    public static OxRewardedAdHelper createAd(Activity activity, String adUnitID) {
        // A platform value of 0 selects the Max helper; any other value selects the standard
        // helper.
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
            return MaxRewardedAdHelper.create(activity, adUnitID);
        } else {
            return new StandardRewardedAdHelper(activity, adUnitID);
        }
    }

    /**
     * Used only to cap retries; Max helpers keep retrying with no attempt limit.
     */
    private boolean isNotMaxAd() {
        return !(this instanceof MaxRewardedAdHelper);
    }

    /**
     * Cancels any earlier watchdog, then posts a 10-second check. If no display callback has
     * arrived by then, it relaunches FullScreenAdHelperActivity with CLEAR_TOP and is_finish,
     * tells the listener the display failed, and closes the ad activity. This path tracks no
     * show-failed event and starts no reload.
     */
    private void checkAdDisplayCallback() {
        cancelCheckTimer();

        long duration = 10000;
        AdLogger.log(TAG, "Check if ads are black or white after " + duration + " ms");
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.log(TAG, "mDisplayCalled: " + mDisplayCalled);
            if (!mDisplayCalled && mActivity != null) {
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                mActivity.startActivity(intent);
                String error = "Ads black screen or white screen, forced to close.";
                AdLogger.log(TAG, "Ad display failed for " + adUnitId + ", error info: " + error);
                if (mAdListener != null) {
                    mAdListener.onAdDisplayFailed(adUnitId, error);
                }
                ActivityHelper.closeAdActivity(mActivity);
            }
        }, duration);
    }

    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    private void cancelCheckTimer() {
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.log(TAG, "cancel ads display check timer.");
    }

    public void onClientShowingLimitation(@NonNull String error) {
        onClientShowingLimitation(null, error);
    }

    public void onClientShowingLimitation(@Nullable String cite, @NonNull String error) {
        // The limitation details are added only when no ad is ready.
        if (!isReady()) {
            error = appendLimitation(error);
        }
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), cite, error, mAdStatus, mErrorCode, isLoadFailRetry, getDuration(mLastShowFailedTimestamp),
                isReady(), mTag, mErrorCode);
    }

    @Override
    @CallSuper
    public void clientInvokingShowAd(@Nullable String cite, @Nullable String error) {
        // Only this exact error string gets the limitation details added.
        if ("Ad Not Ready".equals(error)) {
            error = appendLimitation(error);
        }
        boolean isReady = isReady();
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), cite, error, mAdStatus, mErrorCode, isLoadFailRetry, getDuration(mLastShowFailedTimestamp),
                isReady, mTag, mErrorCode);
        super.clientInvokingShowAd(cite, error);
    }

    /**
     * Loads the ad with default placement.
     */
    public void loadAd() {
        loadAd((String) null);
    }

    public void loadAd(boolean isRetry) {
        loadAd((String) null, isRetry);
    }

    /**
     * Loads the ad with placement.
     *
     * @param cite the placement name.
     */
    public void loadAd(String cite, boolean isRetry) {
        // The flag persists until the next call to this overload; loadAd(String) alone leaves it
        // as it is.
        isLoadFailRetry = isRetry;
        loadAd(cite);
    }

    /**
     * Loads the ad with placement.
     *
     * @param cite the placement name.
     */
    @Override
    public void loadAd(String cite) {
        // check if ad is restrict
        if (AdRestrictionManager.getInstance().isRetract("rewarded")) {
            AdLogger.log(TAG, "Load ad Restrict " + adUnitId);

            // A restricted load fails at once and leaves the reload flags and mDisplayCalled
            // unchanged.
            callLoadRestrict();
            return;
        }
        // Clearing both flags lets this new request report its own load or display failure.
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;

        mDisplayCalled = false;
        super.loadAd(cite);
    }

    public void reloadOnLoadFailed() {
        // No retry is made when reloading is disabled or there is no network.
        if (!isReload() || !AppUtils.isNetworkAvailable(mActivity)) {
            return;
        }
        mIsReloadingInLoadFailed = true;
        // The attempt counter rises before the cap check. Delay = 2^min(mMaxRetryAttempt,
        // mRetryAttempt) seconds, so attempt 3 waits 8 s when mMaxRetryAttempt is at least 3. For
        // non-Max helpers, attempt 7 returns without scheduling anything.
        mRetryAttempt++;
        if (mRetryAttempt > 6 && isNotMaxAd()) {
            return;
        } else {
            long delayMills = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
            mReloadHandler.postDelayed(() -> loadAdInternal(placement, true), delayMills);
        }
    }

    @Override
    @CallSuper
    public void loadAdInternal(String cite, boolean isReload) {
        AdLogger.log(TAG, "Loading ad");
        // Dropping any pending retry keeps a single load sequence running at a time.
        mReloadHandler.removeCallbacksAndMessages(null);
        this.mLoadPlacement = cite;
        mRequestTimestamp = System.currentTimeMillis();
        // The new timestamp tags every event of this request so they can be correlated.
        mTag = System.currentTimeMillis();

        // The request event records the status from before this load; the status is overwritten on
        // the next line.
        AdEventUtil.trackAdRequestEvent("rewarded", getPlacementName(), cite, layers, mTag, mAdStatus, isReload);

        mAdStatus = "Ad is loading";
        // Retries keep isReturn so that one result is reported per request. A fresh request clears
        // it, and if an ad is already ready, the subclass reports success immediately.
        if(!isReload) {
            isReturn = false;
            if (isReady()) {
                callAdLoadSuccess();
            }
        }
    }

    /**
     * Called when a fresh load finds an ad already ready; the subclass reports success for it.
     */
    public abstract void callAdLoadSuccess();

    public void callLoadRestrict() {
        String error = "Ad Load Restrict";
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), placement, error, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, error);
        }
    }

    public void callShowRestrict() {
        String error = "Ad Show Restrict";
        // A restricted show is tracked as a show event. With a listener set, it is then tracked as
        // a load-failed event and reported through onAdDisplayFailed.
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, error, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), placement, error, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, error);
        }
    }

    @CallSuper
    public void showAd(String cite) {
        AdLogger.log(TAG, "show ad for " + adUnitId);

        // Subclasses call this from showAd(), so the helper activity and the watchdog are in place
        // before the ad is presented. Display, display-failure and close callbacks tear both down.
        startHelperActivity();
        checkAdDisplayCallback();

        this.mShowPlacement = cite;
        AdEventUtil.trackAdShowingEvent("rewarded", getPlacementName(), cite, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    /**
     * Show ad, caller should implementation this method, and call
     * {@link OxRewardedAdHelper#showAd(String)}
     */
    public abstract void showAd();

    public void setAdListener(RewardedAdListener listener) {
        mAdListener = listener;
    }

    @CallSuper
    @Override
    public void destroyAd() {
        // Clearing the listener sends any later callbacks into the interrupt-tracking branches.
        // The pending retry and the watchdog are also cancelled so that neither fires after
        // destruction.
        super.destroyAd();
        AdLogger.log(TAG, "destroy ad for " + adUnitId);

        mAdListener = null;
        mAdStatus = "Ad is idle";
        adUnitId = "";
        mReloadHandler.removeCallbacksAndMessages(null);
        cancelCheckTimer();
    }

    /**
     * Sets whether to reload rewarded ad when a rewarded ad is failed to be loaded.
     */
    public void setReloadAfterFailed(boolean reload) {
        // The next updateRemoteConfig call overwrites this value.
        mReload = reload;
    }

    public void startHelperActivity() {
        startHelperActivity(mActivity, TAG);
    }

    public void finishHelperActivity() {
        finishHelperActivity(mActivity, TAG);
    }

    @Override
    public boolean isReload() {
        // Checked by reloadOnLoadFailed before it schedules any retry.
        return mReload;
    }

    @Override
    public boolean isCloseReload() {
        return mCloseReload;
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        // Refreshes both reload flags, replacing any value set by setReloadAfterFailed.
        mReload = getIsReload("rewarded");
        mCloseReload = getIsCloseReload("rewarded");

        AdLogger.log(TAG, "OxRemoteConfigHelper Reload : " + mReload + ", CloseReload" + mCloseReload);
    }

}
