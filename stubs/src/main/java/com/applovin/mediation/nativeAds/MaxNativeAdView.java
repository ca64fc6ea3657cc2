// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;

/** A FrameLayout holding the binder layout, inflated at construction when the id is not 0. */
public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;
    private MaxAd renderedAd;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        if (binder != null && binder.layoutResourceId != 0) {
            LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
        }
    }

    public MaxNativeAdViewBinder getBinder() {
        return binder;
    }

    /** The ad last loaded into this view, or null. */
    public MaxAd getRenderedAd() {
        return renderedAd;
    }

    void render(MaxAd ad) {
        renderedAd = ad;
    }
}
