/*
 * A process-wide singleton: the adapter stores a view and listener pair, the activity reads them,
 * and destroy clears both. Every accessor synchronizes on the instance, so a set and a destroy
 * never interleave with a read.
 */
package com.applovin.mediation.adapters;

import android.view.View;

import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;

/**
 * Hands the rendered native ad view and MAX's interstitial listener from
 * ApplovinNativeInterstitialAdapter to ApplovinNativeInterstitialActivity. It outlives a rotation;
 * destroy releases both once the activity really finishes.
 */
public final class ApplovinNativeAdHolder {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ApplovinNativeAdHolder INSTANCE = new ApplovinNativeAdHolder();

    private View nativeAdView;
    private MaxInterstitialAdapterListener listener;

    private ApplovinNativeAdHolder() {
    }

    public static ApplovinNativeAdHolder getInstance() {
        return INSTANCE;
    }

    /**
     * A second set before destroy replaces the previous pair. Nothing releases the old view.
     */
    public synchronized void setNativeAdAndListener(View nativeAdView, MaxInterstitialAdapterListener listener) {
        this.nativeAdView = nativeAdView;
        this.listener = listener;
    }

    public synchronized View getNativeAdView() {
        return nativeAdView;
    }

    public synchronized MaxInterstitialAdapterListener getListener() {
        return listener;
    }

    public synchronized void destroy() {
        nativeAdView = null;
        listener = null;
    }
}
