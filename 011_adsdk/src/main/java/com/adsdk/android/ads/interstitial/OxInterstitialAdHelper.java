/*
 * Builds and drives interstitial ads for a comma-separated list of ad unit ids, wrapping a
 * platform-specific subclass that supplies the actual load and show. createAd picks the subclass
 * from the mediation platform and remote config, and for platform 0 caches one helper per id
 * string in a static map until destroyAd removes it. Load, display, click and close callbacks from
 * the subclass arrive on mInternalAdListener, which updates status fields, tracks events and
 * forwards them to the app's InterstitialAdListener. Failed loads, failed shows and closes can
 * each schedule a reload, and every show starts a helper activity plus a ten-second blank-screen
 * watchdog.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.adapter.AdEventListener;
import com.adsdk.adapter.AdEventListener2;
import com.adsdk.adapter.AdLogger;
import com.adsdk.adapter.AdRestrictChecker;
import com.adsdk.adapter.BaseAdHelper;
import com.adsdk.adapter.DynamicExploreInterstitialAdHelper;
import com.adsdk.adapter.DynamicIdChecker;
import com.adsdk.adapter.FullScreenHelper;
import com.adsdk.adapter.MaxInterstitialAdHelper;
import com.adsdk.adapter.MaxSdkImpl;
import com.adsdk.adapter.MediationInterstitialAdHelper;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class OxInterstitialAdHelper extends BaseAdHelper implements FullScreenHelper {

    private static final String TAG = "OxInterstitialAdHelper";


    /**
     * Cache shared by all helpers for mediation platform 0, keyed by the exact adUnitId string
     * passed to createAd; entries leave only through destroyAd.
     */
    private static final HashMap<String, OxInterstitialAdHelper> mAdHelpers = new HashMap<>(1);
    /**
     * Holds pending retry loads; no-arg Handler posts run on the looper of the thread that
     * constructed the helper, and loadAd and destroyAd clear it so a manual load or teardown
     * cancels any scheduled retry.
     */
    private final Handler mReloadHandler = new Handler();
    private InterstitialAdListener mAdListener;
    protected AdEventListener2 mInternalAdListener;
    protected boolean mReload;
    protected boolean mCloseReload;
    /**
     * Set once a failure-driven retry is scheduled, which stops later load failures from reaching
     * the listener until loadAd clears it.
     */
    protected boolean mIsReloadingInLoadFailed = false;
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * True once the current load cycle has reported success or failure to the listener, so each
     * cycle reports at most once; only a non-reloading loadAdInternal resets it.
     */
    protected boolean isReturn = false;

    /**
     * Handler for the delayed check whether the advertisement has been displayed
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();

    /**
     * Platform 0 reuses a cached helper for the same id string, so a second call with a different
     * Activity still returns the helper holding the first one; any other platform gets a fresh,
     * uncached MediationInterstitialAdHelper each call.
     */
    public static OxInterstitialAdHelper createAd(Activity activity, String adUnitId) {
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        if (mediationPlatform == 0) {
            // The placement key is the string form of AppUtils.getFirstFiveElements applied to the
            // space-stripped, comma-split ids; it is evaluated before the cache lookup, so remote
            // config is consulted even when a cached helper is returned.
            boolean isOpenDynamic = isDynamicExploreEnabledForPlacement(AppUtils.getFirstFiveElements(Arrays.asList(adUnitId.replaceAll(" ", "").split(","))).toString(), adUnitId);
            OxInterstitialAdHelper adHelper = mAdHelpers.get(adUnitId);
            if (adHelper != null) {
                return adHelper;
            }
            if (isOpenDynamic) {
                adHelper = new DynamicExploreInterstitialAdHelper(activity, adUnitId);
            } else {
                adHelper = new MaxInterstitialAdHelper(activity, adUnitId);
            }
            mAdHelpers.put(adUnitId, adHelper);
            return adHelper;
        } else {
            return new MediationInterstitialAdHelper(activity, adUnitId);
        }
    }

    /**
     * Dynamic explore needs both remote config lists non-blank for this placement and the last id
     * of the list to be found in the dynamic id list; for "a, b, c" only "c" is checked.
     */
    private static boolean isDynamicExploreEnabledForPlacement(String placement, String adUnitId){
        String openDynamicIds = OxRemoteConfigHelper.getDynamicExploreIDs(placement);
        if(openDynamicIds == null || openDynamicIds.trim().isEmpty()){
            return false;
        }
        String dynamicIds = OxRemoteConfigHelper.getDynamicIDs(placement);
        if(dynamicIds == null || dynamicIds.trim().isEmpty()){
            return false;
        }
        List<String> allAdUnitIds = Arrays.asList(adUnitId.replaceAll(" ", "").split(","));
        // String.split never returns an empty array here, and an empty input yields a single empty
        // string, which the blank check below turns into false.
        if (allAdUnitIds.isEmpty()){
            return false;
        }
        String lastAdUnitId = allAdUnitIds.get(allAdUnitIds.size() - 1);
        if(lastAdUnitId == null || lastAdUnitId.trim().isEmpty() ) {
            return false;
        }
        return DynamicIdChecker.getInstance().isIdInList(lastAdUnitId, dynamicIds);
    }

    /**
     * Used only to lift the six-attempt retry cap for MaxInterstitialAdHelper instances.
     */
    private boolean isNotMaxAd() {
        return !(this instanceof MaxInterstitialAdHelper);
    }

    /**
     * Schedules a one-time check whether the advertisement was blocked or displayed as blank.
     */
    private void checkAdDisplayCallback() {
        // Cancelling first keeps at most one pending check, so a second showAd restarts the
        // ten-second window rather than stacking two checks.
        cancelCheckTimer();

        long checkPeriod = 10 * 1000;

        AdLogger.log(TAG, "Check if ads are black or white after " + checkPeriod + " ms");

        // If onAdDisplayed has not set mDisplayCalled within 10 * 1000 = 10000 ms, the helper
        // activity is relaunched with is_finish and CLEAR_TOP to close the ad screen, display
        // failure is reported, and the core cache is disabled.
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.log(TAG, "mDisplayCalled: " + mDisplayCalled);

            // 廣告在指定時間內仍未顯示, 強制關閉並回調顯示失敗
            if (!mDisplayCalled && mActivity != null) {
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                mActivity.startActivity(intent);

                String error = "Ads black screen or white screen, forced to close.";
                AdLogger.log(TAG, "Ad display failed for " + adUnitId + ", error info: " + error);
                AdEventListener adListener = mAdListener;
                if (adListener != null) {
                    adListener.onAdDisplayFailed(adUnitId, error);
                }

                MaxSdkImpl.disableCoreCache(mActivity);

            }
        }, checkPeriod);
    }

    /**
     * Shared by displayed, display-failed and closed callbacks so the helper activity goes away
     * and no stale watchdog fires after the ad has settled.
     */
    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }


    private void cancelCheckTimer() {
        // A null token removes every pending callback and message on this handler, which is safe
        // only because the handler is used solely for the watchdog.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.log(TAG, "cancel ads display check timer.");
    }

    public OxInterstitialAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);

        // Both reload flags come from remote config for the "interstitial" format and are
        // refreshed again in updateRemoteConfig.
        mReload = getIsReload("interstitial");
        mCloseReload = getIsCloseReload("interstitial");
        AdLogger.log(TAG, "mReload : " + mReload);
        mInternalAdListener = new AdEventListener2() {
            @Override
            public void onAdLoaded(final String placement, String networkName, long loadTime,
                                   String creativeId, String adUnitId, String adFormat,
                                   int retryAttempt, long latency, String updateDate, double value) {
                AdLogger.log(TAG, "Ad loaded for " + placement);
                // A success resets the retry counter, so the next failure sequence starts again
                // from a 2-second backoff.
                mRetryAttempt = 0;
                // When isReturn is already true the load is still recorded, but as an interrupt
                // event instead of a second onAdLoaded.
                if (!isReturn) {
                    mAdStatus = "Ad load success";
                    isReturn = true;
                    mErrorCode = "";
                    final AdEventListener adListener = mAdListener;
                    if (adListener != null) {
                        AdEventUtil.trackAdLoadedEvent("interstitial", getPlacementName(), networkName, loadTime, creativeId, adUnitId, adFormat, retryAttempt, latency, updateDate, value, mTag);
                        adListener.onAdLoaded();
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), networkName, "Ad_Loaded", "listener is null", mTag);
                    }
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), networkName, "Ad_Loaded", "load status idle", mTag);
                }

            }

            @Override
            public void onAdLoadFailed(final String placement, String errorCode, String loadErrorInfo,
                                       String adNetworkResponseInfo, long latency) {
                AdLogger.log(TAG, "Ad failed to load for " + placement + ", error info: " + loadErrorInfo);
                AdLogger.log("onAdLoadFailed mAdStatus = " +
                        mAdStatus + ", isAllFailed : " + isAllFailed + ",isReturn : " + isReturn);
                final AdEventListener adListener = mAdListener;
                // The listener hears a failure only once every unit in the list has failed, no
                // retry is already underway and this cycle has not already reported.
                if (adListener != null && !mIsReloadingInLoadFailed && isAllFailed && !isReturn) {
                    isReturn = true;
                    // 广告加载失败
                    mAdStatus = "Ad load failed";
                    mErrorCode = errorCode;
                    AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(),
                            adNetworkResponseInfo, loadErrorInfo, latency, mTag);
                    // The failure is reported under the whole id list rather than the single
                    // placement that failed last.
                    adListener.onAdLoadFailed(mAdUnitIds.toString(), loadErrorInfo);
                } else {
                    if (adListener == null) {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), adNetworkResponseInfo, "Ad_Failed", "listener is null", mTag);
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), adNetworkResponseInfo, "Ad_Failed", "load status idle", mTag);
                    }
                }

                // In dynamic mode only the failure of the floor id triggers a retry, so earlier
                // unit failures in the same waterfall do not schedule extra reloads.
                if (isAllFailed && (!isOpenDynamic() || mFloorID.equals(placement))) {
                    //只有最后一个广告单元ID才会进行下面的代码
                    AdLogger.log(TAG, "reloadOnLoadFailed");
                    reloadOnLoadFailed();
                }
            }

            @Override
            public void onAdDisplayed(String placement, String networkName, String creativeId,
                                      String adUnitId, String adFormat, int retryAttempt, long latency,
                                      String revenuePrecision, double value) {
                AdLogger.log(TAG, "Ad displayed for " + placement);

                // 廣告已顯示
                mDisplayCalled = true;

                // 停止显示检查
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad has already shown";
                // Recorded as the show start time for this impression.
                mShowingTimestamp = System.currentTimeMillis();
                final AdEventListener adListener = mAdListener;
                if (adListener != null) {
                    AdEventUtil.trackAdImpressionEvent("interstitial", getPlacementName(), networkName, creativeId, adUnitId, adFormat, retryAttempt, latency, revenuePrecision, value, mTag);
                    adListener.onAdDisplayed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), networkName, "Ad_Show", "listener is null", mTag);

                }
            }

            @Override
            public void onAdDisplayFailed(String placement, String loadErrorInfo, String networkName,
                                          String creativeId, String adUintID, String adType, int retryAttempt,
                                          String revenuePrecision, long latency) {
                AdLogger.log(TAG, "Ad display failed for " + placement + ", error info: " + loadErrorInfo);

                // 廣告顯示失敗
                finishHelperActivityAndCancelTimer();
                final AdEventListener adListener = mAdListener;
                if (adListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("interstitial", getPlacementName(), networkName, creativeId, adUintID, adType, retryAttempt, revenuePrecision, loadErrorInfo, latency, mTag);
                    adListener.onAdDisplayFailed(mAdUnitIds.toString(), loadErrorInfo);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), networkName, "Ad_Show_Failed", "listener is null", mTag);

                }
                // A reload is attempted after every display failure, whether or not the listener
                // was told.
                reloadOnAdShowFail();

            }

            @Override
            public void onAdClicked(String placement, String networkName, String creativeId,
                                    String adUnitId, String adFormat, int retryAttempt,
                                    String revenuePrecision, double value) {
                AdLogger.log(TAG, "Ad clicked for " + placement);
                final AdEventListener adListener = mAdListener;
                if (adListener != null) {
                    AdEventUtil.trackAdClickEvent("interstitial", getPlacementName(), networkName, creativeId, adUnitId, adFormat, retryAttempt, revenuePrecision, value, mTag);
                    adListener.onAdClicked();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), networkName, "Ad_Click", "listener is null", mTag);

                }
            }

            @Override
            public void onAdClosed(String placement, String networkName, String creativeId,
                                   String adUnitId, String adFormat, int retryAttempt, long latency,
                                   String revenuePrecision, double value,long duration) {
                AdLogger.log(TAG, "Ad closed for " + placement);
                finishHelperActivityAndCancelTimer();

                mAdStatus = "Ad is close";

                final AdEventListener adListener = mAdListener;
                if (adListener != null) {
                    AdEventUtil.trackAdCloseEvent("interstitial", getPlacementName(), networkName, creativeId, adUnitId, adFormat, retryAttempt, latency, revenuePrecision, value, duration,mTag);
                    adListener.onAdClosed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), networkName, "Ad_Close", "listener is null", mTag);
                }

                // Whether this actually reloads is decided by BaseAdHelper using the
                // "interstitial" format and the close-reload flag.
                reloadOnAdClose("interstitial");
            }

        };
    }

    /**
     * Convenience overload with no showing placement.
     */
    public void onClientShowingLimitation(@NonNull String adFormat) {
        onClientShowingLimitation(null, adFormat);
    }

    /**
     * A limitation reason is enriched through appendLimitation only when no ad is ready, so the
     * tracked reason explains why the show could not happen.
     */
    public void onClientShowingLimitation(@Nullable String showingPlacement, @NonNull String errorReason) {
        if (!isReady()) {
            errorReason = appendLimitation(errorReason);
        }

        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), showingPlacement, errorReason, getDuration(mLastShowFailedTimestamp), isReady(), mTag,mErrorCode);
    }


    @Override
    @CallSuper
    public void clientInvokingShowAd(@Nullable String showingPlacement, @Nullable String errorReason) {
        // Only the exact "Ad Not Ready" reason gets the limitation suffix; other reasons pass
        // through unchanged.
        if ("Ad Not Ready".equals(errorReason)) {
            errorReason = appendLimitation(errorReason);
        }

        // The network name is attached only when errorReason is null, meaning the show is going
        // ahead.
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), showingPlacement, errorReason, getDuration(mLastShowFailedTimestamp), isReady(), mTag,mErrorCode,errorReason == null ? mNetworkName : null);
        super.clientInvokingShowAd(showingPlacement, errorReason);
    }


    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String placement) {


        AdLogger.log(TAG, "Loading ad for " + adUnitId);
        // Dropping scheduled retries first prevents a backoff reload from firing on top of this
        // explicit load.
        mReloadHandler.removeCallbacksAndMessages(null);
        // 如果廣告被限制, 回調加載失敗
        if (AdRestrictChecker.getInstance().isRestricted("interstitial")) {
            AdLogger.log(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
        } else {
            // Clearing these flags re-enables listener callbacks for failures and display
            // failures, and resets the watchdog state for the next show.
            mIsReloadingInLoadFailed = false;
            mIsReloadingInDisplayFailed = false;
            mDisplayCalled = false;
            super.loadAd(placement);
        }
    }

    public void reloadOnLoadFailed() {
        AdLogger.log("reloadOnLoadFailed isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
        // 檢查是否需要重新加載廣告
        if (!isReload() || !AppUtils.isNetworkAvailable(mActivity)) {
            return;
        }
        // Set before the cap check, so even when the cap stops retrying, later failures stay
        // silent until the next loadAd.
        mIsReloadingInLoadFailed = true;

        // Non-Max helpers stop after six retries because the seventh increment makes mRetryAttempt
        // 7; Max helpers are not capped here.
        if (++mRetryAttempt > 6 && isNotMaxAd()) {
            return;
        }
        AdLogger.log(TAG, "mMaxRetryAttempt : " + mMaxRetryAttempt + ", mRetryAttempt : " + mRetryAttempt);
        // Exponentially increase the delay between retries.
        long delayMillis =
                TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
        AdLogger.log(TAG, "delayMillis : " + delayMillis);
        mReloadHandler.postDelayed(() -> {
            // The retry uses the helper's placement field and is marked as reloading, so isReturn
            // is not reset and an already reported result is not repeated.
            loadAdInternal(placement, true);
        }, delayMillis);
    }

    @Override
    @CallSuper
    public void loadAdInternal(String placement, boolean isReloading) {
        AdLogger.log(TAG, "Loading ad for " + adUnitId);
        mLoadPlacement = placement;
        mRequestTimestamp = System.currentTimeMillis();
        // Each request gets a fresh millisecond tag that ties the events tracked for this load and
        // its callbacks together.
        mTag = System.currentTimeMillis();
        // The request event carries the status from before this request, such as the previous load
        // result, because mAdStatus is overwritten only after tracking.
        AdEventUtil.trackAdRequestEvent("interstitial", getPlacementName(), placement, layers, mTag, mAdStatus, isReloading);
        mAdStatus = "Ad is loading";
        if (!isReloading) {
            isReturn = false;
        }

        // For a fresh load with an ad already cached, success is reported immediately through the
        // subclass rather than waiting for a network callback.
        if (!isReloading && isReady()) {
            // 已有可用廣告時直接返回加载成功
            callAdLoadSuccess();
        }
    }

    public abstract void callAdLoadSuccess();

    /**
     * Without a listener the restriction is neither tracked nor reported.
     */
    public void callLoadRestrict() {
        String abRestrict = "Ad Load Restrict";
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placement,
                    abRestrict, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, abRestrict);
        }
    }

    public void callShowRestrict() {
        String abRestrict = "Ad Show Restrict";
        // The show attempt is always tracked, while the load-failed event and the display-failed
        // callback happen only when a listener is set.
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), placement, abRestrict, getDuration(mLastShowFailedTimestamp), isReady(), mTag,mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placement, abRestrict, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, abRestrict);
        }
    }

    @CallSuper
    public void showAd(String placement) {
        AdLogger.log(TAG, "show ad");
        // 在顯示廣告前啟動輔助 Activity
        startHelperActivity();

        // 檢查廣告是否展示, 如果是白屏直接回調 Ad Show Failed
        checkAdDisplayCallback();
        // Stored only for later use by the subclass or base class; the subclass's showAd()
        // performs the actual display.
        mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("interstitial", getPlacementName(), placement,
                mNetworkName, mCreativeId, mTag, adUnitId);
    }

    public abstract void showAd();

    public void setAdListener(InterstitialAdListener adListener) {
        mAdListener = adListener;
    }

    @Override
    @CallSuper
    public void destroyAd() {
        // The base teardown runs first, then the listener is dropped so no further callbacks reach
        // the app.
        super.destroyAd();
        AdLogger.log(TAG, "destroy ad for " + adUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
        // The cache entry must be removed before adUnitId is blanked, or the lookup key would be
        // lost and a destroyed helper would stay cached.
        mAdHelpers.remove(adUnitId);
        adUnitId = "";
        mReloadHandler.removeCallbacksAndMessages(null);
        cancelCheckTimer();
    }

    public void setReloadAfterFailed(boolean reload) {
        // This manual setting lasts only until the next updateRemoteConfig call, which overwrites
        // mReload from remote config.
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

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        // Refreshed after the base class updates its config, so both flags follow the latest
        // remote values for "interstitial".
        mReload = getIsReload("interstitial");
        mCloseReload = getIsCloseReload("interstitial");
        AdLogger.log(TAG, "OxRemoteConfigHelper Reload : " + mReload + ", CloseReload" + mCloseReload);
    }
}
