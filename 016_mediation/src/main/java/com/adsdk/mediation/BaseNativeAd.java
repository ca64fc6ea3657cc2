/*
 * Base for native ad wrappers: subclasses supply show, hide and destroy, and use
 * showNativeAdToContainer to attach a view. All work happens inside the runnable given to
 * runOnUiThread, and a show is recorded only when the view is newly attached.
 */
package com.adsdk.mediation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdInstance;

/**
 * 原生广告 的抽象类写一些通用方法
 */

public abstract class BaseNativeAd extends BaseAd{

    protected BaseAd.AdListener mAdListener;

    public BaseNativeAd(AdEventParams adEventParams, AdInstance oxPlacementParams, Context context) {
        super(adEventParams, oxPlacementParams, context);
    }
    public abstract void showAd(ViewGroup adContainer, String pid);

    public  abstract void hidAd();

    @Override
    public abstract void destroyAd();

    /**
     * 安全地将原生广告视图添加到容器
     * @param adView 原生广告视图
     * @param adContainer 目标容器
     * @param placementName 广告位名称
     */
    public void showNativeAdToContainer(View adView, ViewGroup adContainer, String placementName) {
        if (adView == null ) {
            return;
        }

        if (adContainer == null) {
            return;
        }
        // 确保回到 UI 线程
        runOnUiThread(() -> {
            // 核心：避免重复 Attach
            if (adView.getParent() != null) {
                // 已经有父容器时，只需要确保它是可见的
                if (adView.getVisibility() == View.GONE) {
                    adView.setVisibility(View.VISIBLE);
                }
                // Returns even when the existing parent is not adContainer, so the view is never
                // moved and the container keeps its contents.
                return;
            }


            adContainer.removeAllViews();
            adContainer.addView(adView);

            // 确保广告在新位置可见
            adView.setVisibility(View.VISIBLE);
            // Reached only after a fresh attach, so showing an already attached view again records
            // no second show.
            getAdEventParams().markShown();



        });
    }

    /**
     * Only a null check, so an empty container still passes.
     */
    public boolean isContainerValid(ViewGroup adContainer) {
        return adContainer != null;
    }

}
