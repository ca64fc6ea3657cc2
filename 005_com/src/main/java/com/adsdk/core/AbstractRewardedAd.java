/*
 * Holds the shared lifecycle of a rewarded ad. A factory picks the subclass for the mediation,
 * startLoading marks a load as running, and the on* callbacks that follow either forward an event
 * to the app's RewardedAdListener or record a listener interrupt with AdTracker instead. They
 * record an interrupt when the listener is missing or the load is no longer running. Every on*
 * callback also logs and sends its own AdTracker event. The state field, pendingLoads and the
 * inherited parallelLoading and suppressShowFailed flags together decide whether a load result
 * reaches the listener. destroy drops the listener, so later callbacks are only tracked.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.rewarded.RewardedAdListener;

public abstract class AbstractRewardedAd extends BaseAd {
	/**
	 * Receives load, display, click, close and reward events; while it is null, each callback
	 * records an interrupt instead of notifying.
	 */
	public RewardedAdListener listener;
	/**
	 * RUNNING from startLoading until a load result is delivered; once IDLE, later load results go
	 * only to tracking.
	 */
	public AdState state = AdState.IDLE;
	/**
	 * Count of outstanding load requests, lowered by one on each load success or failure; with
	 * parallel loading, a failure reaches the listener only when the count hits zero.
	 */
	public int pendingLoads = 0;

	public AbstractRewardedAd(Activity activity, String nameInfo, String adUnitId) {
		super(activity, nameInfo, adUnitId);
	}

	public static AbstractRewardedAd create(Activity activity, Mediation mediation,
	                                        String nameInfo, String adPlacement, String adUnitId) {
		// Any mediation other than ADMOB falls back to DefaultRewardedAd, and only the ADMOB
		// variant receives the placement.
		if (mediation == Mediation.ADMOB) {
			return new RewardedAdController(activity, nameInfo, adPlacement, adUnitId);
		} else {
			return new DefaultRewardedAd(activity, nameInfo, adUnitId);
		}
	}


	@Override
	public void reportError(String adPlacement, String errorInfo){
		// Only the exact text "Ad Not Ready" is rewritten through resolveErrorInfo, before both
		// the show event and the base class see it.
		if ("Ad Not Ready".equals(errorInfo)){
			errorInfo = resolveErrorInfo(errorInfo);
		}
		AdTracker.trackAdShow(AdFormat.REWARDED, adName, adPlacement, errorInfo, adInfo);
		super.reportError(adPlacement, errorInfo);
	}

	@Override
	public void startLoading(String adUnitId, Mediation mediation) {
		// Both flags are cleared and the state set before the base load starts, so any callback
		// that load triggers sees a fresh RUNNING state.
		parallelLoading = false;
		suppressShowFailed = false;
		state = AdState.RUNNING;
		super.startLoading(adUnitId, mediation);
	}

	/**
	 * Stores the hosting activity and placement for later reporting, then tracks the showing
	 * attempt with the token and adapter class kept from the last onLoaded.
	 */
	public void show(Activity parentActivity, String adPlacement) {
		Logger.debug("OxRewardedAd", "show ad for " + adName);
		setActivity(parentActivity);
		placement = adPlacement;
		AdTracker.trackAdShowing(AdFormat.REWARDED, adName, adPlacement, token, adapterClass);
	}

	/**
	 * 设置激励广告回调
	 */
	public void setListener(RewardedAdListener listener) {
		this.listener = listener;
	}

	@Override
	public void destroy() {
		super.destroy();
		Logger.debug("OxRewardedAd", "destroy ad for " + adName);
		// The listener is cleared after the base teardown, so any callback arriving later is
		// tracked as "listener is null".
		listener = null;
		status = "Ad is idle";
		clearPending();
	}

	@Override
	public void reportStatus(String adPlacement) {
		super.reportStatus(adPlacement);
		AdTracker.trackAdRequestDefault(AdFormat.REWARDED, adName, adPlacement);
	}

	@Override
	public void onDisplayFailed(String adPlacement, String error) {
		// Forwards the error only; unlike onShowFailed it neither clears pending state nor sends a
		// tracking event.
		if (listener != null) {
			listener.onAdDisplayFailed(error);
		}
	}

	public void onLoaded(String adPlacement, String adUnitId, long duration, String adNetwork, String token,
							String adType, int retry, long retryDuration,
							String adapterClass, double value) {
		Logger.debug("OxRewardedAd", "Ad loaded for " + adPlacement);
		this.token = token;
		this.adapterClass = adapterClass;
		status = "Ad load success";
		// A success is delivered even when other parallel requests are still pending, since only
		// the failure path looks at parallelLoading.
		pendingLoads--;
		if (listener != null && state == AdState.RUNNING) {
			// Going IDLE before notifying means a second success from a parallel request takes the
			// "load status idle" branch instead of calling onAdLoaded again.
			setIdle();
			listener.onAdLoaded();
		} else if (listener == null) {
			// Without a listener the load still counts as finished, so the state returns to IDLE.
			setIdle();
			AdTracker.trackListenerInterrupt(AdFormat.REWARDED, adPlacement, adUnitId, "Ad_Loaded", "listener is null");
		} else if (state == AdState.IDLE) {
			AdTracker.trackListenerInterrupt(AdFormat.REWARDED, adPlacement, adUnitId, "Ad_Loaded", "load status idle");
		}
		AdTracker.trackAdLoaded(AdFormat.REWARDED, adPlacement, adUnitId, duration, adNetwork, token, adType, retry, retryDuration, adapterClass, value);
	}

	public void onLoadFailed(String adPlacement, String errorInfo, String adUnitId, long duration) {
		Logger.debug("OxRewardedAd", "Ad failed to load for " + adPlacement + ", error info: " + errorInfo);
		status = "Ad load failed";
		pendingLoads--;
		// with parallel loading, the failure is only reported once no request is left
		if (listener != null && !(parallelLoading && pendingLoads != 0) && state == AdState.RUNNING) {
			setIdle();
			listener.onAdLoadFailed(errorInfo);
		} else if (listener == null) {
			setIdle();
			AdTracker.trackListenerInterrupt(AdFormat.REWARDED, adPlacement, adUnitId, "Ad_Failed", "listener is null");
		} else if (state == AdState.IDLE) {
			AdTracker.trackListenerInterrupt(AdFormat.REWARDED, adPlacement, adUnitId, "Ad_Failed", "load status idle");
		} else {
			// Reached only with a listener, a RUNNING state and parallel requests still pending;
			// for example, with parallelLoading and pendingLoads at 2, the first failure leaves 1
			// and lands here, and the second leaves 0 and reports through the first branch.
			AdTracker.trackListenerInterrupt(AdFormat.REWARDED, adPlacement, adUnitId, "Ad_Failed", "ReloadingInLoadFailed");
		}
		AdTracker.trackAdFailed(AdFormat.REWARDED, adName, adUnitId, errorInfo, duration);
	}

	public void onDisplayed(String adPlacement, String adUnitId, String adNetwork, String token,
							   String adType, int retry, long retryDuration,
							   String adapterClass, double value) {
		Logger.debug("OxRewardedAd", "Ad displayed for " + adPlacement);
		clearPending();
		status = "Ad has already shown";
		// Showing clears any pending work, and displayTime records the impression time in epoch
		// milliseconds.
		displayTime = System.currentTimeMillis();
		if (listener != null) {
			listener.onAdDisplayed();
		} else {
			AdTracker.trackListenerInterrupt(AdFormat.REWARDED, adPlacement, adUnitId, "Ad_Showing", "listener is null");
		}
		AdTracker.trackAdImpression(AdFormat.REWARDED, adName, adUnitId, adNetwork, token, adType, retry, retryDuration, adapterClass, value);
	}

	public void onShowFailed(String adPlacement, String errorInfo, String adUnitId, String adNetwork, String token,
								String adType, int retry,
								String adapterClass, long duration) {
		Logger.debug("OxRewardedAd", "Ad display failed for " + adPlacement + ", error info: " + errorInfo);
		clearPending();
		// A failure is forwarded only when a listener exists and suppressShowFailed, which each
		// startLoading clears, is still false; otherwise an interrupt is tracked with a reason
		// chosen by that flag.
		if (listener != null && !suppressShowFailed) {
			listener.onAdDisplayFailed(errorInfo);
		} else {
			if (!suppressShowFailed) {
				AdTracker.trackListenerInterrupt(AdFormat.REWARDED, adPlacement, adUnitId, "Ad_Show_Failed", "ReloadingInDisplayFailed");
			} else {
				AdTracker.trackListenerInterrupt(AdFormat.REWARDED, adPlacement, adUnitId, "Ad_Show_Failed", "listener is null");
			}
		}
		AdTracker.trackAdShowFailed(AdFormat.REWARDED, adName, adUnitId, adNetwork, token, adType, retry, adapterClass, errorInfo, duration);
	}

	public void onClicked(String adPlacement, String adUnitId, String adNetwork, String token,
							 String adType, int retry,
							 String adapterClass, double value) {
		Logger.debug("OxRewardedAd", "Ad clicked for " + adPlacement);
		if (listener != null) {
			listener.onAdClicked();
		} else {
			AdTracker.trackListenerInterrupt(AdFormat.REWARDED, adPlacement, adUnitId, "Ad_Click", "listener is null");
		}
		AdTracker.trackAdClick(AdFormat.REWARDED, adName, adUnitId, adNetwork, token, adType, retry, adapterClass, value);
	}

	public void onClosed(String adPlacement, String adUnitId, String adNetwork, String token,
							String adType, int retry, long retryDuration, String adapterClass,
							double value, long duration) {
		Logger.debug("OxRewardedAd", "Ad closed for " + adPlacement);
		clearPending();
		if (listener != null) {
			listener.onAdClosed();
		} else {
			AdTracker.trackListenerInterrupt(AdFormat.REWARDED, adPlacement, adUnitId, "Ad_Close", "listener is null");
		}
		AdTracker.trackAdClose(AdFormat.REWARDED, adName, adUnitId, adNetwork, token, adType, retry, retryDuration, adapterClass, value, duration);
	}

	public void onRewarded(AdReward adReward, String adPlacement, String adUnitId, String adNetwork,
	                          String token, int retry,
	                          String adapterClass, double value) {
		Logger.debug("OxRewardedAd", "onUserRewarded: " + adPlacement);
		if (listener != null) {
			listener.onUserRewarded(adReward);
		} else {
			AdTracker.trackListenerInterrupt(AdFormat.REWARDED, adPlacement, adUnitId, "Ad_GottenCredit", "listener is null");
		}
		// Reward tracking runs whether or not a listener received the reward.
		AdTracker.trackAdGottenCredit(AdFormat.REWARDED, adPlacement, adUnitId, null,
				adNetwork, token, retry, adapterClass, value);
	}

	/**
	 * Called when a load result is delivered or no listener is set; in this class only
	 * startLoading moves the state back to RUNNING.
	 */
	public void setIdle(){
		state = AdState.IDLE;
	}

	public enum AdState {
		RUNNING,
		IDLE
	}
}
