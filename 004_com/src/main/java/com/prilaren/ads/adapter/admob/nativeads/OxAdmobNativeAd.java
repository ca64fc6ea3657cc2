/*
 * Loads one AdMob native ad with AdLoader and renders it into a NativeAdView built from the layout
 * and ids of a caller-supplied ViewBinder; the y1 base type can then place that view in a
 * container. When an ad arrives, registerNativeAdView inflates the layout, fills the headline,
 * body, call-to-action, icon and media views, and binds the ad. The base hook and the i1.a
 * listener stored by loadAdInternal are then told of the load. setViewBinder must be called before
 * the ad arrives, or no view is built and isReady stays false. A close releases the ad unless its
 * view is still attached to a parent.
 */
package com.prilaren.ads.adapter.admob.nativeads;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.a.b2;
import com.adsdk.a.e;
import com.adsdk.a.i;
import com.adsdk.a.i1;
import com.adsdk.a.w0;
import com.adsdk.a.y1;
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

/**
 * Admob 中原生广告适配类
 *
 */
public class OxAdmobNativeAd extends y1 {

    private static final String TAG = "OxAdmobNativeAd";

    // 内部广告事件监听器
    private final i mInternalAdListener;

    // 原生广告
    private NativeAd mNativeAd;

    private NativeAdView mNativeAdView;

    /**
     * Read only when an ad arrives, inside registerNativeAdView. A binder set later does not
     * rebuild the view for an ad that is already loaded.
     */
    private ViewBinder mViewBinder;

    public void setViewBinder(ViewBinder viewBinder){
        this.mViewBinder = viewBinder;
    }

    public OxAdmobNativeAd(b2 placementParams, w0 adParams, Activity activity, i listener) {
        super(placementParams, adParams, activity);
        mInternalAdListener = listener;
    }

    @Override
    public void loadAdInternal(i1.a adListener) {
        // Stored before the activity check. If the activity is not valid no request is sent, so
        // this listener never gets a callback for this call.
        mAdListener = adListener;

        if (!isActivityValid()) {
            return;
        }

        runOnUiThread(() -> {
            // A new AdLoader is built on every load. The application context is passed here and to
            // registerNativeAdView, so the NativeAdView and its inflated layout use that context
            // rather than the activity.
            AdLoader adLoader = new AdLoader.Builder(mActivity.getApplicationContext(), getAdUnitId())
                    .forNativeAd(nativeAd -> {
                        // Each arriving ad overwrites both fields. destroy is called only from
                        // destroyAd, and only on whichever ad is held at that moment.
                        mNativeAd = nativeAd;
                        // This returns null when no ViewBinder is set. isReady then stays false,
                        // even though onOxAdLoaded and notifyAdLoaded still run below.
                        mNativeAdView = registerNativeAdView(mActivity.getApplicationContext(), mNativeAd);
                        // The paid listener is attached after the view is built; it reads
                        // mNativeAd when each event fires.
                        mNativeAd.setOnPaidEventListener(mOnPaidEventListener);
                        onOxAdLoaded();
                        notifyAdLoaded();
                    })
                    .withAdListener(mAdLoadListener)
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
            onOxAdRequest();
            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        });
    }

    @Override
    public void showAd(String scene) {
        // 间接显示,在容器中显示
    }

    @Override
    public void showAd(ViewGroup container, String scene) {
        if (!isContainerValid(container)) {
            return;
        }

        // Nothing is attached if no ad has loaded, if no binder was set at load time, or if
        // destroyAd has run.
        if (mNativeAdView != null) {
            showNativeAdToContainer(mNativeAdView, container, scene);
        }
    }

    @Override
    public boolean isReady() {
        return mNativeAd != null && mNativeAdView != null;
    }

    @Override
    public void destroyAd() {
        runOnUiThread(() -> {
            if (mNativeAd != null) {
                mNativeAd.destroy();
                mNativeAd = null;
            }
            // The view reference is dropped here without detaching it from any container. After
            // this, isReady is false and showAd does nothing until a new ad loads.
            mNativeAdView = null;
        });
    }

    @Override
    public void setExtraParameter(@NonNull String key, @Nullable String value) {
        // 原生广告不需要在加载前设置其它参数
    }

    // AdMob广告加载监听器
    private final AdListener mAdLoadListener = new AdListener() {

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // A failed load leaves any earlier ad and view in place, so isReady can still be true
            // from a previous successful load.
            String errorMessage = loadAdError.getMessage();
            OxAdmobNativeAd.this.onOxAdLoadFail(errorMessage);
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
            // An ad still shown in a container is kept. Otherwise closing releases the ad before
            // the internal listener is told, so a new load is needed before the next show.
            if (mNativeAdView == null || mNativeAdView.getParent() == null) {
                destroyAd();
            }
            if (mInternalAdListener != null) {
                mInternalAdListener.d(getAdEventParams());
            }
        }
    };

    private void notifyAdLoaded() {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.a(OxAdmobNativeAd.this);
            }
        });
    }

    private void notifyAdLoadFailed(String error) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.a(OxAdmobNativeAd.this, error);
            }
        });
    }

    /**
     * The adapter name is looked up when each event fires; if destroyAd has already cleared
     * mNativeAd, the revenue is reported under "unknown".
     */
    private final OnPaidEventListener mOnPaidEventListener = adValue -> {
        String networkName = "unknown";
        if (mNativeAd != null && mNativeAd.getResponseInfo() != null) {
            networkName = mNativeAd.getResponseInfo().getMediationAdapterClassName();
        }
        e.a(networkName, adValue, getAdEventParams());
    };

    @Override
    public void onOxAdLoaded() {
        // As with the load flow, only the mediation adapter class name comes from the response;
        // every other field is passed as null or zero.
        if (mNativeAd != null) {
            ResponseInfo rtbResponseInfo = mNativeAd.getResponseInfo();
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

    private NativeAdView registerNativeAdView(Context context, NativeAd nativeAd) {
        if (mViewBinder == null) {
            return null;
        }
        // 创建NativeAdView并注册视图
        NativeAdView nativeAdView = new NativeAdView(context);

        // 使用ViewBinder的layoutId加载自定义布局
        View adLayout = LayoutInflater.from(context).inflate(mViewBinder.getLayoutId(), nativeAdView, false);
        // The layout is inflated with nativeAdView supplying its layout params but not attached,
        // then added here as the container's child.
        nativeAdView.addView(adLayout);

        // 设置标题
        TextView titleView = adLayout.findViewById(mViewBinder.getTitleId());
        // Each asset is filled and registered only when the layout has that id and the ad supplies
        // that asset. A missing one leaves the view with its layout content and unregistered.
        if (titleView != null && nativeAd.getHeadline() != null) {
            titleView.setText(nativeAd.getHeadline());
            nativeAdView.setHeadlineView(titleView);
        }

        // 设置描述
        TextView bodyView = adLayout.findViewById(mViewBinder.getBodyId());
        if (bodyView != null && nativeAd.getBody() != null) {
            bodyView.setText(nativeAd.getBody());
            nativeAdView.setBodyView(bodyView);
        }

        // 设置按钮文本
        TextView actionView = adLayout.findViewById(mViewBinder.getActionId());
        if (actionView != null && nativeAd.getCallToAction() != null) {
            actionView.setText(nativeAd.getCallToAction());
            nativeAdView.setCallToActionView(actionView);
        }

        // 设置图标
        ImageView iconView = adLayout.findViewById(mViewBinder.getIconId());
        if (iconView != null && nativeAd.getIcon() != null) {
            // The drawable of the ad's icon image is copied straight into the binder's ImageView.
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            nativeAdView.setIconView(iconView);
        }
        // The media slot may hold any view type; convertToMediaView swaps it for a MediaView in
        // place, so the replacement is what gets registered.
        MediaView mediaView = convertToMediaView(adLayout.findViewById(mViewBinder.getMediaId()));
        if (mediaView != null) {
            nativeAdView.setMediaView(mediaView);
        }
        // 将NativeAd绑定到NativeAdView
        nativeAdView.setNativeAd(nativeAd);

        return nativeAdView;
    }

    /**
     * 将指定View转换为MediaView。
     * <p>
     * 如果传入的View已经是MediaView，则直接返回；
     * 否则，会在原视图的父容器中，使用MediaView替换原视图，并返回新的MediaView。
     * <p>
     * 转换后，原视图会被移除父容器，新MediaView会继承原视图的布局属性和父容器。
     *
     * @param view 要转换为MediaView的原始视图，可以为null
     * @return 转换后的MediaView，如果传入null则返回null
     */
    private MediaView convertToMediaView(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof MediaView) {
            return (MediaView) view;
        }
        Context context = view.getContext();
        MediaView mediaView = new MediaView(context);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // If the view has no ViewGroup parent, a new detached MediaView is returned and the
        // original view is left untouched.
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // For example, a placeholder at index 2 is removed and the MediaView is inserted at
            // index 2, so siblings before and after it keep their order.
            int index = parent.indexOfChild(view);
            parent.removeView(view);
            if (layoutParams != null) {
                parent.addView(mediaView, index, layoutParams);
            } else {
                // Without layout params, addView uses the parent's default layout params for the
                // new MediaView.
                parent.addView(mediaView, index);
            }
        }
        return mediaView;
    }

    @Override
    public void hidAd() {
        runOnUiThread(() -> {
            // 隐藏广告视图
            if (mNativeAdView != null && mNativeAdView.getParent() != null) {
                mNativeAdView.setVisibility(View.GONE);
            }

        });
    }
}
