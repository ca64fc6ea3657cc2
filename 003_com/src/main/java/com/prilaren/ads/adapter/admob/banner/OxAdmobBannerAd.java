/*
 * Wraps a single AdMob AdView as the SDK's BannerAd. The view is created lazily on the UI thread
 * at the first load and reused for later loads until destroyAd drops it. AdMob load callbacks set
 * mIsReady and report to both the per-load listener and the internal event listener. Impression,
 * click, close and paid events are logged through AdEvents. Refresh is controlled by pausing and
 * resuming the view: the view starts paused, and mAutoRefresh decides whether showAd resumes it.
 * Banner requests are plain AdRequests with no dynamic floor.
 */
package com.prilaren.ads.adapter.admob.banner;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdInstance;
import com.adsdk.core.BannerAd;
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

public class OxAdmobBannerAd extends BannerAd {

    private static final String TAG = "OxAdmobBannerAd";

    private AdView mAdView;

    /**
     * Receives load, impression, click and close events; it may be null, and each use checks for
     * that.
     */
    private final AdEventListener mInternalAdListener;

    /**
     * Read only in getAdSize when the view is first created, so changing it after the first load
     * does not resize an existing view.
     */
    protected boolean mAdaptive;

    private boolean mAutoRefresh = true;

    /**
     * Volatile because it is written from AdMob callbacks and from a UI-thread task, while isReady
     * may be read from any thread.
     */
    private volatile boolean mIsReady;

    public OxAdmobBannerAd(AdInstance adInstance, IdConfig idConfig, Context context, AdEventListener internalAdListener) {
        super(adInstance, idConfig, context);

        mInternalAdListener = internalAdListener;
    }

    private void initializeAdViewIfNeeded() {
        if (mAdView != null) {
            return;
        }
        // The view is built with the SDK manager's context, not the context passed to the
        // constructor.
        Context context = OxAdSdkManager.getInstance().getContext();
        mAdView = new AdView(context);
        // Starts paused so the banner does not refresh before showAd or startAutoRefresh resumes
        // it.
        internalStopAutoRefresh();
        mAdView.setAdSize(getAdSize(context));
        mAdView.setAdUnitId(getAdUnitId());
        mAdView.setAdListener(mAdLoadListener);
        mAdView.setOnPaidEventListener(mOnPaidEventListener);
    }

    private final AdListener mAdLoadListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            mIsReady = true;
            OxAdmobBannerAd.this.onOxAdLoaded();
            OxAdmobBannerAd.this.notifyAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            mIsReady = false;
            String errMsg = loadAdError.getMessage();
            OxAdmobBannerAd.this.onOxAdLoadFail(errMsg);
            OxAdmobBannerAd.this.notifyAdLoadFailed(errMsg);
        }

        @Override
        public void onAdClicked() {
            AdEvents.logAdAdapterClick(OxAdmobBannerAd.this.getOxPlacementParams(), OxAdmobBannerAd.this.getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(getAdEventParams());
            }
        }

        @Override
        public void onAdImpression() {
            OxAdmobBannerAd.this.getAdEventParams().markShown();
            AdEvents.logAdAdapterImpression(OxAdmobBannerAd.this.getOxPlacementParams(), OxAdmobBannerAd.this.getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdImpression(getAdEventParams());
            }
        }

        @Override
        public void onAdClosed() {
            AdEvents.logAdAdapterClose(OxAdmobBannerAd.this.getOxPlacementParams(), OxAdmobBannerAd.this.getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(OxAdmobBannerAd.this.getAdEventParams());
            }
        }
    };

    private final OnPaidEventListener mOnPaidEventListener = new OnPaidEventListener() {

        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            // The response info is null if the view has already been destroyed.
            AdEvents.trackAdmobRevenue(mAdView == null ? null : mAdView.getResponseInfo(), adValue, OxAdmobBannerAd.this.getAdEventParams());
        }
    };

    private void notifyAdLoaded() {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoaded(OxAdmobBannerAd.this);
            }
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(getAdEventParams());
            }
        });
    }

    private void notifyAdLoadFailed(String errorMessage) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(this, errorMessage);
            }
            if (mInternalAdListener != null) {
                // -1 stands in for an error code because only the message is passed on from the
                // load error.
                mInternalAdListener.onAdLoadFailed(getAdEventParams(), -1, errorMessage);
            }
        });
    }

    private void internalStopAutoRefresh() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Adaptive size uses the screen width in dp: for example, 1080 px at density 2.75 gives 392
     * dp. The metrics are copied into a new object before use.
     */
    private AdSize getAdSize(Context context) {
        if (!mAdaptive) {
            return AdSize.BANNER;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setTo(context.getResources().getDisplayMetrics());

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (metrics.widthPixels / metrics.density));
    }

    public void setAdaptive(boolean adaptive) {
        mAdaptive = adaptive;
    }

    @Override
    public void loadAdInternal(AbstractAd.AdLoadListener adLoadListener) {
        // Stored before posting so that callbacks from this load reach the new listener.
        mAdListener = adLoadListener;

        runOnUiThread(() -> {
            initializeAdViewIfNeeded();
            AdRequest request = new AdRequest.Builder().build();
            onOxAdRequest();
            mAdView.loadAd(request);
        });
    }

    @Override
    public void showAd(String placementName) {
        // Do nothing
    }

    @Override
    public void showAd(ViewGroup container, String placementName) {
        // Does nothing until a load has created the view.
        if (!isContainerValid(container) || mAdView == null) {
            return;
        }

        // Honours a stopAutoRefresh call made before showing by leaving the view paused.
        if (mAutoRefresh) {
            mAdView.resume();
        }

        showAdToContainer(mAdView, container, placementName);
    }

    @Override
    public boolean isReady() {
        return mIsReady && mAdView != null;
    }

    @Override
    public void destroyAd() {
        // After this runs, the next loadAdInternal builds a fresh view through
        // initializeAdViewIfNeeded.
        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.destroy();
                mAdView = null;
            }

            mIsReady = false;
        });
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        Logger.log(TAG, "Admob Banner暂不支持setExtraParameter方法");
    }

    @Override
    public void onOxAdLoaded() {
        if (mAdView != null) {
            ResponseInfo responseInfo = mAdView.getResponseInfo();
            if (responseInfo != null) {
                String adapterName = responseInfo.getMediationAdapterClassName();
                // Only the mediation adapter class name is recorded; the other fields are left
                // empty or zero.
                getAdEventParams().setMediationInfo(null, adapterName, null, 0, 0L, null, 0.0);
            }
        }
        super.onOxAdLoaded();
    }

    @Override
    public void stopAutoRefresh() {
        // Clearing the flag first keeps a later showAd from resuming refresh.
        mAutoRefresh = false;
        internalStopAutoRefresh();
    }

    @Override
    public void startAutoRefresh() {
        mAutoRefresh = true;
        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.resume();
            }
        });
    }

    @Override
    public void hidAd() {
        // This early check avoids posting a task when no view exists. The check inside is still
        // needed, because destroyAd may clear the view before the task runs.
        if (mAdView == null) {
            return;
        }

        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
            // mAutoRefresh is left as it was, so a later showAd resumes refresh again if the flag
            // is still set.
            internalStopAutoRefresh();
        });
    }
}
