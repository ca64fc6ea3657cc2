/*
 * Loads one Google native ad through an AdLoader, renders it into a NativeAdView built from a
 * ViewBinder's layout and view ids, and hands that view to a container when shown. loadAdInternal
 * resets readiness and the floor, applies a dynamic price floor to the request on the UI thread,
 * and on success stores the ad, builds its view and attaches the paid listener. The ad counts as
 * ready only when a view could be built, so setViewBinder must be called before a load completes.
 * onOxAdLoaded records mediation info and sets revenue from the floor eCPM. Showing clears
 * readiness, and a close releases the ad unless its view is still in a container.
 */
package com.prilaren.ads.adapter.admob.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdInstance;
import com.adsdk.core.BaseNativeAd;
import com.adsdk.core.IdConfig;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.prilaren.ads.adapter.admob.AdmobDynamicFloorHelper;

public class OxAdmobNativeAd extends BaseNativeAd {

    private static final String TAG = "OxAdmobNativeAd";
    private final AdEventListener mInternalAdListener;
    private volatile boolean mIsReady;
    /**
     * Replaced on each successful load and cleared by destroyAd.
     */
    private NativeAd mNativeAd;
    private NativeAdView mNativeAdView;
    /**
     * Without a binder registerNativeAdView returns null, so a loaded ad never becomes ready.
     */
    private ViewBinder mViewBinder;

    private final AdListener mAdLoadListener = new AdListener() {

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // No onAdLoaded override is needed here: success arrives through the forNativeAd
            // callback in loadAdInternal.
            String errMsg = loadAdError.getMessage();
            mIsReady = false;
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
            getAdEventParams().markShown();
            AdEvents.logAdAdapterImpression(getOxPlacementParams(), getAdEventParams());
            if(mInternalAdListener != null) {
                mInternalAdListener.onAdImpression(getAdEventParams());
            }
        }

        @Override
        public void onAdClosed() {
            AdEvents.logAdAdapterClose(getOxPlacementParams(), getAdEventParams());
            // An ad still shown in a container is kept. Otherwise it is released before listeners
            // hear of the close, so they must not expect the NativeAd or its view to stay usable.
            if (mNativeAdView == null || mNativeAdView.getParent() == null) {
                destroyAd();
            }
            if(mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(getAdEventParams());
            }
        }

    };

    private final OnPaidEventListener mOnPaidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(@NonNull AdValue value) {
            // After destroyAd clears mNativeAd, revenue is tracked with null response info.
            AdEvents.trackAdmobRevenue(mNativeAd == null? null : mNativeAd.getResponseInfo(), value, getAdEventParams());
        }
    };

    public OxAdmobNativeAd(AdInstance adInstance, IdConfig idConfig, Context context, AdEventListener adEventListener) {
        super(adInstance, idConfig, context);
        mInternalAdListener = adEventListener;
    }

    private void notifyAdLoaded() {
        runOnUiThread(() -> {
            if(mAdListener != null) {
                mAdListener.onAdLoaded(OxAdmobNativeAd.this);
            }
        });
    }

    private void notifyAdLoadFailed(String errMsg) {
        runOnUiThread(() -> {
            if(mAdListener != null) {
                mAdListener.onAdLoadFailed(OxAdmobNativeAd.this, errMsg);
            }
        });
    }

    /**
     * Inflates the binder layout without attaching it, then adds it as the NativeAdView's only
     * child; each asset is bound only when both its view id resolves and the ad supplies that
     * asset, so missing views or assets are skipped rather than failing.
     */
    @Nullable
    private NativeAdView registerNativeAdView(Context context, NativeAd nativeAd){
        if(mViewBinder == null) {
            return null;
        }

        NativeAdView nativeAdView = new NativeAdView(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(mViewBinder.getLayoutId(), nativeAdView, false);
        nativeAdView.addView(view);
        // 渲染广告元素
        TextView titleView = nativeAdView.findViewById(mViewBinder.getTitleId());
        if (titleView != null && nativeAd.getHeadline() != null) {
            titleView.setText(nativeAd.getHeadline());
            nativeAdView.setHeadlineView(titleView);
        }
        TextView bodyView = nativeAdView.findViewById(mViewBinder.getBodyId());
        if (bodyView != null && nativeAd.getBody() != null) {
            bodyView.setText(nativeAd.getBody());
            nativeAdView.setBodyView(bodyView);
        }
        TextView actionView = nativeAdView.findViewById(mViewBinder.getActionId());
        if (actionView != null && nativeAd.getCallToAction() != null) {
            actionView.setText(nativeAd.getCallToAction());
            nativeAdView.setCallToActionView(actionView);
        }
        ImageView iconView = nativeAdView.findViewById(mViewBinder.getIconId());
        if (iconView != null) {
            // The icon view is registered only if the ad has an icon; otherwise it keeps whatever
            // the layout shows.
            if(nativeAd.getIcon() != null) {
                iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                nativeAdView.setIconView(iconView);
            }
        }

        // The media slot in the layout may be any view; it is swapped for a MediaView so the ad
        // can render into it.
        MediaView mediaView = convertToMediaView(nativeAdView.findViewById(mViewBinder.getMediaId()));
        if(mediaView != null) {
            nativeAdView.setMediaView(mediaView);
        }

        // Called last, after every asset view is registered, so the ad is tied to the fully bound
        // view.
        nativeAdView.setNativeAd(nativeAd);
        return nativeAdView;
    }

    @Nullable
    private MediaView convertToMediaView(@Nullable View mediaWrapView) {
        if(mediaWrapView == null) {
            return null;
        }

        // 如果是MediaView，直接返回
        if (mediaWrapView instanceof MediaView) {
            return (MediaView) mediaWrapView;
        }

        // 获取Context和可能的布局参数
        Context context = mediaWrapView.getContext();
        MediaView mediaView = new MediaView(context);

        // 保留原View的布局参数（如宽高、margin等）
        ViewGroup.LayoutParams layoutParams = mediaWrapView.getLayoutParams();

        // 如果原View有父容器，替换它
        if (mediaWrapView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) mediaWrapView.getParent();
            int index = parent.indexOfChild(mediaWrapView);

            // 移除原View
            parent.removeView(mediaWrapView);

            // 添加新MediaView（保留原布局参数）
            if (layoutParams != null) {
                parent.addView(mediaView, index, layoutParams);
            } else {
                parent.addView(mediaView, index);
            }
        }

        return mediaView;
    }


    public void setViewBinder(ViewBinder viewBinder){
        mViewBinder = viewBinder;
    }

    @Override
    public void loadAdInternal(AbstractAd.AdLoadListener adLoadListener) {
        mAdListener = adLoadListener;
        // Reset so that a load without a floor reports zero revenue rather than the previous
        // load's value.
        mDynamicFloorECPM = 0.0d;
        mIsReady = false;

        runOnUiThread(() -> {
            Context context = OxAdSdkManager.getInstance().getContext();
            AdLoader.Builder builder = new AdLoader.Builder(context, getAdUnitId());
            builder.forNativeAd(nativeAd -> {
                mNativeAd = nativeAd;
                mNativeAdView = registerNativeAdView(context, nativeAd);
                mNativeAd.setOnPaidEventListener(mOnPaidEventListener);
                // A load without a view binder still reports success to the listener, but isReady
                // stays false.
                mIsReady = (mNativeAdView != null);
                // Runs before the listener is notified, so mediation info and revenue are already
                // set when it hears of the load.
                onOxAdLoaded();
                notifyAdLoaded();
            });
            builder.withAdListener(mAdLoadListener);

            builder.withNativeAdOptions(new NativeAdOptions.Builder().build());
            AdLoader adLoader = builder.build();

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // The helper adds a floor to the request builder and returns its eCPM, kept for
            // onOxAdLoaded; it must run before the request is built.
            mDynamicFloorECPM = AdmobDynamicFloorHelper.apply(adRequestBuilder, mIdConfig, getOxPlacementParams(), TAG, TAG);

            onOxAdRequest();
            adLoader.loadAd(adRequestBuilder.build());
        });
    }

    @Override
    public void showAd(String s) {
        // no-op
    }

    @Override
    public void showAd(ViewGroup container, String s) {
        if(isContainerValid(container) && mNativeAdView != null) {
            // Readiness is cleared on show, so the same loaded ad is not reported ready again
            // until another load.
            mIsReady = false;
            showNativeAdToContainer(mNativeAdView, container, s);
        }
    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public void destroyAd() {
        // Cleared at once, before the release posted to the UI thread runs, so isReady turns false
        // immediately.
        mIsReady = false;
        runOnUiThread(() -> {
            if(mNativeAd != null) {
                mNativeAd.destroy();
                mNativeAd = null;
            }
            mNativeAdView = null;
        });
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // no impl
    }

    @Override
    public void onOxAdLoaded() {
        if(mNativeAd != null) {
            ResponseInfo responseInfo = mNativeAd.getResponseInfo();
            if (responseInfo != null) {
                String mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
                getAdEventParams().setMediationInfo(null,
                        mediationAdapterClassName,
                        null, 0,
                        0L,
                        null, 0);
            }
        }
        // Converts a per-thousand eCPM to a per-impression value, for example 2.5 becomes 0.0025;
        // with no floor it is 0.
        setRevenue(mDynamicFloorECPM / 1000);
        super.onOxAdLoaded();
    }

    @Override
    public void hidAd() {
        runOnUiThread(() -> {
            // Only a view already placed in a container is hidden; a view that was never shown is
            // left untouched.
            if(mNativeAdView != null && mNativeAdView.getParent() != null) {
                mNativeAdView.setVisibility(View.GONE);
            }
        });
    }

}
