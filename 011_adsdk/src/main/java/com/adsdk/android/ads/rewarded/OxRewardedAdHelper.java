/*
 * Wraps a rewarded ad for one activity and placement string. The createAd factory picks a concrete
 * helper by mediation platform and remote config, and an internal listener turns network callbacks
 * into analytics events and calls on the app's RewardedAdListener. Loading goes through loadAd,
 * which checks restrictions and resets retry flags before the base class loads. loadAdInternal
 * logs the request and, for a non-reload, reopens the isReturn gate so that only the first load
 * result of a cycle reaches the listener. Failed loads retry with exponential backoff, and showing
 * starts a helper activity plus a 10-second watchdog for a missing display callback.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.adapter.AdLogger;
import com.adsdk.adapter.AdRestrictChecker;
import com.adsdk.adapter.BaseAdHelper;
import com.adsdk.adapter.DefaultRewardedAdHelper;
import com.adsdk.adapter.DynamicExploreRewardedAdHelper;
import com.adsdk.adapter.DynamicIdChecker;
import com.adsdk.adapter.FullScreenHelper;
import com.adsdk.adapter.InternalAdListener;
import com.adsdk.adapter.MaxRewardedAdHelper;
import com.adsdk.adapter.MaxSdkImpl;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply showAd() and callAdLoadSuccess(); the callback object handed to the network
 * layer is mInternalAdListener.
 */
public abstract class OxRewardedAdHelper extends BaseAdHelper implements FullScreenHelper {
    private static final String TAG = "OxRewardedAd";
    /**
     * App callback; it is null after destroyAd, so every callback checks it and logs a
     * listener-interrupt event instead of calling it.
     */
    private RewardedAdListener mAdListener;
    /**
     * Holds scheduled retry loads; created with no looper argument, so it posts to the looper of
     * the constructing thread.
     */
    private final Handler mReloadHandler = new Handler();
    protected boolean mCloseReload;
    protected boolean mReload;
    /**
     * Set when a retry is scheduled after a failed load and cleared by loadAd, so failures of
     * later retries are not reported to the listener again.
     */
    protected boolean mIsReloadingInLoadFailed = false;
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * Reported in show events; set only through loadAd(String, boolean).
     */
    protected boolean isLoadFailRetry = false;
    /**
     * Last load error code, cleared on a successful load and sent with show events.
     */
    protected String mErrorCode = "";
    protected InternalAdListener mInternalAdListener;

    /**
     * Runs the display watchdog posted by showAd; every pending task is cleared on display,
     * display failure, close or destroy.
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();
    /**
     * Gate for load results: set by the first delivered success or failure and reopened only by a
     * non-reload loadAdInternal.
     */
    protected boolean isReturn = false;

    /**
     * Used by reloadOnLoadFailed, which caps retries at six for helpers that are not
     * MaxRewardedAdHelper.
     */
    private boolean isNotMaxAd() {
        return !(this instanceof MaxRewardedAdHelper);
    }

    public OxRewardedAdHelper(Activity activity, String placement) {
        super(activity, placement);

        // Both flags come from remote config here and are read again in updateRemoteConfig.
        mReload = getIsReload("rewarded");
        mCloseReload = getIsCloseReload("rewarded");

        AdLogger.log(TAG, "mReload : " + mReload);

        mInternalAdListener = new InternalAdListener() {
            @Override
            public void onAdLoaded(String adUnitId, String requestId, long requestTimestamp, String creativeId, String adSource, String networkName, int errorType, long tag, String failToast, double revenue) {
                AdLogger.log(TAG, "Ad loaded for " + adUnitId);
                // Resets backoff, so the next failure retries after 2^min(mMaxRetryAttempt, 1)
                // seconds.
                mRetryAttempt = 0;

                if (!isReturn){
                    isReturn = true;
                    mErrorCode = "";
                    mAdStatus = "Ad load success";

                    if (mAdListener != null) {
                        AdEventUtil.trackAdLoadedEvent("rewarded", getPlacementName(), requestId, requestTimestamp, creativeId, adSource, networkName, errorType, tag, failToast, revenue, mTag);
                        mAdListener.onAdLoaded();
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), requestId, "Ad_Loaded", "listener is null", mTag);
                    }
                }else {
                    // A second result in the same cycle is only logged, never passed on.
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), requestId, "Ad_Loaded", "load status idle", mTag);
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, String errorCode, String errorMessage, String requestId, long duration) {
                AdLogger.log(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorMessage);
                AdLogger.log("onAdLoadFailed mAdStatus = "+mAdStatus+", isAllFailed : "+isAllFailed + ",isReturn : " + isReturn);

                // The listener hears of a failure only when all sources failed, no retry is in
                // progress and the gate is still open; otherwise only an interrupt event is
                // tracked.
                if (mAdListener != null && !mIsReloadingInLoadFailed && isAllFailed && !isReturn) {
                    isReturn = true;
                    mErrorCode = errorCode;
                    mAdStatus = "Ad load failed";

                    AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), requestId, errorMessage, duration, mTag);
                    // Reports the whole unit-id list, not the single unit that failed.
                    mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMessage);
                } else if (mAdListener == null) {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), requestId, "Ad_Failed", "listener is null", mTag);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), requestId, "Ad_Failed", "load status idle", mTag);
                }
                // In dynamic mode only a failure of the floor unit schedules a retry; failures of
                // other units do not.
                if (isAllFailed && (!isOpenDynamic() || mFloorID.equals(adUnitId))) {
                    AdLogger.log(TAG, "reloadOnLoadFailed");
                    reloadOnLoadFailed();
                }
            }

            @Override
            public void onAdDisplayed(String adUnitId, String networkName, String creativeId, String adSource, String revenueType, int adFormat, long loadDuration, String failToast, double revenue) {
                AdLogger.log(TAG, "Ad displayed for " + adUnitId);
                // Tells the watchdog in checkAdDisplayCallback that the ad really appeared.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad has already shown";

                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("rewarded", getPlacementName(), networkName, creativeId, adSource, revenueType, adFormat, loadDuration, failToast, revenue, mTag);
                    mAdListener.onAdDisplayed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), networkName, "Ad_Show", "listener is null",mTag);
                }

            }

            @Override
            public void onAdDisplayFailed(String adUnitId, String requestId, String networkName, String creativeId, String adSource, String revenueType, int adFormat, String failToast, long revenue) {
                AdLogger.log(TAG, "Ad display failed for " + adUnitId + ", error info: " + requestId);
                finishHelperActivityAndCancelTimer();
                // Display failure is forwarded, then reloadOnAdShowFail is asked to prepare
                // another ad.
                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("rewarded", getPlacementName(), networkName, creativeId, adSource, revenueType, adFormat, failToast, requestId, revenue, mTag);
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), requestId);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), networkName, "Ad_Show_Failed", "listener is null", mTag);
                }
                reloadOnAdShowFail();
            }

            @Override
            public void onAdClicked(String adUnitId, String networkName, String creativeId, String adSource, String revenueType, int adFormat, String failToast, double revenue) {
                AdLogger.log(TAG, "Ad clicked for " + adUnitId);

                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("rewarded", getPlacementName(), networkName, creativeId, adSource, revenueType, adFormat, failToast, revenue, mTag);
                    mAdListener.onAdClicked();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), networkName, "Ad_Click", "listener is null",mTag);
                }
            }

            @Override
            public void onAdClosed(String adUnitId, String networkName, String creativeId, String adSource, String revenueType, int adFormat, long loadDuration, String failToast, double revenue, long showDuration) {
                AdLogger.log(TAG, "Ad closed for " + adUnitId);
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad is close";

                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("rewarded", getPlacementName(), networkName, creativeId, adSource, revenueType, adFormat, loadDuration, failToast, revenue, showDuration, mTag);
                    mAdListener.onAdClosed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), networkName, "Ad_Close", "listener is null",mTag);
                }
                // Close hands reloading to the base class, which can consult isCloseReload.
                reloadOnAdClose("rewarded");
            }

            @Override
            public void onUserRewarded(AdReward reward, String adUnitId, String networkName, String creativeId, String adSource, int adFormat, String failToast, double revenue) {
                AdLogger.log(TAG, "onUserRewarded: " + adUnitId);
                if (mAdListener != null) {
                    AdEventUtil.trackAdGottenCredit("rewarded", getPlacementName(), networkName, null, creativeId, adSource, adFormat, failToast, revenue, mTag);
                    mAdListener.onUserRewarded(reward);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), networkName, "Ad_GottenCredit", "listener is null",mTag);
                }
            }
        };
    }

    /**
     * Platform 0 yields a Max-based helper, or the dynamic-explore one when config enables it; any
     * other platform gets a new DefaultRewardedAdHelper. Spaces are stripped and the string split
     * on commas, so "a, b,c" becomes [a, b, c], and the first five ids form the config key.
     */
    public static OxRewardedAdHelper createAd(Activity activity, String placement) {
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
            List<String> list = Arrays.asList(placement.replaceAll(" ", "").split(","));
            String first5Ids = AppUtils.getFirstFiveElements(list).toString();
            if(isDynamicExploreEnabledForPlacement(first5Ids,placement)){
                return DynamicExploreRewardedAdHelper.getInstance(activity, placement);
            }
            return MaxRewardedAdHelper.getInstance(activity, placement);
        } else {
            return new DefaultRewardedAdHelper(activity, placement);
        }
    }

    /**
     * Needs both config strings non-blank and the last placement id recognised by
     * DynamicIdChecker. For "id1,id2" the id checked is "id2". For "," split drops trailing empty
     * strings, leaving an empty list, so the result is false.
     */
    private static boolean isDynamicExploreEnabledForPlacement(String first5Ids,String placement) {
        String dynamicExploreIds = OxRemoteConfigHelper.getDynamicExploreIDs(first5Ids);
        if (dynamicExploreIds == null || dynamicExploreIds.trim().isEmpty()) {
            return false;
        }
        String dynamicIds = OxRemoteConfigHelper.getDynamicIDs(first5Ids);
        if (dynamicIds == null || dynamicIds.trim().isEmpty()) {
            return false;
        }
        List<String> placements = Arrays.asList(placement.replaceAll(" ", "").split(","));
        if (placements.isEmpty()) {
            return false;
        }
        String lastPlacement = placements.get(placements.size() - 1);
        if (lastPlacement == null || lastPlacement.trim().isEmpty()) {
            return false;
        }
        return DynamicIdChecker.getInstance().isDynamicId(lastPlacement,dynamicIds);
    }

    /**
     * Cancels any earlier watchdog, then after 10 seconds checks whether a display callback came
     * in. If not, it relaunches FullScreenAdHelperActivity with CLEAR_TOP and is_finish to drop
     * the stuck screen above it, reports a display failure and disables the core cache.
     */
    private void checkAdDisplayCallback() {
        cancelCheckTimer();
        long interval = 10_000;
        AdLogger.log(TAG, "Check if ads are black or white after " + interval + " ms");
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.log(TAG, "mDisplayCalled: " + mDisplayCalled);
            if (!mDisplayCalled && mActivity != null) {
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                // CLEAR_TOP finishes every activity above an existing FullScreenAdHelperActivity
                // instance in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                mActivity.startActivity(intent);

                String message = "Ads black screen or white screen, forced to close.";
                AdLogger.log(TAG, "Ad display failed for " + adUnitId + ", error info: " + message);
                if (mAdListener != null) {
                    mAdListener.onAdDisplayFailed(adUnitId, message);
                }
                MaxSdkImpl.disableCoreCache(mActivity);
            }
        }, interval);
    }

    /**
     * Called on display, display failure and close, so the helper activity and watchdog end
     * together.
     */
    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    private void cancelCheckTimer() {
        // A null token removes every pending callback and message on this handler.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.log(TAG, "cancel ads display check timer.");
    }

    public void onClientShowingLimitation(@NonNull String source) {
        onClientShowingLimitation(null, source);
    }

    /**
     * When the ad is not ready, appendLimitation marks the source before the show event is
     * tracked.
     */
    public void onClientShowingLimitation(@Nullable String placement, @NonNull String source) {
        if (!isReady()) {
            source = appendLimitation(source);
        }
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, source, mAdStatus, mErrorCode, isLoadFailRetry, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String source) {
        // Only the "Ad Not Ready" source is marked; the network name is sent only when source is
        // null.
        if ("Ad Not Ready".equals(source)) {
            source = appendLimitation(source);
        }

        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, source, mAdStatus, mErrorCode, isLoadFailRetry, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode, source == null ? mNetworkName : null);
        super.clientInvokingShowAd(placement, source);
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(boolean isLoadFailRetry) {
        loadAd(null, isLoadFailRetry);
    }

    public void loadAd(String placement, boolean isLoadFailRetry) {
        this.isLoadFailRetry = isLoadFailRetry;
        loadAd(placement);
    }

    @Override
    public void loadAd(String placement) {
        // A restricted load reports failure through callLoadRestrict and returns without touching
        // the retry flags or calling the base load.
        if (AdRestrictChecker.getInstance().isRestricted("rewarded")) {
            AdLogger.log(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }

        // Clearing these flags lets failures of this fresh cycle reach the listener again.
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        mDisplayCalled = false;

        super.loadAd(placement);
    }

    /**
     * Schedules a retry only when reload is on and the network is available. Delays double per
     * attempt: attempt 1 waits 2 s, 2 waits 4 s, 3 waits 8 s, capped at 2^mMaxRetryAttempt
     * seconds.
     */
    public void reloadOnLoadFailed() {
        if (!(isReload() && AppUtils.isNetworkAvailable(mActivity))) {
            return;
        }

        // Set before the cap check, so even a capped attempt keeps further failures from reaching
        // the listener.
        mIsReloadingInLoadFailed = true;
        mRetryAttempt++;

        if (mRetryAttempt > 6 && isNotMaxAd()) return;

        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
        mReloadHandler.postDelayed(() -> loadAdInternal(placement, true), delayMillis);
    }

    @Override
    @CallSuper
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.log(TAG, "Loading ad");
        // Drops any queued retry, so a manual load and a scheduled retry cannot both run.
        mReloadHandler.removeCallbacksAndMessages(null);

        this.mLoadPlacement = placement;
        mRequestTimestamp = System.currentTimeMillis();
        // The timestamp tags every event of this request so they can be matched.
        mTag = System.currentTimeMillis();
        // The event records the status left by the previous request, before it becomes "Ad is
        // loading".
        AdEventUtil.trackAdRequestEvent("rewarded", getPlacementName(), placement, layers, mTag, mAdStatus, isReload);
        mAdStatus = "Ad is loading";
        // Retries keep the gate as it is; only a fresh load reopens it and, when an ad is already
        // ready, reports success at once through callAdLoadSuccess.
        if (!isReload) {
            this.isReturn = false;
            if (isReady()) {
                callAdLoadSuccess();
            }
        }
    }

    public abstract void callAdLoadSuccess();

    /**
     * Reports a restricted load as a load failure with a fixed message, only when a listener is
     * set.
     */
    public void callLoadRestrict() {
        String errorMsg = "Ad Load Restrict";
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), placement, errorMsg, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, errorMsg);
        }
    }

    /**
     * Tracks the blocked show attempt, then, if a listener is set, tracks a load-failed event and
     * reports a display failure.
     */
    public void callShowRestrict() {
        String errorMsg = "Ad Show Restrict";
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, errorMsg, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), placement, errorMsg, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, errorMsg);
        }
    }

    @CallSuper
    public void showAd(String placement) {
        AdLogger.log(TAG, "show ad for " + adUnitId);
        startHelperActivity();
        checkAdDisplayCallback();
        this.mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent(
                "rewarded",
                getPlacementName(),
                placement,
                mNetworkName,
                mCreativeId,
                mTag,
                adUnitId
        );
    }

    /**
     * Shows the loaded ad; concrete helpers define how.
     */
    public abstract void showAd();

    public void setAdListener(RewardedAdListener adListener) {
        mAdListener = adListener;
    }

    @CallSuper
    @Override
    public void destroyAd() {
        // Clearing both handlers stops pending retries and the watchdog from acting after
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
     * Overrides the remote value only until updateRemoteConfig reads it again.
     */
    public void setReloadAfterFailed(boolean reload) {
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
        return mReload;
    }

    @Override
    public boolean isCloseReload() {
        return mCloseReload;
    }

    /**
     * Re-reads both reload flags, replacing any value set through setReloadAfterFailed.
     */
    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        this.mReload = getIsReload("rewarded");
        this.mCloseReload = getIsCloseReload("rewarded");

        AdLogger.log(TAG, "OxRemoteConfigHelper Reload : " + mReload + ", CloseReload" + mCloseReload);
    }

}
