// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.impl.mediation.FullscreenAdUnit;
import com.applovin.mediation.MaxAdFormat;

public class MaxInterstitialAd extends FullscreenAdUnit {

    public MaxInterstitialAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public MaxInterstitialAd(String adUnitId, Context context) {
        this(adUnitId);
    }

    public void showAd(String placement, Activity activity) {
        // The activity is ignored in this stub; the AppLovin SDK shows the ad in it.
        show(placement);
    }
}
