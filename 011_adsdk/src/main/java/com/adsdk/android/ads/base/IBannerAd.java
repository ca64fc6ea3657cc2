/*
 * Banner ad contract that adds showing in a container under a given ad unit id, and stopping or
 * restarting auto refresh.
 */
package com.adsdk.android.ads.base;

import android.view.ViewGroup;

import com.adsdk.adapter.IViewAd;

public interface IBannerAd extends IViewAd {

    void showAd(ViewGroup adContainerView,String adUnitId);

    @Override
    void showAd(ViewGroup adContainerView);

    @Override
    void hidAd();

    void stopAutoRefresh();
    void startAutoRefresh();
}
