/*
 * Base for app-open ads: it turns results reported by subclasses into tracked events and calls on
 * the public OpenAdsListener, and it keeps a status string and error code. createAd chooses the
 * concrete subclass from the mediation platform. Subclasses report through mInternalAdListener,
 * and each of its callbacks forwards only when a public listener is set. showAd(String), which
 * subclasses must call, starts a helper activity and arms a 10-second check that force-closes the
 * ad if no display callback arrives. Display, display-failure and close callbacks finish the
 * helper and cancel that check. loadAd clears the reload and display flags before delegating to
 * the base load.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.ActivityCleaner;
import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AdRestrictManager;
import com.adsdk.admob.BaseAdHelper;
import com.adsdk.admob.InternalAdListener2;
import com.adsdk.admob.ReloadConfigurable;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.AdEventUtil;

public abstract class OxOpenAdsHelper extends BaseAdHelper implements ReloadConfigurable {
    private static final String TAG = "OxOpenAdsHelper";

    /**
     * Initialised from getIsReload("opneAds"), it can be changed with setReloadAfterFailed and is
     * returned by isReload.
     */
    protected boolean mReload;
    /**
     * While set, load failures update mAdStatus and mErrorCode but skip tracking and the public
     * listener. loadAd clears it on every fresh load.
     */
    protected boolean mIsReloadingInLoadFailed = false;
    /**
     * While set, display failures still finish the helper and cancel the timer but are not tracked
     * or forwarded. loadAd clears it.
     */
    protected boolean mIsReloadingInDisplayFailed = false;

    protected InternalAdListener2 mInternalAdListener;

    // Display ad handler
    protected Handler mAdDisplayCallbackCheckHandler;
    // Ad listener
    private OpenAdsListener mAdListener;

    public OxOpenAdsHelper(Activity activity, final String adUnitId) {
        super(activity, adUnitId);
        // The no-argument Handler binds to the constructing thread's Looper, so construction must
        // happen on a thread with a Looper. The display check then runs on that thread.
        mAdDisplayCallbackCheckHandler = new Handler();
        mReload = getIsReload("opneAds");

        // Subclasses report every load, display, click and close result through this object. Each
        // callback updates shared state first and tracks an event only if mAdListener is set.
        mInternalAdListener = new InternalAdListener2() {

            @Override
            public void onAdLoaded(String adId, String placement, long adLoadDuration, String adLoadFailedCode,
                          String networkName, String waterfallName, int networkSize, long latency,
                          String creativeId, double revenue) {
                AdLogger.log(TAG, "Ad loaded for " + adId);

                // These values are kept for the showing event that showAd(String) tracks later.
                mNetworkName = networkName;
                mCreativeId = creativeId;
                mAdStatus = "Ad load success";
                // The error code is cleared on success, so later show events do not carry a stale
                // failure code.
                mErrorCode = "";
                if (mAdListener != null) {
                    AdEventUtil.trackAdLoadedEvent("opneAds", getPlacementName(), placement,
                            adLoadDuration, adLoadFailedCode,
                            networkName, waterfallName, networkSize, latency,
                            creativeId, revenue, mTag);
                    mAdListener.onAdLoaded();
                }
            }

            @Override
            public void onAdLoadFailed(String adId, String adLoadFailedCode, String errorMessage, String placement, long adLoadDuration) {
                AdLogger.log(TAG, "Ad failed to load for " + adId + ", error info: " + errorMessage);

                mAdStatus = "Ad load failed";
                mErrorCode = adLoadFailedCode;
                // The method returns unless a listener exists and no reload is in progress, so
                // failures during a reload are only logged and recorded.
                if (!(mAdListener != null && !mIsReloadingInLoadFailed)) {
                    return;
                }
                AdEventUtil.trackAdLoadFailedEvent("opneAds", getPlacementName(),
                        placement, errorMessage, adLoadDuration, mTag);
                // The whole id list is reported, not the single adId that failed.
                mAdListener.onAdLoadFailed(mAdUnitIds.toString(), errorMessage);
            }

            @Override
            public void onAdDisplayed(String adId, String placement, String adCallForTag, String networkName,
                          String waterfallName, int networkSize, long latency, String creativeId,
                          double revenue) {
                AdLogger.log(TAG, "Ad displayed for " + adId);
                // Setting this makes any pending display check return early, even if the cancel
                // below does not happen.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad has already shown";
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    AdEventUtil.trackAdImpressionEvent("opneAds", getPlacementName(),
                            placement, adCallForTag,
                            networkName, waterfallName, networkSize, latency,
                            creativeId, revenue, mTag);
                    mAdListener.onAdDisplayed();
                }
            }

            @Override
            public void onAdDisplayFailed(String adId, String errorMessage, String placement, String adCallForTag,
                          String networkName, String waterfallName, int networkSize, String creativeId,
                          long showDuration) {
                AdLogger.log(TAG, "Ad display failed for " + adId + ", error info: " + errorMessage);
                // Cleanup happens before the listener check, so the helper is finished and the
                // timer cancelled even during a reload or with no listener.
                finishHelperActivityAndCancelTimer();
                if (!(mAdListener != null && !mIsReloadingInDisplayFailed)) {
                    return;
                }
                AdEventUtil.trackAdShowFailedEvent("opneAds", getPlacementName(),
                        placement, adCallForTag,
                        networkName, waterfallName, networkSize, creativeId, errorMessage, showDuration, mTag);
                mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorMessage);
            }

            @Override
            public void onAdClicked(String adId, String placement, String adCallForTag, String networkName,
                          String waterfallName, int networkSize, String creativeId, double revenue) {
                AdLogger.log(TAG, "Ad clicked for " + adId);
                if (mAdListener != null) {
                    AdEventUtil.trackAdClickEvent("opneAds", getPlacementName(), placement,
                            adCallForTag, networkName, waterfallName,
                            networkSize, creativeId, revenue, mTag);
                    mAdListener.onAdClicked();
                }
            }

            @Override
            public void onAdClosed(String adId, String placement, String adCallForTag, String networkName,
                          String waterfallName, int networkSize, long showDuration, String creativeId,
                          double revenue, long requestDurationFromStart) {
                AdLogger.log(TAG, "Ad closed for " + adId);
                // The helper and timer are cleared here too, in case the ad closes without a
                // display callback.
                finishHelperActivityAndCancelTimer();
                mAdStatus = "Ad is close";
                if (mAdListener != null) {
                    AdEventUtil.trackAdCloseEvent("opneAds", getPlacementName(), placement,
                            adCallForTag, networkName,
                            waterfallName, networkSize, showDuration, creativeId, revenue, requestDurationFromStart, mTag);
                    mAdListener.onAdClosed();
                }
            }

        };
    }

    public static OxOpenAdsHelper createAd(Activity activity, String adUnitId) {
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        // A platform value of 0 selects the Max helper; any other value selects the AdMob helper.
        if (mediationPlatform == 0) {
            return new MaxOpenAdsHelper(activity, adUnitId);
        } else {
            return new AdmobOpenAdsHelper(activity, adUnitId);
        }
    }

    /**
     * Check if ads are black or white after 10s of display ads, if yes, the ad is forced to close and
     * send error callback.
     */
    private void checkAdDisplayCallback() {
        // Cancelling first means repeated shows leave only one pending check.
        cancelCheckTimer();
        long checkDelayMillis = 10000;
        AdLogger.log(TAG, "Check if ads are black or white after "
                + checkDelayMillis + " ms");

        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.log(TAG, "mDisplayCalled: " + mDisplayCalled);
            // The check does nothing once a display callback has arrived or when the activity is
            // gone.
            if (mDisplayCalled || mActivity == null) {
                return;
            }
            Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
            // CLEAR_TOP removes activities stacked above an existing helper instance, and the
            // extra passes is_finish=true to it, so the stuck ad screen is taken down.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("is_finish", true);
            mActivity.startActivity(intent);
            String errorMessage = "Ads black screen or white screen, forced to close.";
            AdLogger.log(TAG, "Ad display failed for " + adUnitId + ", error info: " + errorMessage);
            if (mAdListener != null) {
                mAdListener.onAdDisplayFailed(mAdUnitIds.toString(), errorMessage);
            }
            // The display failure is reported before the activity is cleaned, and it is reported
            // whether or not a listener exists to receive it.
            ActivityCleaner.clean(mActivity);
        }, checkDelayMillis);
    }

    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    private void cancelCheckTimer() {
        // A null token removes every pending callback and message of this handler, which here
        // means the display check.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.log(TAG, "cancel ads display check timer.");
    }

    public void onClientShowingLimitation(@NonNull String errorMessage) {
        onClientShowingLimitation(null, errorMessage);
    }

    public void onClientShowingLimitation(@Nullable String placement, @NonNull String errorMessage) {
        // 附加 广告是否准备好了
        if (!isReady()) {
            // The message is extended only when no ad is loaded.
            errorMessage = appendLimitation(errorMessage);
        }
        AdEventUtil.trackAdShowEvent("opneAds", getPlacementName(), placement, errorMessage,
                getDuration(mLastShowFailedTimestamp), isReady(), mTag, mErrorCode);
    }

    @Override
    @CallSuper
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String errorMessage) {
        // 附加 广告是否准备好了
        if ("Ad Not Ready".equals(errorMessage)) {
            // Only the exact "Ad Not Ready" message is extended; other messages and null pass
            // through unchanged.
            errorMessage = appendLimitation(errorMessage);
        }
        AdEventUtil.trackAdShowEvent("opneAds", getPlacementName(), placement, errorMessage, getDuration(mLastShowFailedTimestamp), isReady(),
                mTag, mErrorCode);
        super.clientInvokingShowAd(placement, errorMessage);
    }

    public abstract void showAd();

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String placement) {
        // A restricted load returns before the flags are reset, so they keep their earlier values.
        if (AdRestrictManager.getInstance().isLoadRestricted("opneAds")) {
            AdLogger.log(TAG, "Load ad Restrict " + adUnitId);
            callLoadRestrict();
            return;
        }

        // Resetting these lets a fresh load's failures reach the listener again. Clearing
        // mDisplayCalled stops a previous display from muting the next display check.
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        mDisplayCalled = false;
        super.loadAd(placement);
    }

    @Override
    @CallSuper
    public void loadAdInternal(final String placement, boolean isReload) {
        AdLogger.log(TAG, "Loading ad for " + adUnitId);
        mLoadPlacement = placement;
        mAdStatus = "Ad is loading";
        mRequestTimestamp = System.currentTimeMillis();
        // This millisecond timestamp tags every event of this request. It is read separately from
        // mRequestTimestamp, so the two can differ slightly.
        mTag = System.currentTimeMillis();
        AdEventUtil.trackAdRequestEvent("opneAds", getPlacementName(), placement, mTag);
    }

    public void callLoadRestrict() {
        final String errorMessage = "Ad Load Restrict";

        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("opneAds", getPlacementName(),
                    placement, errorMessage, getDuration(mRequestTimestamp),
                    mTag);
            // Unlike the internal failure path, this reports only the current adUnitId.
            mAdListener.onAdLoadFailed(adUnitId, errorMessage);
        }
    }

    public void callShowRestrict() {
        final String errorMessage = "Ad Show Restrict";
        // The show event is tracked even without a listener. With a listener, a load-failed event
        // is also tracked with the show-restrict message, and the failure is delivered as a
        // display failure.
        AdEventUtil.trackAdShowEvent("opneAds", getPlacementName(), placement, errorMessage, getDuration(mLastShowFailedTimestamp), isReady(),
                mTag, mErrorCode);

        if (mAdListener != null) {
            AdEventUtil.trackAdLoadFailedEvent("opneAds", getPlacementName(),
                    placement, errorMessage, getDuration(mRequestTimestamp),
                    mTag);
            mAdListener.onAdDisplayFailed(adUnitId, errorMessage);
        }
    }


    @CallSuper
    public void showAd(String placement) {
        AdLogger.log(TAG, "show ad for " + adUnitId);
        // The helper activity starts before the display check is armed, so the ten seconds count
        // from this call.
        startHelperActivity();

        checkAdDisplayCallback();
        mShowPlacement = placement;
        AdEventUtil.trackAdShowingEvent("opneAds", getPlacementName(), placement, mNetworkName,
                mCreativeId, mTag, adUnitId);
    }

    /**
     * Set the listener for open ad events.
     *
     * @param adListener listener
     */
    public void setAdListener(OpenAdsListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Should be called when an ad is to be disposed of.<br>
     */
    @Override
    @CallSuper
    public void destroyAd() {
        super.destroyAd();
        AdLogger.log(TAG, "destroy ad for " + adUnitId);
        // After this, internal callbacks only log and update status, because each one checks
        // mAdListener.
        mAdListener = null;
        mAdStatus = "Ad is idle";
        // Cancelling here stops a pending display check from starting the helper or reporting on a
        // destroyed helper.
        cancelCheckTimer();
    }

    /**
     * Control if the ad should be reloaded after failed.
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
}
