package com.adsdk.android.ads.base;

import android.view.ViewGroup;

import com.adsdk.core.AdDisplay;

/**
 * Banner ad interface.
 */
public interface IBannerAd extends AdDisplay {
    /**
     * show ad
     *
     * @param bannerContainer container for banner ad view.
     */
    @Override
    void showAd(ViewGroup bannerContainer);

    /**
     * show ad
     *
     * @param bannerContainer container for banner ad view.
     * @param containerId     container id for banner ad view.
     */
    void showAd(ViewGroup bannerContainer, String containerId);

    /**
     * hide ad
     */
    @Override
    void hidAd();

    /**
     * start auto refresh.
     */
    void startAutoRefresh();

    /**
     * stop auto refresh.
     */
    void stopAutoRefresh();

}
