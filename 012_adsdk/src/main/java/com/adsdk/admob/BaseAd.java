/*
 * Abstract base for an ad object: subclasses decide validity and perform loading, and report the
 * outcome through the nested LoadListener. This class itself only stores per-ad metadata such as
 * unit id, layer, revenue, load and expire times, and the attached MaxAd.
 */
package com.adsdk.admob;

import android.content.Context;

import com.applovin.mediation.MaxAd;

import java.util.List;

/**
 * <p>
 * Ad Base Class
 */

public abstract class BaseAd {
    public int layer;
    public float ratio;
    public String adUnitId;
    public String placement;
    public String creativeId;
    public String networkName;
    public String tag;
    public double price;
    public double revenue;
    public long loadTime;
    public List extras;
    /**
     * ConfigBucket's revenue comparator reads this, so any ad placed in a bucket needs it set.
     */
    public MaxAd maxAd;
    public long expireTime;

    /**
     * Each subclass supplies its own validity rule; ConfigBucket.drainValid discards ads for which
     * this returns false.
     */
    public abstract boolean isValid();

    public abstract void load(final LoadListener listener);

    public int getLayer() {
        return layer;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public MaxAd getMaxAd() {
        return maxAd;
    }

    public String getPlacement() {
        return placement;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setExtras(List extras) {
        this.extras = extras;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getNetworkName() {
        return networkName;
    }

    /**
     * Empty hook that subclasses may override; nothing here calls it before load.
     */
    public void prepare(Context context) {
    }

    public interface LoadListener {
        void onAdLoaded(BaseAd ad);

        void onAdLoadFailed(BaseAd ad, String code);
    }
}
