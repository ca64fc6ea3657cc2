/*
 * Loads a banner through the Google next-gen mobile ads SDK by trying the configured ad unit ids
 * one after another until one loads. A failed id moves on to the next one, and only the failure of
 * the last id is passed on as a load failure. After a load succeeds, the event and refresh
 * callbacks are attached to the returned BannerAd. They report each event to AdEventReporter and
 * forward it to the base class on the main thread. The shared fields adView, loaded, requestIndex,
 * currentAdUnitId and lastRequest carry the state between loadAd, the callbacks, show and destroy.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public class NextGenBannerAd extends BaseBannerAd {

	public AdView adView;
	/**
	 * Written from the load and refresh callbacks and read through isLoaded, so volatile makes
	 * each write visible to other threads.
	 */
	public volatile boolean loaded;

	public boolean refreshEnabled = true;

	public NextGenBannerAd(Activity activity, String adKey, String adType) {
		super(activity, adKey, adType);
	}

	@Override
	public void loadAd(String requestId, boolean force) {
		super.loadAd(requestId, force);
		loaded = false;
		this.requestId = requestId;
		// Starts at -1 so that the increment in loadNextAdUnit makes the first attempt use index
		// 0.
		requestIndex = -1;
		
		AdLog.debug("Request NextGenBannerAdHelper \uff0c" + requestId + ", mAdUnitIds : " + this.adUnitIds.toString());
		loadNextAdUnit();
	}

	/**
	 * Advances to the next ad unit id and starts a fresh load with it. With three ids, the
	 * attempts use indices 0, 1 and 2, and lastRequest becomes true only at index 2. An empty id
	 * list returns before any load, so no callback is fired.
	 */
	private void loadNextAdUnit() {
		requestIndex++;
		if (adUnitIds.isEmpty()) {
			return;
		}
		lastRequest = !adUnitIds.isEmpty() && requestIndex == adUnitIds.size() - 1;
		currentAdUnitId = (String) adUnitIds.get(requestIndex);

		AdLog.debug("Request NextGenBannerAdHelper frequency " + requestIndex + ", id = " + currentAdUnitId);

		prepareFormat(adFormat);
		loaded = false;
		// The view from the previous attempt is destroyed so that each attempt loads into a new
		// AdView.
		if (adView != null) {
			adView.destroy();
		}
		adView = new AdView(activity);

		reset();

		AdSize adSize = createAdSize(activity);
		BannerAdRequest adRequest = new BannerAdRequest.Builder(currentAdUnitId, adSize).build();
		adView.loadAd(adRequest, new AdLoadCallback<BannerAd>() {

			@Override
			public void onAdLoaded(BannerAd bannerAd) {
				AdLoadCallback.super.onAdLoaded(bannerAd);
				// Callbacks are attached only once the load succeeds, so clicks, impressions and
				// refreshes are reported only for the ad that actually loaded.
				bannerAd.setAdEventCallback(eventCallback);
				bannerAd.setBannerAdRefreshCallback(refreshCallback);
				loaded = true;

				final String mediation = getAdapterClassName();
				AdEventReporter.reportAdAdapterLoadedNoFloor(adFormat, currentAdUnitId, requestId, elapsedSince(requestTime), null, mediation, null, 0, 0, null, 0, retryCount);

				// The qualified super call reaches BaseBannerAd.onAdLoaded rather than the
				// callback's own method of the same name. The call is posted so that it runs on
				// the main thread.
				postOnMain(() -> NextGenBannerAd.super.onAdLoaded(currentAdUnitId, requestId, elapsedSince(requestTime), null, mediation, null,0, 0, null, 0));
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				AdLoadCallback.super.onAdFailedToLoad(loadAdError);
				AdLog.logAdmobLoadFail(loadAdError);
				loaded = false;
				AdEventReporter.reportAdAdapterFailed(adFormat, currentAdUnitId, requestId, loadAdError.getMessage(), elapsedSince(requestTime), retryCount);
				// A null adView means destroy has run, and then the failure is only reported, not
				// acted on.
				if (adView != null) {
					// Only the last id in the list ends the waterfall with a failure. Any earlier
					// id tries the next one.
					if (lastRequest) {
						postOnMain(() -> onAdLoadFailed(currentAdUnitId, loadAdError.getCode() + "", loadAdError.getMessage(), requestId, elapsedSince(requestTime)));
					} else {
						postOnMain(() -> {
							// Checked again because destroy may run between posting this task and
							// running it.
							if (adView != null) {
								loadNextAdUnit();
							}
						});
					}
				}

			}
		});
	}

	/**
	 * Returns null if the view, the loaded ad or its response info is missing, for example before
	 * any load has succeeded.
	 */
	public final String getAdapterClassName() {
		BannerAd bannerAd = adView == null ? null : adView.getBannerAd();
		ResponseInfo info = bannerAd == null ? null : bannerAd.getResponseInfo();
		return info == null ? null : info.getAdapterClassName();
	}

	/**
	 * A failed refresh is reported straight away as a load failure and does not move on to the
	 * other ad unit ids.
	 */
	public final BannerAdRefreshCallback refreshCallback = new BannerAdRefreshCallback() {
		@Override
		public void onAdFailedToRefresh(LoadAdError loadAdError) {
			BannerAdRefreshCallback.super.onAdFailedToRefresh(loadAdError);
			AdLog.logAdmobLoadFail(loadAdError);
			loaded = false;
			AdEventReporter.reportAdRefreshFailed(adFormat, currentAdUnitId, requestId, loadAdError.getMessage(), elapsedSince(requestTime), retryCount);
			if (adView != null) {
				postOnMain(() -> onAdLoadFailed(currentAdUnitId, loadAdError.getCode() + "", loadAdError.getMessage(), requestId, elapsedSince(requestTime)));
			}
		}

		@Override
		public void onAdRefreshed() {
			BannerAdRefreshCallback.super.onAdRefreshed();
			loaded = true;

			final String mediation = getAdapterClassName();
			AdEventReporter.reportAdAdapterRefresh(adFormat, currentAdUnitId, requestId, elapsedSince(requestTime), null, mediation, null, 0, 0, null, 0, retryCount);

			// A successful refresh goes through the same onAdLoaded path as the first load, with
			// the new adapter name.
			postOnMain(() -> onAdLoaded(currentAdUnitId, requestId, elapsedSince(requestTime), null, mediation, null,0, 0, null, 0));
		}
	};

	public final BannerAdEventCallback eventCallback = new BannerAdEventCallback() {
		@Override
		public void onAdClicked() {
			BannerAdEventCallback.super.onAdClicked();
			final String mediation = getAdapterClassName();

			AdEventReporter.reportAdAdapterClick(adFormat, currentAdUnitId, requestId, null, mediation, null, 0, null, 0, retryCount, retryCount);
			postOnMain(() -> NextGenBannerAd.super.onAdClicked(currentAdUnitId, placement, null, mediation, null, 0, null, 0));
		}

		@Override
		public void onAdDismissedFullScreenContent() {
			BannerAdEventCallback.super.onAdDismissedFullScreenContent();
		}

		@Override
		public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
			BannerAdEventCallback.super.onAdFailedToShowFullScreenContent(fullScreenContentError);
		}

		@Override
		public void onAdImpression() {
			BannerAdEventCallback.super.onAdImpression();
			final String mediation = getAdapterClassName();
			AdEventReporter.reportAdAdapterImpression(adFormat, currentAdUnitId, requestId, null, mediation, "", 0, 0, null, 0, retryCount, retryCount);
			postOnMain(() -> onAdDisplayed(currentAdUnitId, placement, null, mediation, "",0, 0, null, 0));
		}

		@Override
		public void onAdPaid(AdValue adValue) {
			BannerAdEventCallback.super.onAdPaid(adValue);
			// Falls back to "unknown" so the revenue report always carries a mediation name.
			final String mediation = getAdapterClassName() == null ? "unknown" : getAdapterClassName();
			AdEventReporter.reportNextGenImpressionRevenue(currentAdUnitId, adFormat, mediation, adValue, placement, retryCount, retryCount);
		}

		@Override
		public void onAdShowedFullScreenContent() {
			BannerAdEventCallback.super.onAdShowedFullScreenContent();
			postOnMain(() -> onAdOpened());
		}
	};

	@Override
	public void show(ViewGroup adContainer, String controller) {
		if (adView != null && adContainer != null) {
			// The controller gets null when the ad is loaded and "Ad Not Ready" otherwise. The
			// view is still attached when the ad is not loaded.
			onCallbackResult(controller, isLoaded() ? null : "Ad Not Ready");
			// When the memory limit is reached, the view is not attached and only the limit is
			// reported.
			if (OxRemoteConfigHelper.isMemoryLimitReached(adFormat)) {
				AdEventReporter.reportMemoryLimited(adFormat, currentAdUnitId, controller, retryCount);
				return;
			}

			adView.setVisibility(View.VISIBLE);
			// An Android View can have only one parent, so it is detached from any earlier
			// container before it is added to this one.
			AppUtils.removeFromParent(adView);
			adContainer.removeAllViews();
			adContainer.addView(adView);
			super.show(adContainer, controller);
		} else {
			onCallbackResult(controller, "AdView is null or AdContainer is null");
		}
	}

	@Override
	public void hide() {
		if (adView == null) {
			return;
		}
		adView.setVisibility(View.GONE);
		reset();
	}

	private void reset() {

	}

	@Override
	public void destroy() {
		// The callbacks are cleared before the view is destroyed so that the SDK does not call
		// back into this object. Setting adView to null makes any pending failure handlers skip
		// their work.
		if (adView != null) {
			if (adView.getBannerAd() != null) {
				adView.getBannerAd().setBannerAdRefreshCallback(null);
				adView.getBannerAd().setAdEventCallback(null);
			}
			adView.destroy();
			adView = null;
		}
		super.destroy();
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public void pauseRefresh() {
		this.refreshEnabled = false;
		reset();
	}

	@Override
	public void resumeRefresh() {
		this.refreshEnabled = true;
	}

	/**
	 * Computes the screen width in dp as widthPixels divided by density, truncated. For example,
	 * 1080 px at a density of 2.75 gives 392 dp, which sizes the adaptive anchored banner. A
	 * context that is not an Activity gets the fixed BANNER size.
	 */
	public final AdSize createAdSize(Context context) {
		if (context instanceof Activity) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
			return AdSize.getLargeLandscapeAnchoredAdaptiveBannerAdSize(context, adWidth);
		}
		return AdSize.BANNER;
	}

}
