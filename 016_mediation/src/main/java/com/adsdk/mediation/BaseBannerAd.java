/*
 * Shared base for banner ad wrappers: subclasses supply show, hide, destroy and auto-refresh
 * control, and reuse showAdToContainer to place a loaded view. That method checks its arguments,
 * records the show and placement name at once, then moves the view inside the runnable given to
 * runOnUiThread.
 */
package com.adsdk.mediation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdInstance;

/**
 * 横幅广告 的抽象类写一些通用方法
 */
public abstract class BaseBannerAd extends BaseAd {


    protected BaseAd.AdListener mAdListener;

    public BaseBannerAd(AdEventParams adEventParams, AdInstance oxPlacementParams, Context context) {
        super(adEventParams, oxPlacementParams, context);
    }

    public abstract void showAd(ViewGroup adContainer, String pid);

    @Override
    public abstract void destroyAd();

    public abstract void hidAd();

    public abstract void stopAutoRefresh();

    public abstract void startAutoRefresh();

    /**
     * 安全地将广告视图添加到容器
     *
     * @param adView        广告视图
     * @param adContainer   广告容器
     * @param placementName 广告位名称
     */


    public void showAdToContainer(View adView, ViewGroup adContainer, String placementName) {
        if (adView == null) {
            return;
        }

        if (adContainer == null) {
            return;
        }


        // Runs on the calling thread before the view is attached, and null arguments return before
        // it, so a skipped call records nothing.
        getAdEventParams().markShown();
        getOxPlacementParams().setExtraInfo(placementName);

        runOnUiThread(() -> {
            // 清理之前的父视图
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            // 清空容器并添加新广告视图
            adContainer.removeAllViews();
            // The removal from the old parent above must come first, since Android's addView
            // throws IllegalStateException for a view that still has a parent.
            adContainer.addView(adView);
            adView.setVisibility(View.VISIBLE);


        });
    }

    /**
     * Only a null check, so an empty container still counts as valid.
     */
    public boolean isContainerValid(ViewGroup adContainer) {
        return adContainer != null;
    }


}
