/*
 * Wraps an AdMob 300x250 AdView so it can be loaded, shown in a caller's container, paused,
 * resumed and destroyed through the x1 base type. loadAdInternal builds the view on the UI thread
 * the first time and sends a request. mAdLoadListener then sets mIsReady and passes the result to
 * the base hooks and to the i1.a listener that the load call stored. Click, impression and close
 * callbacks are forwarded to e and to the i listener when one was given, and paid events go to e.a
 * with the mediation adapter name. The view starts paused, so it refreshes only after showAd or
 * startAutoRefresh resumes it while mAutoRefresh is true.
 */
package com.prilaren.ads.adapter.admob.mrec;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.a.b2;
import com.adsdk.a.e;
import com.adsdk.a.i;
import com.adsdk.a.i1;
import com.adsdk.a.r;
import com.adsdk.a.w0;
import com.adsdk.a.x1;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * AdMob 中矩形广告适配类
 *
 */
public class OxAdmobMrecAd extends x1 {
    private static final String TAG = "OxAdmobMrecAd";

    // 内部广告事件监听器
    private final i mInternalAdListener;

    // MREC广告视图
    private AdView mAdView;

    // 广告是否已准备好
    private volatile boolean mIsReady;

    /**
     * Records whether the caller wants refresh. showAd resumes the view only while this is true,
     * and stopAutoRefresh clears it so a later show keeps the view paused.
     */
    private boolean mAutoRefresh = true;

    // AdMob MREC 尺寸 (300x250)
    private static final AdSize MREC_AD_SIZE = AdSize.MEDIUM_RECTANGLE;

    public OxAdmobMrecAd(b2 placementParams, w0 adParams, Activity activity, i listener) {
        super(placementParams, adParams, activity);
        mInternalAdListener = listener;
    }

    /**
     * 初始化广告视图（如果需要）
     */
    private void initializeAdViewIfNeeded() {
        // Only the first call creates the view, and later loads reuse the same AdView and
        // listeners. destroyAd sets mAdView to null, so the next load builds a fresh one.
        if (mAdView != null) {
            return; // 已经初始化
        }

        mAdView = new AdView(mActivity);
        // mAdView is already assigned, so this pauses the new view at once; it does not refresh
        // until showAd or startAutoRefresh resumes it.
        internalStopAutoRefresh();
        mAdView.setAdSize(MREC_AD_SIZE);
        mAdView.setAdUnitId(getAdUnitId());
        mAdView.setAdListener(mAdLoadListener);
        mAdView.setOnPaidEventListener(mOnPaidEventListener);
    }

    @Override
    public void loadAdInternal(i1.a adListener) {
        // The listener is stored before the activity check. When the activity is not valid the
        // method returns without sending a request, so this listener gets no load callback.
        mAdListener = adListener;

        if (!isActivityValid()) {
            return;
        }

        // View creation and loadAd both run on the UI thread, and onOxAdRequest is called just
        // before the request is sent.
        runOnUiThread(() -> {
            // 延迟初始化广告视图，只在需要时创建
            initializeAdViewIfNeeded();

            AdRequest adRequest = new AdRequest.Builder().build();
            onOxAdRequest();
            mAdView.loadAd(adRequest);
        });
    }

    @Override
    public void showAd(String scene) {
        // MREC广告需通过容器显示，此方法不做处理
    }

    /**
     * 显示广告到容器中
     */
    @Override
    public void showAd(ViewGroup container,String scene) {
        if (!isContainerValid(container)) {
            return;
        }

        // Only the view's existence is checked, not isReady, so a view whose load is still pending
        // or has failed is attached as well.
        if (mAdView != null) {
            // 如果开启了自动刷新，恢复刷新
            if (mAutoRefresh) {
                mAdView.resume();
            }
            showAdToContainer(mAdView, container, scene);
        }
    }

    @Override
    public boolean isReady() {
        // Both conditions are needed: a failed load clears the flag but keeps the view, and
        // destroyAd clears both inside a posted UI task.
        return mIsReady && mAdView != null;
    }

    @Override
    public void destroyAd() {
        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.destroy();
                // Nulling the field lets the next loadAdInternal build a new AdView instead of
                // reusing the destroyed one.
                mAdView = null;
            }
            mIsReady = false;
        });
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // MREC广告不支持额外参数
        r.a(TAG, "Admob MREC暂不支持setExtraParameter方法");
    }

    // AdMob广告加载监听器
    private final AdListener mAdLoadListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // The flag is set before notifyAdLoaded posts its callback, so a listener that calls
            // isReady from inside the callback sees true.
            mIsReady = true;
            OxAdmobMrecAd.this.onOxAdLoaded();
            notifyAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            mIsReady = false;
            String errorMessage = loadAdError.getMessage();
            OxAdmobMrecAd.this.onOxAdLoadFail(errorMessage);
            notifyAdLoadFailed(errorMessage);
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

    private void notifyAdLoaded() {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.a(OxAdmobMrecAd.this);
            }
        });
    }

    private void notifyAdLoadFailed(String error) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.a(OxAdmobMrecAd.this, error);
            }
        });
    }

    /**
     * Revenue is reported under the mediation adapter class name, or "unknown" when the view has
     * been destroyed or has no response info yet.
     */
    private final OnPaidEventListener mOnPaidEventListener = adValue -> {
        String networkName = "unknown";
        if (mAdView != null && mAdView.getResponseInfo() != null) {
            networkName = mAdView.getResponseInfo().getMediationAdapterClassName();
        }
        e.a(networkName, adValue, getAdEventParams());
    };

    @Override
    public void onOxAdLoaded() {
        // Only the adapter class name is taken from the response info; the id, code, currency and
        // numeric fields are passed as null or zero. super.onOxAdLoaded runs whether or not a view
        // or response exists.
        if (mAdView != null) {
            ResponseInfo rtbResponseInfo = mAdView.getResponseInfo();
            if (rtbResponseInfo != null) {
                String adId = null;
                String networkName = rtbResponseInfo.getMediationAdapterClassName();
                String code = null;
                int Precision = 0;// 精度评分，未提供时为0
                long timeDiff = 0;//时间差 如果没有则为0
                String currencyCode = null;
                double ecpmRevenue = 0.0;//Ecpm值
                getAdEventParams().a(adId, networkName, code, Precision, timeDiff, currencyCode, ecpmRevenue);
            }
        }
        super.onOxAdLoaded();
    }

    @Override
    public void stopAutoRefresh() {
        // Clearing the flag means a later showAd will not resume the view. This pause runs on the
        // calling thread, while startAutoRefresh posts its resume to the UI thread.
        mAutoRefresh = false;
        internalStopAutoRefresh();
    }

    private void internalStopAutoRefresh(){
        if(mAdView != null){
            mAdView.pause();
        }
    }

    @Override
    public void startAutoRefresh() {
        mAutoRefresh = true;
        runOnUiThread(() -> {
            if(mAdView != null){
                mAdView.resume();
            }
        });
    }

    @Override
    public void hidAd() {
        if (mAdView == null) {
            return;
        }
        runOnUiThread(() -> {
            // GONE hides the view without detaching it, and the pause stops refresh while it is
            // hidden. mAutoRefresh is left unchanged, so the next showAd resumes refresh if it was
            // on.
            mAdView.setVisibility(View.GONE);
            internalStopAutoRefresh();
        });
    }
}
