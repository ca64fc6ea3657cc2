/*
 * Adapts an AdMob app-open ad to the superclass's load and show lifecycle. loadAdInternal stores
 * the loader listener and, on the UI thread, requests an AppOpenAd whose result arrives in
 * mAdLoadCallback. A successful load keeps the ad in mAppOpenAd, attaches the paid-event and
 * full-screen callbacks, passes the mediation adapter class name into the event params, then
 * notifies the loader listener. showAd displays the held ad through showAdWithDelay, and the
 * full-screen callbacks forward each show, failed show, click and dismissal to e and to
 * mInternalAdListener. mAppOpenAd is the shared state: isReady tests it, and destroyAd clears it
 * after a dismissal or failed show.
 */
package com.prilaren.ads.adapter.admob.openads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.a.b2;
import com.adsdk.a.e;
import com.adsdk.a.i;
import com.adsdk.a.i1;
import com.adsdk.a.r;
import com.adsdk.a.w0;
import com.adsdk.a.z1;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * 广告Admob开屏广告适配层
 *
 */
public class OxAdmobOpenAdsAd extends z1 {
    private static final String TAG = "OxAdmobOpenAdsAd";

    //开屏广告实例对象
    private AppOpenAd mAppOpenAd;
    //广告对外的回调
    private final i mInternalAdListener;

    /**
     * internalAdListener may be null; every full-screen callback checks it before use.
     */
    public OxAdmobOpenAdsAd(b2 adEventParams,
                            w0 oxPlacementParams,
                            Activity activity, i internalAdListener) {
        super(adEventParams, oxPlacementParams, activity);
        mInternalAdListener = internalAdListener;
    }

    /**
     * 通知广告拉取成功
     */
    private void notifyAdLoaded() {
        // Runs through runOnUiThread, and the null check sits inside the task, so a listener that
        // is null when the task runs is skipped.
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.a(this);
            }
        });
    }

    /**
     * 通知广告拉取失败
     */
    private void notifyAdLoadFailed(String errorMsg) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.a(this, errorMsg);
            }
        });
    }

    @Override
    public void loadAdInternal(i1.a adLoaderListener) {
        // The listener is stored before the activity check, so an invalid activity returns with no
        // request and no callback to the listener at all.
        mAdListener = adLoaderListener;
        if (!isActivityValid()) {
            return;
        }
        runOnUiThread(() -> {
            r.a(TAG, "Request AdmobOpenAdsAd frequency, id = " + getAdUnitId());
            // Called before AppOpenAd.load, so it always precedes either load callback.
            onOxAdRequest();

            AdRequest request = new AdRequest.Builder().build();
            // Each call builds a fresh AdRequest with no extras.
            AppOpenAd.load(mActivity, getAdUnitId(), request, mAdLoadCallback);
        });
    }

    @Override
    public void showAd(String entrance) {
        // If no ad is held when the delayed task runs (never loaded, or cleared by destroyAd),
        // nothing is shown and no callback fires.
        showAdWithDelay(() -> {
            if (mAppOpenAd != null) {
                mAppOpenAd.show(mActivity);
            }
        });
    }

    @Override
    public boolean isReady() {
        // A failed load does not clear mAppOpenAd, so an earlier ad that was never destroyed still
        // counts as ready.
        return mAppOpenAd != null;
    }

    @Override
    public void destroyAd() {
        // The clear is posted to the UI thread, so isReady can still return true until that task
        // runs.
        runOnUiThread(() -> mAppOpenAd = null);
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // Only logs; key and value are ignored.
        r.a(TAG, "Admob开屏广告暂不支持setExtraParameter方法");
    }

    @Override
    public void onOxAdLoaded() {
        // With no ad held, super.onOxAdLoaded is skipped entirely.
        if (mAppOpenAd == null) {
            return;
        }
        //设置上报前父类额外信息
        String networkName = mAppOpenAd.getResponseInfo().getMediationAdapterClassName();

        // Only the network name is supplied; every other argument is null or zero.
        getAdEventParams().a(null, networkName, null, 0, 0L, null, 0.0);
        super.onOxAdLoaded();
    }

    private final AppOpenAd.AppOpenAdLoadCallback mAdLoadCallback = new AppOpenAd.AppOpenAdLoadCallback() {

        @Override
        public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
            // The ad is stored and its callbacks attached before onOxAdLoaded, which reads its
            // response info, and before the listener is notified, so isReady is already true when
            // the listener hears of the load.
            mAppOpenAd = appOpenAd;
            mAppOpenAd.setFullScreenContentCallback(mFullScreenContentCallback);
            mAppOpenAd.setOnPaidEventListener(mOnPaidEventListener);
            onOxAdLoaded();
            notifyAdLoaded();

        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // The same message goes to onOxAdLoadFail and to the loader listener.
            String errorMsg = loadAdError.getMessage();
            onOxAdLoadFail(errorMsg);
            notifyAdLoadFailed(errorMsg);
        }
    };

    private final OnPaidEventListener mOnPaidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            // Falls back to "unknown" when the ad has already been cleared by destroyAd.
            String networkName = "unknown";
            if (mAppOpenAd != null) {
                networkName = mAppOpenAd.getResponseInfo().getMediationAdapterClassName();
            }
            e.a(networkName, adValue, getAdEventParams());
        }
    };

    private final FullScreenContentCallback mFullScreenContentCallback = new FullScreenContentCallback() {

        @Override
        public void onAdShowedFullScreenContent() {
            // A() runs on the params before e.e and the listener receive them.
            getAdEventParams().A();
            e.e(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.c(getAdEventParams());
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            getAdEventParams().b(adError.getMessage());
            e.i(getOxPlacementParams(), getAdEventParams());
            // A failed show drops the ad, so another load is needed before the next show.
            destroyAd();
            if (mInternalAdListener != null) {
                mInternalAdListener.b(getAdEventParams(), adError.getCode(), adError.getMessage());
            }
        }

        @Override
        public void onAdClicked() {
            e.b(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.b(getAdEventParams());
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            e.c(getOxPlacementParams(), getAdEventParams());
            // A dismissed ad is dropped, so each loaded app-open ad can be shown only once.
            destroyAd();
            if (mInternalAdListener != null) {
                mInternalAdListener.d(getAdEventParams());
            }
        }
    };
}
