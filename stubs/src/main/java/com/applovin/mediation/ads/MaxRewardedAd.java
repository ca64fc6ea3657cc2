// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.impl.mediation.AdUnitCore;
import com.applovin.impl.sdk.StandIn;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/** One instance per ad unit id, until destroy(). Shows report displayed, reward, hidden. */
public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    static {
        StandIn.addResetHook(() -> {
            synchronized (INSTANCES) {
                INSTANCES.clear();
            }
        });
    }

    private final AdUnitCore core;
    private volatile MaxRewardedAdListener listener;

    private MaxRewardedAd(String adUnitId) {
        this.core = new AdUnitCore(adUnitId, MaxAdFormat.REWARDED);
    }

    public static MaxRewardedAd getInstance(String adUnitId) {
        synchronized (INSTANCES) {
            MaxRewardedAd ad = INSTANCES.get(adUnitId);
            if (ad == null) {
                ad = new MaxRewardedAd(adUnitId);
                INSTANCES.put(adUnitId, ad);
            }
            return ad;
        }
    }

    public static MaxRewardedAd getInstance(String adUnitId, Context context) {
        return getInstance(adUnitId);
    }

    public String getAdUnitId() {
        return core.getAdUnitId();
    }

    public void setListener(MaxRewardedAdListener listener) {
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
                MaxRewardedAdListener l = listener;
                if (l != null) {
                    l.onAdLoaded(ad);
                }
            }

            @Override
            public void failed(String adUnitId, MaxError error) {
                MaxRewardedAdListener l = listener;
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

    /** Destroys this object and drops it from the per-ad-unit cache. */
    public void destroy() {
        core.destroy();
        synchronized (INSTANCES) {
            if (INSTANCES.get(core.getAdUnitId()) == this) {
                INSTANCES.remove(core.getAdUnitId());
            }
        }
    }
}
