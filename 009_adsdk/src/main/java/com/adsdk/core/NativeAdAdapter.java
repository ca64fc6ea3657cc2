/*
 * Loads one Google Mobile Ads native ad for a placement, builds its view from a ViewBinder layout,
 * and reports load, impression, click, close and paid events. setListener stores the load listener
 * and starts the request on the main thread. When an ad arrives, it is kept together with a
 * freshly built NativeAdView, the paid listener is attached, load metrics are reported and the
 * listener is told of success. Load failures go both to the base class and to the listener. showIn
 * later moves the prepared view into a container, and release destroys the ad.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

import java.util.HashMap;

/**
 * AdMob 原生广告适配器
 * <p>
 * 封装 AdMob NativeAd 的加载和生命周期管理。
 * </p>
 */
public class NativeAdAdapter extends ViewAdTask {

    /**
     * Supplies the layout and child view ids; when null, no view is built and isReady stays false.
     */
    public final ViewBinder viewBinder;

    // Native AdMob 的广告对象
    public NativeAd nativeAd;

    // 承载素材的 NativeAdView
    public NativeAdView nativeAdView;

    /**
     * Receives display, click and close events; it may be null, so each use is guarded.
     */
    public final AdEventListener eventListener;

    public NativeAdAdapter(PlacementParams adParams,
                        IdConfig idInfo,
                        Activity activity,
                        HashMap methodLatency,
                        AdEventListener listener,
                        ViewBinder viewBinder) {
        super(adParams, idInfo, activity, methodLatency);
        this.eventListener = listener;
        this.viewBinder = viewBinder;
    }

    /**
     * 设置广告加载监听，并触发加载逻辑。
     */
    @Override
    public void setListener(AdTaskListener listener) {
        // The listener is stored even when the activity is gone, but then no request is sent and
        // no callback follows.
        this.listener = listener;
        if (!isActivityAlive()) return;

        runOnMain(() -> {
            // The loader is built with the application context rather than the activity.
            AdLoader adLoader = new AdLoader.Builder(activity.getApplicationContext(), getAdUnitId())
                    .forNativeAd(nativeAd -> {
                        NativeAdAdapter.this.nativeAd = nativeAd;
                        // Built before notifyLoaded so that isReady already sees both the ad and
                        // its view when the listener hears of success.
                        nativeAdView = createNativeAdView(activity.getApplicationContext(),nativeAd);
                        NativeAdAdapter.this.nativeAd.setOnPaidEventListener(paidEventListener);
                        // Runs after nativeAd is set so the override can read the mediation
                        // adapter from its response info.
                        reportLoad();
                        notifyLoaded();
                    })
                    .withAdListener(adListener)
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();

            // Stats are recorded just before the request is sent.
            recordStats();
            adLoader.loadAd(new AdRequest.Builder().build());
        });
    }


    @Override
    public void showAd(String phase) {

    }

    /**
     * 将广告渲染到指定 ViewGroup 容器。
     */
    @Override
    public void showIn(ViewGroup container, String phase) {
        // Returns silently when the container is rejected or no view exists, e.g. after release or
        // with a null viewBinder.
        if (!canAttach(container)) return;
        if (nativeAdView == null) return;

        attachView(nativeAdView, container, phase);
    }

    @Override
    public boolean isReady() {
        // Both parts are needed: a loaded ad without a view, as with a null viewBinder, is not
        // ready.
        return nativeAd != null && nativeAdView != null;
    }


    /**
     * 销毁广告对象和相关视图。
     */
    @Override
    public void release() {
        // Destroys the ad and drops both references, so isReady turns false and showIn does
        // nothing until a new load.
        runOnMain(() -> {
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
            nativeAdView = null;
        });
    }

    @Override
    public void notifyEvent(String event, String category) {
    }

    @Override
    public void reportLoad() {
        if (nativeAd != null) {
            ResponseInfo info = nativeAd.getResponseInfo();
            if (info != null) {
                // Only the mediation adapter class name is recorded; the other arguments are left
                // null or zero.
                getMetrics2().setMediationInfo(null, info.getMediationAdapterClassName(), null, 0, 0, null, 0);
            }
        }
        super.reportLoad();
    }

    @Override
    public void prepareView() {
        runOnMain(() -> {
            // Only hides a view that already has a parent; it does not detach it.
            if (nativeAdView != null && nativeAdView.getParent() != null) {
                nativeAdView.setVisibility(View.GONE);
            }
        });
    }

    public final void notifyLoaded() {
        runOnMain(() -> {
            // If no listener is set, the result is dropped.
            if (listener != null) {
                listener.onSuccess(NativeAdAdapter.this);
            }
        });
    }

    public final void notifyFailed(String message) {
        runOnMain(() -> {
            if (listener != null) {
                listener.onFailure(NativeAdAdapter.this, message);
            }
        });
    }

    /**
     * 构建 NativeAdView，并填充标题、正文、CTA、图标等素材。
     */
    public final NativeAdView createNativeAdView(Context context, NativeAd nativeAd) {
        if (viewBinder == null) {
            return null;
        }

        // 创建一个 NativeAdView，并加载占位视图结构（如带标题/内容的卡片）
        NativeAdView adView = new NativeAdView(context);
        // Inflating with attachToRoot false and adding the result afterwards makes the layout a
        // single child of the ad view.
        adView.addView(LayoutInflater.from(context).inflate(viewBinder.getLayoutId(), adView, false));

        TextView headlineView = adView.findViewById(viewBinder.getTitleId());
        // Each asset is bound only when its view id is found in the layout and the ad supplies
        // that asset; otherwise that view is left untouched and unregistered.
        if (headlineView != null && nativeAd.getHeadline() != null) {
            headlineView.setText(nativeAd.getHeadline());
            adView.setHeadlineView(headlineView);
        }

        TextView bodyView = adView.findViewById(viewBinder.getBodyId());
        if (bodyView != null && nativeAd.getBody() != null) {
            bodyView.setText(nativeAd.getBody());
            adView.setBodyView(bodyView);
        }

        TextView actionView = adView.findViewById(viewBinder.getActionId());
        if (actionView != null && nativeAd.getCallToAction() != null) {
            actionView.setText(nativeAd.getCallToAction());
            adView.setCallToActionView(actionView);
        }

        ImageView iconView = adView.findViewById(viewBinder.getIconId());
        if (iconView != null && nativeAd.getIcon() != null) {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.setIconView(iconView);
        }

        // The media slot may be any view; wrapMediaView swaps it for a MediaView when needed.
        MediaView mediaView = wrapMediaView(adView.findViewById(viewBinder.getMediaId()));
        if (mediaView != null) {
            adView.setMediaView(mediaView);
        }

        // Set after the asset views are assigned so the ad view knows which views belong to the
        // ad.
        adView.setNativeAd(nativeAd);
        return adView;
    }

    public final MediaView wrapMediaView(View placeholder) {
        if (placeholder == null) {
            return null;
        }
        // A placeholder that already is a MediaView is used as is.
        if (placeholder instanceof MediaView) {
            return (MediaView) placeholder;
        }

        Context context = placeholder.getContext();
        MediaView mediaView = new MediaView(context);
        ViewGroup.LayoutParams layoutParams = placeholder.getLayoutParams();
        // The new MediaView takes the placeholder's index and layout params, keeping its place and
        // size; a placeholder with no ViewGroup parent yields a MediaView that is not attached
        // anywhere.
        if (placeholder.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) placeholder.getParent();
            int index = parent.indexOfChild(placeholder);
            parent.removeView(placeholder);
            if (layoutParams != null) {
                parent.addView(mediaView, index, layoutParams);
            } else {
                parent.addView(mediaView, index);
            }
        }
        return mediaView;
    }

    /**
     * AdMob 交互回调监听，转发事件给业务层。
     */
    public final AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            String msg = error.getMessage();
            // A load failure is reported twice: to the base class's load bookkeeping and to the
            // task listener.
            notifyLoadFailed(msg);
            notifyFailed(msg);
        }

        @Override
        public void onAdClicked() {
            AdEventLogger.logAdAdapterClick(getPlacementParams(), getMetrics2());
            if (eventListener != null) {
                eventListener.onAdClicked(getMetrics2());
            }
        }

        @Override
        public void onAdImpression() {
            // The impression is marked on the metrics first, so the log and the display callback
            // both see it.
            getMetrics2().markImpression();
            AdEventLogger.logAdAdapterImpression(getPlacementParams(), getMetrics2());
            if (eventListener != null) {
                eventListener.onAdDisplayed(getMetrics2());
            }
        }

        @Override
        public void onAdClosed() {
            AdEventLogger.logAdAdapterClose(getPlacementParams(), getMetrics2());
            // Release is requested on close, so a closed native ad is not reused.
            release();
            if (eventListener != null) {
                eventListener.onAdClosed(getMetrics2());
            }
        }
    };

    /**
     * 广告收入统计回调，仅用于上报收益数据。
     */
    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Falls back to "unknown" when no ad or no response info is available.
            String network = "unknown";
            if (nativeAd != null && nativeAd.getResponseInfo() != null) {
                network = nativeAd.getResponseInfo().getMediationAdapterClassName();
            }
            AdEventLogger.trackAdmobRevenue(network, adValue, getMetrics2());
        }
    };
}
