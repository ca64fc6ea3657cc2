// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;

/**
 * A FrameLayout holding the binder layout, inflated at construction when the id is not 0. A load
 * into it puts the ad's title, body and call to action into the bound text views.
 */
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
        MaxNativeAd nativeAd = ad.getNativeAd();
        // Only the title, body and call to action are filled in this stub; the AppLovin SDK also
        // fills the icon, media and advertiser views.
        if (binder != null && nativeAd != null) {
            setText(binder.titleTextViewId, nativeAd.getTitle());
            setText(binder.bodyTextViewId, nativeAd.getBody());
            setText(binder.callToActionButtonId, nativeAd.getCallToAction());
        }
    }

    private void setText(int id, String text) {
        android.view.View view = id == 0 ? null : findViewById(id);
        if (view instanceof TextView && text != null) {
            ((TextView) view).setText(text);
        }
    }
}
