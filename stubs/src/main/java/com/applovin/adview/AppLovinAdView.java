// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.impl.sdk.StandIn;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/** A view that renders an AppLovinAd; renderAd() reports it displayed on the main looper. */
public class AppLovinAdView extends FrameLayout {
    private final AppLovinSdk sdk;
    private final AppLovinAdSize size;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdViewEventListener viewEventListener;
    private AppLovinAd renderedAd;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
        this.sdk = sdk;
        this.size = size;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        this.clickListener = listener;
    }

    public void setAdViewEventListener(AppLovinAdViewEventListener listener) {
        this.viewEventListener = listener;
    }

    public AppLovinAdSize getSize() {
        return size;
    }

    public AppLovinAd getRenderedAd() {
        return renderedAd;
    }

    /**
     * Unlike the SDK's view, nothing is drawn: only the ad is stored and adDisplayed posted. The
     * click and view-event listeners are kept but never called.
     */
    public void renderAd(AppLovinAd ad) {
        renderedAd = ad;
        StandIn.post(() -> {
            if (displayListener != null && ad != null) {
                displayListener.adDisplayed(ad);
            }
        });
    }
}
