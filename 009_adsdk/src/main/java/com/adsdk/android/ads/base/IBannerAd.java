package com.adsdk.android.ads.base;

import android.view.ViewGroup;

/**
 * Banner contract: the caller passes the container on every show; the one-argument form uses the
 * default placement.
 */
public interface IBannerAd {
    /**
     * Show a banner ad (default Ad Position)
     *
     * @param parent container displaying the banner ad
     */
    void showAd(ViewGroup parent);

    /**
     * Show a banner ad (custom Ad Position)
     *
     * @param parent   container displaying the banner ad
     * @param position Ad Placement
     */
    void showAd(ViewGroup parent, String position);

    /**
     * Hide the banner ad
     */
    void hidAd();

    /**
     * Start auto-refresh of Ad
     */
    void startAutoRefresh();

    /**
     * Stop auto-refresh of Ad
     */
    void stopAutoRefresh();
}
