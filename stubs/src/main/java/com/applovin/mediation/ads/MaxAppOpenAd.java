// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.impl.mediation.FullscreenAdUnit;
import com.applovin.mediation.MaxAdFormat;

public class MaxAppOpenAd extends FullscreenAdUnit {

    public MaxAppOpenAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.APP_OPEN);
    }

    public MaxAppOpenAd(String adUnitId, Context context) {
        this(adUnitId);
    }

    public void showAd(String placement) {
        show(placement);
    }
}
