/*
 * Base class for rewarded ads on any mediation backend. Subclasses do the network load and show,
 * and report back through the RewardReporter built in the constructor. That reporter updates the
 * shared state fields (isReturn, mAdStatus, mErrorCode, mRetryAttempt), tracks analytics events
 * and forwards each result to the app's RewardedAdListener. A public loadAd passes a restriction
 * check, clears the retry flags and hands off to the base class. When every layer has failed,
 * loadAdInternal retries are scheduled on mReloadHandler with exponential backoff. showAd opens a
 * helper activity and starts a 10-second timer that force-closes it if no display callback
 * arrives; destroyAd drops the listener and clears both handlers.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.core.AdmobRewardedHelper;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.core.HelperActivityLauncher;
import com.adsdk.core.MaxAdSdkManager;
import com.adsdk.core.PangleRewardedHelper;
import com.adsdk.core.RewardReporter;
import com.adsdk.core.RewardedAdHelperFactory;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.concurrent.TimeUnit;

/**
 * Implements HelperActivityLauncher so that showAd and the reporter callbacks can open and close
 * the helper activity tied to mActivity.
 */
public abstract class OxRewardedAdHelper extends BaseAdHelper implements HelperActivityLauncher {

    private static final String TAG = "OxRewardedAd";
    protected RewardedAdListener mAdListener;
    protected boolean mReload;
    protected boolean mCloseReload;
    /**
     * Set to true once a backoff retry has been scheduled. While it is true, load failures are not
     * forwarded to the listener; the next public loadAd clears it.
     */
    protected boolean mIsReloadingInLoadFailed = false;
    /**
     * Checked in adDisplayFailed to suppress the listener callback, and cleared in loadAd.
     */
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * Only the loadAd(String, boolean) overload changes this flag, so loadAd() and loadAd(String)
     * keep the previous value. It is reported with show events.
     */
    protected boolean isLoadFailRetry = false;
    /**
     * Holds the error code of the last delivered load failure. A load success clears it, and it is
     * attached to show events.
     */
    protected String mErrorCode = "";
    /**
     * Carries only the black-screen check. cancelCheckTimer empties this handler completely, so
     * nothing else should be posted on it.
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();
    /**
     * Holds pending backoff retries. loadAdInternal and destroyAd clear it, so at most the latest
     * scheduled retry can run.
     */
    private final Handler mReloadHandler = new Handler();
    protected RewardReporter mInternalAdListener;
    //本次加载结果是否已回调
    protected boolean isReturn = false;

    /**
     * Reads the retry-on-failure and reload-on-close switches from remote config under the
     * "rewarded" key before the reporter exists; updateRemoteConfig refreshes them later.
     */
    public OxRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        mReload = getIsReload("rewarded");
        mCloseReload = getIsCloseReload("rewarded");
        AdLog.logDebug(TAG, "mReload : " + mReload);
        // Each callback updates the helper's state, tracks one analytics event and forwards to
        // mAdListener. When the listener is null, only a listener-interrupt event is tracked.
        mInternalAdListener = new RewardReporter() {
            @Override
            public void adLoaded(String placement, String utm_source, long runtime, String monetize_by, String network_placement_id,
                                 String network_placement, int ad_floor_layer, long ad_load_completely_at,
                                 String mediator, double price) {
                AdLog.logDebug(TAG, "Ad loaded for " + placement);
                // Resets the backoff counter before the duplicate check, so any success restarts
                // later retry delays from the shortest step.
                mRetryAttempt = 0;
                // Prevents a second success for the same request from reaching the listener.
                if (isReturn) {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), utm_source, "Ad_Loaded", "load status idle", mTag);
                    return;
                }
                isReturn = true;
                mErrorCode = "";
                mAdStatus = "Ad load success";
                if (mAdListener != null) {
                    AdEventUtil.trackAdLoadedEvent("rewarded", getPlacementName(), utm_source, runtime, monetize_by, network_placement_id, network_placement, ad_floor_layer, ad_load_completely_at, mediator, price, mTag);
                    mAdListener.onAdLoaded();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), utm_source, "Ad_Loaded", "listener is null", mTag);
                }
            }

            @Override
            public void adLoadFailed(String placement, String error_code, String message, String network_placement_id, long ad_load_completely_at) {
                AdLog.logDebug(TAG, "Ad failed to load for " + placement + ", error info: " + message);
                AdLog.logDebug("onAdLoadFailed mAdStatus = " + mAdStatus + ", isAllFailed : " + isAllFailed + ",isReturn : " + isReturn);
                // Forwarded once per request, and only when every layer has failed (isAllFailed)
                // and no backoff cycle is running. Partial or repeated failures fall into the
                // interrupt branch.
                if (mAdListener != null && !mIsReloadingInLoadFailed && isAllFailed && !isReturn) {
                    isReturn = true;
                    mErrorCode = error_code;
                    mAdStatus = "Ad load failed";
                    AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), network_placement_id, message, ad_load_completely_at, mTag);
                    mAdListener.onAdLoadFailed(mAdUnitIds.toString(), message);
                } else {
                    if (mAdListener == null) {
                        AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), network_placement_id, "Ad_Failed", "listener is null", mTag);
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), network_placement_id, "Ad_Failed", "load status idle", mTag);
                    }
                }
                // Retries independently of the callback above. It needs all layers to have failed,
                // plus either exploration being off or the failing placement being the floor
                // placement mFloorID.
                if (isAllFailed && (!isOpenExplored() || mFloorID.equals(placement))) {
                    AdLog.logDebug(TAG, "reloadOnLoadFailed");
                    reloadOnLoadFailed();
                }
            }

            @Override
            public void adDisplayed(String placement, String utm_source, String network_placement_id, String network_placement, String monetize_by, int ad_floor_layer, long ad_impression_at, String mediator, double price) {
                AdLog.logDebug(TAG, "Ad displayed for " + placement);
                // Setting mDisplayCalled lets a still-pending black-screen check skip its forced
                // close. The next line also cancels that check outright.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad has already shown";
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("rewarded", getPlacementName(), utm_source, network_placement_id, network_placement, monetize_by, ad_floor_layer, ad_impression_at, mediator, price, mTag);
                    mAdListener.onAdDisplayed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), utm_source, "Ad_Show", "listener is null", mTag);
                }
            }

            @Override
            public void adDisplayFailed(String placement, String message, String utm_source, String monetize_by, String network_placement_id, String network_placement,
                                        int ad_floor_layer, String mediator, long ad_show_failure_at) {
                AdLog.logDebug(TAG, "Ad display failed for " + placement + ", error info: " + message);
                finishHelperActivityAndCancelTimer();
                // While a display-failure reload is flagged, this also takes the else branch,
                // which logs "listener is null" even when a listener is set.
                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("rewarded", getPlacementName(), utm_source, monetize_by, network_placement_id, network_placement, ad_floor_layer, mediator, message, ad_show_failure_at, mTag);
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), message);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), utm_source, "Ad_Show_Failed", "listener is null", mTag);
                }
                reloadOnAdShowFail();
            }

            @Override
            public void adClicked(String placement, String utm_source, String monetize_by, String network_placement_id, String network_placement, int ad_floor_layer,
                                  String mediator, double price) {
                AdLog.logDebug(TAG, "Ad clicked for " + placement);
                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("rewarded", getPlacementName(), utm_source, monetize_by, network_placement_id, network_placement, ad_floor_layer, mediator, price, mTag);
                    mAdListener.onAdClicked();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), utm_source, "Ad_Click", "listener is null", mTag);
                }
            }

            @Override
            public void adClosed(String placement, String utm_source, String monetize_by, String network_placement_id, String network_placement,
                                 int ad_floor_layer, long ad_close_at, String mediator, double price, long ad_duration) {
                AdLog.logDebug(TAG, "Ad closed for " + placement);
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad is close";
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("rewarded", getPlacementName(), utm_source, monetize_by, network_placement_id, network_placement, ad_floor_layer, ad_close_at, mediator, price, ad_duration, mTag);
                    mAdListener.onAdClosed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), utm_source, "Ad_Close", "listener is null", mTag);
                }
                // Reload after close is left to the base class, keyed by the "rewarded" ad type
                // together with isCloseReload.
                reloadOnAdClose("rewarded");
            }

            @Override
            public void reportReward(AdReward rewardItem, String placement, String utm_source, String monetize_by, String network_placement_id, int ad_floor_layer,
                                     String mediator, double price) {
                AdLog.logDebug(TAG, "onUserRewarded: " + placement);
                if (mAdListener != null) {
                    AdEventUtil.trackAdGottenCredit("rewarded", getPlacementName(), utm_source, null, monetize_by, network_placement_id, ad_floor_layer, mediator, price, mTag);
                    mAdListener.onUserRewarded(rewardItem);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("rewarded", getPlacementName(), utm_source, "Ad_GottenCredit", "listener is null", mTag);
                }
            }
        };
    }

    /**
     * A mediation platform value of 0 uses the factory's helper; any other value falls back to the
     * AdMob helper.
     */
    public static OxRewardedAdHelper createAd(Activity activity, String adUnitID) {
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        if (mediationPlatform == 0) {
            return RewardedAdHelperFactory.create(activity, adUnitID);
        }
        return new AdmobRewardedHelper(activity, adUnitID);
    }

    /**
     * Loads the alternate ad only when there is an error string, the placement matches the
     * configured mAlternatePlacement, and alternates are enabled. loadAlternateAd does nothing in
     * this class.
     */
    private void tryLoadAlternateAd(String alternatePlacement, String showRestrictErrorString) {
        if (!TextUtils.isEmpty(showRestrictErrorString) && !TextUtils.isEmpty(alternatePlacement) && isOpenAlternate()
                && alternatePlacement.equals(this.mAlternatePlacement)) {
            loadAlternateAd(alternatePlacement);
        }
    }

    /**
     * 判断是否为admob广告
     */
    private boolean isAdmobAd() {
        return this instanceof AdmobRewardedHelper;
    }

    /**
     * 黑白屏丢弃广告回调监测
     */
    private void checkAdDisplayCallback() {
        // Cancelling first ensures repeated showAd calls leave just one pending check.
        cancelCheckTimer();
        int AD_DISPLAY_CALLBACK_CHECK_TIME = 10 * 1000;
        AdLog.logDebug(TAG, "Check if ads are black or white after " + AD_DISPLAY_CALLBACK_CHECK_TIME + " ms");
        // If adDisplayed has not run after 10000 ms, the helper activity is relaunched with
        // CLEAR_TOP and an is_finish extra. The listener then gets onAdDisplayFailed, and the core
        // cache is disabled.
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLog.logDebug(TAG, "mDisplayCalled: " + mDisplayCalled);
            if (!mDisplayCalled && mActivity != null) {
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                mActivity.startActivity(intent);
                final String errorInfo = "Ads black screen or white screen, forced to close.";
                AdLog.logDebug(TAG, "Ad display failed for " + adUnitId + ", error info: " + errorInfo);
                if (mAdListener != null) {
                    mAdListener.onAdDisplayFailed(adUnitId, errorInfo);
                }
                MaxAdSdkManager.disableCoreCache(mActivity);
            }
        }, AD_DISPLAY_CALLBACK_CHECK_TIME);
    }

    /**
     * Called by the displayed, display-failed and closed callbacks, so any of them ends the helper
     * activity and stops the black-screen check.
     */
    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    /**
     * 取消广告回调检查定时器
     */
    private void cancelCheckTimer() {
        // A null token removes every callback and message queued on this handler.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLog.logDebug(TAG, "cancel ads display check timer.");
    }

    /**
     * 超限制回调
     *
     * @param errorString
     */
    public void onClientShowingLimitation(@NonNull String errorString) {
        onClientShowingLimitation(null, errorString);
    }

    /**
     * When no ad is ready, the error string is extended with limitation details before the show
     * event is tracked; an alternate load may then follow.
     */
    public void onClientShowingLimitation(@Nullable String placement, @NonNull String errorString) {
        if (!isReady()) {
            errorString = appendLimitation(errorString);
        }
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, errorString, mAdStatus, mErrorCode, isLoadFailRetry, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        tryLoadAlternateAd(placement, errorString);
    }

    /**
     * 被调用广告失败发生的地点
     *
     * @param errorString
     *            错误string
     */
    @Override
    @CallSuper
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String errorString) {
        // Only the exact "Ad Not Ready" string gets limitation details appended, whether or not an
        // ad is actually ready.
        if ("Ad Not Ready".equals(errorString)) {
            errorString = appendLimitation(errorString);
        }
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, errorString, mAdStatus, mErrorCode, isLoadFailRetry, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        // The base class is notified after tracking and before any alternate load.
        super.clientInvokingShowAd(placement, errorString);
        tryLoadAlternateAd(placement, errorString);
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

    /**
     * 请求广告
     *
     * @param placement
     *            广告加载的位置
     */
    @Override
    public void loadAd(String placement) {
        // When canLoadAd returns true, the request ends here with a restriction failure, and the
        // retry and display flags are left as they were.
        if (AdRestrictManager.getInstance().canLoadAd("rewarded")) {
            AdLog.logDebug(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }
        // Clearing these flags lets the failure of a fresh request reach the listener and re-arms
        // the display check.
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        mDisplayCalled = false;
        super.loadAd(placement);
    }

    /**
     * 加载失败重试策略
     */
    public void reloadOnLoadFailed() {
        // No retry happens when retrying is switched off or there is no network. In that case
        // mRetryAttempt is not incremented.
        if (!isReload() || !AppUtils.isNetworkAvailable(mActivity)) return;
        mIsReloadingInLoadFailed = true;
        mRetryAttempt++;
        // AdMob stops on the seventh attempt. mIsReloadingInLoadFailed has already been set, so
        // later load failures stay silent until loadAd is called again.
        if (mRetryAttempt > 6 && isAdmobAd()) {
            return;
        }
        // The delay is 2^min(max, attempt) seconds. For example, attempt 3 with a cap of at least
        // 3 gives 8000 ms; beyond the cap it stays at 2^max seconds.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
        // The retry passes isReload true, so loadAdInternal keeps isReturn and skips the ready-ad
        // shortcut.
        mReloadHandler.postDelayed(() -> loadAdInternal(placement, true), delayMillis);
    }

    /**
     * 内部load后台广告
     *
     * @param placement 此次加载广告的位置
     * @param isReload  是否重载
     */
    @Override
    @CallSuper
    public void loadAdInternal(String placement, boolean isReload) {
        AdLog.logDebug(TAG, "Loading ad");
        // Drops any queued retry so that a direct load does not overlap with a scheduled one.
        mReloadHandler.removeCallbacksAndMessages(null);
        this.mLoadPlacement = placement;
        this.mRequestTimestamp = System.currentTimeMillis();
        // Each request gets a fresh mTag from the clock, which correlates all events of this load.
        this.mTag = System.currentTimeMillis();
        // The request event carries the status from before the switch to "Ad is loading".
        AdEventUtil.trackAdRequestEvent("rewarded", getPlacementName(), placement, layers, mTag, mAdStatus, isReload);
        mAdStatus = "Ad is loading";
        // Retries stop here. Only fresh requests reset the delivery guard and check for an ad that
        // is already available.
        if (isReload) return;
        //重置标记位
        isReturn = false;
        // With an ad already cached, the subclass reports success straight away through
        // callAdLoadSuccess.
        if (isReady()) {
            callAdLoadSuccess();
        }
    }

    /**
     * 已有可用广告时回调加载成功
     */
    public abstract void callAdLoadSuccess();

    /**
     * Reports a load failure with the fixed text "Ad Load Restrict". The event is tracked only
     * when a listener exists.
     */
    public void callLoadRestrict() {
        final String errorInfo = "Ad Load Restrict";
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), placement, errorInfo, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, errorInfo);
        }
    }

    /**
     * Tracks a show event unconditionally. With a listener set, it also tracks a load-failed event
     * and reports the failure as onAdDisplayFailed.
     */
    public void callShowRestrict() {
        final String errorInfo = "Ad Show Restrict";
        AdEventUtil.trackAdShowEvent("rewarded", getPlacementName(), placement, errorInfo, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("rewarded", getPlacementName(), placement, errorInfo, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, errorInfo);
        }
    }

    /**
     * 开始展示广告，子类需调用此方法
     *
     * @param placement 广告展示的位置
     */
    @CallSuper
    public void showAd(String placement) {
        // The order is: open the helper activity, start the 10-second display check, then record
        // the placement and track the showing event. Subclasses call this before presenting.
        AdLog.logDebug(TAG, "show ad for " + adUnitId);
        startHelperActivity();
        checkAdDisplayCallback();
        this.mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("rewarded", getPlacementName(), placement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    /**
     * Subclass entry point for presenting the loaded ad without a placement.
     */
    public abstract void showAd();

    /**
     * 设置广告回调监听器
     *
     * @param l 回调接口
     */
    public void setAdListener(RewardedAdListener l) {
        mAdListener = l;
    }

    /**
     * 调用超类方法后销毁广告
     */
    @Override
    @CallSuper
    public void destroyAd() {
        // Afterwards the reporter only tracks interrupt events, since the listener is null, and
        // neither handler has pending work.
        super.destroyAd();
        AdLog.logDebug(TAG, "destroy ad for " + adUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
        adUnitId = "";
        mReloadHandler.removeCallbacksAndMessages(null);
        cancelCheckTimer();
    }

    /**
     * 设置加载广告失败是否重新加载
     *
     * @param reload true - 加载失败重试; false - 加载失败不重试
     */
    public void setReloadAfterFailed(boolean reload) {
        mReload = reload;
    }


    public void startHelperActivity() {
        // Pangle helpers never open the helper activity, although the finish calls still run for
        // them.
        if (this instanceof PangleRewardedHelper) return;
        startHelperActivity(mActivity, TAG);
    }

    public void finishHelperActivity() {
        // Closes the helper activity opened by startHelperActivity, passing the same TAG.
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
        // Re-reading the config overwrites any value set through setReloadAfterFailed.
        super.updateRemoteConfig();
        mReload = getIsReload("rewarded");
        mCloseReload = getIsCloseReload("rewarded");
        AdLog.logDebug(TAG, "OxRemoteConfigHelper Reload : " + mReload + ", CloseReload" + mCloseReload);
    }

    /**
     * Does nothing here; tryLoadAlternateAd reaches real work only where a subclass overrides this
     * method.
     */
    public void loadAlternateAd(String alternatePlacement) {

    }
}
