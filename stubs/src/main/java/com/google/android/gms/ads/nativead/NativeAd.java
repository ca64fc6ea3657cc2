// Stand-in for the Google Mobile Ads SDK class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

import java.util.Collections;
import java.util.List;

/**
 * A loaded native ad. Its headline, body, call to action and icon are taken at fill from the
 * public static fill fields (null by default); it has no other assets. Impression and paid event
 * are reported once a NativeAdView showing it is attached to a window; a click on a registered
 * asset view reports onAdClicked.
 */
public class NativeAd {
    /** Assets given to each newly filled ad. */
    public static volatile String fillHeadline;
    public static volatile String fillBody;
    public static volatile String fillCallToAction;
    public static volatile Image fillIcon;

    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private final AdListener adListener;
    private final String headline = fillHeadline;
    private final String body = fillBody;
    private final String callToAction = fillCallToAction;
    private final Image icon = fillIcon;
    private OnPaidEventListener onPaidEventListener;
    private boolean impressionRecorded;
    private boolean destroyed;

    /** Revenue of this ad, set at fill from the MobileAds fill fields. */
    public long valueMicros = MobileAds.fillValueMicros;
    public String currencyCode = MobileAds.fillCurrencyCode;
    public int precisionType = MobileAds.fillPrecisionType;

    public NativeAd(String adUnitId, ResponseInfo responseInfo, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
        this.adListener = adListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    /**
     * Every call returns a new empty Bundle, so extras put on it are lost; the real NativeAd
     * returns the ad's own extras.
     */
    public Bundle getExtras() {
        return new Bundle();
    }

    /**
     * Star rating, advertiser, price and store are always null here, images always empty and
     * AdChoices info null; the real ad returns these assets when the network supplies them.
     */
    public Double getStarRating() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public List<Image> getImages() {
        return Collections.emptyList();
    }

    public AdChoicesInfo getAdChoicesInfo() {
        return null;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Here the impression counts once the view is attached, visible or not; the real SDK records
     * it only once the ad is actually shown on screen.
     */
    void onShownInView() {
        if (destroyed || impressionRecorded) {
            return;
        }
        impressionRecorded = true;
        final AdValue value = new AdValue(precisionType, currencyCode, valueMicros);
        StandInAds.post(() -> {
            if (adListener != null) {
                adListener.onAdImpression();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(value);
            }
        });
    }

    void onClickedInView() {
        if (!destroyed && adListener != null) {
            adListener.onAdClicked();
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /** An image asset. */
    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();

        public abstract double getScale();
    }

    /** The AdChoices asset. */
    public abstract static class AdChoicesInfo {
        public abstract CharSequence getText();

        public abstract List<Image> getImages();
    }
}
