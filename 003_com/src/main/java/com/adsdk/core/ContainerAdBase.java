/*
 * Base for ads shown inside a caller-supplied ViewGroup; subclasses implement showing, hiding,
 * refresh control and destruction, and use showAdToContainer to put their ad view on screen.
 */
package com.adsdk.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * 容器广告基类
 */
public abstract class ContainerAdBase extends AbstractAd {

    // 广告状态监听
    protected AbstractAd.AdLoadListener mAdListener;
    public ContainerAdBase(AdInstance adInstance, IdConfig idConfig, Context context) {
        super(adInstance, idConfig, context);
    }

    /**
     * 将广告展示到容器
     * @param adContainer 承载广告视图的容器
     * @param placement 广告位
     */
    public abstract void showAd(final ViewGroup adContainer, String placement);

    /**
     * 在容器中展示广告视图
     * @param adView 广告视图
     * @param adContainer 容器
     * @param placement 广告位
     */
    public void showAdToContainer(View adView, ViewGroup adContainer, String placement) {
        // A null view or container returns before anything is recorded, so neither the shown mark
        // nor the placement is set.
        if (adView == null || adContainer == null) {
            return;
        }
        // 记录开始展示
        getAdEventParams().markShown();
        // 记录广告位
        getOxPlacementParams().setExtraInfo(placement);
        // 主线程展示
        runOnUiThread(() -> {
            // 如果广告视图已经有父容器，则从父容器中移除
            ViewParent parent = adView.getParent();
            // A view that still has a parent cannot be added to another ViewGroup (Android throws
            // IllegalStateException), so it is detached first; removeAllViews then leaves the new
            // ad as the container's only child.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }

            // 清空当前容器中的所有视图
            adContainer.removeAllViews();

            // 添加新的广告视图到容器中
            adContainer.addView(adView);

            // 确保广告视图可见
            adView.setVisibility(View.VISIBLE);
        });
    }

    /**
     * 容器是否有效
     */
    public boolean isContainerValid(ViewGroup container) {
        // Only a null check; whether the container is attached or visible is not examined.
        return container != null;
    }

    /**
     * 停止自动刷新
     */
    public abstract void stopAutoRefresh();

    /**
     * 重启自动刷新
     */
    public abstract void startAutoRefresh();

    /**
     * 隐藏广告
     */
    public abstract void hidAd();

    /**
     * 销毁广告
     */
    @Override
    public abstract void destroyAd();
}
