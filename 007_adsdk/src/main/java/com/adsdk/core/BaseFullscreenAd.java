/*
 * Shared base for full-screen ads that adds retry and stuck-display handling on top of AdHelper.
 * Loads stamp timestamps and report a request; a failed load can schedule an exponential-backoff
 * reload on mainHandler2, and startDisplayCheck arms a 10-second timer on timerHandler that
 * force-closes the ad unless cancelDisplayCheck runs first. Reload flags come from remote config
 * at construction and are read again by refreshConfig. All three handlers use the main looper, so
 * scheduled work runs on the UI thread.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.android.ads.config.Mediation;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class BaseFullscreenAd extends AdHelper {

    // Ad types that keep retrying after the sixth failed load
    public static final Set<Class<?>> EXCLUDED_AD_CLASSES = Set.of(
            MaxInterstitialAdHelper.class,
            DefaultRewardedAd.class,
            MaxNativeAdLoader2.class,
            AppOpenAdHelper.class
    );

    public Activity activity;

    /**
     * Remote-config switches: isMReload enables retry after a failed load (returned by
     * isReloadOnNetworkBack), isMReloadForClose is returned by canReloadAfterClose.
     */
    public boolean isMReload;
    public boolean isMReloadForClose;
    /**
     * isReloadFailed marks that a retry cycle is under way; requestAd clears it together with
     * isShowFailed.
     */
    public boolean isReloadFailed = false;
    public boolean isShowFailed = false;
    public boolean stateFlag = false;

    /**
     * True when this object is none of EXCLUDED_AD_CLASSES; isInstance also matches subclasses of
     * those classes.
     */
    private boolean isNotExcludedType() {
        return EXCLUDED_AD_CLASSES.stream().noneMatch(cls -> cls.isInstance(this));
    }

    public final Handler mainHandler2 = new Handler(Looper.getMainLooper());
    public final Handler timerHandler = new Handler(Looper.getMainLooper());
    public final Handler retryHandler = new Handler(Looper.getMainLooper());

    public BaseFullscreenAd(Activity activity, String adId, String adUnitId) {
        super(adId, adUnitId);
        this.activity = activity;
        isMReload = isRemoteReloadEnabled();
        isMReloadForClose = isRemoteCloseReloadEnabled();
        AdLog.debugTagged("OxFullscreenAd", "mReload : " + isMReload);
    }

    @Override
    public void requestAd(String adUnitId, Mediation mediation) {
        AdLog.debugTagged("OxFullscreenAd", "Loading ad for " + adId);
        // Drops any pending backoff reload so an old retry cannot fire after a fresh request.
        mainHandler2.removeCallbacksAndMessages(null);
        isReloadFailed = false;
        isShowFailed = false;
        canReload = false;
        super.requestAd(adUnitId, mediation);
    }

    @Override
    public void refreshConfig() {
        super.refreshConfig();
        isMReload = isRemoteReloadEnabled();
        isMReloadForClose = isRemoteCloseReloadEnabled();
        AdLog.debugTagged("OxFullscreenAd", "OxRemoteConfigHelper Reload : " + isMReload + ", CloseReload" + isMReloadForClose);
    }

    @Override
    public void loadAd(String adUnitId, boolean isReload) {
        AdLog.debugTagged("OxFullscreenAd", "Loading ad for " + adId);
        mLoadAdUnitId = adUnitId;
        mLastLoadTime = System.currentTimeMillis();
        mRequestTime = System.currentTimeMillis();
        // Reported before mAdStatus changes, so the report carries the status left by the previous
        // request.
        AdEventReporter.reportAdRequest(mAdFormat, getAdUnitId(), adUnitId, mRequestInfo, mRequestTime, mAdStatus, isReload);
        mAdStatus = "Ad is loading";
    }

    public void reloadOnLoadFailed() {
        boolean available1 = NetworkUtils.isNetworkAvailable();
        AdLog.debug("reloadOnLoadFailed isNetworkAvailable : " + available1);
        // Retries only when reload is enabled remotely and a network is present; otherwise
        // mRetryAttempt is left unchanged.
        if (isReloadOnNetworkBack() && NetworkUtils.isNetworkAvailable()) {
            isReloadFailed = true;
            // The pre-increment counts this failure first: attempts 1 through 6 retry for every
            // type, later attempts only for the excluded classes.
            if (++mRetryAttempt <= 6 || !isNotExcludedType()) {
                AdLog.debugTagged("OxFullscreenAd", "mMaxRetryAttempt : " + mMaxRetryAttempt + ", mRetryAttempt : " + mRetryAttempt);
                // Delay is 2^min(mMaxRetryAttempt, mRetryAttempt) seconds; for example, the third
                // attempt with a cap of at least 3 gives 2^3 = 8 s = 8000 ms, and the cap stops
                // further growth.
                long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(mMaxRetryAttempt, mRetryAttempt)));
                AdLog.debugTagged("OxFullscreenAd", "delayMillis : " + delay);
                // Retries load mPendingUnitId, not the unit loaded last, and pass isReload=true so
                // the request is reported as a reload.
                mainHandler2.postDelayed(() -> loadAd(mPendingUnitId, true), delay);
            }
        }
    }


    public void onNetworkChanged(boolean enabled) {
    }


    @Override
    public boolean isReloadOnNetworkBack() {
        return isMReload;
    }


    @Override
    public boolean canReloadAfterClose() {
        return isMReloadForClose;
    }

    @Override
    public void destroy() {
        super.destroy();
        // adId is blanked after super.destroy, and pending retries and the display timer are
        // cancelled so no scheduled work runs on the destroyed ad.
        adId = "";
        mAdStatus = "Ad is idle";
        mainHandler2.removeCallbacksAndMessages(null);
        retryHandler.removeCallbacksAndMessages(null);
        cancelDisplayCheck();
    }


    public void startDisplayCheck(final Activity activity) {
        // Cancelling first keeps at most one pending check per ad.
        cancelDisplayCheck();
        long delay = 10_000;
        AdLog.debugTagged("OxFullscreenAd", "Check if ads are black or white after " + delay + " ms");
        timerHandler.postDelayed(() -> {
            // Skip the check when the host activity is already closing.
            if (activity.isFinishing()) {
                return;
            }
            // Relaunching the activity's own class with CLEAR_TOP and SINGLE_TOP brings the
            // existing instance back to the front and finishes any activities stacked above it.
            final Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            AdLog.debugTagged(
                    "OxFullscreenAd",
                    "Ad display failed for " + adId + ", error info: " + "Ads black screen or white screen, forced to close."
            );
            MaxSdkInitializer.disableCoreSdkDebug(activity);
            // The subclass then reports the forced close to its listener.
            forceCloseAd(adId, "Ads black screen or white screen, forced to close.");
        }, delay);
    }

    public void cancelDisplayCheck() {
        timerHandler.removeCallbacksAndMessages(null);
        AdLog.debugTagged("OxFullscreenAd", "cancel ads display check timer.");
    }

    public abstract void forceCloseAd(String adId, String message);
}
