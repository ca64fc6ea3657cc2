/*
 * Subclasses load a native ad, store its rendered view with setNativeInterstitialView and report
 * through the notify methods. Those methods post the load result to the UI thread for mAdListener.
 * showAd reports an impression, registers this ad as the screen's pending ad and starts
 * OxNativeInterstitialActivity. When the screen is destroyed it calls onNativeInterstitialClosed,
 * which drops the view and reports the close. Load results go to mAdListener, while click,
 * impression, close and show failure go to the internal listener and AdEvents.
 */
package com.adsdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;

import com.adsdk.android.ads.interstitial.OxNativeInterstitialActivity;
import com.adsdk.core.AbstractOxAd;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdInstance;
import com.adsdk.core.IdConfig;

/**
 * Base of a native ad shown as an interstitial in the 002 OxNativeInterstitialActivity (no folder
 * has it): holds the bound view, reports load, click, impression and close, and starts the screen.
 * Written with only the members OxAdmobNativeInterstitialAd and the screen use.
 */
public abstract class BaseNativeInterstitialAd extends AbstractOxAd {
    /**
     * May be null. Every use checks it first, so without it the events are only logged to AdEvents
     * or dropped.
     */
    @Nullable
    private final AdEventListener mInternalAdListener;
    /**
     * Set by a subclass after rendering and cleared on close; hasNativeInterstitialView tells
     * whether a view is held.
     */
    private View mNativeInterstitialView;

    public BaseNativeInterstitialAd(AdInstance adInstance, IdConfig idConfig, Context context, @Nullable AdEventListener listener) {
        super(adInstance, idConfig, context);
        mInternalAdListener = listener;
    }

    public View getNativeInterstitialView() {
        return mNativeInterstitialView;
    }

    protected void setNativeInterstitialView(View view) {
        mNativeInterstitialView = view;
    }

    protected boolean hasNativeInterstitialView() {
        return mNativeInterstitialView != null;
    }

    protected void clearNativeInterstitialView() {
        mNativeInterstitialView = null;
    }

    /** Revenue known locally at load: the floor (per thousand) as a per-impression value. */
    protected double getLocalRevenue(double fallback) {
        // A floor of 2.5 gives 0.0025. A floor of 0 or below returns the fallback.
        return mDynamicFloorECPM > 0 ? mDynamicFloorECPM / 1000 : fallback;
    }

    protected void notifyNativeInterstitialLoaded() {
        // The listener is read inside the posted Runnable, so whichever listener is set when it
        // runs gets the call.
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoaded(this);
            }
        });
    }

    protected void notifyNativeInterstitialLoadFailed(String error) {
        runOnUiThread(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(this, error);
            }
        });
    }

    protected void notifyNativeInterstitialClicked() {
        // The click is logged to AdEvents even when there is no internal listener.
        AdEvents.logAdAdapterClick(getOxPlacementParams(), getAdEventParams());
        if (mInternalAdListener != null) {
            mInternalAdListener.onAdClicked(getAdEventParams());
        }
    }

    /** Called by OxNativeInterstitialActivity when it is destroyed. */
    public void onNativeInterstitialClosed() {
        runOnUiThread(() -> {
            // The shown ad is used up: not ready, so the reload after close loads a new one.
            clearNativeInterstitialView();
            AdEvents.logAdAdapterClose(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(getAdEventParams());
            }
        });
    }

    @Override
    public void showAd(String name) {
        showAd(getActivity(), name);
    }

    @Override
    public void showAd(Activity activity, String name) {
        getOxPlacementParams().setExtraInfo(name);
        // The extra info is set before this check, so a show that returns here still records the
        // placement name, but nothing is reported.
        if (activity == null || activity.isFinishing() || !isReady()) {
            return;
        }
        if (mInternalAdListener != null) {
            // The impression is reported before the screen starts, so it is sent even if
            // startActivity then throws.
            mInternalAdListener.onAdImpression(getAdEventParams());
        }
        try {
            // The ad is registered before the intent goes out, so the screen can pick it up when
            // it is created. NEW_TASK lets the start work from a context outside a task, and
            // SINGLE_TOP reuses the screen if it is already on top.
            OxNativeInterstitialActivity.setPendingAd(this);
            activity.startActivity(new Intent(activity, OxNativeInterstitialActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (RuntimeException e) {
            // A RuntimeException from starting the screen becomes a show failure with code -1 and
            // the exception's message.
            AdEvents.logAdAdapterShowFailed(getOxPlacementParams(), getAdEventParams());
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdShowFailed(getAdEventParams(), -1, e.getMessage());
            }
        }
    }
}
