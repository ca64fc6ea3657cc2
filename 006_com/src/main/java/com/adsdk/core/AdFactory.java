/*
 * Creates AppLovin SDK ad objects by passing its arguments straight to the matching static factory
 * or constructor and returning the result unchanged. Banner creation is the only path that adds
 * work, because BannerAdView.createForSize also builds and sizes a container.
 */
package com.adsdk.core;

import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdSize;

/**
 * Creates AppLovin SDK ad objects.
 */
public class AdFactory
{
    /**
     * The AppLovin size is used for the ad view, and the Google AdSize only sets the pixel size of
     * the FrameLayout that holds it.
     */
    public BannerAdView createBannerAd(AppLovinSdk sdkInstance, AppLovinAdSize adSize, AdSize gGsize, Context context)
    {

        return BannerAdView.createForSize( sdkInstance, adSize,gGsize ,  context );
    }

    public AppLovinInterstitialAdDialog createInterstitialAd(AppLovinSdk sdkInstance, Context context)
    {
        return AppLovinInterstitialAd.create( sdkInstance, context );
    }

    public AppLovinIncentivizedInterstitial createIncentivizedAd(AppLovinSdk sdkInstance)
    {
        return AppLovinIncentivizedInterstitial.create( sdkInstance );
    }

    /**
     * Same as createIncentivizedAd, but the ad is bound to the given zone id.
     */
    public AppLovinIncentivizedInterstitial createIncentivizedAdForZone(final String zoneId, final AppLovinSdk sdkInstance)
    {
        return AppLovinIncentivizedInterstitial.create( zoneId, sdkInstance );
    }

    public MaxAppOpenAd createAppOpenAd(final String adUnitId) {
        return new MaxAppOpenAd(adUnitId);
    }
}
