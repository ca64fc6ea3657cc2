// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.nativeAds;

import android.content.Context;

import com.applovin.impl.mediation.AdUnitCore;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

/**
 * Loads native ads. A fill reports onNativeAdLoaded with the view passed to loadAd (or null) and
 * then revenue paid.
 */
public class MaxNativeAdLoader {
    private final AdUnitCore core;
    private volatile MaxNativeAdListener listener;
    private volatile boolean destroyed;

    public MaxNativeAdLoader(String adUnitId) {
        this.core = new AdUnitCore(adUnitId, MaxAdFormat.NATIVE);
    }

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this(adUnitId);
    }

    public String getAdUnitId() {
        return core.getAdUnitId();
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        core.setRevenueListener(listener);
    }

    public void setPlacement(String placement) {
        core.setPlacement(placement);
    }

    public String getPlacement() {
        return core.getPlacement();
    }

    public void setExtraParameter(String key, String value) {
        core.setExtraParameter(key, value);
    }

    public String getExtraParameter(String key) {
        return core.getExtraParameter(key);
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(MaxNativeAdView nativeAdView) {
        core.load(new AdUnitCore.LoadCallback() {
            @Override
            public void loaded(MaxAd ad) {
                if (nativeAdView != null) {
                    nativeAdView.render(ad);
                }
                MaxNativeAdListener l = listener;
                if (l != null) {
                    l.onNativeAdLoaded(nativeAdView, ad);
                }
                core.payRevenue(ad);
            }

            @Override
            public void failed(String adUnitId, MaxError error) {
                MaxNativeAdListener l = listener;
                if (l != null) {
                    l.onNativeAdLoadFailed(adUnitId, error);
                }
            }
        });
    }

    /** Releases one loaded ad. */
    public void destroy(MaxAd ad) {
        // Nothing is held per ad in the stand-in.
    }

    /** Destroys the loader; pending loads report nothing. */
    public void destroy() {
        destroyed = true;
        core.destroy();
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
