/*
 * Base for one loadable ad unit. Subclasses implement load, which reports through AdTaskCallback,
 * and isReady. The public fields carry the unit id, placement, MaxAd and metrics that helpers set
 * and read. Revenue lives in two places: getRevenue returns the revenue field, while AdQueue sorts
 * by getMaxAd().getRevenue().
 */
package com.adsdk.core;

import android.content.Context;

import com.applovin.mediation.MaxAd;

import java.util.List;

public abstract class AdTask {
    public int frequency;
    public String adUnitId;
    public String placement;
    public String sourceTag;
    public double revenue;
    public MaxAd maxAd;
    public long duration;
    public double price;
    public List layers;
    public String networkName;
    public String creativeId;
    public long createdTime;
    public float weight;
    /**
     * Results arrive through the callback, not a return value, so the load need not be complete
     * when this returns.
     */
    public abstract void load(AdTaskCallback callback);

    public abstract boolean isReady();

    public int getFrequency() {
        return this.frequency;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public String getCreativeId() {
        return this.creativeId;
    }

    public MaxAd getMaxAd() {
        return this.maxAd;
    }

    public String getPlacement() {
        return this.placement;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setLayers(List layers) {
        this.layers = layers;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public double getRevenue() {
        return this.revenue;
    }

    public String getNetworkName2() {
        return this.networkName;
    }

    /**
     * Does nothing by default; subclasses that need a Context override it.
     */
    public void init(Context ctx) {}

    /**
     * Success and finish are separate calls; only the finish call carries a message.
     */
    public interface AdTaskCallback {
        void onTaskSuccess(AdTask task);

        void onTaskFinished(AdTask task, String message);
    }


}
