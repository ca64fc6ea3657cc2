// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.impl.mediation.FullscreenAdUnit;
import com.applovin.impl.sdk.StandIn;
import com.applovin.mediation.MaxAdFormat;

import java.util.HashMap;
import java.util.Map;

/** One instance per ad unit id, until destroy(). Shows report displayed, reward, hidden. */
public class MaxRewardedAd extends FullscreenAdUnit {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    static {
        StandIn.addResetHook(() -> {
            synchronized (INSTANCES) {
                INSTANCES.clear();
            }
        });
    }

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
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

    public void showAd(String placement, Activity activity) {
        // The activity is ignored in this stub; the AppLovin SDK shows the ad in it.
        show(placement);
    }

    /** Destroys this object and drops it from the per-ad-unit cache. */
    @Override
    public void destroy() {
        super.destroy();
        synchronized (INSTANCES) {
            if (INSTANCES.get(core.getAdUnitId()) == this) {
                INSTANCES.remove(core.getAdUnitId());
            }
        }
    }
}
