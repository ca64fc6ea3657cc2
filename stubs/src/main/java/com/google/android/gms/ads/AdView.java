// Stand-in for the Google Mobile Ads SDK class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Banner view. A load fills it when the ad unit id is not empty; the impression and the paid event
 * follow once it is loaded and attached to a window. A click on it reports onAdClicked.
 */
public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean loaded;
    private boolean impressionRecorded;
    private boolean paused;
    private boolean destroyed;

    /** Revenue of the current ad, set at fill from the MobileAds fill fields. */
    public long valueMicros;
    public String currencyCode;
    public int precisionType;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both this and setAdUnitId overwrite the value on every call, while the real AdView throws
     * IllegalStateException when either is set a second time.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    /** Null until a load fills the view. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * The ad size is never checked, and a missing or empty ad unit id ends in onAdFailedToLoad,
     * while the real AdView throws IllegalStateException from loadAd when the size or the id is
     * unset.
     */
    public void loadAd(AdRequest adRequest) {
        if (destroyed) {
            return;
        }
        final String requestedId = adUnitId;
        StandInAds.post(() -> {
            if (destroyed) {
                return;
            }
            LoadAdError error = StandInAds.loadErrorFor(requestedId);
            if (error != null) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
                return;
            }
            responseInfo = StandInAds.newResponseInfo(requestedId);
            valueMicros = MobileAds.fillValueMicros;
            currencyCode = MobileAds.fillCurrencyCode;
            precisionType = MobileAds.fillPrecisionType;
            loaded = true;
            impressionRecorded = false;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
            recordImpressionIfVisible();
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordImpressionIfVisible();
    }

    @Override
    public boolean performClick() {
        if (loaded && !destroyed && adListener != null) {
            adListener.onAdClicked();
        }
        return super.performClick();
    }

    private void recordImpressionIfVisible() {
        if (!loaded || destroyed || impressionRecorded || !isAttachedToWindow()) {
            return;
        }
        impressionRecorded = true;
        final AdValue value = new AdValue(precisionType, currencyCode, valueMicros);
        StandInAds.post(() -> {
            if (destroyed) {
                return;
            }
            if (adListener != null) {
                adListener.onAdImpression();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(value);
            }
        });
    }
}
