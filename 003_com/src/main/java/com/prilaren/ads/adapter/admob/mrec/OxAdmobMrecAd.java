/*
 * Wraps a Google Mobile Ads AdView of medium-rectangle size as a container ad. loadAdInternal
 * keeps the caller's load listener and, on the UI thread, creates the view once (paused, with its
 * listeners attached) and requests an ad. The AdListener sets the ready flag, records mediation
 * info, then reports the result to the stored listener on the UI thread. Clicks, impressions and
 * closes are logged and forwarded to the event listener, and paid events report revenue. Showing
 * puts the view in a container and resumes it only while auto-refresh is on; hiding, stopping and
 * destroying pause, hide or release it.
 */
package com.prilaren.ads.adapter.admob.mrec;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdInstance;
import com.adsdk.core.ContainerAdBase;
import com.adsdk.core.IdConfig;
import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Admob的MREC广告
 */
public class OxAdmobMrecAd extends ContainerAdBase {

	private static final String TAG = "OxAdmobMrecAd";

	private static final AdSize MREC_AD_SIZE = AdSize.MEDIUM_RECTANGLE;

	private final AdEventListener mInternalAdListener;

	/**
	 * Set true only by onAdLoaded and cleared on load failure or destroy; isReady also requires
	 * the view to still exist.
	 */
	private volatile boolean mIsReady;

	private AdView mAdView;

	/**
	 * Starts true, so a shown ad is resumed unless stopAutoRefresh was called first.
	 */
	private boolean mAutoRefresh = true;

	private final AdListener mAdLoadListener = new AdListener() {

		@Override
		public void onAdLoaded() {
			// The flag is set before the listener hears of the load, so isReady already returns
			// true inside its callback.
			mIsReady = true;
			onOxAdLoaded();
			notifyAdLoaded();
		}

		@Override
		public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
			mIsReady = false;
			String errMsg = loadAdError.getMessage();
			onOxAdLoadFail(errMsg);
			notifyAdLoadFailed(errMsg);
		}

		@Override
		public void onAdClicked() {
			AdEvents.logAdAdapterClick(getOxPlacementParams(), getAdEventParams());
			if(mInternalAdListener != null) {
				mInternalAdListener.onAdClicked(getAdEventParams());
			}
		}

		@Override
		public void onAdImpression() {
			// The params are marked shown first so the logged event and the forwarded listener
			// both see the shown state.
			getAdEventParams().markShown();
			AdEvents.logAdAdapterImpression(getOxPlacementParams(), getAdEventParams());
			if(mInternalAdListener != null) {
				mInternalAdListener.onAdImpression(getAdEventParams());
			}
		}

		@Override
		public void onAdClosed() {
			AdEvents.logAdAdapterClose(getOxPlacementParams(), getAdEventParams());
			if(mInternalAdListener != null) {
				mInternalAdListener.onAdClosed(getAdEventParams());
			}
		}
	};

	private final OnPaidEventListener mOnPaidEventListener = new OnPaidEventListener() {
		@Override
		public void onPaidEvent(@NonNull AdValue value) {
			// After destroyAd clears mAdView, revenue is still tracked but with null response
			// info.
			AdEvents.trackAdmobRevenue(mAdView == null ? null : mAdView.getResponseInfo(), value, getAdEventParams());
		}
	};

	public OxAdmobMrecAd(AdInstance adInstance, IdConfig idConfig, Context context, AdEventListener adEventListener) {
		super(adInstance, idConfig, context);
		mInternalAdListener = adEventListener;
	}

	/**
	 * Built once and reused by later loads; it uses the SDK manager's context, not the one given
	 * to the constructor.
	 */
	private void initializeAdViewIfNeeded() {
		if(mAdView != null) {
			return;
		}

		Context context = OxAdSdkManager.getInstance().getContext();
		mAdView = new AdView(context);
		// mAdView is already assigned, so this pauses the new view, which stays paused until
		// showAd or startAutoRefresh resumes it.
		internalStopAutoRefresh();
		mAdView.setAdSize(MREC_AD_SIZE);
		mAdView.setAdUnitId(getAdUnitId());
		mAdView.setAdListener(mAdLoadListener);
		mAdView.setOnPaidEventListener(mOnPaidEventListener);
	}

	private void notifyAdLoaded() {
		runOnUiThread(() -> {
			if(mAdListener != null) {
				mAdListener.onAdLoaded(OxAdmobMrecAd.this);
			}
		});
	}

	private void notifyAdLoadFailed(String errMsg) {
		runOnUiThread(() -> {
			if(mAdListener != null) {
				mAdListener.onAdLoadFailed(OxAdmobMrecAd.this, errMsg);
			}
		});
	}

	private void internalStopAutoRefresh() {
		if(mAdView != null) {
			mAdView.pause();
		}
	}

	@Override
	public void loadAdInternal(AbstractAd.AdLoadListener adLoadListener) {
		// Stored before the UI task is posted, so the load callbacks find the listener when they
		// report.
		mAdListener = adLoadListener;
		runOnUiThread(() -> {
			initializeAdViewIfNeeded();
			AdRequest request = new AdRequest.Builder().build();
			onOxAdRequest();
			mAdView.loadAd(request);
		});
	}

	@Override
	public void showAd(String s) {
		// no-op
	}

	@Override
	public void showAd(ViewGroup container, String s) {
		// Does nothing when the container is rejected or no view has been built by a load yet.
		if(isContainerValid(container) && mAdView != null) {
			if(mAutoRefresh) {
				mAdView.resume();
			}
			showAdToContainer(mAdView, container, s);
		}
	}

	@Override
	public boolean isReady() {
		return mIsReady && mAdView != null;
	}

	@Override
	public void destroyAd() {
		// Once released, the next loadAdInternal builds a fresh view because mAdView is null
		// again.
		runOnUiThread(() -> {
			if(mAdView != null) {
				mAdView.destroy();
				mAdView = null;
			}
			mIsReady = false;
		});
	}

	@Override
	public void setExtraParameter(@NonNull String key, @Nullable String value) {
		Logger.warn(TAG, "Admob MREC暂不支持setExtraParameter方法");
	}

	@Override
	public void onOxAdLoaded() {
		if(mAdView != null) {
			ResponseInfo responseInfo = mAdView.getResponseInfo();
			if (responseInfo != null) {
				String mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
				// Only the mediation adapter class name is known here; the other mediation fields
				// are passed as null or zero.
				getAdEventParams().setMediationInfo(null,
						mediationAdapterClassName,
						null, 0,
						0L,
						null, 0);
			}
		}
		super.onOxAdLoaded();
	}

	@Override
	public void stopAutoRefresh() {
		mAutoRefresh = false;
		internalStopAutoRefresh();
	}

	@Override
	public void startAutoRefresh() {
		mAutoRefresh = true;
		runOnUiThread(() -> {
			if(mAdView != null) {
				mAdView.resume();
			}
		});
	}

	@Override
	public void hidAd() {
		// The early return avoids posting when there is no view; the check is repeated inside
		// because destroyAd may clear it before the task runs.
		if(mAdView == null) {
			return;
		}
		runOnUiThread(() -> {
			if(mAdView != null) {
				mAdView.setVisibility(View.GONE);
			}
			internalStopAutoRefresh();
		});
	}

}
