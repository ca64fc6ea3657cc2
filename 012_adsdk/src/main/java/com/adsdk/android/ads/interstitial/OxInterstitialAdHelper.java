/*
 * Base class for interstitial ad helpers. It turns the raw InternalAdListener callbacks into
 * tracked events and InterstitialAdListener calls, retries failed loads with exponential backoff,
 * and runs a 10 second watchdog after each show. createAd picks the subclass from the mediation
 * platform, caching mediation helpers per ad unit id in a static map that destroyAd clears. loadAd
 * resets the reload flags before delegating to the base class, and loadAdInternal stamps each
 * request. On a fresh request it clears isReturn, so only the first loaded or all-failed outcome
 * reaches the listener. showAd starts the helper activity and the watchdog; the displayed,
 * display-failed and closed callbacks finish that activity and cancel the watchdog.
 */
package com.adsdk.android.ads.interstitial;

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
import com.adsdk.admob.AdmobInterstitialAdHelper;
import com.adsdk.admob.BaseAdHelper;
import com.adsdk.admob.HelperActivitySkipAdHelper;
import com.adsdk.admob.InternalAdListener;
import com.adsdk.admob.MediationInterstitialAdHelper;
import com.adsdk.admob.ReloadConfigurable;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public abstract class OxInterstitialAdHelper extends BaseAdHelper implements ReloadConfigurable {

    private static final String TAG = "OxInterstitialAdHelper";
    /**
     * Static cache shared by every instance, used only on the mediation path of createAd and keyed
     * by ad unit id; destroyAd removes the entry so a later createAd builds a fresh helper.
     */
    private static final HashMap<String, OxInterstitialAdHelper> mAdHelpers = new HashMap<>(1);
    /**
     * Holds the pending backoff reload posted by reloadOnLoadFailed; the no-argument Handler binds
     * to the constructing thread's Looper, so helpers must be created on a thread that has one.
     */
    private final Handler mReloadHandler = new Handler();

    protected InterstitialAdListener mAdListener;
    protected InternalAdListener mInternalAdListener;
    protected boolean mReload;
    protected boolean mCloseReload;
    /**
     * True while a backoff reload is pending after a full load failure; further failures are then
     * not reported to the listener until loadAd clears it.
     */
    protected boolean mIsReloadingInLoadFailed = false;
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * Latch for one listener outcome per request: cleared by loadAdInternal on a non-reload
     * request and set by the first delivered success or all-failed result.
     */
    protected boolean isReturn = false;
    /**
     * Runs only the display watchdog posted by checkAdDisplayCallback, so clearing all its
     * messages cancels just that timer.
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();

    public OxInterstitialAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);

        // Initial reload switches come from config for the "interstitial" type; updateRemoteConfig
        // re-reads them and setReloadAfterFailed can override mReload.
        mReload = getIsReload("interstitial");
        mCloseReload = getIsCloseReload("interstitial");
        AdLogger.log(TAG, "mReload : " + mReload);

        mInternalAdListener = new InternalAdListener() {
            @Override
            public void onAdLoaded(String adUnitId, String placementName, long loadElapsed, String networkName, String creativeId, String mediationPlatform, int precisionType, long valueMicros, String currency, double fillRate) {
                AdLogger.log(TAG, "Ad loaded for " + adUnitId);
                // Resetting the counter makes the next failure's backoff start again at 2 seconds.
                mRetryAttempt = 0;
                // A success arriving after an outcome was already delivered for this request, such
                // as one from a backoff reload, is tracked as an interrupt and not passed to the
                // listener.
                if (!isReturn) {
                    mAdStatus = "Ad load success";
                    isReturn = true;
                    mErrorCode = "";
                    if (mAdListener != null) {
                        AdEventUtil.trackAdLoadedEvent("interstitial", getPlacementName(), placementName, loadElapsed,networkName,creativeId,mediationPlatform,precisionType,valueMicros,currency,fillRate, mTag);
                        mAdListener.onAdLoaded();
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placementName, "Ad_Loaded", "listener is null", mTag);
                    }
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placementName, "Ad_Loaded", "load status idle", mTag);
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, String adError, String errorMessage, String placementName, long loadElapsed) {
                AdLogger.log(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorMessage);
                AdLogger.log("onAdLoadFailed mAdStatus = " + mAdStatus + ", isAllFailed : " + isAllFailed+",isReturn : "+isReturn);
                // The listener hears a failure only once every layer has failed, no backoff reload
                // is in progress and no outcome was delivered yet; partial failures wait for the
                // remaining layers.
                if (mAdListener != null && !mIsReloadingInLoadFailed && isAllFailed && !isReturn) {
                    isReturn = true;
                    mAdStatus = "Ad load failed";
                    mErrorCode = adError;
                    AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placementName, errorMessage, loadElapsed, mTag);
                    mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMessage);
                } else {
                    if (mAdListener == null) {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placementName, "Ad_Failed", "listener is null", mTag);
                    } else {
                        AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placementName, "Ad_Failed", "load status idle", mTag);
                    }
                }
                // The retry is scheduled whether or not the listener was notified, but only when
                // exploration is off or the failing unit is the floor unit mFloorID.
                if (isAllFailed) {
                    if (!isOpenExplored() || mFloorID.equals(adUnitId)) {
                        AdLogger.log(TAG, "reloadOnLoadFailed");
                        reloadOnLoadFailed();
                    }
                }

            }

            @Override
            public void onAdDisplayed(String adUnitId, String placementName, String networkName, String creativeId, String mediationPlatform, int precisionType, long valueMicros, String currency, double fillRate) {
                AdLogger.log(TAG, "Ad displayed for " + adUnitId);
                // Setting mDisplayCalled makes the watchdog a no-op even if it fires before the
                // cancel below.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad has already shown";
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("interstitial", getPlacementName(), placementName, networkName,creativeId,mediationPlatform,precisionType,valueMicros,currency,fillRate, mTag);
                    mAdListener.onAdDisplayed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placementName, "Ad_Show", "listener is null", mTag);
                }
            }

            @Override
            public void onAdDisplayFailed(String adUnitId, String errorMessage, String placementName, String networkName, String creativeId, String mediationPlatform, int precisionType, String currency, long valueMicros) {
                AdLogger.log(TAG, "Ad display failed for " + adUnitId + ", error info: " + errorMessage);
                // Any display outcome ends the black-screen watchdog and closes the helper
                // activity before the listener is told.
                finishHelperActivityAndCancelTimer();
                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    AdEventUtil.trackAdShowFailedEvent("interstitial", getPlacementName(), placementName,networkName,creativeId,mediationPlatform,precisionType,currency,errorMessage,valueMicros, mTag);
                    mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorMessage);
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placementName, "Ad_Show_Failed", "listener is null", mTag);
                }
                reloadOnAdShowFail();
            }

            @Override
            public void onAdClicked(String adUnitId, String placementName, String networkName, String creativeId, String mediationPlatform, int precisionType, String currency, double fillRate) {
                AdLogger.log(TAG, "Ad clicked for " + adUnitId);
                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("interstitial", getPlacementName(), placementName, networkName, creativeId,mediationPlatform,precisionType,currency,fillRate, mTag);
                    mAdListener.onAdClicked();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placementName, "Ad_Click", "listener is null", mTag);
                }
            }

            @Override
            public void onAdClosed(String adUnitId, String placementName, String networkName, String creativeId, String mediationPlatform, int precisionType, long valueMicros, String currency, double fillRate, long duration) {
                AdLogger.log(TAG, "Ad closed for " + adUnitId);
                // Closing also clears the helper activity and watchdog; reloadOnAdClose then
                // decides from the close-reload setting whether to fetch the next ad.
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad is close";
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("interstitial", getPlacementName(), placementName, networkName,creativeId,mediationPlatform,precisionType,valueMicros,currency,fillRate, duration, mTag);
                    mAdListener.onAdClosed();
                } else {
                    AdEventUtil.trackListenerInterruptEvent("interstitial", getPlacementName(), placementName, "Ad_Close", "listener is null", mTag);
                }
                reloadOnAdClose("interstitial");
            }
        };
    }

    /**
     * A non-zero mediation platform returns a new AdMob helper on every call, with no caching;
     * platform 0 returns the cached mediation helper for this ad unit id, creating and storing one
     * on first use.
     */
    public static OxInterstitialAdHelper createAd(Activity mActivity, String adUnitId) {
        if (OxAdSdkManager.getInstance().getMediationPlatform(mActivity) != 0) {
            return new AdmobInterstitialAdHelper(mActivity, adUnitId);
        } else {
            OxInterstitialAdHelper ad = mAdHelpers.get(adUnitId);
            if (ad != null) {
                return ad;
            }
            ad = new MediationInterstitialAdHelper(mActivity, adUnitId);
            mAdHelpers.put(adUnitId, ad);
            return ad;
        }
    }

    /**
     * whether to load alternate ad after show limit
     *
     * @param showPlacement call source showPlacement
     * @param adError       The reason for player calling placement failure
     */
    private void tryLoadAlternateAd(String showPlacement, String adError) {
        // An alternate ad loads only when both strings are non-empty, alternates are enabled and
        // the caller's placement equals mAlternatePlacement.
        if (!TextUtils.isEmpty(adError) && !TextUtils.isEmpty(showPlacement) && isOpenAlternate() && showPlacement.equals(mAlternatePlacement)) {
            loadAlternateAd(showPlacement);
        }
    }

    /**
     * Empty by default; subclasses that support alternate placements override it.
     */
    public void loadAlternateAd(String placement) {
    }

    private boolean isAdmobAd() {
        return this instanceof AdmobInterstitialAdHelper;
    }

    /**
     * Cancels any earlier timer, then after 10 seconds checks mDisplayCalled. If no display
     * callback has arrived, it relaunches FullScreenAdHelperActivity with CLEAR_TOP and is_finish,
     * reports a forced display failure to the listener and calls ActivityCleaner.clean on the
     * activity.
     */
    private void checkAdDisplayCallback() {
        cancelCheckTimer();
        long delayTime = 1000 * 10;
        AdLogger.log(TAG, "Check if ads are black or white after " + delayTime + " ms");
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.log(TAG, "mDisplayCalled: " + mDisplayCalled);
            if (!mDisplayCalled) {
                if (mActivity != null) {
                    // start out ad helper activity
                    Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("is_finish", true);
                    mActivity.startActivity(intent);

                    String errorMsg = "Ads black screen or white screen, forced to close.";
                    AdLogger.log(TAG, "Ad display failed for " + adUnitId + ", error info: " + errorMsg);
                    if (mAdListener != null) {
                        mAdListener.onAdDisplayFailed(adUnitId, errorMsg);
                    }
                    ActivityCleaner.clean(mActivity);
                }
            }
        }, delayTime);
    }

    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    private void cancelCheckTimer() {
        // Passing null removes every pending callback and message on this handler, which here
        // means only the watchdog.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.log(TAG, "cancel ads display check timer.");
    }

    /**
     * call this when client limit the showing of ad
     *
     * @param adError show fail error type
     */
    public void onClientShowingLimitation(@NonNull String adError) {
        onClientShowingLimitation(null, adError);
    }

    /**
     * call this when client limit the showing of ad
     *
     * @param adError show fail error type
     */
    public void onClientShowingLimitation(@Nullable String placementName, @NonNull String adError) {
        // The limitation text is appended only when no ad is ready, so a limited-but-ready show
        // keeps the caller's error unchanged.
        if (!isReady()) {
            adError = OxInterstitialAdHelper.this.appendLimitation(adError);
        }
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), placementName, adError, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        tryLoadAlternateAd(placementName, adError);
    }

    /**
     * call this when client invoke showAd method
     *
     * @param showPlacement In which code position does the player call Ad playback
     *                      Player calls placement, for example: "LEVEL_COMPLETE"
     * @param adError       show fail error type
     */
    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String showPlacement, @Nullable String adError) {
        // Only the exact "Ad Not Ready" error is extended with limitation details; the show event
        // is tracked before the base class sees the error, and alternates are tried last.
        if ("Ad Not Ready".equals(adError)) {
            adError = OxInterstitialAdHelper.this.appendLimitation(adError);
        }
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), showPlacement, adError, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        super.clientInvokingShowAd(showPlacement, adError);
        tryLoadAlternateAd(showPlacement, adError);
    }

    /**
     * Call OxInterstitialAdHelper#loadAd, it will call back OxInterstitialAdHelper#mAdListener#onAdLoaded or OxInterstitialAdHelper#mAdListener#onAdLoadFailed
     */
    public void loadAd() {
        loadAd(null);
    }

    /**
     * Call OxInterstitialAdHelper#loadAd, it will call back OxInterstitialAdHelper#mAdListener#onAdLoaded or OxInterstitialAdHelper#mAdListener#onAdLoadFailed
     */
    @Override
    public void loadAd(String placement) {
        AdLogger.log(TAG, "Loading ad for " + adUnitId );
        // Drops any pending backoff reload so an explicit load does not race a scheduled retry.
        mReloadHandler.removeCallbacksAndMessages(null);
        // When restricted, the base load is skipped and the reload flags stay as they are; the
        // listener gets a restricted load failure instead.
        if (AdRestrictManager.getInstance().isRestricted("interstitial")) {
            AdLogger.log(TAG, "Load ad Restrict " + adUnitId );
            callLoadRestrict();
        } else {
            mIsReloadingInLoadFailed = false;
            mIsReloadingInDisplayFailed = false;
            mDisplayCalled = false;
            super.loadAd(placement);
        }

    }

    public void reloadOnLoadFailed() {
        AdLogger.log("reloadOnLoadFailed isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
        // Retries only when reloading is enabled and the network is up, and the flag stops further
        // failures reaching the listener until loadAd runs again.
        if (isReload() && AppUtils.isNetworkAvailable(mActivity)) {
            mIsReloadingInLoadFailed = true;
            mRetryAttempt++;
            if (mRetryAttempt > 6 && isAdmobAd()) { // 失败超过上限，且是admob分层不再刷新
                return;
            }

            AdLogger.log(TAG, "mMaxRetryAttempt : " + mMaxRetryAttempt + ", mRetryAttempt : " + mRetryAttempt);
            // The delay is 2 to the power of the attempt count, capped at mMaxRetryAttempt; for
            // example with mMaxRetryAttempt 4, attempt 1 waits 2 s, attempt 3 waits 8 s, attempt 6
            // waits 16 s.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
            AdLogger.log(TAG, "delayMillis : " + delayMillis);
            // The retry uses reload=true, so loadAdInternal keeps isReturn and does not re-report
            // an already ready ad.
            mReloadHandler.postDelayed(() -> loadAdInternal(placement, true), delayMillis);
        }
    }


    @CallSuper
    @Override
    public void loadAdInternal(String placement, boolean reload) {
        AdLogger.log(TAG, "Loading ad for " + adUnitId );
        mLoadPlacement = placement;
        mRequestTimestamp = System.currentTimeMillis();
        // mTag is a fresh millisecond stamp that groups all events tracked for this request.
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("interstitial", getPlacementName(), placement, layers, mTag, mAdStatus, reload);
        // The request event records the previous status before it is overwritten here.
        mAdStatus = "Ad is loading";
        if (!reload) {
            isReturn = false;
            // A fresh request for an ad that is already loaded reports success at once through the
            // subclass instead of waiting for a callback.
            if (isReady()) {
                callAdLoadSuccess();
            }
        }
    }

    public abstract void callAdLoadSuccess();


    public void callLoadRestrict() {
        String adError = "Ad Load Restrict";
        if (mAdListener != null) {
            // Reports the restriction as a load failure using the time since the last request;
            // nothing is tracked when no listener is set.
            AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placement, adError, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdLoadFailed(adUnitId, adError);
        }

    }

    public void callShowRestrict() {
        String adError = "Ad Show Restrict";
        // A show restriction is tracked both as a show event and as a load-failed event, then
        // reported to the listener as a display failure.
        AdEventUtil.trackAdShowEvent("interstitial", getPlacementName(), placement, adError, getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("interstitial", getPlacementName(), placement, adError, getDuration(mRequestTimestamp), mTag);
            mAdListener.onAdDisplayFailed(adUnitId, adError);
        }
    }

    /**
     * Call OxInterstitialAdHelper#showAd, it will call back OxInterstitialAdHelper#mAdListener#onAdDisplayed or OxInterstitialAdHelper#mAdListener#onAdDisplayFailed
     */
    @CallSuper
    public void showAd(String placement) {
        AdLogger.log(TAG, "show ad");
        // The helper activity and the watchdog start before the subclass shows the ad, so a
        // missing display callback is caught after 10 seconds.
        startHelperActivity();
        checkAdDisplayCallback();
        mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("interstitial", getPlacementName(), placement, mNetworkName, mCreativeId, mTag, adUnitId);
    }

    /**
     * Call OxInterstitialAdHelper#showAd, it will call back OxInterstitialAdHelper#mAdListener#onAdDisplayed or OxInterstitialAdHelper#mAdListener#onAdDisplayFailed
     */
    public abstract void showAd();

    public void setAdListener(InterstitialAdListener adListener) {
        mAdListener = adListener;
    }

    @CallSuper
    @Override
    public void destroyAd() {
        // The listener is cleared so late callbacks take the listener-is-null branches; the cache
        // entry is removed before adUnitId is blanked because adUnitId is the map key.
        super.destroyAd();
        AdLogger.log(TAG, "destroy ad for " + adUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
        mAdHelpers.remove(adUnitId);
        adUnitId = "";
        mReloadHandler.removeCallbacksAndMessages(null);
        cancelCheckTimer();
    }

    /**
     * whether reload outside in case of load failed
     */
    public void setReloadAfterFailed(boolean reload) {
        // Takes effect for the next load failure and lasts until updateRemoteConfig reads the
        // config value again.
        this.mReload = reload;
    }

    public void startHelperActivity() {
        // Helpers marked HelperActivitySkipAdHelper show without the helper activity.
        if (this instanceof HelperActivitySkipAdHelper) {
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
        // Base config is refreshed first, then both reload switches are re-read, replacing any
        // value set through setReloadAfterFailed.
        super.updateRemoteConfig();
        mReload = getIsReload("interstitial");
        mCloseReload = getIsCloseReload("interstitial");
        AdLogger.log(TAG, "OxRemoteConfigHelper Reload : " + mReload + ", CloseReload" + mCloseReload);

    }


}
