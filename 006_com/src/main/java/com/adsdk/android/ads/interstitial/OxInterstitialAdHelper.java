/*
 * Base class for interstitial helpers that turns network callbacks from an AdCallbackBase into
 * calls on the app's InterstitialAdListener and logs an analytics event through AdEventUtil at
 * each step. loadAd clears pending retries, checks AdRestrictManager and resets the per-load flags
 * before handing over to the superclass. loadAdInternal stamps each request and, for a fresh load,
 * resets isReturn so the internal callbacks pass at most one load outcome to the listener. When
 * every source fails, reloadOnLoadFailed schedules loadAdInternal again after an exponential
 * delay. showAd starts a helper activity and arms a 10-second watchdog, which the displayed,
 * display-failed and closed callbacks cancel. Subclasses supply showAd() and callAdLoadSuccess().
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdCallbackBase;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.core.AdmobInterstitialHelper;
import com.adsdk.core.BaseAdHelper;
import com.adsdk.core.HelperActivityLauncher;
import com.adsdk.core.MaxAdSdkManager;
import com.adsdk.core.MultiSourceInterstitialAdHelper;
import com.adsdk.core.PangleInterstitialHelper;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Helper class for Interstitial ad.
 * 插屏广告帮助类
 */
public abstract class OxInterstitialAdHelper extends BaseAdHelper implements HelperActivityLauncher {

    private static final String TAG = "OxInterstitialAdHelper";
    /**
     * This Handler is bound to the Looper of the thread that builds the helper, so delayed reloads
     * run on that thread. It holds at most the one pending retry runnable.
     */
    private final Handler mReloadHandler = new Handler();
    protected InterstitialAdListener mAdListener;
    protected AdCallbackBase mInternalAdListener;
    protected boolean mReload;
    protected boolean mCloseReload;
    protected boolean mIsReloadingInLoadFailed = false;
    protected boolean mIsReloadingInDisplayFailed = false;

    /**
     * Caches only MultiSourceInterstitialAdHelper instances, keyed by placement. Admob helpers are
     * never stored here.
     */
    private final static HashMap<String, OxInterstitialAdHelper> mAdHelpers = new HashMap<>(1);

    /**
     * With mediation platform 0, repeated calls for the same placement return the same cached
     * helper. With any other platform, each call builds a new AdmobInterstitialHelper.
     */
    public static OxInterstitialAdHelper createAd(Activity activity, String placement) {
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        if (mediationPlatform == 0) {
            OxInterstitialAdHelper abstractAdHelper = mAdHelpers.get(placement);
            if (abstractAdHelper != null) return abstractAdHelper;
            MultiSourceInterstitialAdHelper ad = new MultiSourceInterstitialAdHelper(activity, placement);
            mAdHelpers.put(placement, ad);
            return ad;
        } else {
            return new AdmobInterstitialHelper(activity, placement);
        }
    }

    /**
     * Set once a load outcome has been passed to the listener, and cleared only by a non-reload
     * loadAdInternal. While it is set, later load results are logged only as interrupt events.
     */
    protected boolean isReturn = false;
    /**
     * Runs the black/white-screen watchdog posted by showAd.
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();

    public OxInterstitialAdHelper(Activity activity, String placement) {
        super(activity, placement);
        // Both flags come from remote config and are read again in updateRemoteConfig.
        mReload = getIsReload("interstitial");
        mCloseReload = getIsCloseReload("interstitial");
        AdLog.logDebug(TAG, "mReload : " + mReload);
        mInternalAdListener = new AdCallbackBase() {
            @Override
            public void onAdLoaded(String placement, String requestPlacement, long latency, String network, String placementId, String adtype, int ecpmLevel, long ecpm, String creativeId,double closeTimestamp) {
                AdLog.logDebug(TAG, "Ad loaded for " + placement);
                // A success resets the retry counter, so the next failure streak starts from the
                // shortest backoff.
                mRetryAttempt = 0;
                // If a failure was already reported for this request, a later success from a retry
                // is logged as "load status idle" and does not reach the listener.
                if (!isReturn) {
                    mAdStatus = "Ad load success";
                    isReturn = true;
                    mErrorCode = "";
                    if (mAdListener != null) {
                        AdEventUtil.trackAdLoadedEvent("interstitial", getPlacementName(), requestPlacement, latency, network, placementId, adtype, ecpmLevel, ecpm, creativeId,closeTimestamp, mTag);
                        mAdListener.onAdLoaded();
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), requestPlacement, "Ad_Loaded", "listener is null", mTag);
                    }
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), requestPlacement, "Ad_Loaded", "load status idle", mTag);
                }
            }

            @Override
            public void onAdLoadFailed(String placement, String errorMsg, String loadPlacement, String networkCode, long latency) {
                AdLog.logDebug(TAG, "Ad failed to load for " + placement + ", error info: " + loadPlacement);
                AdLog.logDebug("onAdLoadFailed mAdStatus = " + mAdStatus + ", isAllFailed : " + isAllFailed + ",isReturn : " + isReturn);
                // Failures that arrive while a retry is pending are suppressed. Otherwise the
                // listener is told only once every source has failed (isAllFailed) and nothing has
                // been reported yet.
                if (mAdListener != null && !mIsReloadingInLoadFailed) {
                    if (isAllFailed && !isReturn) {
                        isReturn = true;
                        mAdStatus = "Ad load failed";
                        mErrorCode = errorMsg;
                        AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), networkCode, loadPlacement, latency, mTag);
                        mAdListener.onAdLoadFailed(mAdUnitIds.toString(), loadPlacement);
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), networkCode, "Ad_Failed", "load status idle", mTag);
                    }

                } else {
                    if (mAdListener == null) {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), networkCode, "Ad_Failed", "listener is null", mTag);
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), networkCode, "Ad_Failed", "load status idle", mTag);
                    }
                }

                // A retry is scheduled only when all sources failed, and either exploring is off
                // or the failing placement is the floor id. This check runs even when the listener
                // was not notified.
                if (isAllFailed && (!isOpenExplored() || (mFloorID.equals(placement)))) {
                    AdLog.logDebug(TAG, "reloadOnLoadFailed");
                    reloadOnLoadFailed();
                }
            }

            @Override
            public void onAdDisplayed(String placement, String network, String adUnitId, String placementId, String adtype, int ecpmLevel, long ecpm, String creativeId,double showtimestamp) {
                AdLog.logDebug(TAG, "Ad displayed for " + placement);
                // mDisplayCalled tells the watchdog in checkAdDisplayCallback that the ad really
                // showed. The helper activity and timer are then released.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad has already shown";
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("interstitial", getPlacementName(), network, adUnitId, placementId, adtype, ecpmLevel, ecpm, creativeId,showtimestamp, mTag);
                    mAdListener.onAdDisplayed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), network, "Ad_Show", "listener is null", mTag);
                }
            }

            @Override
            public void onAdDisplayFailed(String placement, String errorMsg, String network, String placementId, String adtype, String adSize, int ecpmLevel, String creativeId, long errorTimestamp) {
                AdLog.logDebug(TAG, "Ad display failed for " + placement + ", error info: " + errorMsg);
                finishHelperActivityAndCancelTimer();
                // During a display-failure reload the listener is not notified. The event is
                // logged as an interrupt with the "listener is null" reason.
                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("interstitial", getPlacementName(), network, placementId, adtype, adSize, ecpmLevel, creativeId, errorMsg,errorTimestamp, mTag);
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorMsg);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), network, "Ad_Show_Failed", "listener is null", mTag);
                }
                // The reload after a show failure happens even when the listener was skipped.
                reloadOnAdShowFail();
            }

            @Override
            public void onAdClicked(String placement, String network, String adUnitId, String placementId, String adtype, int ecpmLevel, String creativeId,double adClickTimestamp) {
                AdLog.logDebug(TAG, "Ad clicked for " + placement);
                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("interstitial", getPlacementName(), network, adUnitId, placementId, adtype, ecpmLevel, creativeId,adClickTimestamp, mTag);
                    mAdListener.onAdClicked();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), network, "Ad_Click", "listener is null", mTag);
                }
            }

            @Override
            public void onAdClosed(String placement, String network, String adTypeIndex, String placementId, String adtype, int ecpmLevel, long ecpm, String creativeId,double adCloseTimestamp,long showStartTimestamp) {
                AdLog.logDebug(TAG, "Ad closed for " + placement);
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad is close";
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("interstitial", getPlacementName(), network, adTypeIndex, placementId, adtype, ecpmLevel, ecpm, creativeId,adCloseTimestamp, showStartTimestamp, mTag);
                    mAdListener.onAdClosed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), network, "Ad_Close", "listener is null", mTag);
                }
                // Whether this reloads depends on the superclass and the close-reload flag.
                reloadOnAdClose("interstitial");
            }
        };

    }

    /**
     * Tries the alternate source only for a non-empty error on the configured alternate placement.
     * The base loadAlternateAd is empty, so this has an effect only where a subclass overrides it.
     */
    private void tryLoadAlternateAd(String placement, String errorCode) {
        if (!TextUtils.isEmpty(errorCode) && !TextUtils.isEmpty(placement)
                && isOpenAlternate() && placement.equals(mAlternatePlacement)) {
            loadAlternateAd(placement);
        }
    }

    /**
     * Check if the ad instance is admob.
     */
    private boolean isAdmobAd() {
        return this instanceof AdmobInterstitialHelper;
    }

    /**
     * Re-arming cancels any earlier watchdog first, so only one check is ever pending.
     */
    private void checkAdDisplayCallback() {

        cancelCheckTimer();

        long delayMillis = 10 * 1000;//10 seconds

        AdLog.logDebug(TAG, "Check if ads are black or white after " + delayMillis + " ms");
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLog.logDebug(TAG, "mDisplayCalled: " + mDisplayCalled);
            // Still no display callback after 10 s: the helper activity is relaunched with
            // CLEAR_TOP and the is_finish extra. The listener then gets a display failure, and the
            // core cache is disabled.
            if (!mDisplayCalled && mActivity != null) {
                //It has not been explicitly slated as a failure yet, but the ad screen is displayed black and white
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                mActivity.startActivity(intent);

                String errorCause = "Ads black screen or white screen, forced to close.";
                AdLog.logDebug(TAG, "Ad display failed for " + adUnitId + ", error info: " + errorCause);
                if (mAdListener != null) mAdListener.onAdDisplayFailed(adUnitId, errorCause);
                MaxAdSdkManager.disableCoreCache(mActivity);
            }
        }, delayMillis);
    }

    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    /**
     * 取消Ad显示检查 timer
     */
    private void cancelCheckTimer() {
        // A null token removes every pending runnable and message on this handler, not just the
        // watchdog.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLog.logDebug(TAG, "cancel ads display check timer.");
    }

    /**
     * 广告展示限制回调
     *
     * @param errorCode 错误码
     */
    public void onClientShowingLimitation(@NonNull String errorCode) {
        onClientShowingLimitation(null, errorCode);
    }

    /**
     * 广告展示限制回调（包含广告位信息）
     *
     * @param placement 广告位
     * @param errorCode 错误码
     */
    public void onClientShowingLimitation(@Nullable String placement, @NonNull String errorCode) {
        // When no ad is ready, appendLimitation extends the error code so the event records why
        // the show was blocked.
        if (!isReady()) {
            errorCode = appendLimitation(errorCode);
        }
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), placement, errorCode, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        tryLoadAlternateAd(placement, errorCode);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String failedReason) {
        // Only the exact "Ad Not Ready" reason is extended. The show event is logged before the
        // superclass runs, and the alternate load is tried after it.
        if ("Ad Not Ready".equals(failedReason)) {
            failedReason = appendLimitation(failedReason);
        }
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), placement, failedReason, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(placement, failedReason);
        tryLoadAlternateAd(placement, failedReason);
    }

    public void loadAd() {
        loadAd(null);
    }

    /**
     * @param placement 广告位
     */
    @Override
    public void loadAd(String placement) {
        AdLog.logDebug(TAG, "Loading ad for " + adUnitId);

        // remove any pending reload runnable before loading.
        mReloadHandler.removeCallbacksAndMessages(null);

        // When canLoadAd returns true, the load is treated as restricted: callLoadRestrict reports
        // a failure and nothing is requested.
        if (AdRestrictManager.getInstance().canLoadAd("interstitial")) {
            AdLog.logDebug(TAG, "Load ad Restrict" + " " + adUnitId);
            callLoadRestrict();
        } else {
            // Clears the reload and display flags so callbacks from this new load are passed to
            // the listener again.
            mIsReloadingInLoadFailed = false;
            mIsReloadingInDisplayFailed = false;
            mDisplayCalled = false;
            super.loadAd(placement);
        }
    }

    public void reloadOnLoadFailed() {
        AdLog.logDebug("reloadOnLoadFailed isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
        // Retries happen only when reload is enabled and the network is up. Otherwise the failure
        // stands and no timer is set.
        if (isReload() && AppUtils.isNetworkAvailable(mActivity)) {
            // Set before scheduling, so any further failures are not reported until the next
            // loadAd clears the flag.
            mIsReloadingInLoadFailed = true;
            mRetryAttempt++;

            // Admob helpers stop retrying from the seventh attempt, but the counter and the
            // suppress flag stay set.
            if (mRetryAttempt > 6 && isAdmobAd()) return;

            AdLog.logDebug(TAG, "mMaxRetryAttempt : " + mMaxRetryAttempt + ", mRetryAttempt : " + mRetryAttempt);
            // Delay is 2^min(mMaxRetryAttempt, mRetryAttempt) seconds. For example, with a cap of
            // 5, attempt 3 waits 8 s and attempt 7 waits 2^5 = 32 s.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
            AdLog.logDebug(TAG, "delayMillis : " + delayMillis);
            mReloadHandler.postDelayed(() -> loadAdInternal(placement, true), delayMillis);
        }
    }

    @CallSuper
    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLog.logDebug(TAG, "Loading ad for " + adUnitId);
        mLoadPlacement = placement;
        mRequestTimestamp = System.currentTimeMillis();
        // mTag is reset to the current time on every request and passed to each later tracking
        // call, so events can be grouped by request.
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("interstitial", getPlacementName(), mLoadPlacement, layers, mTag, mAdStatus, isReload);
        mAdStatus = "Ad is loading";
        // Retries keep isReturn as it was. A fresh load clears it and, if an ad is already ready,
        // reports success right away through the subclass.
        if (!isReload) {
            isReturn = false;
            if (isReady()) callAdLoadSuccess();
        }
    }

    /**
     * Implemented by subclass.
     */
    public abstract void callAdLoadSuccess();

    public void callLoadRestrict() {
        String adLoadRestrict = "Ad Load Restrict";
        if (mAdListener != null) {
            // No request was made, so this measures from the last request timestamp. Without a
            // listener, the restriction is neither tracked nor reported.
            AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placement, adLoadRestrict, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, adLoadRestrict);
        }
    }

    public void callShowRestrict() {
        String adShowRestrict = "Ad Show Restrict";
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), placement, adShowRestrict, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            // A blocked show is logged both as a show event and as a load-failed event before the
            // listener hears of the display failure.
            AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placement, adShowRestrict, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, adShowRestrict);
        }
    }

    @CallSuper
    public void showAd(String placement) {
        AdLog.logDebug(TAG, "show ad");
        // Launching the helper activity and arming the watchdog happen before the placement is
        // recorded. Subclasses are expected to call this via @CallSuper and then show the ad.
        startHelperActivity();
        checkAdDisplayCallback();
        mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("interstitial", getPlacementName(), placement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    public abstract void showAd();

    public void setAdListener(InterstitialAdListener listener) {
        mAdListener = listener;
    }

    @CallSuper
    @Override
    public void destroyAd() {
        super.destroyAd();
        AdLog.logDebug(TAG, "destroy ad for " + adUnitId);
        // Dropping the listener sends any late network callbacks to the "listener is null"
        // branches.
        mAdListener = null;
        mAdStatus = "Ad is idle";
        // Drops this helper from the cache under its ad unit id, then blanks the id.
        mAdHelpers.remove(this.adUnitId);
        adUnitId = "";
        // clear reload runnable, the instance should not loads ad when destroyed.
        mReloadHandler.removeCallbacksAndMessages(null);

        cancelCheckTimer();
    }

    /**
     * Set whether to reload after a load failure.
     */
    public void setReloadAfterFailed(boolean isReload) {
        mReload = isReload;
    }

    public void startHelperActivity() {
        // Pangle helpers skip the helper activity. finishHelperActivity is still called for them.
        if (this instanceof PangleInterstitialHelper) {
            return;
        }
        startHelperActivity(mActivity, TAG);
    }

    public void finishHelperActivity() {
        finishHelperActivity(mActivity, TAG);
    }

    public void loadAlternateAd(String placement) {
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
        // Runs the superclass refresh first, then reloads both interstitial flags, which
        // overwrites any value set through setReloadAfterFailed.
        super.updateRemoteConfig();
        mReload = getIsReload("interstitial");
        mCloseReload = getIsCloseReload("interstitial");
        AdLog.logDebug(TAG, "OxRemoteConfigHelper Reload : " + mReload + ", CloseReload" + mCloseReload);
    }

}
