// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    AppLovinSdkUtils.Size getSize();

    String getNetworkName();

    String getNetworkPlacement();

    String getCreativeId();

    String getPlacement();

    double getRevenue();

    MaxAdWaterfallInfo getWaterfall();

    /** Non-null only for native ads. */
    MaxNativeAd getNativeAd();
}
