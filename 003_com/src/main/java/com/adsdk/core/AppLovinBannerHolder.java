/*
 * Pairs an AppLovin banner view with the FrameLayout that hosts it. The static factory builds a
 * FrameLayout sized in pixels from a Google Ads AdSize. The constructor creates the AppLovinAdView
 * and attaches it to that container at once. Callers then place getContainer() in their layout and
 * call renderAd with a loaded ad. The listener setters pass straight through to the view.
 */
package com.adsdk.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdSize;

public class AppLovinBannerHolder {

    public final AppLovinAdView adView;
    public final FrameLayout container;

    public AppLovinBannerHolder(AppLovinSdk sdk, AppLovinAdSize size, FrameLayout adContainer, Context context) {
        this.adView = new AppLovinAdView(sdk, size, context);
        this.container = adContainer;
        // The view gets its parent here, so the container owns adView from the start. Placing
        // adView anywhere else first needs it removed from this container, because Android rejects
        // adding a view that already has a parent.
        adContainer.addView(adView);
    }

    /**
     * 根据 banner size & context 创建一个独立 AppLovin banner
     *
     * @param sdk          AppLovinSdk 实例
     * @param applovinSize AppLovin Ad size
     * @param size         容器尺寸
     */
    public static AppLovinBannerHolder create(AppLovinSdk sdk, AppLovinAdSize applovinSize, AdSize size, Context context) {
        // Converts the AdSize dp dimensions to pixels for this context so the container matches
        // the banner slot. For example, 320x50 dp at density 2.0 gives a 640x100 px FrameLayout.
        int widthPx = size.getWidthInPixels(context);
        int heightPx = size.getHeightInPixels(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthPx, heightPx);
        FrameLayout adContainer = new FrameLayout(context);
        adContainer.setLayoutParams(layoutParams);
        return new AppLovinBannerHolder(sdk, applovinSize, adContainer, context);
    }

    // 统一为该 adView 设置监听器（可选）
    public void setDisplayListener(AppLovinAdDisplayListener listener) {
        adView.setAdDisplayListener(listener);
    }

    public void setClickListener(AppLovinAdClickListener listener) {
        adView.setAdClickListener(listener);
    }

    public void setViewEventListener(AppLovinAdViewEventListener listener) {
        adView.setAdViewEventListener(listener);
    }

    /**
     * 渲染广告内容
     */
    public void renderAd(AppLovinAd ad) {
        adView.renderAd(ad);
    }

    // 获取 Banner 所在的容器
    public FrameLayout getContainer() {
        return this.container;
    }

}
