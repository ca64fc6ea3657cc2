/*
 * Wraps interstitial loading and showing on top of BaseAdHelper, and turns InternalAdListener
 * callbacks from the concrete subclass into InterstitialAdListener calls plus analytics events.
 * loadAd clears reload state and defers to the base class, and loadAdInternal stamps each request.
 * Load failures schedule exponential-backoff reloads on mReloadHandler. showAd(String) starts a
 * helper activity and arms a 10-second watchdog that force-closes the ad if no display callback
 * arrives; the display, display-failed and closed callbacks finish that activity and cancel the
 * watchdog. isReturn gates the loaded and failed callbacks: once one reaches the app, later ones
 * are only tracked as interrupts until a non-reload request resets it.
 */
package com.adsdk.android.ads.interstitial;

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
import com.adsdk.core.DefaultInterstitialAdHelper;
import com.adsdk.core.FullScreenHelper;
import com.adsdk.core.InternalAdListener;
import com.adsdk.core.MaxInterstitialAdHelper;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public abstract class OxInterstitialAdHelper extends BaseAdHelper implements FullScreenHelper {

    private static final String TAG = "OxInterstitialAdHelper";

    /**
     * Keyed by ad unit id, and holds only helpers built for mediation platform 0. destroyAd
     * removes the entry.
     */
    private static final HashMap<String, OxInterstitialAdHelper> mAdHelpers = new HashMap<>(1);

    protected InternalAdListener mInternalAdListener;

    private InterstitialAdListener mAdListener;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so reload and
     * watchdog runnables run there.
     */
    private final Handler mReloadHandler = new Handler();

    /**
     * mReload gates reloadOnLoadFailed through isReload. mCloseReload is exposed through
     * isCloseReload.
     */
    protected boolean mReload;
    protected boolean mCloseReload;
    /**
     * Set once a backoff reload has started, so that later load failures are tracked but not
     * reported to the app. loadAd clears it.
     */
    protected boolean mIsReloadingInLoadFailed = false;
    protected boolean mIsReloadingInDisplayFailed = false;
    protected boolean isReturn = false;
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();

    /**
     * Any platform other than 0 builds a new DefaultInterstitialAdHelper on every call. On a cache
     * hit the activity argument is not used, so the helper keeps the activity it was built with.
     */
    public static OxInterstitialAdHelper createAd(Activity activity, String adUnitId) {
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        // Platform 0 reuses one cached helper per ad unit
        if (mediationPlatform == 0) {
            OxInterstitialAdHelper result = mAdHelpers.get(adUnitId);
            if (result != null) return result;
            result = new MaxInterstitialAdHelper(activity, adUnitId);
            mAdHelpers.put(adUnitId, result);
            return result;
        }
        return new DefaultInterstitialAdHelper(activity, adUnitId);
    }

    public OxInterstitialAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);

        // Both reload flags come from remote config at construction and are read again in
        // updateRemoteConfig.
        mReload = getIsReload("interstitial");
        mCloseReload = getIsCloseReload("interstitial");
        AdLogger.log(TAG, "mReload : " + mReload);

        mInternalAdListener = new InternalAdListener() {

            @Override
            public void onAdLoaded(String adUnitId, String adNewtorkName, long loadAdCost, String requestId, String impressionNetwork, String impressionDspId, int revenuePrecision, long revenue, String placementName, double adImpressionRevenue) {
                AdLogger.log(TAG, "Ad loaded for " + adUnitId);
                // Any success resets the backoff counter, so a later failure starts again at the
                // shortest delay.
                mRetryAttempt = 0;
                if (!isReturn) {
                    mAdStatus = "Ad load success";
                    isReturn = true;
                    mErrorCode = "";
                    if (mAdListener != null) {
                        AdEventUtil.trackAdLoadedEvent("interstitial", getPlacementName(), adNewtorkName, loadAdCost, requestId, impressionNetwork, impressionDspId, revenuePrecision, revenue, placementName, adImpressionRevenue, mTag);
                        mAdListener.onAdLoaded();
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), adNewtorkName, "Ad_Loaded", "listener is null", mTag);
                    }
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), adNewtorkName, "Ad_Loaded", "load status idle", mTag);
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, String errorCode, String adError, String requestId, long loadAdCost) {
                AdLogger.log(TAG, "Ad failed to load for " + adUnitId + ", error info: " + adError);
                AdLogger.logMessage("onAdLoadFailed mAdStatus = " + mAdStatus + ", isAllFailed : " + isAllFailed + ",isReturn : " + isReturn);
                // The app hears of a failure only when every source has failed, no backoff reload
                // is running and no outcome has been delivered yet.
                if (mAdListener != null && !mIsReloadingInLoadFailed && isAllFailed && !isReturn) {
                    isReturn = true;
                    mAdStatus = "Ad load failed";
                    mErrorCode = errorCode;
                    AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), requestId, adError, loadAdCost, mTag);
                    // Reports the whole ad unit list rather than the id of the unit that failed.
                    mAdListener.onAdLoadFailed(mAdUnitIds.toString(), adError);
                } else {
                    if (mAdListener == null) {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), requestId, "Ad_Failed", "listener is null", mTag);
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), requestId, "Ad_Failed", "load status idle", mTag);
                    }
                }
                // A reload needs all sources to have failed, and either exploration off or the
                // failing unit being the floor unit. With exploration on, failures of other units
                // schedule nothing.
                if (isAllFailed && (!isOpenExplored() || mFloorID.equals(adUnitId))) {
                    AdLogger.log(TAG, "reloadOnLoadFailed");
                    reloadOnLoadFailed();
                }
            }

            @Override
            public void onAdDisplayed(String adUnitId, String adNetwork, String requestId, String impressionNetwork, String impressionDspId, int revenuePrecision, long revenue, String placementName, double adImpressionRevenue) {
                AdLogger.log(TAG, "Ad displayed for " + adUnitId);
                // The watchdog runnable checks this flag, so setting it stops a forced close just
                // as the cancel below does.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad has already shown";
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("interstitial", getPlacementName(), adNetwork, requestId, impressionNetwork, impressionDspId, revenuePrecision, revenue, placementName, adImpressionRevenue, mTag);
                    mAdListener.onAdDisplayed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), adNetwork, "Ad_Show", "listener is null", mTag);
                }
            }

            @Override
            public void onAdDisplayFailed(String adUnitId, String errorMessage, String adNetwork, String requestId, String impressionNetwork, String impressionDspId, int revenuePrecision, String placementName, long displayAdCost) {
                AdLogger.log(TAG, "Ad display failed for " + adUnitId + ", error info: " + errorMessage);
                finishHelperActivityAndCancelTimer();
                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("interstitial", getPlacementName(), adNetwork, requestId, impressionNetwork, impressionDspId, revenuePrecision, placementName, errorMessage, displayAdCost, mTag);
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorMessage);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), adNetwork, "Ad_Show_Failed", "listener is null", mTag);
                }
                // Runs whether or not the app was told of the failure.
                reloadOnAdShowFail();
            }

            @Override
            public void onAdClicked(String adUnitId, String adNetwork, String requestId, String impressionNetwork, String impressionDspId, int revenuePrecision, String placementName, double adImpressionRevenue) {
                AdLogger.log(TAG, "Ad clicked for " + adUnitId);
                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("interstitial", getPlacementName(), adNetwork, requestId, impressionNetwork, impressionDspId, revenuePrecision, placementName, adImpressionRevenue, mTag);
                    mAdListener.onAdClicked();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), adNetwork, "Ad_Click", "listener is null", mTag);
                }
            }

            @Override
            public void onAdClosed(String adUnitId, String adNetwork, String requestId, String impressionNetwork, String impressionDspId, int revenuePrecision, long revenue, String placementName, double adImpressionRevenue, long showAdCost) {
                AdLogger.log(TAG, "Ad closed for " + adUnitId);
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad is close";
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("interstitial", getPlacementName(), adNetwork, requestId, impressionNetwork, impressionDspId, revenuePrecision, revenue, placementName, adImpressionRevenue, showAdCost, mTag);
                    mAdListener.onAdClosed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), adNetwork, "Ad_Close", "listener is null", mTag);
                }
                reloadOnAdClose("interstitial");
            }
        };
    }

    private boolean isNotMaxAd() {
        return !(this instanceof MaxInterstitialAdHelper);
    }

    // Force-closes the helper activity when no display callback arrives in time
    private void checkAdDisplayCallback() {
        // Cancelling first keeps at most one pending check, so a repeated showAd restarts the
        // 10-second window instead of stacking checks.
        cancelCheckTimer();
        long delayTime = 10000L ;

        AdLogger.log(TAG, "Check if ads are black or white after " + delayTime + " ms");

        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.log(TAG, "mDisplayCalled: " + mDisplayCalled);
            if (!mDisplayCalled && mActivity != null) {
                // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
                // FullScreenAdHelperActivity in the task. The is_finish extra is passed to it
                // before the app gets a display failure and the ad activity is closed.
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                mActivity.startActivity(intent);

                String error = "Ads black screen or white screen, forced to close.";
                AdLogger.log(TAG, "Ad display failed for " + adUnitId + ", error info: " + error);
                if (mAdListener != null)
                    mAdListener.onAdDisplayFailed(adUnitId, error);

                ActivityHelper.closeAdActivity(mActivity);
            }
        }, delayTime);
    }

    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    private void cancelCheckTimer() {
        // A null token removes every pending runnable and message on this handler only.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.log(TAG, "cancel ads display check timer.");
    }


    public void onClientShowingLimitation(@NonNull String limitation) {
        onClientShowingLimitation(null, limitation);
    }

    public void onClientShowingLimitation(@Nullable String showPlacement, @NonNull String limitation) {
        // The limitation text is passed through appendLimitation only when no ad is ready, and the
        // duration is measured from the last show failure.
        if (!isReady()) limitation = appendLimitation(limitation);
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), showPlacement, limitation, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String showPlacement, @Nullable String adStatus) {
        // Only the exact status "Ad Not Ready" is passed through appendLimitation. Other statuses
        // are tracked unchanged before the base class handles the call.
        if ("Ad Not Ready".equals(adStatus)) {
            adStatus = appendLimitation(adStatus);
        }
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), showPlacement, adStatus, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(showPlacement, adStatus);
    }


    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String mLoadPlacement) {
        AdLogger.log(TAG, "Loading ad for " + adUnitId);
        // Pending backoff reloads are dropped before the restriction check, so even a restricted
        // load cancels a scheduled retry.
        mReloadHandler.removeCallbacksAndMessages(null);
        boolean isRestrict = AdRestrictionManager.getInstance().isRestricted("interstitial");
        if (isRestrict) {
            AdLogger.log(TAG, "Load ad Restrict " + adUnitId);
            // A restricted load is reported as a load failure, and the base load never starts.
            callLoadRestrict();
            return;
        }

        // An explicit load clears the suppression flags, so its failures reach the app again.
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        mDisplayCalled = false;
        super.loadAd(mLoadPlacement);
    }

    public void reloadOnLoadFailed() {
        AdLogger.logMessage("reloadOnLoadFailed isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));

        if (!isReload() || !AppUtils.isNetworkAvailable(mActivity)) return;

        // The flag is set before the cap check below, so it stays set even when no retry is
        // scheduled, until loadAd clears it.
        mIsReloadingInLoadFailed = true;

        mRetryAttempt++;

        // Non-Max helpers stop after six retries. Max helpers keep retrying, with the exponent
        // capped by mMaxRetryAttempt.
        if (mRetryAttempt > 6 && isNotMaxAd()) return;

        AdLogger.log(TAG, "mMaxRetryAttempt : " + mMaxRetryAttempt + ", mRetryAttempt : " + mRetryAttempt);

        // Example: mRetryAttempt 3 with mMaxRetryAttempt 5 gives 2^3 = 8 s, or 8000 ms. Attempt 7
        // with the same cap gives 2^5 = 32 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
        AdLogger.log(TAG, "delayMillis : " + delayMillis);
        // Uses the base class's placement field and passes isReload true, so isReturn is not reset
        // by the retry.
        mReloadHandler.postDelayed(() -> loadAdInternal(placement, true), delayMillis);
    }

    @CallSuper
    @Override
    public void loadAdInternal(String mLoadPlacement, boolean isReload) {
        AdLogger.log(TAG, "Loading ad for " + adUnitId);
        this.mLoadPlacement = mLoadPlacement;
        mRequestTimestamp = System.currentTimeMillis();
        // mTag links every event of this request. It comes from a separate clock read, so it can
        // differ slightly from mRequestTimestamp.
        mTag = System.currentTimeMillis();
        // The request event records the previous status before it is overwritten with "Ad is
        // loading".
        AdEventUtil.trackAdRequestEvent("interstitial", getPlacementName(), mLoadPlacement, layers, mTag, mAdStatus, isReload);
        mAdStatus = "Ad is loading";
        // Only a non-reload request reopens isReturn. If an ad is already ready, success is
        // reported at once through callAdLoadSuccess.
        if (!isReload) {
            isReturn = false;
            if (isReady())
                callAdLoadSuccess();
        }
    }

    public abstract void callAdLoadSuccess();


    public void callLoadRestrict() {
        String errorInfo = "Ad Load Restrict";
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placement, errorInfo, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, errorInfo);
        }
    }

    public void callShowRestrict() {
        String errorInfo = "Ad Show Restrict";
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), placement, errorInfo, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            // A show restriction is tracked as both a show event and a load-failed event, and the
            // app receives it as a display failure.
            AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placement, errorInfo, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, errorInfo);
        }
    }

    public abstract void showAd();

    @CallSuper
    public void showAd(String mShowPlacement) {
        AdLogger.log(TAG, "show ad");
        // @CallSuper requires overrides to call this. The helper activity is started before the
        // watchdog is armed.
        startHelperActivity();
        checkAdDisplayCallback();
        this.mShowPlacement = mShowPlacement;
        AdEventUtil.trackAdShowingEvent("interstitial", getPlacementName(), mShowPlacement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.mAdListener = listener;
    }

    @CallSuper
    @Override
    public void destroyAd() {
        super.destroyAd();
        AdLogger.log(TAG, "destroy ad for " + adUnitId);
        // With the listener cleared, callbacks that arrive after destroy only produce "listener is
        // null" interrupt events.
        mAdListener = null;
        mAdStatus = "Ad is idle";
        // The cache entry is removed while adUnitId still holds the key. The next createAd for
        // this unit then builds a new helper.
        mAdHelpers.remove(adUnitId);
        adUnitId = "";
        // Pending reloads and the display watchdog are cancelled so that neither fires against a
        // destroyed helper.
        mReloadHandler.removeCallbacksAndMessages(null);
        cancelCheckTimer();
    }

    public void setReloadAfterFailed(boolean shouldReloadAfterFailed) {
        // The override lasts only until updateRemoteConfig reads the remote value again.
        this.mReload = shouldReloadAfterFailed;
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
        mReload = getIsReload("interstitial");
        mCloseReload = getIsCloseReload("interstitial");
        AdLogger.log(TAG, "OxRemoteConfigHelper Reload : " + mReload + ", CloseReload" + mCloseReload);
    }
}
