/*
 * Holds two float thresholds with plain accessors. The setters store any value as given, and high
 * is never compared with low.
 */
package com.adsdk.core;

/**
 * The user-value thresholds of one ad id ("userValue": {highThreshold, lowThreshold}). Both stay 0
 * until set.
 */
public class AdPair {
    public float highThreshold;
    public float lowThreshold;

    /**
     * getHigh and getLow read the public fields, which callers may also assign directly without
     * the setters.
     */
    public float getHigh() {
        return highThreshold;
    }

    public void setHighThreshold(float highThreshold) {
        this.highThreshold = highThreshold;
    }

    public float getLow() {
        return lowThreshold;
    }

    public void setLowThreshold(float lowThreshold) {
        this.lowThreshold = lowThreshold;
    }

    @Override
    public String toString() {
        return "AdPair{" +
                "highThreshold=" + highThreshold +
                ", lowThreshold=" + lowThreshold +
                '}';
    }
}
