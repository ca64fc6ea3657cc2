// Stand-in helper shared by the AppLovin full-screen ad classes (interstitial, rewarded, app open),
// written for this project; not part of the real AppLovin SDK.
package com.applovin.impl.mediation;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

/** Loads through AdUnitCore and reports to the one listener; a show reports displayed, then hidden. */
public abstract class FullscreenAdUnit {
    protected final AdUnitCore core;
    private volatile MaxAdListener listener;

    protected FullscreenAdUnit(String adUnitId, MaxAdFormat format) {
        this.core = new AdUnitCore(adUnitId, format);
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

    /**
     * Unlike the SDK, nothing appears on screen; showAd only replays the display, revenue and hide
     * callbacks to the current listener.
     */
    public void showAd() {
        core.showFullscreen(null, listener);
    }

    protected void show(String placement) {
        core.showFullscreen(placement, listener);
    }

    public void destroy() {
        core.destroy();
    }
}
