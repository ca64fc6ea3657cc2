// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.impl.mediation.AdUnitCore;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {
    private final AdUnitCore core;
    private volatile MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId) {
        this.core = new AdUnitCore(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public MaxInterstitialAd(String adUnitId, Context context) {
        this(adUnitId);
    }

    public String getAdUnitId() {
        return core.getAdUnitId();
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        core.setRevenueListener(listener);
    }

    public void setExtraParameter(String key, String value) {
        core.setExtraParameter(key, value);
    }

    public String getExtraParameter(String key) {
        return core.getExtraParameter(key);
    }

    public void setLocalExtraParameter(String key, Object value) {
        core.setLocalExtraParameter(key, value);
    }

    public Object getLocalExtraParameter(String key) {
        return core.getLocalExtraParameter(key);
    }

    public void loadAd() {
        core.load(new AdUnitCore.LoadCallback() {
            @Override
            public void loaded(MaxAd ad) {
                MaxAdListener l = listener;
                if (l != null) {
                    l.onAdLoaded(ad);
                }
            }

            @Override
            public void failed(String adUnitId, MaxError error) {
                MaxAdListener l = listener;
                if (l != null) {
                    l.onAdLoadFailed(adUnitId, error);
                }
            }
        });
    }

    public boolean isReady() {
        return core.isReady();
    }

    public void showAd() {
        core.showFullscreen(null, listener);
    }

    public void showAd(String placement, Activity activity) {
        core.showFullscreen(placement, listener);
    }

    public void destroy() {
        core.destroy();
    }
}
