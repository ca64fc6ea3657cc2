package com.adsdk.core;

import android.content.Context;

import com.adsdk.android.ads.config.AdFormat;
import com.applovin.mediation.MaxAd;

import java.util.List;

/**
 * Shared state for one ad. Fields are public and also have setters, so both paths change the same
 * value.
 */
public abstract class AdCommonBase {

    /**
     * Position of this ad.
     */
    public int position;
    /**
     * Current ad unit ID.
     */
    public String adUnitId;
    /**
     * Current ad network name.
     */
    public String networkName;
    /**
     * Current ad adapter name.
     */
    public String adapterName;
    /**
     * Info on Maxad's object.
     */
    public MaxAd maxAd;
    /**
     * Ad configuration.
     */
    public AdFormat adConfig;
    /**
     * Start and load times of the ad.
     */
    public long startTime, loadTime;
    public double price;
    /**
     * Segments.
     */
    public List segments;
    /**
     * Segment ratio.
     */
    public float ratio;
    public double revenue;
    public boolean loaded;
    /**
     * Placement.
     */
    public String placement;

    public int getPosition() {
        return position;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getPlacement() {
        return placement;
    }

    public String getNetworkName() {
        return networkName;
    }

    public MaxAd getMaxAd() {
        return maxAd;
    }

    public AdFormat getAdConfig() {
        return adConfig;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setSegments(List segments) {
        this.segments = segments;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getAdapterName() {
        return adapterName;
    }

    /**
     * Both outcomes carry the ad itself, so one listener can serve several ads.
     */
    public interface AdLoadListener {

        void onSuccess(AdCommonBase ad);

        void onFailure(AdCommonBase ad, String error);

    }

    /**
     * Prepare the ad before loading.
     */
    public void prepare(Context context) {
    }

    public abstract void load(AdLoadListener callback);

    /**
     * Returns whether the ad is ready.
     */
    public abstract boolean isReady();

}
