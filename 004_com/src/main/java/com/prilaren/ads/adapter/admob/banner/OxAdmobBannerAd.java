/*
 * Wraps a Google Mobile Ads AdView as a banner on top of q1. loadAdInternal stores the result
 * listener, then on the UI thread lazily builds one AdView (paused, sized, with its listeners) and
 * requests an ad. The AdListener callbacks update mIsReady and pass load results to both the i1.a
 * listener and the internal listener on the UI thread; clicks, impressions and closes go to e and
 * to the internal listener. showAd(ViewGroup) resumes the view only when auto-refresh is on, then
 * attaches it. destroyAd drops the view, so the next load builds a new one.
 */
package com.prilaren.ads.adapter.admob.banner;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.a.b2;
import com.adsdk.a.e;
import com.adsdk.a.i;
import com.adsdk.a.i1;
import com.adsdk.a.q1;
import com.adsdk.a.r;
import com.adsdk.a.w0;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class OxAdmobBannerAd extends q1 {

    private static final String TAG = "OxAdmobBannerAd";

    /**
     * Created on the first load and reused by later loads until destroyAd sets it to null.
     */
    private AdView mAdView;

    /**
     * May be null; every use below checks it first.
     */
    private final i mInternalAdListener;

    /**
     * Volatile because it is written in SDK callbacks and in the posted destroy runnable, and read
     * by isReady.
     */
    private volatile boolean mIsReady;
    /**
     * Decides only whether showAd resumes the view; it starts true and is flipped by
     * stopAutoRefresh and startAutoRefresh.
     */
    private boolean mAutoRefresh = true;

    /**
     * The size is fixed when the AdView is built, so this must be set before the first load; a
     * later change only takes effect after destroyAd and a new load.
     */
    protected boolean mAdaptive;

    public OxAdmobBannerAd(b2 adConfig, w0 oxPlacementParams, Activity activity, i adEventListener) {
        super(adConfig, oxPlacementParams, activity);
        mInternalAdListener = adEventListener;
    }

    private final AdListener mAdLoadListener = new AdListener() {

        @Override
        public void onAdLoaded() {
            // The flag is set before the listeners are notified, so a listener that calls isReady
            // sees true.
            mIsReady = true;
            onOxAdLoaded();
            notifyAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // A failed reload also clears readiness left over from an earlier successful load.
            mIsReady = false;
            String msg = loadAdError.getMessage();
            onOxAdLoadFail(msg);
            notifyAdLoadFailed(msg);
        }

        @Override
        public void onAdClicked() {
            e.b(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.b(getAdEventParams());
            }
        }

        @Override
        public void onAdImpression() {
            // A() runs on the params before they are passed to e and to the internal listener, so
            // both get them after that call.
            getAdEventParams().A();
            e.e(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.c(getAdEventParams());
            }
        }

        @Override
        public void onAdClosed() {
            e.c(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.d(getAdEventParams());
            }
        }
    };

    private final OnPaidEventListener mOnPaidEventListener = new OnPaidEventListener() {

        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            // Falls back to "unknown" when the view has been destroyed or has no response info.
            String adapterClassName = "unknown";
            if (mAdView != null && mAdView.getResponseInfo() != null) {
                adapterClassName = mAdView.getResponseInfo().getMediationAdapterClassName();
            }
            e.a(adapterClassName, adValue, getAdEventParams());
        }

    };

    private void initializeAdViewIfNeeded() {
        if (mAdView != null) {
            return;
        }

        mAdView = new AdView(mActivity);
        // Paused right after creation so the view does not refresh before it is shown; the pause
        // works here because mAdView is already assigned.
        internalStopAutoRefresh();
        // The size and unit id are set before the first loadAd, which AdView requires.
        mAdView.setAdSize(getAdSize(mActivity));
        mAdView.setAdUnitId(getAdUnitId());
        mAdView.setAdListener(mAdLoadListener);
        mAdView.setOnPaidEventListener(mOnPaidEventListener);
    }

    private void notifyAdLoaded() {
        // Both listeners are called on the UI thread, the i1.a listener first.
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.a(this);
            }
            if (mInternalAdListener != null) {
                mInternalAdListener.a(getAdEventParams());
            }
        });
    }

    private void notifyAdLoadFailed(String msg) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.a(this, msg);
            }
            if (mInternalAdListener != null) {
                // -1 is passed as the code because only the message of the LoadAdError is kept.
                mInternalAdListener.a(getAdEventParams(), -1, msg);
            }
        });
    }

    private void internalStopAutoRefresh() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Adaptive width is the screen width in dp, truncated: for example, 1080 px at density 2.75
     * gives 392.7, so 392. A non-adaptive banner or a non-Activity context gets the fixed 320x50
     * BANNER.
     */
    private AdSize getAdSize(Context context) {
        if (mAdaptive && context instanceof Activity) {
            AdSize adSize;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float widthPixels = displayMetrics.widthPixels;
            float density = displayMetrics.density;
            int adWidth = (int) (widthPixels / density);
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
            return adSize;
        } else {
            return AdSize.BANNER;
        }
    }

    public void setAdaptive(boolean adaptive) {
        mAdaptive = adaptive;
    }

    @Override
    public void loadAdInternal(i1.a adListener) {
        mAdListener = adListener;
        // The listener is stored, but the request is skipped, so this call produces no load result
        // for either listener.
        if (!isActivityValid()) {
            return;
        }
        // View creation and loadAd both run on the UI thread.
        runOnUiThread(() -> {
            initializeAdViewIfNeeded();
            AdRequest adRequest = new AdRequest.Builder().build();
            onOxAdRequest();
            mAdView.loadAd(adRequest);
        });
    }

    /**
     * No-op; a banner can only be shown into a container.
     */
    @Override
    public void showAd(String alternateAdUnit) {
    }

    @Override
    public void showAd(ViewGroup parentView, String alternateAdUnit) {
        if (!isContainerValid(parentView)) {
            return;
        }
        if (mAdView == null) {
            return;
        }
        // The view has stayed paused since creation; without auto-refresh it is attached still
        // paused.
        if (mAutoRefresh) {
            mAdView.resume();
        }
        showAdToContainer(mAdView, parentView, alternateAdUnit);
    }

    @Override
    public boolean isReady() {
        // The null check also covers a view released by destroyAd.
        return mIsReady && mAdView != null;
    }

    @Override
    public void destroyAd() {
        // Runs on the UI thread; the next loadAdInternal then builds a fresh AdView using the
        // current mAdaptive.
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
        // Logs that the call is unsupported and ignores key and value.
        r.a(TAG, "Admob Banner暂不支持setExtraParameter方法");
    }

    @Override
    public void onOxAdLoaded() {
        // Records the mediation adapter class name on the event params before super.onOxAdLoaded
        // runs.
        if (mAdView != null) {
            ResponseInfo responseInfo = mAdView.getResponseInfo();
            if (responseInfo != null) {
                String adapterClassName = responseInfo.getMediationAdapterClassName();
                getAdEventParams().a(null, adapterClassName, null, 0, 0, null, 0);
            }
        }
        super.onOxAdLoaded();
    }

    @Override
    public void stopAutoRefresh() {
        // The flag stops future showAd calls from resuming; the pause happens right away on the
        // calling thread, not posted.
        mAutoRefresh = false;
        internalStopAutoRefresh();
    }

    @Override
    public void startAutoRefresh() {
        mAutoRefresh = true;
        // The flag is set at once, but the resume is posted to the UI thread and does nothing if
        // no view exists.
        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.resume();
            }
        });
    }

    @Override
    public void hidAd() {
        // Hides and pauses the view but leaves mAutoRefresh unchanged, so a later showAd still
        // resumes if it is enabled.
        if(mAdView == null) {
            return;
        }
        runOnUiThread(() -> {
            mAdView.setVisibility(View.GONE);
            internalStopAutoRefresh();
        });
    }

}
