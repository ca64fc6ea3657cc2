/*
 * Wraps an interstitial ad behind one load state and one listener, for either AdMob or AppLovin
 * MAX, picked by the static factory. A load sets the state to RUNNING, and the first load result
 * sets it back to IDLE. Each network callback (loaded, failed, displayed, display failed, clicked,
 * closed) goes to the InterstitialAdListener only when the listener is set and the state or reload
 * flags allow it. Otherwise the callback is recorded as a listener interrupt with a reason. Every
 * callback is also tracked through AdEventTracker, and display callbacks cancel the display check
 * that show starts.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;

/**
 * Base class for interstitial ad wrappers. Keeps a RUNNING / IDLE load state,
 * forwards lifecycle events to the InterstitialAdListener and tracks them.
 */
public abstract class AdBase extends FullscreenAdBase{
    /**
     * Set to null by destroy; after that every callback skips the listener and records a "listener
     * is null" interrupt instead.
     */
    public InterstitialAdListener listener;
    /**
     * RUNNING only between loadWithMediation and the first load result that calls setIdle; a load
     * result that arrives while IDLE is tracked but never reaches the listener.
     */
    public State state = State.IDLE;

    /**
     * Lowered by one on each load result; onLoadFailed compares it with zero to tell whether a
     * failure during a scheduled retry is the last outstanding one.
     */
    public int loadAdCount = 0;

    public AdBase(Activity activity, String adUnit, String configType) {
        super(activity, adUnit, configType);
    }

    /**
     * Only Mediation.ADMOB yields the AdMob wrapper, which also receives the Adx unit id; any
     * other value, including null, falls through to the MAX adapter, which ignores adUnitIdAdx.
     */
    public static AdBase create(Activity activity, Mediation mediation, String adUnitId, String adUnitIdAdx, String configType) {
        if (mediation == Mediation.ADMOB) {
            return new InterstitialAdWrapper(activity, adUnitId, adUnitIdAdx, configType);
        }
        return  new MaxInterstitialAdapter(activity, adUnitId, configType);
    }

    @Override
    public void clearFailureTimer(String requestId, String failureReason) {
        // A null reason, which means a successful show, fails equals and passes through unchanged;
        // only the exact "Ad Not Ready" text is expanded by describeFailure before it is both
        // tracked and handed to the superclass.
        if ("Ad Not Ready".equals(failureReason)) {
            failureReason = describeFailure(failureReason);
        }
        AdEventTracker.trackAdShow(AdFormat.INTERSTITIAL, adUnitId, requestId, failureReason, configType);
        super.clearFailureTimer(requestId, failureReason);
    }

    @Override
    public void loadWithMediation(String requestId, Mediation mediation) {
        // Clearing both reload flags means a failure from this new load is judged fresh; the state
        // is set to RUNNING before the superclass starts the request, so a result that arrives
        // during that call is already accepted.
        retryScheduled = false;
        reloadRequested = false;
        state = State.RUNNING;
        super.loadWithMediation(requestId, mediation);
    }

    /**
     * Shows the ad: starts the display check, stores the request id and tracks the show.
     */
    public void show(Activity context, String requestId){
        Logger.logDebugTagged("OxInterstitialAd", "show ad for " + adUnitId);
        scheduleDisplayCheck(context);
        adInfo = requestId;
        // networkName and creativeId are the values stored by the most recent onLoaded, so a show
        // before any load reports them empty.
        AdEventTracker.trackAdShowing(AdFormat.INTERSTITIAL, adUnitId, requestId, networkName, creativeId);
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        // The superclass is destroyed first, then the listener is dropped, so callbacks that still
        // arrive are only tracked.
        super.destroy();
        Logger.logDebugTagged("OxInterstitialAd", "destroy ad for " + adUnitId);
        listener = null;
        mAdStatus = "Ad is idle";
        cancelDisplayCheck();
    }

    @Override
    public void startLoading(String requestId) {
        super.startLoading(requestId);
        AdEventTracker.trackAdRequestDefault(AdFormat.INTERSTITIAL, adUnitId, requestId);
    }

    @Override
    public void notifyDisplayFailed(String requestId, String systemError) {
        // Reports only the system error to the listener; with no listener nothing is reported or
        // tracked here.
        if (listener != null) {
            listener.onAdDisplayFailed(systemError);
        }
    }

    public void onLoaded(String adUnitId, String requestId, long loadLatencyMs, String size, String networkName, String waterfallName, int networkResponsesCount, long waterfallLatencyMs, String creativeId, double estimatedRevenue) {
        Logger.logDebugTagged("OxInterstitialAd", "Ad loaded for " + adUnitId);
        this.networkName = networkName;
        this.creativeId = creativeId;
        mAdStatus = "Ad load success";
        // Decremented before the branch so the count reflects this result in the log and for later
        // failures.
        loadAdCount--;
        Logger.logDebug("loadAdCount == " + loadAdCount);
        // A loaded result is delivered only when the listener is set and a load is RUNNING.
        if (listener != null && state == AdBase.State.RUNNING) {
            // Going idle before the callback keeps the RUNNING state that a new load started from
            // inside onAdLoaded would set.
            setIdle();
            listener.onAdLoaded();
        } else if (listener == null) {
            setIdle();
            AdEventTracker.trackListenerInterrupt(AdFormat.INTERSTITIAL, adUnitId, requestId, "Ad_Loaded", "listener is null");
        } else if (state == AdBase.State.IDLE) {
            AdEventTracker.trackListenerInterrupt(AdFormat.INTERSTITIAL, adUnitId, requestId, "Ad_Loaded", "load status idle");
        }
        // The load itself is tracked in every branch, including the interrupted ones.
        AdEventTracker.trackAdLoaded(AdFormat.INTERSTITIAL, adUnitId, requestId, loadLatencyMs, size, networkName, waterfallName, networkResponsesCount, waterfallLatencyMs, creativeId, estimatedRevenue);
    }

    public void onLoadFailed(String adUnitId, String message, String requestId, long loadLatencyMs) {
        Logger.logDebugTagged("OxInterstitialAd", "Ad failed to load for " + adUnitId + ", error info: " + message);

        mAdStatus = "Ad load failed";
        loadAdCount--;
        Logger.logDebug("onAdLoadFailed loadAdCount == " + loadAdCount + ", mIsReloadingInLoadFailed == " + retryScheduled);
        // A failure reaches the listener when no retry is scheduled, or when it is the last
        // pending load. For example, with retryScheduled true and loadAdCount going from 2 to 1,
        // this test fails; with a listener and RUNNING, the final else branch records
        // "ReloadingInLoadFailed" and the state stays RUNNING.
        if (listener != null && (!retryScheduled || loadAdCount == 0) && state == AdBase.State.RUNNING) {
            setIdle();
            listener.onAdLoadFailed(message);
        } else if (listener == null) {
            setIdle();
            AdEventTracker.trackListenerInterrupt(AdFormat.INTERSTITIAL, adUnitId, requestId, "Ad_Failed", "listener is null");
        } else if (state == AdBase.State.IDLE) {
            AdEventTracker.trackListenerInterrupt(AdFormat.INTERSTITIAL, adUnitId, requestId, "Ad_Failed", "load status idle");
        } else {
            AdEventTracker.trackListenerInterrupt(AdFormat.INTERSTITIAL, adUnitId, requestId, "Ad_Failed", "ReloadingInLoadFailed");
        }
        AdEventTracker.trackAdFailed(AdFormat.INTERSTITIAL, this.adUnitId, requestId,  message, loadLatencyMs);
    }

    public void onDisplayed(String adUnitId, String adInfo, String size, String networkName, String waterfallName, int totalWaterfallNetworks, long waterfallLatencyMs, String creativeId, double estimatedRevenue) {
        Logger.logDebugTagged("OxInterstitialAd", "Ad displayed for " + adUnitId);
        // Ends the check that show started, since the ad did appear.
        cancelDisplayCheck();
        mAdStatus = "Ad has already shown";
        // Timestamp of the latest successful display, in epoch milliseconds.
        mLatestShowTimestamp = System.currentTimeMillis();
        if (listener != null) {
            listener.onAdDisplayed();
        } else {
            AdEventTracker.trackListenerInterrupt(AdFormat.INTERSTITIAL, adUnitId, adInfo, "Ad_Showing", "listener is null");
        }
        AdEventTracker.trackAdImpression(AdFormat.INTERSTITIAL, this.adUnitId, adInfo, size, networkName, waterfallName, totalWaterfallNetworks, waterfallLatencyMs, creativeId, estimatedRevenue);
    }

    public void onDisplayFailed(String adUnitId, String message, String requestId, String size, String networkName, String waterfallName, int totalWaterfallNetworks, String creativeId, long waterfallLatencyMs) {
        Logger.logDebugTagged("OxInterstitialAd", "Ad display failed for " + adUnitId + ", error info: " + message);

        cancelDisplayCheck();
        // While a reload is requested, display failures are hidden from the listener and recorded
        // only as "ReloadingInDisplayFailed"; loadWithMediation clears that flag.
        if (listener != null && !reloadRequested) {
            listener.onAdDisplayFailed(message);
        } else if (!reloadRequested) {
            AdEventTracker.trackListenerInterrupt(AdFormat.INTERSTITIAL, adUnitId, requestId, "Ad_Show_Failed", "listener is null");
        } else {
            AdEventTracker.trackListenerInterrupt(AdFormat.INTERSTITIAL, adUnitId, requestId, "Ad_Show_Failed", "ReloadingInDisplayFailed");
        }
        AdEventTracker.trackAdShowFailed(AdFormat.INTERSTITIAL, this.adUnitId, requestId,  size, networkName, waterfallName, totalWaterfallNetworks, creativeId, message, waterfallLatencyMs);
    }

    public void onClicked(String adUnitId, String requestId, String size, String networkName, String waterfallName, int totalWaterfallNetworks, String creativeId, double estimatedRevenue) {
        Logger.logDebugTagged("OxInterstitialAd", "Ad clicked for " + adUnitId);
        if (listener != null) {
            listener.onAdClicked();
        } else {
            AdEventTracker.trackListenerInterrupt(AdFormat.INTERSTITIAL, adUnitId, requestId, "Ad_Click", "listener is null");
        }
        AdEventTracker.trackAdClick(AdFormat.INTERSTITIAL, this.adUnitId, requestId, size, networkName, waterfallName, totalWaterfallNetworks, creativeId, estimatedRevenue);
    }

    public void onClosed(String adUnitId, String requestId, String size, String networkName, String waterfallName, int totalWaterfallNetworks, long waterfallLatencyMs, String creativeId, double estimatedRevenue, long displayInterval) {
        Logger.logDebugTagged("OxInterstitialAd", "Ad closed for " + adUnitId);
        // Also cancels the display check, covering a close with no displayed callback before it.
        cancelDisplayCheck();
        if (listener != null) {
            listener.onAdClosed();
        } else {
            AdEventTracker.trackListenerInterrupt(AdFormat.INTERSTITIAL, adUnitId, requestId, "Ad_Close", "listener is null");
        }
        AdEventTracker.trackAdClose(AdFormat.INTERSTITIAL, this.adUnitId, requestId, size, networkName, waterfallName, totalWaterfallNetworks, waterfallLatencyMs, creativeId, estimatedRevenue, displayInterval);
    }

    /**
     * Also called from subclasses; while IDLE, later load results are tracked without reaching the
     * listener.
     */
    public void setIdle() {
        state = State.IDLE;
    }

    public enum State {
        RUNNING,
        IDLE,
    }
}
