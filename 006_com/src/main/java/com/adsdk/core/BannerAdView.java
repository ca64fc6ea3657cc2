/*
 * Pairs an AppLovinAdView with the FrameLayout that holds it. createForSize builds the container
 * with pixel dimensions taken from a Google Mobile Ads AdSize, and the constructor then creates
 * the ad view from the AppLovin size and adds it to that container. The listener setters and
 * renderAd forward to the ad view, and callers place getContainer() in their own layout. Nothing
 * checks that the two sizes agree.
 */
package com.adsdk.core;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdSize;

/**
 * This class provides an interface to the AppLovin Banner ad object.
 */
public class BannerAdView
{
    /**
     * Created once in the constructor and already a child of container, so it needs no separate
     * attaching.
     */
    public final AppLovinAdView adView;
    public final FrameLayout container;

    /**
     * Create an instance of the ad
     *
     * @param size the size of ad you want to create
     * @param container the container for the ad view
     */
    public BannerAdView(final AppLovinSdk sdkInstance, final AppLovinAdSize size, final FrameLayout container, final Context context)
    {
        adView = new AppLovinAdView( sdkInstance, size, context );
        this.container = container;
        // Adding here makes the container own the view from construction on; a container that
        // already has a parent still needs no further step for the ad view.
        container.addView( adView );
    }

    public static BannerAdView createForSize(final AppLovinSdk sdkInstance, final AppLovinAdSize adSize, AdSize gadSize, final Context context)
    {


        // The width and height are turned into pixels for this context's screen density, so the
        // same AdSize gives a different pixel size on each device.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                gadSize.getWidthInPixels( context ),
                gadSize.getHeightInPixels( context ) );

        FrameLayout container = new FrameLayout( context );
        container.setLayoutParams( layoutParams );


        return new BannerAdView( sdkInstance, adSize,container, context );
    }

    public void setDisplayListener(final AppLovinAdDisplayListener listener)
    {
        adView.setAdDisplayListener( listener );
    }

    public void setClickListener(final AppLovinAdClickListener listener)
    {
        adView.setAdClickListener( listener );
    }

    public void setEventListener(final AppLovinAdViewEventListener listener)
    {
        adView.setAdViewEventListener( listener );
    }

    public void renderAd(final AppLovinAd ad)
    {
        adView.renderAd( ad );
    }

    public FrameLayout getContainer() {
        return  container;
    }

}
