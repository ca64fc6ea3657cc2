/*
 * Base for banner ad formats. Subclasses supply show, hide, auto-refresh and destroy.
 * showAdToContainer does the shared work: it marks the ad as shown, stores the structure position
 * as placement extra info, and moves the ad view into the host container on the UI thread.
 */
package com.adsdk.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * BannerAd 抽象类。
 */
public abstract class BannerAd extends AbstractAd {
    protected AdLoadListener mAdListener;

    public BannerAd(AdInstance mAdInstance, IdConfig mIdConfig, Context mContext) {
        super(mAdInstance, mIdConfig, mContext);
    }

    /**
     * 加载展示 banner ad
     *
     * @param structurePosition 结构化位置
     */
    public abstract void showAd(ViewGroup container, String structurePosition);

    /**
     * 隐藏 ad。
     */
    public abstract void hidAd();

    /**
     * banner 自动刷新。
     */
    public abstract void startAutoRefresh();

    /**
     * banner 停止自动刷新。
     */
    public abstract void stopAutoRefresh();

    @Override
    public abstract void destroyAd();

    /**
     * 如果入参为 null，返回 false。
     * 子类广告可复写。
     */
    public boolean isContainerValid(ViewGroup viewGroup) {
        // Rejects only null by default. Subclasses can override this to add their own checks.
        return viewGroup != null;
    }

    /***
     * 把广告 adView 加入 container。
     */
    public void showAdToContainer(View adView, ViewGroup container, String structurePosition) {
        if (adView == null || container == null) return;
        // The shown mark and the position are recorded at once on the calling thread, before the
        // posted UI task actually attaches the view.
        getAdEventParams().markShown();
        getOxPlacementParams().setExtraInfo(structurePosition);
        runOnUiThread(() -> {
            // 先从原有的父容器中移除 adView
            ViewParent parent = adView.getParent();
            // Detaching from the old parent first lets the same adView move between containers,
            // since Android refuses to add a view that still has a parent.
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(adView);
            // 清空目标容器后添加 adView
            container.removeAllViews();
            // The container was just emptied, so the banner becomes its only child and replaces
            // any earlier content.
            container.addView(adView);
            adView.setVisibility(View.VISIBLE);
        });
    }
}
