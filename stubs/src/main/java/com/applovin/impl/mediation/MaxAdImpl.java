// Helper of the AppLovin SDK stand-ins, written for this project; not part of the real AppLovin SDK.
package com.applovin.impl.mediation;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

/** A filled ad; every field is set at fill from the load inputs and StandIn settings. */
public final class MaxAdImpl implements MaxAd {
    private static int creativeCounter;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String placement;
    private final double revenue;
    private final String networkName;
    private final String creativeId;
    private final MaxAdWaterfallInfo waterfall;
    private final MaxNativeAd nativeAd;

    public MaxAdImpl(String adUnitId, MaxAdFormat format, String placement, double revenue,
                     String networkName, long latencyMillis) {
        this(adUnitId, format, placement, revenue, networkName, nextCreativeId(adUnitId),
                new MaxWaterfallImpl(adUnitId, networkName, latencyMillis));
    }

    private MaxAdImpl(String adUnitId, MaxAdFormat format, String placement, double revenue,
                      String networkName, String creativeId, MaxAdWaterfallInfo waterfall) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.placement = placement;
        this.revenue = revenue;
        this.networkName = networkName;
        this.creativeId = creativeId;
        this.waterfall = waterfall;
        this.nativeAd = format == MaxAdFormat.NATIVE ? new MaxNativeAd(format) : null;
    }

    private static synchronized String nextCreativeId(String adUnitId) {
        return adUnitId + "-creative-" + (++creativeCounter);
    }

    /** The same ad with the placement given at show time. */
    public MaxAdImpl withPlacement(String newPlacement) {
        if (newPlacement == null) {
            return this;
        }
        return new MaxAdImpl(adUnitId, format, newPlacement, revenue, networkName, creativeId, waterfall);
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public MaxAdFormat getFormat() {
        return format;
    }

    @Override
    public AppLovinSdkUtils.Size getSize() {
        return format.getSize();
    }

    @Override
    public String getNetworkName() {
        return networkName;
    }

    @Override
    public String getNetworkPlacement() {
        // The ad unit id stands in for the network placement here, whereas the real SDK reports
        // the mediated network's own placement id.
        return adUnitId;
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public String getPlacement() {
        return placement;
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    @Override
    public MaxNativeAd getNativeAd() {
        return nativeAd;
    }
}
