/*
 * Abstract base for rewarded-ad helpers. It turns network callbacks into analytics events and
 * forwards them to the app's RewardedAdListener through one InternalAdListener built in the
 * constructor. Loading goes through loadAd, which checks the restriction and clears flags, then
 * loadAdInternal, which stamps mTag and the request time and, on a first request, reopens the
 * isReturn gate so only one load outcome is reported per request. Load failures can schedule
 * exponential-backoff retries on mReloadHandler. showAd starts a helper activity and a 10-second
 * watchdog, which the displayed, display-failed and closed callbacks cancel. Subclasses supply
 * showAd() and callAdLoadSuccess and must call the @CallSuper methods.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.ActivityCleaner;
import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AdRestrictManager;
import com.adsdk.admob.AdmobRewardedAdHelper;
import com.adsdk.admob.BaseAdHelper;
import com.adsdk.admob.InternalAdListener;
import com.adsdk.admob.ReloadConfigurable;
import com.adsdk.admob.RewardedAdHelperFactory;
import com.adsdk.admob.WaterfallRewardedAdHelper;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.concurrent.TimeUnit;

public abstract class OxRewardedAdHelper extends BaseAdHelper implements ReloadConfigurable {

    private static final String TAG = "OxRewardedAd";
    // 内部广告监听器
    protected InternalAdListener mInternalAdListener;

    /**
     * App-supplied listener. While it is null, callbacks are not forwarded and a "listener is
     * null" interrupt event is tracked instead; destroyAd sets it back to null.
     */
    protected RewardedAdListener mAdListener;

    // 第一次加载失败后是否重试加载
    protected boolean mReload;

    // 用户手动关闭广告后，是否预加载下一个广告
    protected boolean mCloseReload;

    // 加载失败后是否正在重新加载
    protected boolean mIsReloadingInLoadFailed = false;

    /**
     * While true, display failures are tracked as interrupt events instead of being forwarded;
     * loadAd clears it.
     */
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * Set only through loadAd(placement, isFromRetry) and reported with every show event; the
     * other loadAd overloads leave its last value in place.
     */
    protected boolean isLoadFailRetry = false;
    /**
     * Error code of the last forwarded load failure; a later successful load clears it, and show
     * events carry it.
     */
    protected String mErrorCode = "";

    /**
     * Runs the display watchdog; the no-argument Handler binds to the Looper of the thread that
     * constructs the helper.
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();

    /**
     * Holds at most the pending retry load in practice, since loadAdInternal and destroyAd clear
     * it before anything else runs.
     */
    private final Handler mReloadHandler = new Handler();

    /**
     * One-shot gate per request: after a success or failure has been reported, later load
     * callbacks only produce "load status idle" interrupt events until a first (non-reload)
     * loadAdInternal resets it.
     */
    protected boolean isReturn = false;

    public OxRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);

        // Both flags come from remote config under the "rewarded" key; updateRemoteConfig reads
        // them again.
        mReload = getIsReload("rewarded");
        mCloseReload = getIsCloseReload("rewarded");
        AdLogger.log(TAG, "mReload : " + mReload);

        mInternalAdListener = new InternalAdListener() {

            @Override
            public void onAdLoaded(String network, String requestUnitId, long requestTime, String adUnitId, String adPlacement,
                                   String revenue, int extraData, long tag, String creativeId, double bid) {
                AdLogger.log(TAG, "Ad loaded for " + network);
                // Resetting the counter makes the next failure's backoff start again from
                // 2^min(mMaxRetryAttempt, 1) seconds.
                mRetryAttempt = 0;
                if (!isReturn) {
                    isReturn = true;
                    mErrorCode = "";
                    mAdStatus = "Ad load success";
                    if (mAdListener != null) {
                        AdEventUtil.trackAdLoadedEvent("rewarded", getPlacementName(), requestUnitId, requestTime, adUnitId, adPlacement,
                                revenue, extraData, tag, creativeId, bid, mTag);
                        mAdListener.onAdLoaded();
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), requestUnitId,
                                "Ad_Loaded", "listener is null", mTag);
                    }
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), requestUnitId,
                            "Ad_Loaded", "load status idle", mTag);
                }
            }

            @Override
            public void onAdLoadFailed(String network, String errorCode, String errorMessage, String requestUnitId, long tag) {
                AdLogger.log(TAG, "Ad failed to load for " + network + ", error info: " + errorMessage);
                AdLogger.log("onAdLoadFailed mAdStatus = " + mAdStatus + ", isAllFailed : " + isAllFailed + ",isReturn : " + isReturn);
                // A failure is forwarded only if a listener exists, no retry is in progress,
                // isAllFailed says every source failed, and nothing was reported yet for this
                // request.
                if (mAdListener != null && !mIsReloadingInLoadFailed && isAllFailed && !isReturn) {
                    isReturn = true;
                    mErrorCode = errorCode;
                    mAdStatus = "Ad load failed";
                    AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), requestUnitId, errorMessage,
                            tag, mTag);
                    mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMessage);
                } else {
                    if (mAdListener == null) {
                        AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), requestUnitId,
                                "Ad_Failed", "listener is null", mTag);
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), requestUnitId,
                                "Ad_Failed", "load status idle", mTag);
                    }
                }

                // A retry is scheduled whenever all sources failed, whether or not the failure was
                // forwarded; with exploration on, only the failure reported by the network equal
                // to mFloorID triggers it.
                if (isAllFailed) {
                    if (!isOpenExplored() || mFloorID.equals(network)) {
                        AdLogger.log(TAG, "reloadOnLoadFailed");
                        reloadOnLoadFailed();
                    }
                }

            }

            @Override
            public void onAdDisplayed(String network, String adUnitId, String revenue, String adPlacement,
                                      String requestUnitId, int extraData, long tag, String creativeId, double bid) {
                AdLogger.log(TAG, "Ad displayed for " + network);
                // Setting mDisplayCalled and cancelling the timer together keep the watchdog from
                // forcing a close on an ad that did appear.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad has already shown";
                // Marks when the ad began showing.
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("rewarded", getPlacementName(), adUnitId, revenue, adPlacement,
                            requestUnitId, extraData, tag, creativeId, bid, mTag);
                    mAdListener.onAdDisplayed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), adUnitId, "Ad_Show",
                            "listener is null", mTag);
                }

            }

            @Override
            public void onAdDisplayFailed(String network, String errorMessage, String adUnitId, String revenue,
                                          String adPlacement, String requestUnitId, int extraData, String creativeId, long tag) {
                AdLogger.log(TAG, "Ad display failed for " + network + ", error info: " + errorMessage);
                finishHelperActivityAndCancelTimer();
                // The else branch tags the event "listener is null" even when the listener is
                // present but mIsReloadingInDisplayFailed is true.
                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("rewarded", getPlacementName(), adUnitId,
                            revenue, adPlacement, requestUnitId, extraData, creativeId, errorMessage, tag, mTag);
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorMessage);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), adUnitId, "Ad_Show_Failed",
                            "listener is null", mTag);
                }
                // Runs even when the failure was not forwarded.
                reloadOnAdShowFail();
            }

            @Override
            public void onAdClicked(String network, String adUnitId, String revenue, String extraData, String placement,
                                    int extraFloatData, String creativeId, double bid) {
                AdLogger.log(TAG, "Ad clicked for " + network);
                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("rewarded", getPlacementName(), adUnitId, revenue, extraData, placement,
                            extraFloatData, creativeId, bid, mTag);
                    mAdListener.onAdClicked();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), adUnitId,
                            "Ad_Click", "listener is null", mTag);
                }
            }

            @Override
            public void onAdClosed(String network, String adUnitId, String revenue, String extraData, String placement,
                                   int extraFloatData, long tag, String creativeId, double bid, long showTag) {
                AdLogger.log(TAG, "Ad closed for " + network);
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad is close";
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("rewarded", getPlacementName(), adUnitId, revenue, extraData, placement,
                            extraFloatData, tag, creativeId, bid, showTag, mTag);
                    mAdListener.onAdClosed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), adUnitId, "Ad_Close",
                            "listener is null", mTag);
                }
                // Whether the next ad is preloaded after a close is left to reloadOnAdClose.
                reloadOnAdClose("rewarded");
            }

            @Override
            public void onUserRewarded(AdReward reward, String network, String adUnitId, String extraData, String placement,
                                       int extraFloatData, String creativeId, double bid) {
                AdLogger.log(TAG, "onUserRewarded: " + network);
                if (mAdListener != null) {
                    // No revenue is passed for the credit event.
                    AdEventUtil.trackAdGottenCredit("rewarded", getPlacementName(), adUnitId, null, extraData, placement,
                            extraFloatData, creativeId, bid, mTag);
                    mAdListener.onUserRewarded(reward);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), adUnitId, "Ad_GottenCredit",
                            "listener is null", mTag);
                }
            }

        };
    }

    /**
     * create RewardedAd
     */
    public static OxRewardedAdHelper createAd(Activity activity, String adUnitId) {
        // A mediation platform value of 0 lets the factory choose the subclass; any other value
        // gives the AdMob helper.
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
            return RewardedAdHelperFactory.create(activity, adUnitId);
        }
        return new AdmobRewardedAdHelper(activity, adUnitId);
    }

    private void tryLoadAlternateAd(String placement, String errorMessage) {
        // An alternate ad loads only when the status message and placement are non-empty,
        // alternates are enabled, and the placement equals mAlternatePlacement. loadAlternateAd
        // does nothing here unless a subclass overrides it.
        if (!TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(placement) && isOpenAlternate()) {
            if (placement.equals(mAlternatePlacement)) {
                loadAlternateAd(placement);
            }
        }
    }

    private boolean isAdmobAd() {
        return this instanceof AdmobRewardedAdHelper;
    }

    private void checkAdDisplayCallback() {
        // Cancelling first keeps a second showAd from stacking two watchdogs.
        cancelCheckTimer();
        long timeoutMs = 10_000L;
        AdLogger.log("OxRewardedAd", "Check if ads are black or white after " + timeoutMs + " ms");
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.log("OxRewardedAd", "mDisplayCalled: " + mDisplayCalled);
            // If no display callback arrived within 10 s, the helper activity is relaunched with
            // CLEAR_TOP and is_finish so the activities above it are closed. The listener then
            // gets a display failure and the host activity is cleaned.
            if (!mDisplayCalled && mActivity != null) {
                String errorMessage = "Ads black screen or white screen, forced to close.";

                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                mActivity.startActivity(intent);

                AdLogger.log("OxRewardedAd", "Ad display failed for " + adUnitId + ", error info: " + errorMessage);
                if (mAdListener != null) {
                    mAdListener.onAdDisplayFailed(adUnitId, errorMessage);
                }

                ActivityCleaner.cleanActivity(mActivity);
            }
        }, timeoutMs);
    }

    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    private void cancelCheckTimer() {
        // 取消上一个未开始的启动。
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.log("OxRewardedAd", "cancel ads display check timer.");
    }

    /**
     * 在调用当前类的showAd之前在外层进行控制
     */
    public void onClientShowingLimitation(@NonNull String adStatus) {
        onClientShowingLimitation(null, adStatus);
    }

    public void onClientShowingLimitation(@Nullable String placement, @NonNull String adStatus) {
        // The limitation suffix is added only when no ad is ready.
        if (!isReady()) {
            adStatus = appendLimitation(adStatus);
        }
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, adStatus, mAdStatus,
                mErrorCode, isLoadFailRetry, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        tryLoadAlternateAd(placement, adStatus);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String adStatus) {
        // Only the exact status "Ad Not Ready" gets the limitation suffix.
        if ("Ad Not Ready".equals(adStatus)) {
            adStatus = appendLimitation(adStatus);
        }
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, adStatus, mAdStatus,
                mErrorCode, isLoadFailRetry, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        // The show event is tracked before super runs, and the alternate load is tried after it.
        super.clientInvokingShowAd(placement, adStatus);
        tryLoadAlternateAd(placement, adStatus);
    }

    /**
     * Load an ad.
     */
    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(boolean isFromRetry) {
        loadAd(null, isFromRetry);
    }

    public void loadAd(String placement, boolean isFromRetry) {
        isLoadFailRetry = isFromRetry;
        loadAd(placement);
    }

    @Override
    public void loadAd(String placement) {
        // The restriction check comes first, so a restricted load reports "Ad Load Restrict" and
        // leaves all retry and display flags as they were.
        if (AdRestrictManager.getInstance().isRestricted("rewarded")) {
            AdLogger.log("OxRewardedAd", "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        // The flags are cleared before super.loadAd so callbacks from the new request are not
        // suppressed by an earlier retry state.
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        mDisplayCalled = false;
        super.loadAd(placement);
    }


    /**
     * Reload an ad after load failed.
     */
    public void reloadOnLoadFailed() {
        // Retries need the reload flag and an available network; otherwise a failure ends the load
        // with no further attempt.
        if (isReload() && AppUtils.isNetworkAvailable(mActivity)) {
            mIsReloadingInLoadFailed = true;
            mRetryAttempt++;
            // AdMob helpers stop after six retries. The reloading flag set just above stays true
            // until the next loadAd call clears it.
            if (mRetryAttempt > 6 && isAdmobAd()) {
                return;
            }
            // The delay is 2^min(mMaxRetryAttempt, mRetryAttempt) seconds. With a max of 5,
            // attempt 3 waits 8000 ms, and attempt 7 waits 2^5 = 32 s.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
            mReloadHandler.postDelayed(() -> {
                loadAdInternal(placement, true);
            }, delayMillis);
        }
    }


    @CallSuper
    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.log("OxRewardedAd", "Loading ad");
        // Dropping any pending retry keeps a manual load and a scheduled one from both firing.
        mReloadHandler.removeCallbacksAndMessages(null);
        this.mLoadPlacement = placement;
        mRequestTimestamp = System.currentTimeMillis();
        // mTag is a fresh millisecond stamp that links this request's request, load, show and
        // close events.
        mTag = System.currentTimeMillis();
        // The request event records the status from before this request, because mAdStatus is
        // overwritten only afterwards.
        AdEventUtil.trackAdRequestEvent("rewarded", getPlacementName(), placement, layers, mTag, mAdStatus, isReload);
        mAdStatus = "Ad is loading";

        // On a first request the gate reopens, and an ad that is already cached is reported at
        // once through callAdLoadSuccess. Retries skip both steps.
        if (!isReload) {
            // 第一次请求的时候
            isReturn = false;
            if (isReady()) {
                callAdLoadSuccess();
            }
        }
    }

    abstract public void callAdLoadSuccess();

    /**
     * Reports a restricted load as a load failure, but only when a listener is set; otherwise
     * nothing is tracked.
     */
    public void callLoadRestrict() {
        String errorMessage = "Ad Load Restrict";
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), placement, errorMessage,
                    getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, errorMessage);
        }
    }

    public void callShowRestrict() {
        String errorMessage = "Ad Show Restrict";
        // A restricted show is tracked as a show event, then as a load-failed event, and reaches
        // the listener as a display failure.
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, errorMessage,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), placement, errorMessage,
                    getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, errorMessage);
        }
    }



    /**
     * Show the loaded ad.
     */
    @CallSuper
    public void showAd(String placement) {
        // Subclasses call this before presenting. Starting the helper activity before the watchdog
        // means the timeout covers the whole show.
        AdLogger.log("OxRewardedAd", "show ad for " + adUnitId);
        startHelperActivity();
        checkAdDisplayCallback();
        this.mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("rewarded", getPlacementName(), placement,
                mNetworkName, mCreativeId, mTag, adUnitId);
    }

    /**
     * Show the loaded ad.
     */
    public abstract void showAd();

    /**
     * Set the listener to be invoked for rewarded ad events.
     *
     * @param listener the listener.
     */
    public void setAdListener(RewardedAdListener listener) {
        mAdListener = listener;
    }

    @CallSuper
    @Override
    public void destroyAd() {
        // super.destroyAd runs first. Clearing the listener, the pending retry and the watchdog
        // afterwards stops any late callback or timer from reaching the app.
        super.destroyAd();
        AdLogger.log("OxRewardedAd", "destroy ad for " + adUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
        adUnitId = "";
        mReloadHandler.removeCallbacksAndMessages(null);
        cancelCheckTimer();
    }

    public void setReloadAfterFailed(boolean reload) {
        mReload = reload;
    }

    public void startHelperActivity() {
        // Waterfall helpers never start the helper activity.
        if (this instanceof WaterfallRewardedAdHelper) {
            return;
        }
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

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        // Reads both reload flags again after the base class refreshes its remote config.
        mReload = getIsReload("rewarded");
        mCloseReload = getIsCloseReload("rewarded");
        AdLogger.log(TAG, "OxRemoteConfigHelper" + " Reload : " + mReload + ", CloseReload" + mCloseReload);
    }

    /**
     * Empty hook that tryLoadAlternateAd calls; subclasses override it to load an alternate ad.
     */
    public void loadAlternateAd(String placement) {

    }

}
